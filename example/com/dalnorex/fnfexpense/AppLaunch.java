package com.dalnorex.fnfexpense;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

/**
 * Starts the app in its host: the server replacement is up and "fnfexpense.host" points at it
 * (AppTestBase), the permissions are granted as the user would, the manifest's launcher activity
 * starts under Robolectric, and each activity that it starts is followed. Prints each screen.
 *
 *   mvn -B test -Dtest=AppLaunch -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppLaunch extends AppTestBase {

    @Test
    public void launch() {
        System.out.println("server replacement: " + server.url());
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Follows at most 10 screens. It stops early when nothing was started or the intent names
        // no component.
        for (int i = 0; intent != null && intent.getComponent() != null && i < 10; i++) {
            Activity screen = start(classOf(intent), intent);
            System.out.println("screen reached: " + screen.getClass().getSimpleName());
            Intent[] next = new Intent[1];
            // Each screen gets up to 5 seconds of wall time. The looper clock moves 500 ms per
            // round, so starts posted with a delay still fire.
            long end = System.currentTimeMillis() + 5000;
            while (next[0] == null && System.currentTimeMillis() < end) {
                advance(500);
                // The condition is already true, so this only runs main-looper work once and picks
                // up replies from server threads.
                waitFor(() -> true);
                next[0] = nextStarted();
            }
            intent = next[0];
        }
        System.out.println("no further screen");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
