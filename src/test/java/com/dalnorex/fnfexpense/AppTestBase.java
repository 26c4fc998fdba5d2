/*
 * Robolectric test base. resetApp runs before each test and starts ExpenseServer only once per JVM
 * on a free port, pointing the "fnfexpense.host" property at it. It then restores the server's
 * version answer, clears its failure table, drops the PreferenceUtil instance, resets Globals and
 * two Const fields, and grants the storage, camera and phone permissions. The helpers drive the
 * main looper, read started activities and toasts, and seed a saved login, so each test starts
 * from the same empty app.
 */
package com.dalnorex.fnfexpense;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.server.ExpenseServer;
import com.dalnorex.fnfexpense.util.PreferenceUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: one server replacement for the run, the app's state reset before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Static so it outlives each test instance; only the first resetApp creates it.
     */
    protected static ExpenseServer server;
    protected static final String USER = "hong";
    protected static final String PASSWORD = "expense1234!";

    @Before
    public void resetApp() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port. The property must be set before
            // RetrofitSingleton is first built, because the host is read only in its constructor.
            server = ExpenseServer.start(0, "1.0.2", true);
            System.setProperty("fnfexpense.host", server.url());
        }
        // Tests change the version answer; this puts back the starting one.
        server.setAppVersion("1.0.2", true);
        server.failures.clear();
        // Clears PreferenceUtil's private static mInstance through reflection, since it would
        // otherwise carry over from the previous test.
        Field f = PreferenceUtil.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        Globals.getInstance().clear();
        Const.MAIN_URL = "";
        Const.WEBVIEW_NOT_REFRESH = "";
        // The activities create photo and apk files in this directory, so it has to exist.
        new File(Const.EXTERNAL_STORAGE).mkdirs();
        grant(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.CAMERA, android.Manifest.permission.READ_PHONE_STATE);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static PreferenceUtil prefs() {
        return PreferenceUtil.getInstance(app());
    }

    protected static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s. Each round idles the main looper once, checks the condition, then
        // sleeps 20 ms so replies on other threads can post their callbacks.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void advance(long millis) {
        // Moves the looper clock forward and runs the delayed tasks that fall due, such as
        // postDelayed timers.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    protected static Intent nextStarted() {
        // Each call consumes one started intent; a later call returns the next one or null.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the next activity start and returns its intent. */
    protected static Intent awaitStarted() {
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextStarted()) != null);
        return found[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // setup runs the create, start and resume steps and makes the activity visible before
        // returning it.
        return controller.setup().get();
    }

    protected static String latestToast() {
        // Toasts made with text give it directly; custom-view toasts are read from their
        // R.id.toastMsg view, and null remains if neither is present.
        String text = ShadowToast.getTextOfLatestToast();
        if (text == null && ShadowToast.getLatestToast() != null && ShadowToast.getLatestToast().getView() != null) {
            android.widget.TextView v = ShadowToast.getLatestToast().getView().findViewById(R.id.toastMsg);
            if (v != null) text = v.getText().toString();
        }
        return text;
    }

    protected static String str(int resId) {
        return app().getString(resId);
    }

    /** Writes the photo as a camera app does: through the provider behind the output Uri. */
    protected static void camera(Uri out, File photo) throws IOException {
        // The content resolver reaches the app's FileProvider, so the file under EXTERNAL_STORAGE
        // is written the way a camera app would write it.
        try (OutputStream o = app().getContentResolver().openOutputStream(out)) {
            Files.copy(photo.toPath(), o);
        }
    }

    /** Saves a login as LoginActivity leaves it: the id and the password's SHA-256. */
    protected static void saveLogin() {
        prefs().putUserId(USER);
        prefs().putUserPw(Const.sha256(PASSWORD));
    }
}
