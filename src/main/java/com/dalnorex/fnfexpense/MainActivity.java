/*
 * Hosts the app's main web page in a WebView and connects it to native features. The page's
 * WebViewClient posts messages to the Handler below, which sets the title, opens DetailActivity,
 * tracks popup and back state, and offers a choice between camera and gallery. A camera or gallery
 * result is downscaled, rotated by its EXIF orientation and re-encoded as JPEG into a temp file.
 * It is then passed to the page as Base64 through fnMobileSetMedia, together with a timestamp key
 * that also indexes the file in mFileMap. Back presses close a page popup first, then ask the page
 * to go back, and otherwise need a second press within two seconds to clear global state and the
 * WebViews and finish.
 */
package com.dalnorex.fnfexpense;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.util.AspnToast;
import com.dalnorex.fnfexpense.util.PhotoUtil;
import com.dalnorex.fnfexpense.util.PreferenceUtil;
import com.dalnorex.fnfexpense.webviewclient.DetailWebViewClient;
import com.bumptech.glide.Glide;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Acts as its own click listener for the profile row and as the pull-to-refresh listener, which
 * reloads the WebView.
 */
public class MainActivity extends Activity implements View.OnClickListener, OnRefreshListener {
	private final String TAG = "MainActivity";
	private Context context;
	private LinearLayout proLl;
	private TextView titleTxt;
	private Globals g;
	/**
	 * Two dialog labels: index 0 runs takePicture and index 1 runs takeGallery in the ATTACH_PHOTO
	 * case.
	 */
	private String[] pictureItem;
	private ProgressDialog mProgress;
	/**
	 * One builder is reused for every attach prompt; each setItems call replaces the previous item
	 * listener.
	 */
	private AlertDialog.Builder alertDialogBuilder;
	private AspnToast mToast;
	private File mFile;

	private TextView checkDevTxt;

	/**
	 * Maps each oKey sent to the page to the JPEG file written for it; entries leave on a delImgNm
	 * message or when the back branch clears the map.
	 */
	private HashMap<String, File> mFileMap;
	private HashMap<String, String> mStrMap;

	private PreferenceUtil pu;
	
	private InputStream mInputStream = null;
	private ImageView profileImg;
	
	private boolean ctCheck = false;
	
	/**
	 * Public and static, so it can be reached without a reference to this activity; init assigns
	 * it each time it runs.
	 */
	public static WebView webView = null;
	
	/**
	 * Millisecond timestamp as a string, set when each camera or gallery result is handled; it is
	 * the third argument of fnMobileSetMedia and the mFileMap key.
	 */
	private String oKey = "";
	
	private String webViewUrl = "";
	
	private String	mUrl;

	/**
	 * "file:" URI of the newest temp file; every getTempFile call overwrites it, and the camera
	 * branch parses it to find the captured image.
	 */
	private String	mCurrentUriPath;

	private String pushUrl = null;
	private String pushTitle = null;

	/**
	 * Set when the page sends topText with fixDomain; while true, the next back press calls
	 * fnBackTarget instead of starting the exit check.
	 */
	private boolean back = false;
	/**
	 * Tracks whether the page has a popup layer open, driven by the POPUP_LAYER_ON and
	 * POPUP_LAYER_OFF messages.
	 */
	private boolean popupYn = false;

	public static PullToRefreshLayout ptr_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		context = this;
		/** 권한 설정 */
		permissionCheck();
		
		// Runs right after the permission request starts; the listener callbacks are empty, so
		// init does not wait for or depend on the user's answer.
		init();
	}
	

	@Override
	protected void onResume() {
		super.onResume();

		// Loads the profile image again each time the activity returns to the foreground, such as
		// after ProfileActivity, using the current g.FILE_URL; g is set by init, which runs before
		// the first onResume.
		Glide.with(context)
		.load("https://expense.example"+g.FILE_URL)
		.into(profileImg);
	}
	
	/*
	 * 1. 권한 설정
	 * */
	private void permissionCheck() {
		// Both callbacks do nothing, so the activity continues the same way whether the
		// permissions are granted or denied.
		PermissionListener permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {

			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {

			}
		};


		new TedPermission(this)
				.setPermissionListener(permissionlistener)
				.setRationaleMessage(getResources().getString(R.string.description_permission_str))
				.setDeniedMessage(getResources().getString(R.string.setting_permission_str))
				.setPermissions(Manifest.permission.CAMERA
								, Manifest.permission.READ_EXTERNAL_STORAGE
								, Manifest.permission.WRITE_EXTERNAL_STORAGE
								, Manifest.permission.READ_PHONE_STATE
								, Manifest.permission.ACCESS_NETWORK_STATE)
				.check();
	}
	
	/*
	 * 2. 변수 초기화
	 * */
	private void init() {
		g = Globals.getInstance();
		
		// Directory used by getTempFile and removeFiles; mkdir creates only the last level, so its
		// parent must already exist.
		mFile = new File(Const.EXTERNAL_STORAGE);
		
		if(!mFile.exists()) {
			mFile.mkdir();
		}
				
		// 새로고침
		ptr_layout = (PullToRefreshLayout) findViewById(R.id.ptr_layout);

		// Any child view can start a pull, which calls onRefreshStarted.
		ActionBarPullToRefresh.from(this)
	    .allChildrenArePullable()
	    .listener(this)
	    .setup(ptr_layout);
		
		proLl = (LinearLayout)findViewById(R.id.proLl);
		proLl.setOnClickListener(this);
		
		titleTxt = (TextView)findViewById(R.id.titleTxt);
		alertDialogBuilder = new AlertDialog.Builder(context);
		mToast = new AspnToast(context);
		
		mFileMap = new HashMap<String, File>();
		
		// 설정정보
		pu = PreferenceUtil.getInstance(context);
		
		profileImg = (ImageView)findViewById(R.id.profileImg);
		// set image
		Glide.with(context)
		.load("https://expense.example"+g.FILE_URL)
		.into(profileImg);

		pictureItem = new String[] {getResources().getString(R.string.picture_item_1), getResources().getString(R.string.picture_item_2)};
		
		// webView
		webView = (WebView)findViewById(R.id.webView);
		// With LOAD_NO_CACHE every load goes to the network; JavaScript must be on for the
		// javascript: calls this class makes.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// 안드로이드 버전별 웹뷰 Layer Type설정
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Software layers are used on any OS version string containing "4.4" and below KitKat,
			// hardware otherwise; for example "4.4.2" gets software and "5.0" gets hardware.
			if (Const.getOsVersion().indexOf("4.4") > -1) {
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			} else {
				webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			}
		} else {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// The handler is passed in, so the client's messages are handled in handleMessage below on
		// the thread that created this activity.
		webView.setWebViewClient(new DetailWebViewClient(handler, context));

		webView.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the dialog is handled here; setCancelable(false)
            // means the dialog closes only through a button, and each button confirms or cancels
            // the JsResult so the page's script can resume.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
             	
            	// Confirm
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(message)
                	.setCancelable(false)
                	.setPositiveButton(getResources().getString(R.string.common_dialog_confirm_str)
                		, new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int id)
                    		{
                    			result.confirm();
                    			dialog.dismiss();
                    		}
					})
                	.setNegativeButton(getResources().getString(R.string.common_dialog_cancel_str)
                    		, new DialogInterface.OnClickListener() {
                        		public void onClick(DialogInterface dialog, int id)
                        		{
                        			result.cancel();
                        			dialog.dismiss();
                        		}
                    		}).show();
                
                return true;
            }

            // The single button confirms the result, which lets the page's alert call return.
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
              
            	AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(message)
                	.setCancelable(false)
                	.setPositiveButton(getResources().getString(R.string.common_dialog_confirm_str)
                		, new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int id)
                    		{
                    			result.confirm();
                    			dialog.dismiss();
                    		}
					}).show();
                return true;
            }
            
            
            @Override 
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) { 
            	StringBuilder sb = new StringBuilder();
            	// LOG-level messages are logged at debug level with only their text; others are
            	// logged as warnings in the form "source(line) LEVEL: text", for example
            	// "app.js(12) ERROR: x is undefined".
            	if(consoleMessage != null && consoleMessage.messageLevel().name().equals("LOG")) {
            		Log.d("CONSOLE", ""+consoleMessage.message());
            	}
            	else {
            		Log.w("CONSOLE", sb.append(consoleMessage.sourceId()).append("("+consoleMessage.lineNumber()+")").append(" "+consoleMessage.messageLevel().name()+": ").append(consoleMessage.message()).toString());
            	}
            	
                return super.onConsoleMessage(consoleMessage); 
            }
          
        });

		Intent intent = getIntent();
		// Without a "url" extra nothing is loaded. Query joining: "/list?page=1" gets
		// "&user_id=..." appended, while "/list" gets "?user_id=...".
		if(intent.getStringExtra("url") != null) {
			webViewUrl = intent.getStringExtra("url");
			
			if(webViewUrl.indexOf("?") > -1) {
				webView.loadUrl("https://expense.example"+webViewUrl+"&user_id="+pu.getUserId()+"&transfer_type=alive&user_gubun=1&company_gubun=1000");
				
				Log.i(TAG, "WebView Url : "+"https://expense.example"+webViewUrl+"&user_id="+pu.getUserId()+"&transfer_type=alive&user_gubun=1&company_gubun=1000");
			}
			else {
				webView.loadUrl("https://expense.example"+webViewUrl+"?user_id="+pu.getUserId()+"&transfer_type=alive&user_gubun=1&company_gubun=1000");
				
				Log.i(TAG, "WebView Url : "+"https://expense.example"+webViewUrl+"?user_id="+pu.getUserId()+"&transfer_type=alive&user_gubun=1&company_gubun=1000");
			}
		}
		
		// 검증 팝업 숨기기
		checkDevTxt = (TextView) findViewById(R.id.checkDevTxt);
		checkDevTxt.setVisibility(View.GONE);
		
		// push 연결 확인
		if(intent.getStringExtra("pushUrl") != null && intent.getStringExtra("pushTitle") != null) {
			Log.i(TAG, "pushUrl : "+intent.getStringExtra("pushUrl")+" / pushTitle : "+intent.getStringExtra("pushTitle"));

			if(!intent.getStringExtra("pushUrl").equals("MAIN")) {
				pushUrl = intent.getStringExtra("pushUrl");
				pushTitle = intent.getStringExtra("pushTitle");

				Intent splash_intent = new Intent(context, DetailActivity.class);
				splash_intent.putExtra("url", pushUrl);
				splash_intent.putExtra("title", pushTitle);
				splash_intent.putExtra("pushYn", "Y");
				startActivity(splash_intent);
			}
		}
	}

	/**
	 * Each check below runs on its own for the same message, so one message can set the title,
	 * drop a file and open a detail screen, and msg.what is still switched on at the end.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bd = msg.getData();
			
			String delImgNm = bd.getString("delImgNm");
			String module = bd.getString("module");
			String contents = bd.getString("contents");
			String actionUrl = bd.getString("actionUrl");
			String title = bd.getString("title");
			String url = bd.getString("url");
			String topText = bd.getString("topText");
			String topName = bd.getString("topName");
			String attachGrpNo = bd.getString("ATTACH_GRP_NO");
			String delSeq = bd.getString("DEL_SEQ");
			String location = bd.getString("LOCATION");
			String telNo = bd.getString("telNo");
			String downUrl = bd.getString("downUrl");
			String fixDomain = bd.getString("fixDomain");
			String fixMain = bd.getString("fixMain");
			String fileGb = bd.getString("fileGb");
			String mapUrl = bd.getString("mapUrl");

			if(topName != null) {
				titleTxt.setText(topName);
			}

			// As on the detail screen: the page's back target sets the title and arms back.
			if(topText != null && fixDomain != null) {
				titleTxt.setText(topText);
				back = true;
			}

			// The name matches an oKey the page received earlier, so this drops that attachment's
			// file entry.
			if(delImgNm != null) {
				Log.i(TAG, "DelNm : "+delImgNm);
				mFileMap.remove(delImgNm);
			}
			
			// Both url and title are needed; the detail screen is started for a result so that
			// onActivityResult can reload this page when it returns WEBVIEW_RELOAD.
			if(url != null && title != null) {				
    			
    			Intent intent = new Intent(context, DetailActivity.class);
    			intent.putExtra("url", url);
    			intent.putExtra("title", title);
    			
    			startActivityForResult(intent, Const.WEBVIEW_RELOAD);

				Log.i(TAG, webView.getOriginalUrl());
    		}
			
			switch(msg.what) {
				case Const.WEBVIEW_POPUP_LAYER_ON:
					popupYn = true;
					break;
				case Const.WEBVIEW_POPUP_LAYER_OFF:
					popupYn = false;
					break;
				case Const.ATTACH_PHOTO:
					// The chooser's listener is set each time the page asks, and the item order
					// follows pictureItem.
					alertDialogBuilder.setItems(pictureItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0) {
								takePicture();
							}
							else if(which == 1) {
								takeGallery();
							}
						}
					});
					
					AlertDialog alertDialog = alertDialogBuilder.create();
					
					alertDialog.show();
					
					break;
				default :
					break;
			}
		}
	};

	/*
	 * 카메라 촬영
	 * */
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With EXTRA_OUTPUT the camera writes the photo into the temp file, so the result branch
		// reads it through mCurrentUriPath instead of the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile()));
		startActivityForResult(intent, Const.PHOTO_REQUEST_CODE);
	}
	/*
	 * 갤러리 호출
	 * */
	private void takeGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// The picked image comes back as data.getData() in the gallery branch.
		intent.setType("vnd.android.cursor.dir/image");
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, Const.GALLERY_REQUEST_CODE);
	}

	/*
	 * 파일명 생성
	 * */
	private File getTempFile() {
		// The name is the current millisecond count plus ".jpeg", for example "12345.jpeg"; a
		// failed createNewFile is only logged, and the File is still returned.
		File file = new File(Const.EXTERNAL_STORAGE, System.currentTimeMillis()+".jpeg");
		try {
			file.createNewFile();
		}catch(Exception e) {
			Log.e(TAG, "fileCreation fail");
		}
		mCurrentUriPath = "file:" + file.getAbsolutePath();

		return file;
	}


	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.proLl) {
			startActivity(new Intent(context, ProfileActivity.class));
		}
		
	}

	@Override
	public void onRefreshStarted(View view) {
		webView.reload();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled camera or gallery results stop here, so no image is sent to the page and no
		// key is stored. A detail page's reload request (10001) goes on to its branch below.
		if(resultCode != RESULT_OK && resultCode != Const.WEBVIEW_RELOAD) {
			return;
		}

		if(requestCode == Const.GALLERY_REQUEST_CODE) {
			Uri photoUri = null;

			try {
				// oKey is set first, so the finally block below always has a key for the file.
				oKey = System.currentTimeMillis()+"";

				photoUri = data.getData();
				Bitmap originalBm = null;

				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of the width and height, a sixteenth of the pixels:
				// 4000×3000 becomes 1000×750.
				options.inSampleSize = 4;

				// The JPEG is written to this new temp file, not over the picked image; the call
				// also overwrites mCurrentUriPath.
				File file = getTempFile();
				// The picked image carries the EXIF orientation; the new temp file is still empty
				// and stands in when the image has no file path.
				File origin = PhotoUtil.getImageFile(context, photoUri);
				
				// 갤러리에서 선택한 이미지 읽기
				InputStream inputStream = getContentResolver().openInputStream(photoUri);
				originalBm = BitmapFactory.decodeStream(inputStream, null, options);
				if(inputStream != null) {
					inputStream.close();
				}
				/** 변환된 이미지 생성*/
				int orientation = ExifInterface.ORIENTATION_UNDEFINED;
				ExifInterface exif = null;
		    	try {
		    		exif = new ExifInterface(origin != null ? origin.getPath() : file.getPath());
                } catch (IOException e) {
                	e.printStackTrace();
                }

		    	// A missing tag reads as ORIENTATION_NORMAL; only the 90, 180 and 270 cases
		    	// rotate, and any other value, flips included, leaves rotate at 0.
		    	orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		    	int rotate = 0;

		    	switch(orientation) {
		    	case ExifInterface.ORIENTATION_ROTATE_90:
		    		rotate = 90;
		    		break;
		    	case ExifInterface.ORIENTATION_ROTATE_180:
		    		rotate = 180;
		    		break;
		    	case ExifInterface.ORIENTATION_ROTATE_270:
		    		rotate = 270;
		    		break;
		    	}

		    	Matrix matrix = new Matrix();
		    	
		    	// With rotate 0 the matrix stays identity, so createBitmap returns the pixels
		    	// unrotated.
		    	matrix.postRotate(rotate);
		    	
		    	originalBm = Bitmap.createBitmap(originalBm, 0, 0, originalBm.getWidth(), originalBm.getHeight(), matrix, true);
				
				FileOutputStream fops = null;
				try {
                	fops = new FileOutputStream(file);

                	ByteArrayOutputStream stream = new ByteArrayOutputStream();
                	// Quality 80; the same bytes go to the file and into the Base64 string, so the
                	// stored file matches what the page received.
                	originalBm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                	stream.writeTo(fops);
                	// Base64 convert
                	byte[] byteArray = stream.toByteArray();
                	
                	// NO_WRAP keeps the output on one line, which it must be to sit inside the
                	// single-quoted JavaScript string below.
                	String pic64String = Base64.encodeToString(byteArray, Base64.NO_WRAP).trim();
                	
                	webView.loadUrl("javascript: fnMobileSetMedia('01','"+pic64String+"','"+oKey+"');");
                	
                	fops.close();
                	stream.close();
					
                } catch (FileNotFoundException e) {
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                }finally {
                	// Done in finally, so the entry is added with the same oKey the page was sent
                	// even when writing throws.
                	mFileMap.put(oKey, file);
                }
			} catch(Exception e) {
				e.printStackTrace();
			}catch(OutOfMemoryError om) {
				om.printStackTrace();
			}
		}
		else if(requestCode == Const.PHOTO_REQUEST_CODE) {
			Uri photoUri = null;

			try {
				oKey = System.currentTimeMillis()+"";

				photoUri = Uri.parse(mCurrentUriPath);
				Bitmap originalBm = null;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;

				// The camera already wrote its photo to this file; opening the FileOutputStream
				// below truncates it, so decoding and the EXIF read must come first.
				File file = new File(photoUri.getPath());
				
				originalBm = BitmapFactory.decodeFile(file.getPath(), options);
				/** 변환된 이미지 생성*/
				int orientation = ExifInterface.ORIENTATION_UNDEFINED;
				ExifInterface exif = null;
		    	try {
		    		// Reads the orientation the camera stored, before the re-encoded JPEG replaces
		    		// the file.
		    		exif = new ExifInterface(file.getPath());
                } catch (IOException e) {
                	e.printStackTrace();
                }

		    	orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

		    	int rotate = 0;

		    	switch(orientation) {
		    	case ExifInterface.ORIENTATION_ROTATE_90:
		    		rotate = 90;
		    		break;
		    	case ExifInterface.ORIENTATION_ROTATE_180:
		    		rotate = 180;
		    		break;
		    	case ExifInterface.ORIENTATION_ROTATE_270:
		    		rotate = 270;
		    		break;
		    	}

		    	Matrix matrix = new Matrix();
		    	
		    	matrix.postRotate(rotate);
		    	
		    	originalBm = Bitmap.createBitmap(originalBm, 0, 0, originalBm.getWidth(), originalBm.getHeight(), matrix, true);
				
				FileOutputStream fops = null;
				try {
                	fops = new FileOutputStream(file);

                	ByteArrayOutputStream stream = new ByteArrayOutputStream();
                	originalBm.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                	stream.writeTo(fops);
                	// Base64 convert
                	byte[] byteArray = stream.toByteArray();
                	
                	String pic64String = Base64.encodeToString(byteArray, Base64.NO_WRAP).trim();
                	
                	webView.loadUrl("javascript: fnMobileSetMedia('01','"+pic64String+"','"+oKey+"');");
                	
                	fops.close();
                	stream.close();
					
                } catch (FileNotFoundException e) {
                	e.printStackTrace();
                } catch (IOException e) {
                	e.printStackTrace();
                }finally {
                	mFileMap.put(oKey, file);
                }
			} catch(Exception e) {
				e.printStackTrace();
			}catch(OutOfMemoryError om) {
				om.printStackTrace();
			}
		}else if(requestCode == Const.WEBVIEW_RELOAD && resultCode == Const.WEBVIEW_RELOAD){
			Log.i(TAG, webView.getOriginalUrl());
			webView.reload();
		}
	}
	

	private void getLoadingCircleDialog(String msg) {
		// Shows a spinner that the user cannot dismiss and keeps it in mProgress so other code can
		// close it.
		mProgress = new ProgressDialog(context);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgress.setMessage(msg);
		mProgress.setCancelable(false);
		mProgress.setProgress(0);
		mProgress.setMax(100);
		mProgress.show();
	}
	
	/**
	 * 카메라, 갤러리 등에서 발생된 file Clean-up
	 */
	private void removeFiles() {
		
		// The path is built by string joining, so Const.EXTERNAL_STORAGE must end with a separator
		// for each name to resolve inside that directory.
		File mFile = new File(Const.EXTERNAL_STORAGE); 
		String[] fl = mFile.list();
		
		if(fl != null) {
			for(int i =0; i < fl.length; i++) {
				String fileName = fl[i];
				File removeFile = new File(Const.EXTERNAL_STORAGE + fileName);
				if ( removeFile.exists() ){
					removeFile.delete();
				}
			}
		}
	}

    /*---------------------------------------------------------------------------------
     BACK 이벤트
     ---------------------------------------------------------------------------------*/
	private long mBackPressedTime = 0; // 마지막으로 뒤로가기 버튼을 눌렀던 시간

	// 종료시키는 시간 체크용 2초내에 한번더누르면 종료
	private final long FINISH_INTERVAL_TIME = 2000;

	@Override
	public void onBackPressed() {
		Log.i(TAG, "BACK : "+back);
		// Back has three stages: close a page popup, then the page's own back target, then the
		// two-press exit.
		if(popupYn) {
			// popupYn is reset here at once rather than waiting for the page's POPUP_LAYER_OFF
			// message.
			webView.loadUrl("javascript: closeLayer();");
			popupYn = false;
		} else if(back) {
			// The flag is cleared, so the next press reaches the exit check unless the page arms
			// back again; mFileMap is emptied along with the page change.
			webView.loadUrl("javascript: fnBackTarget();");
			back = false;
			mFileMap.clear();
			
		} else {
			long tempTime        = System.currentTimeMillis();
			long intervalTime    = tempTime - mBackPressedTime;

			// With mBackPressedTime at 0 the first press always toasts. For example, a press at
			// 10000 ms stores the time; a second at 11500 gives 1500 and exits, while one at 12500
			// gives 2500 and counts as a new first press. The 0 bound rejects a clock that moved
			// backwards.
			if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
				// 현재시간 - 두번째 백버튼 클릭시간이 2초안에 있다면
				// 로그아웃 함수 뒤에 기본값 제거
				Globals.getInstance().clear();

				if (webView != null) {
					Const.clearWebView(webView, this);
				}

				// The detail screen's static WebView is cleared as well when it is still set.
				if(DetailActivity.detailWebView != null) {
					Const.clearWebView(DetailActivity.detailWebView, this);
				}
				finish();
			} else {
				// 현재시간 - 두번째 백버튼 클릭시간이 2초밖에 있다면
				mBackPressedTime = tempTime;
				mToast.showToast(R.string.again);
			}
		}
	}
}
