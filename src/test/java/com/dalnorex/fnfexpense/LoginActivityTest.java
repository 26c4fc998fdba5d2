/*
 * Drives LoginActivity under Robolectric through login, forgot-password, ID-field filtering and
 * keyboard scrolling, against the test server inherited from AppTestBase. Small helpers open the
 * activity, fill the ID and password fields and click the login button or the forgot-password row,
 * so each test reads as a series of user actions. Replies that arrive later are awaited with
 * waitFor, awaitStarted or nextStarted before anything is asserted. The outcome is read from
 * toasts, dialogs, started intents, Globals, the saved preferences and the server's push-ID
 * record.
 */
package com.dalnorex.fnfexpense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.util.RetrofitSingleton;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTestBase {
    /**
     * Both flags together form a mask. A restart intent's flags are ANDed with it, so any extra
     * flags the activity adds do not break the equality check.
     */
    private static final int NEW_CLEAR = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    /**
     * Takes a caller-built intent so that tests can attach push extras. The no-argument form below
     * passes a plain launch intent.
     */
    private LoginActivity open(Intent intent) {
        return start(LoginActivity.class, intent);
    }

    private LoginActivity open() {
        return open(new Intent(app(), LoginActivity.class));
    }

    private static EditText id(LoginActivity a) {
        return a.findViewById(R.id.et_login_id);
    }

    /**
     * Only the button click triggers validation or a request, so the fields must be set before it.
     */
    private static void login(LoginActivity a, String user, String pw) {
        id(a).setText(user);
        ((EditText) a.findViewById(R.id.et_login_pw)).setText(pw);
        a.findViewById(R.id.btn_login).performClick();
    }

    private static void forgot(LoginActivity a, String user) {
        id(a).setText(user);
        a.findViewById(R.id.ll_forgot_password).performClick();
    }

    /**
     * Reads the explicit target class. An implicit intent has no component, so this would throw a
     * NullPointerException.
     */
    private static String started(Intent i) {
        return i.getComponent().getClassName();
    }

    @Test
    public void loginSendsTrimmedHashRegistersDeviceSavesLoginAndOpensMainWithPush() throws Exception {
        // Logging out first leaves the server with no push ID for USER. The equality check at the
        // end therefore proves that this login registered the device.
        RetrofitSingleton.getInstance().getRestJSON().doLogout(USER, "", "1", "1000").execute();
        assertNull(server.pushIdOf(USER));
        LoginActivity a = open(new Intent(app(), LoginActivity.class)
                .putExtra("pushUrl", "/push.do").putExtra("pushTitle", "알림"));
        InputMethodManager imm = a.getSystemService(InputMethodManager.class);
        // Showing the soft keyboard on the password field lets the later assertion prove that the
        // login click hides it.
        imm.showSoftInput(a.findViewById(R.id.et_login_pw), 0);
        // The password is padded with spaces, yet the saved value must equal the hash of the bare
        // password, so the activity trims before hashing.
        login(a, USER, "  " + PASSWORD + " ");
        // Checked straight after the click and before waiting, while the request is still running
        // behind the loading dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        Intent main = awaitStarted();
        assertEquals(MainActivity.class.getName(), started(main));
        assertEquals("/main.do", main.getStringExtra("url"));
        // The push extras given to LoginActivity must be carried over to the MainActivity intent.
        assertEquals("/push.do", main.getStringExtra("pushUrl"));
        assertEquals("알림", main.getStringExtra("pushTitle"));
        assertTrue(a.isFinishing());
        Globals g = Globals.getInstance();
        // The four Globals fields are joined with '/' so one assertion covers them all; FILE_URL
        // starts with '/', which gives the doubled slash.
        assertEquals("홍길동/재무팀/과장//upload/profile/hong.jpg",
                g.USER_NM + "/" + g.DIVISION_NM + "/" + g.JOB_GRADE_NM + "/" + g.FILE_URL);
        assertNotNull(prefs().getRegId());
        assertEquals(prefs().getRegId(), server.pushIdOf(USER));
        assertEquals(USER, prefs().getUserId());
        assertEquals(Const.sha256(PASSWORD), prefs().getUserPw());
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordClearsPrefsAndRestarts() {
        LoginActivity a = open();
        login(a, "", PASSWORD);
        assertEquals(str(R.string.login_validation_id_check), latestToast());
        login(a, USER, "");
        assertEquals(str(R.string.login_validation_pw_check), latestToast());
        // No dialog has appeared, so neither empty field ever reached a request.
        assertNull(ShadowDialog.getLatestDialog());

        // Credentials are stored first, so the null checks below prove that a wrong password
        // clears them.
        saveLogin();
        login(a, USER, "wrong");
        waitFor(() -> "비밀번호가 일치하지 않습니다.".equals(latestToast()));
        // Three toasts: the two validation messages plus the server's refusal, each shown once.
        assertEquals(3, ShadowToast.shownToastCount());
        Intent again = nextStarted();
        assertEquals(LoginActivity.class.getName(), started(again));
        assertEquals(NEW_CLEAR, again.getFlags() & NEW_CLEAR);
        assertNull(prefs().getUserId());
        assertNull(prefs().getUserPw());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void httpErrorRepliesToLoginOrDeviceAreToastedAndCloseTheLoadingDialog() {
        LoginActivity a = open();
        // Each pass fails one endpoint with HTTP 500. A failed device call must still leave no
        // MainActivity start and no saved ID, as checked after the loop.
        for (String path : new String[] {Const.FNF_EXPENSE_LOGIN_URL, Const.FNF_EXPENSE_DEVICE_URL}) {
            // Clearing the map stops the previous path's failure from deciding this round.
            server.failures.clear();
            server.failures.put(path, 500);
            // Resetting the toasts lets latestToast see only this round's message.
            ShadowToast.reset();
            login(a, USER, PASSWORD);
            waitFor(() -> str(R.string.network_err_str).equals(latestToast()));
            assertFalse(path, ShadowDialog.getLatestDialog().isShowing());
        }
        assertNull(nextStarted());
        assertNull(prefs().getUserId());
    }

    @Test
    public void idFieldDropsRefusedCharactersWithToast() {
        EditText id = id(open());
        // Letters, digits, '_' and '-' pass without any toast.
        id.append("kim_01-A");
        assertNull(latestToast());
        id.append("!");
        assertEquals("kim_01-A", id.getText().toString());
        assertEquals("영문, 숫자, _ , -만 입력 가능합니다.", latestToast());
        // delete(7, 8) removes the trailing 'A' from "kim_01-A". The toast count staying at 1
        // shows that deleting text is not checked.
        id.getText().delete(7, 8);
        assertEquals("kim_01-", id.getText().toString());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Robolectric draws no frames; a smooth scroll moves when a frame is drawn (computeScroll). */
    private static void frame(View root) {
        // The bitmap takes the root's size, so the root must already be laid out;
        // Bitmap.createBitmap throws on a zero width or height.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Under Robolectric the visible frame is the display; an open keyboard is played by laying the
     * root out twice as tall. A short screen makes the form taller than its ScrollView.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void keyboardOpeningScrollsFormToItsEnd() {
        LoginActivity a = open();
        ScrollView sv = a.findViewById(R.id.scrollView);
        View root = a.findViewById(android.R.id.content).getRootView();
        // The first global layout at normal height must leave the scroll at 0, since no keyboard
        // is open.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        advance(300); // past ScrollView's 250 ms gap: smoothScrollBy animates as on a device
        frame(root);
        assertEquals(0, sv.getScrollY());

        root.layout(0, 0, root.getWidth(), root.getHeight() * 2);
        // Dispatching the layout event lets the activity's listener see the height change.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        advance(99);
        frame(root);
        // Still 0 after 99 ms, so the activity waits at least that long before scrolling.
        assertEquals(0, sv.getScrollY());
        advance(1000);
        frame(root);
        // Guards against a trivial pass: if the form fit inside the ScrollView, both sides of the
        // next check would be 0.
        assertTrue(sv.getChildAt(0).getHeight() > sv.getHeight());
        // The maximum scroll offset is the child's height minus the ScrollView's height, which is
        // where the form's end is in view.
        assertEquals(sv.getChildAt(0).getHeight() - sv.getHeight(), sv.getScrollY());
    }

    @Test
    public void forgotPasswordSendsTemporaryPasswordThatLogsIn() {
        LoginActivity a = open();
        forgot(a, "kim");
        waitFor(() -> str(R.string.complete_password_init).equals(latestToast()));
        // The test server keeps the password it sent. Logging in with it must then save that user
        // and the hash of the temporary password.
        String temporary = server.sentPassword("kim");
        login(a, "kim", temporary);
        assertEquals(MainActivity.class.getName(), started(awaitStarted()));
        assertEquals("kim", prefs().getUserId());
        assertEquals(Const.sha256(temporary), prefs().getUserPw());
    }

    @Test
    public void forgotPasswordRefusesEmptyIdAndReportsUnknownId() {
        LoginActivity a = open();
        forgot(a, "");
        // The empty ID is refused locally, before any request.
        assertEquals(str(R.string.empty_id_input), latestToast());
        forgot(a, "nobody");
        waitFor(() -> "등록되지 않은 사용자입니다.".equals(latestToast()));
        // Two toasts and no started activity: an unknown ID opens nothing.
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(nextStarted());
    }
}
