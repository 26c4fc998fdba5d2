/*
 * Shows a detail web page in a WebView and links it to native features: JavaScript alert and
 * confirm dialogs, file downloads through DownloadManager, photos from the camera or gallery, and
 * a multipart upload. The page reaches native code through the Handler given to
 * DetailWebViewClient. Each Message's Bundle keys and its what code select one or more actions:
 * changing the title, opening the photo chooser, dropping a photo, starting an upload, returning a
 * reload result, going to the intro screen, or setting the popup flag. Each picked photo is
 * downscaled, rotated by its EXIF orientation, saved as JPEG and sent to the page as Base64 along
 * with a timestamp key, and mFileMap holds the file under that key for the upload. The back and
 * popupYn flags, both set through the handler, decide whether Back runs page script or closes the
 * activity.
 */
package com.dalnorex.fnfexpense;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.util.PhotoUtil;
import com.dalnorex.fnfexpense.util.PreferenceUtil;
import com.dalnorex.fnfexpense.util.RetrofitSingleton;
import com.dalnorex.fnfexpense.webviewclient.DetailWebViewClient;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 *  상세 웹뷰 Activity
 */

public class DetailActivity extends Activity implements View.OnClickListener, OnRefreshListener {

    private final String TAG = "DetailActivity";

    private Context context;
    private PreferenceUtil pu;

    private LinearLayout backLl;
    private TextView titleTxt;
    private LinearLayout homeLl;

    private Globals g;

    // 푸쉬 url
    private String pushUrl = "";

    /**
     * Public and static, so it holds the layout of the most recently initialised instance; each
     * init call reassigns it.
     */
    public static PullToRefreshLayout ptr_layout;

    /**
     * Public and static like ptr_layout; it points at the WebView of the last instance that ran
     * init, and every page script call in this class goes through it.
     */
    public static WebView detailWebView;

    /**
     * Maps the timestamp key sent to the page with each photo to that photo's JPEG file. Each
     * photo result clears the map before putting, so it holds at most one entry. A delImgNm
     * message removes an entry by key, and an upload sends every value still present.
     */
    private HashMap<String, File> mFileMap;
    private AlertDialog.Builder alertDialogBuilder;

    private Uri mPhotoUri;
    /**
     * The two chooser labels; in the ATTACH_PHOTO dialog, index 0 starts the camera and index 1
     * the gallery.
     */
    private String[] pictureItem;

    /**
     * Current time in milliseconds, as a string, taken when a photo result arrives. The page
     * receives it with the Base64 data and can name it later in delImgNm to drop that file.
     */
    private String oKey = "";

    private InputStream mInputStream = null;
    private ProgressDialog mProgress;

    // retrofit
    private Map<String, RequestBody> map;
    /**
     * Multipart parts for the next upload. They are rebuilt from mFileMap before each request and
     * cleared on success, on a server-side error and on Back.
     */
    private List<MultipartBody.Part> file;

    // Base64 체크 및 변수
    private boolean ctCheck = false;
    /**
     * A file: URI string for the last temp file made by getTempFile or getTempConditionFile.
     * Either method overwrites it, and the camera branch of onActivityResult reads the captured
     * file's path from it.
     */
    private String mCurrentUriPath;

    // 뒤로가기 버튼을 눌렀을때 컨트롤
    private boolean back = false;
    /**
     * Set and cleared by the WEBVIEW_POPUP_LAYER_ON and OFF messages. While it is true, Back
     * closes the page's layer instead of navigating.
     */
    private boolean popupYn = false;

    // Intent Extra 주소
    private String mUrl;
    /**
     * Name of the last download after header parsing, the fallbacks, and stripping to the last
     * path segment.
     */
    private String mFileName;

    private File mFile;
    private HashMap<String, String> mStrMap;
    /**
     * Captures the text after filename= in an attachment header, leaving out any surrounding
     * double quotes. For example, attachment; filename="a b.pdf" yields a b.pdf. An inline header
     * does not match, so onDownloadStart uses its replace fallback.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment\\s*;\\s*filename\\s*=\\s*\"*([^\"]*)\"*");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        context = this;

        // init builds dialogs and reads preferences through context, so context must be set before
        // the call.
        init();
    }

    /**
     * Wires up the views, the WebView settings and clients and the download listener, then loads
     * the page named by the launching Intent. Nothing loads unless both the url and title extras
     * are present.
     */
    private void init() {

        g = Globals.getInstance();

        // The photo map and the upload request pieces start empty for each instance; the handler
        // and the activity results fill them.
        mFileMap = new HashMap<String, File>();
        alertDialogBuilder = new AlertDialog.Builder(context);

        // retrofit값 담기
        map = new HashMap<String, RequestBody>();
        file = new ArrayList<>();

        // 당겨서 새로고침
        ptr_layout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

        // Any child of ptr_layout can start a pull, and each pull calls onRefreshStarted on this
        // activity.
        ActionBarPullToRefresh.from(this)
                .allChildrenArePullable()
                .listener(this)
                .setup(ptr_layout);

        // PreferenceUtil
        pu = PreferenceUtil.getInstance(context);

        // 선택창
        pictureItem = new String[] {getResources().getString(R.string.picture_item_1), getResources().getString(R.string.picture_item_2)};

        // 이전
        backLl = (LinearLayout) findViewById(R.id.backLl);
        backLl.setOnClickListener(this);

        // 메인
        homeLl = (LinearLayout) findViewById(R.id.homeLl);
        homeLl.setOnClickListener(this);

        // 타이틀
        titleTxt = (TextView) findViewById(R.id.titleTxt);

        detailWebView = (WebView) findViewById(R.id.detailWebView);
        // 캐쉬 설정
        detailWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        //줌 설정
        detailWebView.getSettings().setSupportZoom(true);
        //줌 버튼
        detailWebView.getSettings().setBuiltInZoomControls(true);

        // detailWebView 설정
        detailWebView.getSettings().setJavaScriptEnabled(true);

        // API 레벨 19 버전이상
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 안드로이드 OS 4.4일경우 소프트웨어 레이어 사용
            if (Const.getOsVersion().indexOf("4.4") > -1) {
                // Const.getOsVersion is matched as a substring, so any version string containing
                // 4.4 gets the software layer and any other string on API 19 or above gets the
                // hardware layer.
                detailWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            } else {
                detailWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            // API 레벨 18 버전이하
        } else {
            // Below API 19 the software layer is always used, whatever the version string.
            detailWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // The handler defined below is passed to the WebView client, and that is how page events
        // reach handleMessage.
        detailWebView.setWebViewClient(new DetailWebViewClient(handler, context));

        // confirm 메세지 받기
        detailWebView.setWebChromeClient(new WebChromeClient() {

            // Replaces the WebView's own confirm box with a dialog titled with the app name that
            // cannot be cancelled. Returning true tells the WebView the answer will come later,
            // and the script waits until one of the buttons calls confirm or cancel.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(message).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.common_dialog_confirm_str), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.common_dialog_cancel_str), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.cancel();
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return true;

            }

            // Works like onJsConfirm but with a single button. Because the dialog cannot be
            // cancelled, the alert ends only when that button is pressed.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(message).setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.common_dialog_confirm_str), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                result.confirm();
                                dialog.dismiss();
                            }
                        });
                builder.show();
                return true;

            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                StringBuilder msgLog = new StringBuilder();
                // Messages at LOG level are logged at debug with the text alone. Any other level
                // is logged as a warning with the source and line in front, for example app.js(12)
                // ERROR: text.
                if(consoleMessage!=null && consoleMessage.messageLevel().name().equals("LOG")){
                    msgLog.append(consoleMessage.message());
                    Log.d("CONSOLE",msgLog+"");
                }else{
                    msgLog.append(consoleMessage.sourceId()).append("(" + consoleMessage.lineNumber() + ")");
                    msgLog.append(" " + consoleMessage.messageLevel().name() + ": ");
                    msgLog.append(consoleMessage.message());
                    Log.w("CONSOLE",msgLog+"");
                }
                // Delegating to the superclass keeps the WebView's default return value for
                // console messages.
                return super.onConsoleMessage(consoleMessage);
            }

        });

        // Saves each WebView download through DownloadManager into an EXPENSE_FILES folder on
        // external storage, naming it from the Content-Disposition header. Any exception is
        // printed and that download is skipped with no message to the user.
        detailWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // The header is URL-decoded first so percent-encoded names match the pattern;
                    // a null header becomes an empty string.
                    String disposition = URLDecoder.decode(contentDisposition == null ? "" : contentDisposition, "UTF-8");
                    mFileName = parseContentDisposition(disposition);
                    if (mFileName == null) {
                        // When the pattern does not match, the inline prefix and all double quotes
                        // are removed. For example, inline; filename="r.pdf" becomes r.pdf. Any
                        // other form stays as the decoded text.
                        mFileName = disposition.replace("inline; filename=", "");
                        mFileName = mFileName.replaceAll("\"", "");
                    }
                    // A header with no name leaves it to the address, as a browser does.
                    if (mFileName.isEmpty()) {
                        mFileName = URLUtil.guessFileName(url, null, mimetype);
                    }
                    // Keeps only the last path segment, so a name such as ../x/r.pdf becomes
                    // r.pdf.
                    mFileName = new File(mFileName).getName();
                    String path = Environment
                            .getExternalStorageDirectory() + "/EXPENSE_FILES/";
                    File folder = new File(path);
                    if (!folder.exists()) {
                        // mkdir creates only the last directory level, and its result is not
                        // checked.
                        folder.mkdir();
                    }
                    File target = new File(path + mFileName);
                    // Canonical paths resolve dots and links. A target that does not resolve to a
                    // path inside the folder ends the download here with no message.
                    if (!target.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                        return;
                    }
                    Uri destinationFile =
                            Uri.fromFile(target);
                    Log.e(TAG, "saveDir + mFileName = " + path + mFileName);

                    // The extension is the text after the last dot, lowercased, so Report.PDF
                    // gives pdf. A name with no dot uses the whole name, and the MIME lookup
                    // returns null when the map has no entry for that text.
                    String[] splitName = mFileName.split("\\.");
                    String format = splitName[splitName.length - 1].toLowerCase();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                    Uri downloadUri = Uri.parse(url);
                    String type = mime.getMimeTypeFromExtension(format);
                    DownloadManager.Request dmRequest =
                            new DownloadManager.Request(downloadUri);

                    dmRequest.setTitle(mFileName);
                    dmRequest.setDescription(url);
                    dmRequest.setMimeType(type);
                    dmRequest.setDestinationUri(destinationFile);
                    dmRequest.allowScanningByMediaScanner();
                    // The notification stays in the status bar after the download completes.
                    dmRequest.setNotificationVisibility(DownloadManager.Request
                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // The name is stored in the shared Const field before the request is queued.
                    Const.FILENAME = mFileName;
                    dm.enqueue(dmRequest);
                    Toast.makeText(context, getResources().getString(R.string.download_file_downloading_str), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Intent intent = getIntent();

        // Intent Url로 화면 이동(푸쉬 사용)
        if (intent.getStringExtra("url") != null && intent.getStringExtra("title") != null)
        {
            // pushYn only has to be present; its value is never read. When present, the user id
            // from preferences and fixed parameters are appended with &, so the url extra is
            // expected to already contain a query string.
            if (intent.getStringExtra("pushYn") != null)
            {
                detailWebView.loadUrl("https://expense.example" + intent.getStringExtra("url") + "&user_id=" + pu.getUserId() + "&transfer_type=alive&user_gubun=1&company_gubun=1000");

                // 타이틀
                titleTxt.setText(intent.getStringExtra("title"));
            } else {
                detailWebView.loadUrl("https://expense.example" + intent.getStringExtra("url"));

                // 타이틀
                titleTxt.setText(intent.getStringExtra("title"));
            }
        }

    }

    /**
     * Returns the first capture of the attachment pattern, or null when nothing matches; an inline
     * header or a bare name therefore returns null. It is static and uses no instance state.
     */
    static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Both branches handle a photo the same way. They decode it at reduced size, rotate it by its
     * EXIF orientation, write a quality-80 JPEG, send the JPEG as Base64 to fnMobileSetMedia with
     * a new key, and store the file under that key. Any other request code, or any result other
     * than RESULT_OK, is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Const.GALLERY_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // The key is the current time in milliseconds; it ties the page's preview to the
                // file in mFileMap.
                oKey = System.currentTimeMillis()+"";

                // The gallery image is only read from the file PhotoUtil resolves for the picked
                // Uri; the rotated copy goes to a new temp file.
                File origin = PhotoUtil.getImageFile(context, data.getData());

                //Options 선언 및 샘플사이즈 지정
                BitmapFactory.Options options = new BitmapFactory.Options();
                // An inSampleSize of 4 keeps one pixel in four along each side. A 4000x3000 photo
                // decodes as 1000x750, using one sixteenth of the memory.
                options.inSampleSize = 4;

                // getTempFile also points mCurrentUriPath at this new file.
                File file = getTempFile();
                Bitmap img = BitmapFactory.decodeFile(origin.getPath(), options);

                ExifInterface exif= null;
                try {
                    exif = new ExifInterface(origin.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A file with no orientation tag reads as ORIENTATION_NORMAL.
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int exifDegree = 0;

                // Only the three rotation tags map to an angle. Mirrored or unknown orientations
                // leave the angle at 0, which applies no rotation.
                if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
                    exifDegree = 90;
                }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
                    exifDegree = 180;
                }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
                    exifDegree = 270;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(exifDegree);
                // With a 90 or 270 degree matrix the width and height swap, so 1000x750 becomes
                // 750x1000.
                Bitmap rotatedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The JPEG is compressed once into memory, so the file and the Base64 string
                    // hold the same bytes.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    baos.writeTo(fos);
                    // 파일에 넣기전에 Base64로 변환
                    final String pic64String = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP).trim();
                    // The Base64 text and the key go inside single-quoted JavaScript literals.
                    // Base64 output contains no quote characters, and NO_WRAP keeps out line
                    // breaks, which would end the literal.
                    detailWebView.loadUrl("javascript: fnMobileSetMedia('" + pic64String + "','" + oKey + "');");
                    fos.close();
                    baos.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // This runs in finally, so it happens whether or not the write succeeded.
                    // Clearing first leaves a single entry, so a newer photo replaces the older
                    // one for upload.
                    if (mFileMap.size() > 0) {
                        mFileMap.clear();
                    }
                    mFileMap.put(oKey, file);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == Const.PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            try {
                // The camera branch repeats the gallery branch's steps, but the rotated JPEG
                // overwrites the captured file itself instead of a new temp file.
                oKey = System.currentTimeMillis()+"";

                //Options 선언 및 샘플사이즈 지정
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;

                // The camera wrote to the Uri made in takePicture, whose path is not the file's own
                // path; the file is the one getTempConditionFile recorded, overwritten in place
                // with the rotated JPEG.
                File f = new File(Uri.parse(mCurrentUriPath).getPath());

                Bitmap img = BitmapFactory.decodeFile(f.getPath(), options);

                ExifInterface exif= null;
                try {
                    exif = new ExifInterface(f.getPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                int exifDegree = 0;

                if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
                    exifDegree = 90;
                }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
                    exifDegree = 180;
                }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
                    exifDegree = 270;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(exifDegree);
                Bitmap rotatedBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

                try {
                    // Opening this stream truncates the captured file. The bitmap was decoded
                    // beforehand, so the original bytes are no longer needed.
                    FileOutputStream fos = new FileOutputStream(f);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
                    baos.writeTo(fos);
                    // 파일에 넣기전에 Base64로 변환
                    final String pic64String = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP).trim();
                    detailWebView.loadUrl("javascript: fnMobileSetMedia('" + pic64String + "','" + oKey + "');");
                    fos.close();
                    baos.close();

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {

                    if (mFileMap.size() > 0) {
                        mFileMap.clear();
                    }
                    // The key maps to the overwritten camera file, so mFileMap and the page refer
                    // to the same photo.
                    mFileMap.put(oKey, f);
                }

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

    }

    // WebView - 안드로이드 FormData put방식
    private void setRequestBody(String key, String value) {
        // Puts a text/plain part into the shared map, replacing any earlier value under the same
        // key. The map is cleared only after a server-side error.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), value);
        map.put(key, requestBody);
    }

    // WebView - 안드로이드 파일업로드 put방식
    private void setMultipartBody(File f) {
        // Every part uses the form field fileList and the file's own name, and each call adds one
        // more part to the shared list.
        RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"), f);
        MultipartBody.Part fileBody1 = MultipartBody.Part.createFormData("fileList", f.getName(), fileBody);

        file.add(fileBody1);
    }

    /* 카메라 시작 */
    private void takePicture(){
        Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes into this Uri, and getTempConditionFile records the file's path in
        // mCurrentUriPath for the PHOTO_REQUEST_CODE result.
        mPhotoUri = getTempConditionFile(context);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        startActivityForResult(intent, Const.PHOTO_REQUEST_CODE);
    }

    /* 앨범 시작 */
    private void takeGallery(){
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The picked image's Uri comes back in data.getData() under GALLERY_REQUEST_CODE.
        startActivityForResult(intent, Const.GALLERY_REQUEST_CODE);
    }

    /** 임시 jpeg 파일 생성 */
    private File getTempFile(){
        // The file is named by the current time in milliseconds. A creation failure is only
        // logged, and the File is returned either way.
        File file = new File(Const.EXTERNAL_STORAGE,System.currentTimeMillis()+".jpeg");

        try{
            file.createNewFile();
        } catch(Exception e){
            Log.e(TAG, "fileCreation fail");
        }
        mCurrentUriPath = "file:" + file.getAbsolutePath();
        return file;
    }

    /** 카메라 촬영용 임시 파일 Uri (API 23 이상은 FileProvider 사용) */
    private Uri getTempConditionFile(Context context) {
        File file = new File(Const.EXTERNAL_STORAGE,System.currentTimeMillis()+".jpeg");

        try{
            file.createNewFile();
        } catch(Exception e){
            Log.e(TAG, "fileCreation fail");
        }
        mCurrentUriPath = "file:" + file.getAbsolutePath();

        // From API 23 the camera app gets a content Uri from the FileProvider with authority
        // package name plus .provider; older versions get a plain file Uri. In both cases
        // mCurrentUriPath keeps the file: form.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file) : Uri.fromFile(file);
    }

    /**
     * The title-bar back button follows the back flag as onBackPressed does, but it ignores
     * popupYn. In either case it clears the photo map and the parts.
     */
    @Override
    public void onClick(View v) {
        // 이전
        if (v.getId() == R.id.backLl)
        {
            // Tab변경
            if(back){
                detailWebView.loadUrl("javascript: fnBackTarget();");
                back = false;
            }else{
                finish();
            }

            // 이전으로 뒤로 갔을 경우 clear
            mFileMap.clear();
            file.clear();

            // 홈
        } else if (v.getId() == R.id.homeLl)
        {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("url", Const.MAIN_URL);
            // CLEAR_TASK together with NEW_TASK discards the current task, so MainActivity starts
            // on its own and this activity goes away.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Created along with the activity, so it runs on the main thread. One message can carry
     * several Bundle keys plus a what code, and every matching branch runs in order, so a single
     * message can set the title, drop a file and start an upload.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();

            // 이미지 리스트에 삭제(스트링 타입)
            String sDelImgNm = data.getString("delImgNm");

            // POST방식 value
            String sModule = data.getString("MODULE");
            String sDelSeq = data.getString("DEL_SEQ");
            String sActionUrl = data.getString("actionUrl");
            String sAtchGrpNo = data.getString("ATTACH_GRP_NO");

            // 타이틀
            String sTitle = data.getString("title");

            // 상단바 뒤로가기
            String sTopText = data.getString("topText");
            String sTopName = data.getString("topName");
            String sFixDomain = data.getString("fixDomain");

            // When topName and topText arrive together, topText runs second and its title wins.
            if (sTopName != null)
            {
                // 타이틀
                titleTxt.setText(sTopName);
            }

            if (sTopText != null && sFixDomain != null)
            {
                // 타이틀
                titleTxt.setText(sTopText);
                // With this flag set, the next Back calls fnBackTarget in the page instead of
                // finishing the activity.
                back = true;
            }

            if (sDelImgNm != null)
            {
                Log.i(TAG, "DelNm : " + sDelImgNm);

                // The name is the oKey given to the page; removing a key that is not in the map
                // does nothing.
                mFileMap.remove(sDelImgNm);
            }

            // The upload starts only when all four values are present; otherwise this step is
            // skipped.
            if (sModule != null && sDelSeq != null && sActionUrl != null && sAtchGrpNo != null)
            {
                // The spinner appears before the request is sent, and every callback outcome below
                // dismisses it.
                getLoadingCircleDialog(getResources().getString(R.string.request_loading_str));

                setRequestBody("MODULE", sModule);
                setRequestBody("DEL_SEQ", sDelSeq);
                setRequestBody("ATTACH_GRP_NO", sAtchGrpNo);

                // The shared part list is emptied first, so a retry after any failure sends each
                // file once.
                file.clear();

                // HashMap<>()값 for문으로 돌리기
                if (mFileMap != null && mFileMap.size() > 0)
                {
                    // Every file still in mFileMap is added to the shared part list.
                    for (String key : mFileMap.keySet())
                    {
                        // Each value becomes a fileList part built by setMultipartBody.
                        setMultipartBody(mFileMap.get(key));
                    }
                }

                // postInsert sends the text parts and the file parts. enqueue runs the request off
                // the main thread, and Retrofit on Android delivers the callbacks back on the main
                // thread.
                RetrofitSingleton.getInstance().getRestJSON().postInsert(map, file).enqueue(new retrofit2.Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // An HTTP error status comes with no body and is handled as an empty result.
                        Log.i(TAG, "" + response.body());

                        if (response.body() == null || TextUtils.isEmpty(response.body().toString()))
                        {
                            Log.i(TAG, "Result is null");

                            if (mProgress != null) mProgress.dismiss();

                            Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();

                            // 결과 처리
                        } else {
                            try {
                                JSONObject jsonResult = new JSONObject(response.body().toString());

                                // 0000 is the success code; any other code shows the server's
                                // res_msg as a toast.
                                if (jsonResult.getString("res_cd").equals("0000"))
                                {
                                    Toast.makeText(context, getResources().getString(R.string.toast_registration_complete_str), Toast.LENGTH_SHORT).show();
                                    // 등록 성공
                                    detailWebView.loadUrl("javascript: fnFileSubmitYn();");

                                    // Cache 파일 삭제
                                    removeFiles();

                                    // Map Clear()
                                    mFileMap.clear();
                                    // After success the page is told, the temp folder is emptied,
                                    // and the photo map and parts are reset.
                                    file.clear();

                                    if (mProgress != null) mProgress.dismiss();
                                } else {
                                    Toast.makeText(context, jsonResult.getString("res_msg") + "", Toast.LENGTH_SHORT).show();
                                    // On a server-side error the text parts and file parts are
                                    // cleared, but mFileMap keeps the photos, so the next upload
                                    // message adds them again.
                                    file.clear();
                                    map.clear();

                                    if (mProgress != null) mProgress.dismiss();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (mProgress != null) mProgress.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        if (mProgress != null) mProgress.dismiss();
                        // The toast shows the failure's own message; mFileMap keeps the photos for
                        // another attempt.
                        Toast.makeText(context, t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            switch (msg.what)
            {
                case Const.ATTACH_PHOTO:

                    // 선택창
                    alertDialogBuilder.setItems(pictureItem,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Index 0 starts the camera and index 1 the gallery, following the
                                // order in pictureItem. The shared builder's setItems replaces the
                                // listener each time.
                                if(id==0){
                                    //카메라
                                    takePicture();
                                }else if(id==1){
                                    //갤러리
                                    takeGallery();
                                }
                            }
                        });
                    // 다이얼로그 생성
                    AlertDialog alertDialog = alertDialogBuilder.create();

                    // 알림창 띄우기
                    alertDialog.show();

                    break;

                case Const.WEBVIEW_RELOAD:

                    // The activity that started this one for a result receives WEBVIEW_RELOAD
                    // itself as the result code.
                    setResult(Const.WEBVIEW_RELOAD);
                    finish();

                    break;

                // 인트로 화면으로 이동
                case Const.WEBVIEW_SESSION_OFF:

                    // The flags clear the whole task, so IntroActivity starts alone.
                    Intent intent = new Intent(context, IntroActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    break;

                case Const.WEBVIEW_POPUP_LAYER_ON:

                    // 팝업 true
                    popupYn = true;

                    break;

                case Const.WEBVIEW_POPUP_LAYER_OFF:

                    // 팝업 false
                    popupYn = false;

                    break;
            }
        }
    };

    @Override
    public void onRefreshStarted(View view) {

        // When the shared WEBVIEW_NOT_REFRESH value equals NO_REFRESH_CODE, the pull ends without
        // reloading; otherwise the page reloads.
        if (Const.WEBVIEW_NOT_REFRESH.equals(Const.NO_REFRESH_CODE))
        {
            if (ptr_layout != null && ptr_layout.isRefreshing())
                ptr_layout.setRefreshComplete();
        } else {
            detailWebView.reload();
        }

    }

    /** 캐쉬 파일 삭제 */
    private void removeFiles() {

        // Deletes every entry listed in Const.EXTERNAL_STORAGE, not just the upload photos. Each
        // name is joined to the folder path by plain string concatenation, so the folder path must
        // end with a separator for the names to resolve. File.delete removes only empty
        // directories, so non-empty subfolders stay.
        File includeFiles = new File(Const.EXTERNAL_STORAGE);
        String[] files = includeFiles.list();

        if (files != null) {

            for (int i = 0; i < files.length; i++) {
                String fileName = files[i];

                File f = new File(Const.EXTERNAL_STORAGE + fileName);

                if (f.exists()) {
                    f.delete();
                }
            }
        }
    }

    /**
     *  Loading Circle Dialog
     */
    private void getLoadingCircleDialog(String msg) {
        // Each call creates a new dialog and stores it in mProgress, replacing any earlier
        // reference. The dialog cannot be cancelled, so only the upload callbacks close it.
        mProgress = new ProgressDialog(context);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(msg);
        mProgress.setCancelable(false);
        mProgress.setProgress(0);
        mProgress.setMax(100);
        mProgress.show();
    }

    /**
     * Back is handled in priority order: an open page popup is closed first, then the back flag
     * sends the page to its previous tab, and only otherwise does the activity finish. Closing a
     * popup keeps the photo map and the parts.
     */
    @Override
    public void onBackPressed() {

        // 팝업 true
        if (popupYn)
        {
            // popupYn is reset here, since no POPUP_LAYER_OFF message is needed for the next Back
            // to move on to the back flag.
            detailWebView.loadUrl("javascript: closeLayer();");
            popupYn = false;
        }
        // Tab변경
        else if(back){
            detailWebView.loadUrl("javascript: fnBackTarget();");
            back = false;

            mFileMap.clear();
            file.clear();

        }else{
            finish();

            mFileMap.clear();
            file.clear();
        }
    }
}
