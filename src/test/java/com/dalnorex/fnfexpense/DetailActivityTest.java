package com.dalnorex.fnfexpense;

import static android.content.DialogInterface.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.*;
import android.widget.TextView;
import com.dalnorex.fnfexpense.property.Const;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class DetailActivityTest extends AppTestBase {
    DetailActivity a;
    WebView wv;
    /**
     * Starts at 72 and grows by 8 per generated photo, so the first is 80×40 and the next 88×40,
     * which keeps the photos' bytes apart.
     */
    int width = 72;
    /**
     * Second argument of the last fnMobileSetMedia call; set by sent and used to delete that photo
     * by name.
     */
    String key;

    @Before
    public void open() {
        saveLogin();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        a = open(null);
    }

    DetailActivity open(String push) {
        // push is the pushYn extra: null for the plain open in setup, "Y" where user parameters
        // must be appended.
        DetailActivity d = start(DetailActivity.class, new Intent(app(), DetailActivity.class).putExtra("url", "/doc.do?id=7")
                .putExtra("title", "결의서").putExtra("pushYn", push));
        // DetailActivity keeps its WebView in a static field, read here after setup.
        wv = DetailActivity.detailWebView;
        return d;
    }

    void page(String url) {
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url));
        idle();
    }

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    String last() { return shadowOf(wv).getLastLoadedUrl(); }

    String title(Activity d) { return ((TextView) d.findViewById(R.id.titleTxt)).getText().toString(); }

    void click(int id) { a.findViewById(id).performClick(); }

    Intent startedAlone(Class<?> type) {
        Intent i = nextStarted();
        assertEquals(type.getName(), i.getComponent().getClassName());
        // Exactly these two flags, so the started screen replaces the whole task.
        assertEquals(FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK, i.getFlags());
        return i;
    }

    void pull() {
        // Each pair is an action and a y value: DOWN at 5, MOVE to 900, UP at 900, a long downward
        // drag on the refresh layout.
        for (int[] e : new int[][] {{0, 5}, {2, 900}, {1, 900}})
            DetailActivity.ptr_layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
    }

    @Test
    public void opensUrlWithTitleBackFinishesHomeOpensMain() {
        // The url extra is appended to the fixed host; without pushYn nothing else is added.
        assertEquals("https://expense.example/doc.do?id=7", last());
        assertEquals("결의서", title(a));
        Const.MAIN_URL = "/main.do";
        click(R.id.homeLl);
        assertEquals("/main.do", startedAlone(MainActivity.class).getStringExtra("url"));
        click(R.id.backLl);
        assertTrue(a.isFinishing());
        // With pushYn "Y" the title stays and the saved user id and fixed parameters are appended.
        assertEquals("결의서", title(open("Y")));
        assertEquals("https://expense.example/doc.do?id=7&user_id=hong&transfer_type=alive&user_gubun=1&company_gubun=1000", last());
    }

    @Test
    public void topAndBackTargetSetTitleArmBackAndNoneRefreshStopsReload() {
        page("aspn://top?topName=지출");
        assertEquals("지출", title(a));
        pull();
        // The first pull reloads once. After onPageFinished and a noneRefresh fixDomain, the
        // second pull neither reloads nor leaves the spinner running.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        shadowOf(wv).getWebViewClient().onPageFinished(wv, last());
        page("aspn://fnBackTarget?topName=%EC%83%81%EC%84%B8&fixDomain=noneRefresh");
        assertEquals("상세", title(a));
        pull();
        assertFalse(DetailActivity.ptr_layout.isRefreshing());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        // With a back target set, the first back runs fnBackTarget in the page instead of
        // finishing; the second back finishes.
        click(R.id.backLl);
        assertEquals("javascript: fnBackTarget();", last());
        assertFalse(a.isFinishing());
        click(R.id.backLl);
        assertTrue(a.isFinishing());
    }

    /** Chooser item 0 camera, 1 gallery. */
    Intent choose(int item) {
        page("aspn://photo");
        // Clicks item 0 or 1 of the chooser, then takes the intent sent through
        // startActivityForResult.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** Landscape JPEG (each wider) turned 90° by EXIF. */
    File jpeg(File f) throws Exception {
        // Width grows first, e.g. 80×40 then 88×40; orientation 6 asks for a 90° turn, so a
        // correct upright result is taller than wide.
        ImageIO.write(new BufferedImage(width += 8, 40, BufferedImage.TYPE_INT_RGB), "jpg", f);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return f;
    }

    /** Upright JPEG sent to the page; sets key. */
    byte[] sent() throws IOException {
        // The whole URL must match: the base64 photo in the first quoted argument, a numeric key
        // in the second.
        Matcher m = Pattern.compile("javascript: fnMobileSetMedia\\('(.+)','(\\d+)'\\);").matcher(last());
        assertTrue(m.matches());
        key = m.group(2);
        byte[] b = Base64.getDecoder().decode(m.group(1));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(b));
        // Height greater than width shows the EXIF turn was applied before sending.
        assertTrue(img.getHeight() > img.getWidth());
        return b;
    }

    byte[] pick() throws Exception {
        Gallery.path = jpeg(File.createTempFile("gal", ".jpg")).getPath();
        // Gallery ignores the Uri's path; any query returns Gallery.path.
        shadowOf(a).receiveResult(choose(1), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/1")));
        return sent();
    }

    void submit(String grp) {
        // grp may be empty, which tests the refusal of a missing group number.
        page("aspn://photoSubmit?ATTACH_GRP_NO=" + grp + "&MODULE=BILL&DEL_SEQ=&actionUrl=/bill.do");
    }

    void submitted(String grp) {
        submit(grp);
        // Loading fnFileSubmitYn marks the end of the upload round trip.
        waitFor(() -> "javascript: fnFileSubmitYn();".equals(last()));
    }

    byte[] stored(String grp) throws IOException {
        var f = server.attachments(grp);
        // Exactly one attachment per group shows that no photo was sent twice.
        assertEquals(1, f.size());
        return Files.readAllBytes(f.get(0).toPath());
    }

    @Test
    public void cameraPhotoIsSentUprightAndSubmitUploadsIt() throws Exception {
        Intent cam = choose(0);
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri is a FileProvider content Uri under the root path that points into
        // EXTERNAL_STORAGE.
        assertTrue(out.toString().startsWith("content://com.dalnorex.fnfexpense.provider/root" + Const.EXTERNAL_STORAGE));
        camera(out, jpeg(File.createTempFile("cam", ".jpg")));
        // The camera result carries no data intent; the activity must read the file behind the
        // output Uri itself.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        byte[] photo = sent();
        submitted("G-CAM");
        assertEquals(str(R.string.toast_registration_complete_str), latestToast());
        // Stored bytes equal the sent bytes, the storage directory is empty again, and the last
        // dialog is the closed progress spinner.
        assertArrayEquals(photo, stored("G-CAM"));
        assertEquals(0, new File(Const.EXTERNAL_STORAGE).list().length);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ProgressDialog && !d.isShowing());
    }

    @Test
    public void galleryKeepsNewestPhotoOnlyAndPhotoDelOrMediaDelDropIt() throws Exception {
        pick();
        advance(5);
        byte[] newest = pick();
        submitted("G-NEW");
        assertArrayEquals(newest, stored("G-NEW"));
        // Each delete command removes the picked photo by key before submitting, so the group gets
        // nothing. The group names are "photo" and "media" from substring(0, 5).
        for (String del : new String[] {"photoDel?imgNm=", "mediaDel?mediaNm="}) {
            pick();
            page("aspn://" + del + key);
            submitted(del.substring(0, 5));
            assertEquals(0, server.attachments(del.substring(0, 5)).size());
        }
    }

    @Test
    public void refusedOrFailedUploadShowsMessageAndRetrySendsNoDuplicates() throws Exception {
        pick();
        submit("");
        // An empty group number is refused with the server's message; then a 500 on the bill
        // upload URL must give the network error and close the spinner.
        waitFor(() -> "첨부 그룹 번호가 없습니다.".equals(latestToast()));
        server.failures.put(Const.FNF_EXPENSE_BILL_POST_URL, 500);
        submit("G-RETRY");
        waitFor(() -> str(R.string.network_err_str).equals(latestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        server.failures.clear();
        // After the failures are cleared the retry uploads, and stored asserts exactly one file in
        // G-RETRY.
        submitted("G-RETRY");
        stored("G-RETRY");
    }

    @Test
    public void reloadDocumentFinishesWith10001() {
        page("aspn://reloadDocument");
        assertEquals(10001, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void logoutStartsIntroAsOnlyActivity() {
        page("aspn://logout");
        startedAlone(IntroActivity.class);
    }

    @Test
    public void backClosesLayerThenCallsBackTargetThenFinishes() {
        page("aspn://openLayer");
        // An open layer takes the first back press, which closes it in the page through
        // closeLayer.
        a.onBackPressed();
        assertEquals("javascript: closeLayer();", last());
        page("aspn://openLayer");
        page("aspn://closeLayer");
        page("aspn://fnBackTarget?topName=x&fixDomain=y");
        a.onBackPressed();
        assertEquals("javascript: fnBackTarget();", last());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void pageAlertAndConfirmAnswerTheJsResult() {
        WebChromeClient c = shadowOf(wv).getWebChromeClient();
        // 0 stands for an alert answered with its positive button; the other two are confirms
        // answered with that button. Only the negative one cancels the JsResult.
        for (int b : new int[] {0, BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            JsResult r = new JsResult(x -> {});
            assertTrue(b == 0 ? c.onJsAlert(wv, "u", "m" + b, r) : c.onJsConfirm(wv, "u", "m" + b, r));
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("m" + b, shadowOf(d).getMessage());
            d.getButton(b == 0 ? BUTTON_POSITIVE : b).performClick();
            idle();
            assertEquals(b != BUTTON_NEGATIVE, r.getResult());
            assertEquals(b == BUTTON_NEGATIVE, shadowOf(r).wasCancelled());
        }
    }

    /** The enqueued request or null. */
    DownloadManager.Request download(String cd) {
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        int n = shadowOf(dm).getRequestCount();
        // Passes the content disposition cd with an empty MIME type and length 9; a request counts
        // only if the manager's count grows.
        shadowOf(wv).getDownloadListener().onDownloadStart("https://expense.example/f.do", "ua", cd, "", 9);
        return shadowOf(dm).getRequestCount() > n ? shadowOf(dm).getRequest(n) : null;
    }

    @Test
    public void downloadGoesToExpenseFilesWithMimeTypeAndToast() {
        DownloadManager.Request r = download("attachment; filename=\"보고 1.pdf\"");
        // Saved under EXPENSE_FILES on external storage with the name from the header; the type is
        // application/pdf even though the listener passed an empty MIME type.
        File dest = new File(Environment.getExternalStorageDirectory(), "EXPENSE_FILES/보고 1.pdf");
        assertEquals(Uri.fromFile(dest), shadowOf(r).getDestination());
        assertEquals("application/pdf", shadowOf(r).getMimeType().toString());
        assertEquals(str(R.string.download_file_downloading_str), latestToast());
    }

    @Test
    public void contentDispositionGivesFileNameInsideFolder() {
        // Pairs of header and expected title: bare or quoted names, a percent-encoded name
        // decoded, path parts dropped, ".." refused with no request, and a null or empty header
        // falling back to f.do from the URL.
        String[][] cases = {{"attachment;filename=plan.xlsx", "plan.xlsx"}, {"attachment; filename=\"%EB%B3%B4%EA%B3%A0.pdf\"", "보고.pdf"},
            {"inline; filename=\"view.png\"", "view.png"},
            {"attachment; filename=\"../x/report.pdf\"", "report.pdf"}, {"attachment; filename=\"..\"", null},
            {null, "f.do"}, {"", "f.do"}};
        for (String[] c : cases) {
            DownloadManager.Request r = download(c[0]);
            assertEquals(c[0], c[1], r == null ? null : shadowOf(r).getTitle().toString());
        }
    }

    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; pick sets it before each
         * gallery result.
         */
        static String path;

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // One DATA row, whatever the Uri, projection or selection.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            c.addRow(new Object[] {path});
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
