/*
 * Checks ProfileActivity: display of the Globals user fields, camera and gallery photo uploads,
 * password changes through PasswordModifyDialog, logout, and server refusals. openProfile seeds
 * Globals, starts MainActivity and clicks its profile button, then launches the intent that click
 * produced. Photo tests combine choose with shoot or the Gallery provider. assertStored waits for
 * Globals.FILE_URL to change and then inspects the file the server kept. Password and logout
 * outcomes are read from prefs and the test server, and refused checks the loading dialog and
 * server message returned for a user the server does not know.
 */
package com.dalnorex.fnfexpense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.*;

import com.dalnorex.fnfexpense.property.*;
import com.dalnorex.fnfexpense.util.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

public class ProfileActivityTest extends AppTestBase {
    /**
     * Static, so the Gallery provider instance can read it; null yields a row with no file path.
     */
    static String galleryPath;
    private final Globals g = Globals.getInstance();

    @Test
    public void showsUserAndStoresCameraOrGalleryPhotoShrunkAndUpright() throws Exception {
        saveLogin();
        ProfileActivity p = openProfile();
        String shown = "";
        // The three fields are concatenated so that one assertion covers them all.
        for (int id : new int[] {R.id.userNmTxt, R.id.divisionNmTxt, R.id.jobGradeTxt}) shown += ((TextView) p.findViewById(id)).getText();
        assertEquals("홍길동재무팀과장", shown);

        Intent camera = choose(p, 0);
        shoot(camera, "6"); // turned 90°
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // 80x40 shrunk by 4 gives 20x10; orientation 6 turns it upright to 10x20.
        assertStored(10, 20);

        galleryPath = new File(Const.EXTERNAL_STORAGE, "gallery.jpg").getPath();
        // Orientation 1 needs no turn, so the stored size stays 20x10.
        jpeg(galleryPath, "1");
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(p).receiveResult(choose(p, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/7")));
        assertStored(20, 10);
        galleryPath = null; // an image with no file path is passed over
        String before = g.FILE_URL;
        shadowOf(p).receiveResult(choose(p, 1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/8")));
        // assertSame shows FILE_URL was not even reassigned, so nothing was uploaded.
        assertSame(before, g.FILE_URL);

        p.findViewById(R.id.backLl).performClick();
        assertTrue(p.isFinishing());
    }

    @Test
    public void passwordChangeSendsNewHashAndKeepsIt() {
        prefs().putUserId("kim");
        // The dialog compares the typed current password with this stored hash.
        prefs().putUserPw(Const.sha256("expense5678!"));
        PasswordModifyDialog d = passwordDialog(openProfile());
        submit(d, "expense5678!", "kimNewPass#", "kimNewPass#"); // letters and symbol, no digit: allowed
        assertFalse(d.isShowing());
        String hash = Const.sha256("kimNewPass#");
        // The preference changes only once the server's reply arrives, hence the wait. The server
        // must hold the same hash.
        waitFor(() -> hash.equals(prefs().getUserPw()));
        assertEquals(hash, server.passwordHash("kim"));
    }

    @Test
    public void passwordDialogRefusesBadInputWithoutSending() {
        saveLogin();
        ProfileActivity p = openProfile();
        PasswordModifyDialog d = passwordDialog(p);
        String ok = "abcd12345!", rule = str(R.string.pw_rule_fail);
        // Each row gives the current password, the new password, the confirmation and the expected
        // toast. Blank confirmations count as empty. New passwords of 9 or 17 characters, or made
        // only of letters or only of digits, break the rule; 11 characters with letters and a
        // symbol pass.
        String[][] cases = {{"", ok, ok, str(R.string.pw_input_null)}, {PASSWORD, ok, "   ", str(R.string.pw_input_null)},
                {"expense9999!", ok, ok, str(R.string.pw_input_fail)}, {PASSWORD, ok, ok + "x", str(R.string.pw_different)},
                {PASSWORD, "abc12345!", "abc12345!", rule}, {PASSWORD, ok + "abcdefg", ok + "abcdefg", rule},
                {PASSWORD, "abcdefghij", "abcdefghij", rule}, {PASSWORD, "1234567890", "1234567890", rule}};
        for (String[] c : cases) {
            submit(d, c[0], c[1], c[2]);
            // The joined case is the assertion message, so a failure names its row.
            assertEquals(String.join("/", c), c[3], latestToast());
            assertTrue(d.isShowing());
            // The latest dialog is still the password dialog, so no loading dialog opened and no
            // request was sent.
            assertSame(d, ShadowDialog.getLatestDialog()); // no loading dialog: no request
        }
        assertEquals(Const.sha256(PASSWORD), prefs().getUserPw());
        prefs().spClear(); // no stored password: a mismatch
        // A fresh dialog is opened for this last case.
        submit(passwordDialog(p), PASSWORD, ok, ok);
        assertEquals(str(R.string.pw_input_fail), latestToast());
    }

    @Test
    public void logoutDropsDeviceClearsStateAndOpensLoginAlone() throws Exception {
        saveLogin();
        // The call runs synchronously and registers a push ID, so logout must remove it.
        RetrofitSingleton.getInstance().getRestJSON().doDevice("phone", "15", "push-1", "1.0.2", "A", USER).execute();
        assertEquals("push-1", server.pushIdOf(USER));
        ProfileActivity p = openProfile();
        p.findViewById(R.id.btn_logout).performClick();
        Intent login = awaitStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(flags, login.getFlags() & flags);
        assertNull(server.pushIdOf(USER));
        assertNull(prefs().getUserId());
        assertNull(prefs().getUserPw());
        assertNull(g.FILE_URL);
        // openProfile started MainActivity, and logout must clear that activity's static WebView's
        // cache.
        assertTrue(shadowOf(MainActivity.webView).wasClearCacheCalled());
        assertTrue(p.isFinishing());
    }

    @Test
    public void serverRefusalShowsItsMessageAndKeepsState() throws Exception {
        // The server does not know "ghost", so it refuses each request below.
        prefs().putUserId("ghost");
        prefs().putUserPw(Const.sha256(PASSWORD));
        ProfileActivity p = openProfile();
        // Kept so the refused upload can be shown to leave FILE_URL unchanged.
        String photo = g.FILE_URL;
        p.findViewById(R.id.btn_logout).performClick();
        refused();
        assertEquals("ghost", prefs().getUserId());
        assertNull(nextStarted());

        submit(passwordDialog(p), PASSWORD, "ghostNew901!", "ghostNew901!");
        refused();
        assertEquals(Const.sha256(PASSWORD), prefs().getUserPw());

        Intent camera = choose(p, 0);
        shoot(camera, "1");
        shadowOf(p).receiveResult(camera, Activity.RESULT_OK, new Intent());
        refused();
        assertEquals(photo, g.FILE_URL);
    }

    /** The request ran behind the loading dialog; the answer closed it and toasted res_msg. */
    private static void refused() {
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        // The answer to the request is what closes the dialog, so waiting on it waits for the
        // reply.
        waitFor(() -> !loading.isShowing());
        assertEquals("등록되지 않은 사용자입니다.", latestToast());
        // Reset so the next call sees only its own toast.
        ShadowToast.reset();
    }

    /** Globals as a login leaves them; the profile as MainActivity's button opens it. */
    private ProfileActivity openProfile() {
        // FILE_URL starts as the server's current photo, so assertStored can wait for it to
        // change.
        g.USER_NM = "홍길동"; g.DIVISION_NM = "재무팀"; g.JOB_GRADE_NM = "과장"; g.FILE_URL = server.photoOf(USER);
        start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("url", "/main.do")).findViewById(R.id.proLl).performClick();
        // The click only records the intent; it is checked and then launched by hand.
        Intent profile = nextStarted();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        return start(ProfileActivity.class, profile);
    }

    /** Change photo, pick item: the intent started. */
    private static Intent choose(ProfileActivity p, int item) {
        p.findViewById(R.id.btn_photo).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Only the gallery label is checked; choose relies on item 0 being the camera.
        assertEquals(str(R.string.picture_item_2), dialog.getItems()[1].toString());
        dialog.clickOnItem(item);
        return shadowOf(p).getNextStartedActivityForResult().intent;
    }

    /** A landscape 80x40 JPEG with this EXIF orientation. */
    private static void jpeg(String path, String orientation) throws Exception {
        // Written with the JVM's ImageIO, without Android's Bitmap.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(path));
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
    }

    /** The camera app's shot, written through the output Uri. */
    private static void shoot(Intent camera, String orientation) throws Exception {
        String shot = new File(app().getCacheDir(), "shot.jpg").getPath();
        jpeg(shot, orientation);
        camera(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new File(shot));
    }

    /** The server stored the upload as the photo FILE_URL shows: a JPEG, shrunk to 1/4, upright. */
    private void assertStored(int width, int height) throws Exception {
        String before = g.FILE_URL;
        // before must be non-null; openProfile guarantees it.
        waitFor(() -> !before.equals(g.FILE_URL));
        // The new URL must be the server's current photo for USER.
        assertEquals(server.photoOf(USER), g.FILE_URL);
        File f = server.storedFile(g.FILE_URL);
        byte[] b = Files.readAllBytes(f.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker. Masking with 0xFF turns the signed bytes
        // into 0 to 255 before shifting.
        assertEquals(0xFFD8, (b[0] & 0xFF) << 8 | b[1] & 0xFF);
        BufferedImage img = ImageIO.read(f);
        assertEquals(width + "x" + height, img.getWidth() + "x" + img.getHeight());
    }

    private static PasswordModifyDialog passwordDialog(ProfileActivity p) {
        p.findViewById(R.id.btn_password).performClick();
        // The cast fails if the click opened any other dialog.
        return (PasswordModifyDialog) ShadowDialog.getLatestDialog();
    }

    private static void submit(PasswordModifyDialog d, String current, String pw, String confirm) {
        ((EditText) d.findViewById(R.id.et_dialog_before_pw)).setText(current);
        ((EditText) d.findViewById(R.id.et_dialog_new_pw)).setText(pw);
        ((EditText) d.findViewById(R.id.et_dialog_new_pw_confirm)).setText(confirm);
        // The OK click runs all validation; the tests above show that bad input sends nothing.
        d.findViewById(R.id.btn_dialog_pw_modify_ok).performClick();
    }

    /** The gallery: DATA of its image is galleryPath. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // One row always; a null galleryPath gives an image with no file path.
            c.addRow(new Object[] {galleryPath});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
