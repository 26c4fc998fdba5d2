/*
 * Tests the start screen against ExpenseServer. It covers the version check, the two-second wait
 * before the login screen, and a saved login leading to the main screen with push device
 * registration. It also covers the error paths, which must show a toast and start nothing. pending
 * and shadowNext keep the first started intent found while polling, because nextStarted consumes
 * it. Tests that change the host property put it back and rebuild RetrofitSingleton afterwards,
 * since the base reset does not cover it.
 */
package com.dalnorex.fnfexpense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.util.RetrofitSingleton;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class IntroActivityTest extends AppTestBase {

    @Test
    public void startChecksVersionThenOpensLoginAfterTwoSeconds() {
        IntroActivity intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        // Each wait round moves the clock 2 s, so the delayed start fires once the version reply
        // has been handled.
        waitFor(() -> { advance(2000); return shadowNext() != null; });
        assertEquals(LoginActivity.class.getName(), pending.getComponent().getClassName());
    }

    private Intent pending;

    private Intent shadowNext() {
        // Keeps the first intent found, because nextStarted removes it and the assertion after
        // waitFor still needs it.
        if (pending == null) pending = nextStarted();
        return pending;
    }

    @Test
    public void withoutLoginOpensLoginAfterTwoSecondsWithPushExtras() {
        start(IntroActivity.class, pushIntent());
        // Waits until the delayed start is scheduled, so the steps count from there: nothing at
        // 1999 ms, the login screen at 2000 ms.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        advance(1999);
        assertNull(nextStarted());
        advance(1);
        Intent i = nextStarted();
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
        assertPush(i);
    }

    @Test
    public void offlineShowsToastAndStays() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network: the screen must toast and start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        IntroActivity intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        assertEquals(str(R.string.network_not_connected_str), latestToast());
        assertStays(intro);
    }

    @Test
    public void storageRefusedSkipsVersionCheckAndOpensLogin() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A newer version is served, yet with storage refused no update dialog appears and login
        // opens.
        server.setAppVersion("9.9.9", true);
        start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        assertEquals(str(R.string.permission_write_dinied_str), latestToast());
        assertNull(loginOrDialog());
        assertEquals(LoginActivity.class.getName(), pending.getComponent().getClassName());
    }

    @Test
    public void newerVersionSetupDownloadsApkAndStartsInstaller() throws Exception {
        File apk = new File(Const.EXTERNAL_STORAGE + "FNF_EXPENSE.apk");
        // A stale file is placed first, so the comparison below proves the download overwrote it
        // with the served bytes.
        Files.write(apk.toPath(), "stale".getBytes());
        server.setAppVersion("1.0.3", true);
        IntroActivity intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        AlertDialog d = awaitDialog();
        assertEquals(str(R.string.update_title), shadowOf(d).getTitle().toString());
        assertEquals(str(R.string.update_message), shadowOf(d).getMessage().toString());
        assertEquals(str(R.string.setup), d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent i = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The installer gets a FileProvider content Uri for the apk with read permission granted.
        assertEquals("content://com.dalnorex.fnfexpense.provider/root" + apk.getAbsolutePath(), i.getData().toString());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] served = new URL(server.url() + "/mobile-down/FNF_EXPENSE.apk").openStream().readAllBytes();
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void missingUpdateUrlOrUnreachableServerIsToastedAndStays() throws Exception {
        // false answers the version without an update URL.
        server.setAppVersion("1.0.3", false);
        IntroActivity intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        waitFor(() -> str(R.string.apk_updateurl_null_err).equals(latestToast()));
        assertStays(intro);

        // The server unreachable: a fresh Retrofit (as in a new process) on a closed port.
        String host = System.getProperty("fnfexpense.host");
        // Binds a free port and closes it again, leaving a port that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("fnfexpense.host", "http://127.0.0.1:" + s.getLocalPort());
        }
        // RetrofitSingleton reads the host only when built, so it is dropped here for the new host
        // and again after restoring.
        resetRetrofit();
        try {
            intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
            waitFor(() -> str(R.string.version_check_err).equals(latestToast()));
            assertStays(intro);
        } finally {
            System.setProperty("fnfexpense.host", host);
            resetRetrofit();
        }
    }

    @Test
    public void savedLoginLogsInRegistersDeviceAndOpensMain() {
        saveLogin();
        start(IntroActivity.class, pushIntent());
        Intent i = awaitStarted();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("/main.do", i.getStringExtra("url"));
        assertEquals("/main.do", Const.MAIN_URL);
        assertPush(i);
        // The Firebase token is both saved in preferences and registered on the server for USER.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getRegId());
        assertEquals(token, server.pushIdOf(USER));

        // When an id is already stored, that id is sent instead of the token.
        prefs().putRegId("stored-push-id");
        start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("stored-push-id", server.pushIdOf(USER));
    }

    @Test
    public void refusedSavedPasswordClearsLoginAndOpensLogin() {
        prefs().putUserId(USER);
        // A wrong hash makes the server refuse; the saved id and password must then both be gone.
        prefs().putUserPw(Const.sha256("wrong"));
        start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        assertEquals(LoginActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertEquals("비밀번호가 일치하지 않습니다.", latestToast());
        assertNull(prefs().getUserId());
        assertNull(prefs().getUserPw());
    }

    @Test
    public void versionsCompareByPartsAndAMissingOneGoesOnToLogin() {
        // 1.1 is newer than 1.0.2 part by part, so the dialog shows; 0.9.10 is older although its
        // last part is larger, and a null version goes on to login.
        server.setAppVersion("1.1", true);
        start(IntroActivity.class, new Intent(app(), IntroActivity.class));
        assertNotNull(loginOrDialog());
        for (String version : new String[] {"0.9.10", null}) {
            ShadowAlertDialog.reset();
            server.setAppVersion(version, true);
            start(IntroActivity.class, new Intent(app(), IntroActivity.class));
            assertNull(version, loginOrDialog());
            assertEquals(LoginActivity.class.getName(), pending.getComponent().getClassName());
        }
    }

    @Test
    public void httpErrorRepliesAreToastedAndCloseTheLoadingDialog() throws Exception {
        saveLogin();
        // Each request fails with HTTP 500 in turn; toasts and dialogs are reset so each round
        // checks only its own.
        for (String path : new String[] {Const.APK_VERSION_JSON_URL, Const.FNF_EXPENSE_LOGIN_URL, Const.FNF_EXPENSE_DEVICE_URL}) {
            server.failures.clear();
            server.failures.put(path, 500);
            ShadowToast.reset();
            ShadowDialog.reset();
            IntroActivity intro = start(IntroActivity.class, new Intent(app(), IntroActivity.class));
            waitFor(() -> str(R.string.network_err_str).equals(latestToast()));
            assertTrue(path, ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
            assertStays(intro);
        }
    }

    private Intent pushIntent() {
        return new Intent(app(), IntroActivity.class).putExtra("pushUrl", "/push.do?no=7").putExtra("pushTitle", "결재");
    }

    private static void assertPush(Intent i) {
        assertEquals("/push.do?no=7", i.getStringExtra("pushUrl"));
        assertEquals("결재", i.getStringExtra("pushTitle"));
    }

    /** Gives a wrong request time to come back, then checks that nothing was started. */
    private static void assertStays(IntroActivity intro) throws InterruptedException {
        // The sleep lets a late reply arrive on its thread; advance then runs any timer it might
        // have set.
        Thread.sleep(300);
        advance(3000);
        assertNull(nextStarted());
        assertFalse(intro.isFinishing());
    }

    private static AlertDialog awaitDialog() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the login screen's start or the update dialog; returns the dialog. */
    private AlertDialog loginOrDialog() {
        // Cleared so this call waits for a new start rather than an earlier one.
        pending = null;
        waitFor(() -> { advance(2000); return shadowNext() != null || ShadowAlertDialog.getLatestAlertDialog() != null; });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Clears the static instance so the next getInstance builds a Retrofit from the current host
     * property.
     */
    private static void resetRetrofit() throws Exception {
        Field f = RetrofitSingleton.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
