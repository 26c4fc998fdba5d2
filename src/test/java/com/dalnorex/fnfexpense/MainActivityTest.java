package com.dalnorex.fnfexpense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import com.dalnorex.fnfexpense.property.Globals;
import java.io.*;
import java.net.URLEncoder;
import java.util.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.*;

public class MainActivityTest extends AppTestBase {
    /**
     * The activity appends this user query after the page's own parameters. When the URL already
     * has a query, it is joined with '&'.
     */
    private static final String Q = "user_id=hong&transfer_type=alive&user_gubun=1&company_gubun=1000";

    @Test
    public void opensUrlWithUserParametersAndHidesCheckText() {
        MainActivity m = open();
        assertEquals("https://expense.example/main.do?" + Q, last());
        assertEquals(View.GONE, m.findViewById(R.id.checkDevTxt).getVisibility());
        open("/list.do?month=5");
        assertEquals("https://expense.example/list.do?month=5&" + Q, last());
    }

    @Test
    public void pushOpensDetailUnlessMain() {
        saveLogin();
        Intent i = new Intent(app(), MainActivity.class).putExtra("url", "/main.do").putExtra("pushTitle", "결재");
        // A pushUrl of MAIN opens no detail screen.
        start(MainActivity.class, new Intent(i).putExtra("pushUrl", "MAIN"));
        assertNull(nextStarted());
        start(MainActivity.class, i.putExtra("pushUrl", "/doc.do"));
        Intent d = nextStarted();
        assertEquals(DetailActivity.class, shadowOf(d).getIntentClass());
        // Joined into one string so that a single assertion covers the URL, the push title and the
        // pushYn flag.
        assertEquals("/doc.do|결재|Y", d.getStringExtra("url") + "|" + d.getStringExtra("title") + "|" + d.getStringExtra("pushYn"));
    }

    @Test
    public void openDocumentOpensDetailAndItsResultReloads() throws Exception {
        MainActivity m = open();
        // The url parameter is Base64-encoded (NO_WRAP keeps line breaks out of the query) and the
        // title is URL-encoded; the activity must decode both.
        page("aspn://openDocument?url=" + Base64.encodeToString("/doc.do?no=7".getBytes(), Base64.NO_WRAP)
            + "&title=" + URLEncoder.encode("출장 경비", "UTF-8"));
        ShadowActivity.IntentForResult r = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(DetailActivity.class, shadowOf(r.intent).getIntentClass());
        // 10001 is the request code the detail screen is started with.
        assertEquals("10001|/doc.do?no=7|출장 경비", r.requestCode + "|" + r.intent.getStringExtra("url") + "|" + r.intent.getStringExtra("title"));
        // Any result delivered for the detail request must reload the WebView exactly once.
        shadowOf(m).receiveResult(r.intent, 10001, null);
        assertEquals(1, shadowOf(MainActivity.webView).getReloadInvocations());
    }

    @Test
    public void photoFromCameraOrGalleryGoesUprightToPageAndDelDropsIt() throws Exception {
        MainActivity m = open();
        Intent cam = choose(m, 0);
        jpeg(Media.scanned); // the camera writes to the file behind EXTRA_OUTPUT
        // The data intent is null, so the activity must read the photo from the file it handed to
        // the camera.
        shadowOf(m).receiveResult(cam, Activity.RESULT_OK, null);
        String key = sentPhoto(m);
        // The key the page received in fnMobileSetMedia is passed back to delete the photo.
        page("aspn://photoDel?imgNm=" + key);
        assertFalse(files(m).containsKey(key));

        jpeg(Media.picked = new File(app().getCacheDir(), "picked.jpg"));
        Uri uri = Uri.parse("content://media/external/images/media/2");
        // The content resolver serves this file's bytes for the picked Uri, while the provider's
        // query reports its path.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream(Media.picked));
        Intent pick = choose(m, 1);
        shadowOf(m).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        key = sentPhoto(m);
        page("aspn://mediaDel?mediaNm=" + key);
        assertFalse(files(m).containsKey(key));

        // Registered again because the first stream has already been read.
        shadowOf(app().getContentResolver()).registerInputStream(uri, new FileInputStream(Media.picked));
        Media.picked = null; // an image with no file path still goes to the page, as it is
        shadowOf(m).receiveResult(choose(m, 1), Activity.RESULT_OK, new Intent().setData(uri));
        // Both earlier photos were deleted, so the one remaining entry is the image with no path.
        assertEquals(1, files(m).size());
    }

    @Test
    public void topAndBackTargetSetTitle() throws Exception {
        MainActivity m = open();
        TextView title = m.findViewById(R.id.titleTxt);
        page("aspn://top?topName=" + URLEncoder.encode("경비 목록", "UTF-8"));
        assertEquals("경비 목록", title.getText().toString());
        // fnBackTarget also sets the title. fixDomain is sent so the command carries its full
        // parameter set.
        page("aspn://fnBackTarget?topName=" + URLEncoder.encode("경비 상세", "UTF-8") + "&fixDomain=x");
        assertEquals("경비 상세", title.getText().toString());
    }

    @Test
    public void backClosesLayerThenRunsBackTargetThenWarns() {
        MainActivity m = open();
        page("aspn://fnBackTarget?topName=a&fixDomain=x");
        page("aspn://openLayer");
        // An open layer takes priority: the first back press only asks the page to close it.
        m.onBackPressed();
        assertEquals("javascript: closeLayer();", last());
        m.onBackPressed();
        // With no layer open, back runs the page's back target.
        assertEquals("javascript: fnBackTarget();", last());
        m.onBackPressed();
        // With neither a layer nor a back target left, back only shows the exit warning.
        assertEquals(str(R.string.again), latestToast());
    }

    @Test
    public void exitNeedsSecondBackWithinTwoSeconds() throws Exception {
        MainActivity m = open();
        // Setting USER_ID lets the final check prove that exiting clears it.
        Globals.getInstance().USER_ID = USER;
        // The static detail WebView is set so that exiting must clear its cache. It is reset to
        // null afterwards so later tests do not see it.
        WebView detail = DetailActivity.detailWebView = new WebView(m);
        m.onBackPressed();
        Thread.sleep(2100); // System.currentTimeMillis is real time here
        // More than two seconds after the first press, this counts as a first press again: a
        // second warning, and no exit.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        // The message and the toast count are concatenated, so "again" plus 2 is expected.
        assertEquals(str(R.string.again) + 2, latestToast() + ShadowToast.shownToastCount());
        // This press comes within two seconds of the previous one, so the activity exits.
        m.onBackPressed();
        DetailActivity.detailWebView = null;
        assertTrue(m.isFinishing());
        assertNull(Globals.getInstance().USER_ID);
        assertTrue(shadowOf(MainActivity.webView).wasClearHistoryCalled());
        assertTrue(shadowOf(detail).wasClearCacheCalled());
    }

    @Test
    public void pullToRefreshReloadsPage() {
        open();
        View p = MainActivity.ptr_layout;
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 10, 0));
        // A downward drag from y 10 to y 400 within 50 ms is long enough to trigger a refresh.
        p.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
        assertEquals(1, shadowOf(MainActivity.webView).getReloadInvocations());
    }

    @Test
    public void profileButtonOpensProfile() {
        open().findViewById(R.id.proLl).performClick();
        assertEquals(ProfileActivity.class, shadowOf(nextStarted()).getIntentClass());
    }

    @Test
    public void pageAlertAndConfirmAnswerThroughDialogs() {
        open();
        WebView w = MainActivity.webView;
        WebChromeClient c = shadowOf(w).getWebChromeClient();
        List<JsResult> confirmed = new ArrayList<>();
        // Each JsResult adds itself to the list when confirmed, so the list records which dialogs
        // were accepted.
        JsResult alert = new JsResult(confirmed::add), no = new JsResult(confirmed::add), yes = new JsResult(confirmed::add);
        assertTrue(c.onJsAlert(w, "u", "Saved.", alert));
        click("Saved.", AlertDialog.BUTTON_POSITIVE);
        assertTrue(c.onJsConfirm(w, "u", "Delete?", no));
        click("Delete?", AlertDialog.BUTTON_NEGATIVE);
        c.onJsConfirm(w, "u", "Submit?", yes);
        click("Submit?", AlertDialog.BUTTON_POSITIVE);
        // Only the alert and the accepted confirm were confirmed, in that order.
        assertEquals(List.of(alert, yes), confirmed);
        assertTrue(shadowOf(no).wasCancelled()); // cancel() is shadowed
    }

    /** The page asks for a photo; the user picks 0 camera or 1 gallery. */
    private static Intent choose(MainActivity m, int item) {
        page("aspn://photo");
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Exactly two items in this order, so item 0 is the camera and item 1 the gallery.
        assertArrayEquals(new CharSequence[] {str(R.string.picture_item_1), str(R.string.picture_item_2)}, choice.getItems());
        choice.clickOnItem(item);
        return shadowOf(m).getNextStartedActivityForResult().intent;
    }

    private static void click(String message, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(button).performClick();
        // Runs any work the click posted to the main looper before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity open() { return open("/main.do"); }

    private static MainActivity open(String url) {
        // saveLogin comes first because the page URL's user query is built from the stored login.
        saveLogin();
        Robolectric.setupContentProvider(Media.class, "media");
        return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("url", url));
    }

    private static void page(String aspn) {
        WebView w = MainActivity.webView;
        // True means the activity handled the aspn URL itself instead of loading it.
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, aspn));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String last() {
        return shadowOf(MainActivity.webView).getLastLoadedUrl();
    }

    /** The page got the 80x40 photo shrunk by 4 and upright (10x20), kept under its key. */
    private static String sentPhoto(MainActivity m) {
        // Splitting on single quotes yields 7 parts: call[3] is the Base64 JPEG and call[5] the
        // key. Rebuilding the whole string on the next line rejects any other shape.
        String[] call = last().split("'");
        assertEquals(last(), 7, call.length);
        assertEquals(last(), "javascript: fnMobileSetMedia('01','" + call[3] + "','" + call[5] + "');");
        byte[] jpeg = Base64.decode(call[3], Base64.DEFAULT);
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 80x40 image shrunk by 4 is 20x10; the EXIF rotation turns it to 10x20.
        assertEquals("10x20", b.getWidth() + "x" + b.getHeight());
        assertTrue(files(m).containsKey(call[5]));
        return call[5];
    }

    /** A landscape 80x40 JPEG whose EXIF says: turn 90 degrees. */
    private static void jpeg(File f) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
    }

    /** The handler's mFileMap: not observable otherwise. */
    private static Map<?, ?> files(MainActivity m) {
        return ReflectionHelpers.getField(m, "mFileMap");
    }

    /** The media store: scans the camera's file Uri (Android 11+), gives the picked image's path. */
    public static class Media extends ContentProvider {
        /**
         * Static, so tests can set and read these values across whichever provider instance
         * Robolectric creates.
         */
        static File scanned, picked;

        @Override public Bundle call(String method, String arg, Bundle extras) {
            // arg is taken as the file's path; jpeg() then writes the camera's photo to that file.
            scanned = new File(arg);
            Bundle b = new Bundle();
            b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return b;
        }

        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // A row is always returned. Its DATA is null when picked is null, which gives the
            // activity an image with no file path.
            c.addRow(new Object[] {picked == null ? null : picked.getPath()});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
