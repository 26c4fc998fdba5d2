/*
 * Runs the app's start-up sequence: it checks the network, asks for storage permission, compares
 * the installed version with the one the server reports, and either offers an APK update or logs
 * the user in. Login and device registration are chained Retrofit callbacks. A successful device
 * call opens MainActivity with the server's main URL, and any failure clears the saved login and
 * opens LoginActivity. Push extras received at launch are carried through every path that leaves
 * for LoginActivity or MainActivity. Fields such as `mProgress`, `apkVersion` and `updateApkUrl`
 * are written by one step and read by a later callback, so the steps must run in this order.
 */
package com.dalnorex.fnfexpense;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalnorex.fnfexpense.property.Const;
import com.dalnorex.fnfexpense.property.Globals;
import com.dalnorex.fnfexpense.util.PreferenceUtil;
import com.dalnorex.fnfexpense.util.RetrofitSingleton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *Intro 페이지
 *Push 알람으로 전달된 페이지 정보를 다음 화면으로 넘겨준다
 *Device 정보를 관리한다
 * login 을 호출하고 device 를 호출하게 된다
 */

public class IntroActivity extends Activity {

    private final String TAG = "IntroActivity";

    /**
     * Set in onCreate before init, and used by every callback and dialog for toasts, intents and
     * resources.
     */
    private Context context;
    /**
     * Shared spinner: created only on some paths, so every dismiss is guarded by a null check. A
     * new call to getLoadingCircleDialog replaces the reference.
     */
    private ProgressDialog mProgress;
    /**
     * Version string from the server, written by checkVersion and read by checkDownloadVersion. It
     * stays null when the response lacks it.
     */
    private String apkVersion;
    //업데이트 apk 다운로드 주소
    private String updateApkUrl;
    private String mUrl;

    private PreferenceUtil pu;
    private Globals g;

    //외부저장소 경로
    private File mFile;
    /**
     * Both push values are kept only when the launch intent carries both; otherwise both stay
     * null, and later checks require both to be non-null.
     */
    private String pushUrl = null;
    private String pushTitle = null;
    private HashMap<String, String> mStrMap;
    private InputStream mInputStream = null;

    private boolean ctCheck = false;
    private String deviceUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Offline start-up shows a toast and never calls init, so the activity stays on the intro
        // layout with nothing further scheduled.
        setContentView(R.layout.activity_intro);

        //파이어베이스 Fcm Token
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Fcm token : "+fcmToken);
        context = this;
        //NETWORK Check
        if(!Const.isOnline(IntroActivity.this)){
            Toast.makeText(context, getResources().getString(R.string.network_not_connected_str), Toast.LENGTH_SHORT).show();
        }else{
            //NETWORK 연결 상태

            //초기화 메소드
            init();
        }
    }

    /**
     * 초기화 및 권한 설정
     */
    private void init(){
        // Preference and global holders must be ready before any later step reads the saved user
        // id or writes member info.
        pu = PreferenceUtil.getInstance(context);
        g = Globals.getInstance();

        mFile = new File(Const.EXTERNAL_STORAGE);
        Intent intent = getIntent();

        //Push 로부터 intent 일 경우 값 저장
        if(intent.getStringExtra("pushUrl") != null && intent.getStringExtra("pushTitle") != null){
            pushUrl = intent.getStringExtra("pushUrl");
            pushTitle = intent.getStringExtra("pushTitle");
        }
        Log.i(TAG, "Push url : "+pushUrl+" / pushTitle : "+pushTitle);

        // Runtime permissions exist only from API 23. Below that, the directory is created and the
        // version check starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //권한설정
            int permissionResult = ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When write access is missing, TedPermission asks for both read and write. The result
            // arrives in permissionlistener, which continues the flow itself.
            if (permissionResult == PackageManager.PERMISSION_DENIED) {
                new TedPermission(this)
                        .setPermissionListener(permissionlistener)
                        .setRationaleMessage(getResources().getString(R.string.description_permission_str))
                        .setDeniedMessage(getResources().getString(R.string.setting_permission_str))
                        .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .check();
            }else{
                // mkdir creates only the last directory level and returns false if a parent is
                // missing; the result is not checked.
                if (!mFile.exists()) {
                    mFile.mkdir(); // 디렉토리 생성
                }
                checkVersion();
            }
        }else{
            if (!mFile.exists()) {
                mFile.mkdir(); // 디렉토리 생성
            }
            checkVersion();
        }
    }

    /**
     * Both outcomes keep the start-up going. A grant creates the directory and checks the version.
     * A denial skips the version check and update download and goes straight to login.
     */
    private PermissionListener permissionlistener = new PermissionListener() {
        @Override
        public void onPermissionGranted() {
            if (!mFile.exists()) {
                mFile.mkdir(); // 디렉토리 생성
            }
            checkVersion();
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            Toast.makeText(context, getResources().getString(R.string.permission_write_dinied_str), Toast.LENGTH_SHORT).show();
            loginProcess();
        }
    };

    /**
     * Asynchronous request for the server's version info. Only a non-empty body continues to
     * checkDownloadVersion; an empty body or a transport failure ends with a toast.
     */
    private void checkVersion(){
        RetrofitSingleton.getInstance().getRestJSON().getVersion().enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                Log.i(TAG,""+response.body());
                // Empty body: no version comparison and no navigation follows, so the user remains
                // on the intro screen.
                if(response.body() == null || TextUtils.isEmpty(response.body().toString())){
                    Log.i(TAG,"Result 값이 없습니다.");
                    if(mProgress != null) mProgress.dismiss();
                    Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                }else{
                    try{
                        // Expected shape is fnfexpense.android.version plus an optional updateUrl.
                        // The URL is read only when a version exists, and any missing level leaves
                        // the fields untouched.
                        JSONObject resJson = new JSONObject(response.body().toString());
                        if(!resJson.isNull("fnfexpense")){
                            JSONObject fnfObj = resJson.getJSONObject("fnfexpense");

                            if(!fnfObj.isNull("android")){
                                JSONObject androidObj = fnfObj.getJSONObject("android");

                                if(!androidObj.isNull("version")){
                                    apkVersion = androidObj.getString("version");

                                    if(!androidObj.isNull("updateUrl")){
                                        updateApkUrl = androidObj.getString("updateUrl");
                                    }
                                }
                            }
                        }
                    }catch (JSONException jsone){
                        jsone.printStackTrace();
                        Toast.makeText(context, getResources().getString(R.string.version_parsing_err), Toast.LENGTH_SHORT).show();
                    }finally {
                        // Runs even after a JSONException. apkVersion may then be null, which the
                        // comparison treats as equal to the installed version, so the flow goes on
                        // to login.
                        checkDownloadVersion();
                    }
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                // Transport failure shows a toast only; the flow stops here without login.
                Log.i(TAG,""+t.getMessage());
                Toast.makeText(context, getResources().getString(R.string.version_check_err), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Compares the installed versionName with the server version, one dot-separated number at a
     * time. A newer server version shows an update dialog; otherwise login starts. Only
     * NameNotFoundException is caught here.
     */
    private void checkDownloadVersion() {
        try {
            //현재 버전을 가져오기 위한 패키지 정보
            PackageInfo pItem = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            //서버에서 가져온 버전 정보와 현재 버전 비교
            String nowAppVersion = pItem.versionName;
            // 점으로 나눈 자리끼리 앞에서부터 비교 (1.1 > 1.0.2), 서버 버전이 없으면 같은 버전으로 본다
            String[] nowParts = nowAppVersion.split("\\.");
            // With no server version, the installed parts are compared with themselves, so every
            // pair is equal and no update is offered.
            String[] updateParts = apkVersion == null ? nowParts : apkVersion.split("\\.");
            int nowApp = 0, updateApp = 0;
            // The loop stops at the first unequal pair, and a missing part counts as 0. For
            // example, installed "1.0.2" against server "1.1": i=0 gives 1 and 1, i=1 gives 0 and
            // 1, and the loop stops, so 0 < 1 means an update. For "1.0" against "1.0.0", all
            // pairs are equal, so there is no update.
            for (int i = 0; nowApp == updateApp && i < Math.max(nowParts.length, updateParts.length); i++) {
                nowApp = i < nowParts.length ? Integer.parseInt(nowParts[i]) : 0;
                updateApp = i < updateParts.length ? Integer.parseInt(updateParts[i]) : 0;
            }
            // 업데이트 apk 버전이 현재 버전보다 높을 경우
            if (nowApp < updateApp) {
                // Without an update URL there is nothing to download, so only a toast is shown and
                // login is not reached.
                if( updateApkUrl != null){
                    //업데이트 안내 다이얼로그
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.update_title)
                            .setMessage(R.string.update_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.setup, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog cannot be cancelled and has only this button, so
                                    // an outdated install can continue only through the download
                                    // and installer.
                                    new downloadApkAsyncTask().execute();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }else{
                    Toast.makeText(context, getResources().getString(R.string.apk_updateurl_null_err), Toast.LENGTH_SHORT).show();
                }
            } else {
                //LoginActivity 호출되게 하기
                Log.i(TAG,"recent version");
                // Installed version equal or newer: continue to login.
                loginProcess();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses among four routes by whether push values exist and whether a user id is saved. A
     * saved id triggers automatic login with a spinner. Without one, LoginActivity opens after a
     * delay, receiving the push values when they exist.
     */
    private void loginProcess(){
        /**
         * 로그인
         * 푸시 값이 있으면 함께 넘겨준다
         * 자동로그인 값이 있으면 로그인 후 device 저장, 없으면 로그인 페이지로 이동
         */
        //값받은 경우
        if(pushUrl != null && pushTitle != null){
            //자동로그인 값 확인
            if(pu.getUserId() != null){
                //푸시와 자동로그인 정보가 있으므로 로그인 후 디바이스 처리로 이동한다.
                getLoadingCircleDialog(getResources().getString(R.string.login_loading_str));
                // Spinner was just created, so doLogin's callbacks have a dialog to dismiss.
                doLogin();
            }else{
                // Waits 2000 ms so the intro screen stays visible before switching.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //푸시 값을 넘기고, 로그인 페이지를 보여준다.
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("pushUrl", pushUrl);
                        intent.putExtra("pushTitle", pushTitle);
                        // CLEAR_TASK together with NEW_TASK removes the existing task, so Back
                        // does not return to the intro screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, 2000);
            }
        }else{
            // Same as the push branch, but without push extras to forward.
            if(pu.getUserId() != null){ // 로그인되어있는 경우 Device 체크로 이동 후 -> 메인으로 이동한다.
                //Push 가 없으며, 로그인이 되어 있으므로 디바이스 처리를 대신 해준다.
                getLoadingCircleDialog(getResources().getString(R.string.login_loading_str));
                doLogin();
            }else{
                //Push 도 없으며, 로그인이 되어 있지 않은 경우이다.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, 2000);
            }
        }
    }

    //로그인 처리
    private void doLogin(){
        // Logs in with the saved id and password. A "0000" result copies member info into Globals,
        // makes sure an FCM registration id is stored, then registers the device. Any other code
        // clears saved preferences and opens LoginActivity.
        RetrofitSingleton.getInstance().getRestJSON().doLogin(pu.getUserId(), pu.getUserPw(),"1","1000")
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        if(response != null){
                            if(response.body() != null){
                                if(TextUtils.isEmpty(response.body().toString())){
                                    Log.i(TAG,"Result 값이 없습니다.");
                                    if(mProgress != null) mProgress.dismiss();
                                    Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                                }else{
                                    try{
                                        JSONObject resultJson = new JSONObject(response.body().toString());
                                        // "0000" is the only result code treated as success; any
                                        // other code shows the server's res_msg.
                                        if(resultJson.getString("res_cd").equals("0000")){
                                            if(resultJson.getString("memberInfo") != null){
                                                // memberInfo arrives as a string holding JSON, so it
                                                // is parsed a second time.
                                                JSONObject memberJson = new JSONObject(resultJson.getString("memberInfo"));

                                                if(memberJson.getString("division_nm") != null) g.DIVISION_NM = memberJson.getString("division_nm");
                                                if(memberJson.getString("user_nm") != null) g.USER_NM = memberJson.getString("user_nm");
                                                if(memberJson.getString("attach_INFO") != null) g.FILE_URL = memberJson.getString("attach_INFO");
                                                if(memberJson.getString("job_GRADE") != null) g.JOB_GRADE_NM = memberJson.getString("job_GRADE");
                                            }
                                            //FCM Token
                                            if(pu.getRegId() != null){
                                                // Stored registration id is reused; a token is
                                                // fetched only when none is saved.
                                                doDeviceInfo();
                                            }else{
                                                // Token may still be null at this point, for example
                                                // before Firebase has issued one; that case is
                                                // handled below.
                                                FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                                                String fcmToken = instanceId.getToken();
                                                Log.i(TAG,"Fcm token : "+fcmToken);

                                                if(fcmToken != null){
                                                    pu.putRegId(fcmToken);
                                                    //디바이스 정보 저장
                                                    doDeviceInfo();
                                                }else{
                                                    Toast.makeText(context, getResources().getString(R.string.login_push_key_not_regist), Toast.LENGTH_SHORT).show();
                                                    // Without a push token the device cannot be
                                                    // registered, so the saved login is wiped and the
                                                    // next launch will show LoginActivity.
                                                    pu.spClear();
                                                    if(mProgress != null) mProgress.dismiss();
                                                }
                                            }
                                        }else{
                                            // Rejected login: saved credentials are cleared so the
                                            // next start does not retry them automatically.
                                            Toast.makeText(context, ""+resultJson.getString("res_msg"), Toast.LENGTH_SHORT).show();
                                            if(mProgress != null) mProgress.dismiss();
                                            pu.spClear();
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }catch (JSONException jsone){
                                        jsone.printStackTrace();
                                        if(mProgress != null) mProgress.dismiss();
                                    }finally {
                                        // Runs on every parsed response, so the spinner is gone as
                                        // soon as this callback returns, even while the device
                                        // request started above is still in flight.
                                        if(mProgress != null) mProgress.dismiss();
                                    }
                                }
                            }else{
                                // HTTP 오류 응답은 body 가 없다
                                if(mProgress != null) mProgress.dismiss();
                                Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        // Network failure only dismisses the spinner; there is no toast and no
                        // navigation.
                        Log.i(TAG,""+t.getMessage());
                        if(mProgress != null) mProgress.dismiss();
                    }
                });
    }

    //디바이스 추가 처리 및 Main URL 넘겨주기
    private void doDeviceInfo(){
        // Registers this device for the logged-in user. On success it stores the returned main URL
        // and opens MainActivity with it, forwarding push values if any.
        String deviceName = null;
        String appVersion = null;
        try{
            // Failures from these helpers are ignored, leaving the values null, and the request is
            // sent anyway.
            deviceName = Const.getDeviceName();
            appVersion = Const.getAppVersion(context);
        }catch (Exception e){}

        // Sends the device name, OS version, registration id, app version, the literal "A" and the
        // user id.
        RetrofitSingleton.getInstance().getRestJSON().doDevice(deviceName,Const.getOsVersion(),pu.getRegId(),appVersion,"A",pu.getUserId())
                .enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        Log.i(TAG,""+response.body());
                        if(response != null){
                            if(response.body() != null){
                                if(TextUtils.isEmpty(response.body().toString())){
                                    Log.i(TAG,"Result 값이 없습니다.");
                                    if(mProgress != null) mProgress.dismiss();
                                    Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                                }else{
                                    try{
                                        JSONObject resultJson = new JSONObject(response.body().toString());
                                        // Any code other than "0000" clears preferences and
                                        // returns to LoginActivity, as in doLogin.
                                        if(resultJson.getString("res_cd").equals("0000")){
                                            if(resultJson.getString("res_url") != null){
                                                // Stored in the shared Const field as well as passed
                                                // in the intent, so other screens can read it later.
                                                Const.MAIN_URL = resultJson.getString("res_url");
                                                String url = resultJson.getString("res_url");

                                                //메인처리
                                                Intent intent = new Intent(context, MainActivity.class);
                                                intent.putExtra("url", url);

                                                // Task-clearing flags are added only when push
                                                // values are forwarded; otherwise MainActivity
                                                // starts on top of the existing task.
                                                if(pushUrl != null && pushTitle != null){
                                                    intent.putExtra("pushUrl", pushUrl);
                                                    intent.putExtra("pushTitle", pushTitle);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }
                                                startActivity(intent);
                                                // Intro is removed so Back from MainActivity does
                                                // not return here.
                                                finish();
                                            }
                                        }else{
                                            Toast.makeText(context, ""+resultJson.getString("res_msg"), Toast.LENGTH_SHORT).show();
                                            if(mProgress != null) mProgress.dismiss();
                                            pu.spClear();
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    }catch (JSONException jsone){
                                        jsone.printStackTrace();
                                        if(mProgress != null) mProgress.dismiss();
                                    }
                                }
                            }else{
                                // HTTP 오류 응답은 body 가 없다
                                if(mProgress != null) mProgress.dismiss();
                                Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        Log.i(TAG,""+t.getMessage());
                        if(mProgress != null) mProgress.dismiss();
                        Toast.makeText(context, getResources().getString(R.string.network_err_str), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Downloads the update APK on a background thread, then on the main thread launches the system
     * installer for it. The result travels as "Y" or "N".
     */
    private class downloadApkAsyncTask extends AsyncTask<Void, Void, String> {
        /**
         * Path is the storage constant followed directly by the file name, with no separator added
         * here.
         */
        private final String mApkPath = Const.EXTERNAL_STORAGE +"FNF_EXPENSE.apk";
        private String downloadSuccess;

        @Override
        protected void onPreExecute(){
            getLoadingCircleDialog(context.getResources().getString(R.string.apk_download));
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Old copy is deleted first so a previous download is never handed to the installer.
            File tempFile = new File(mApkPath);
            //기존 apk 파일이 있을 경우 제거하기
            if(tempFile.exists()){
                tempFile.delete();
            }

            try {
                int count;
                Thread.sleep(100);
                URL url = new URL(updateApkUrl);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Reads through url.openStream(), which opens its own connection. The connection
                // created above is connected but not read.
                InputStream mInputstream = new BufferedInputStream(url.openStream());
                OutputStream mOutputStream = new FileOutputStream(mApkPath);


                //1024바이트씩
                byte data[] = new byte[1024];
                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = mInputstream.read(data)) != -1) {
                    mOutputStream.write(data, 0, count);
                }

                mOutputStream.flush();
                mOutputStream.close();
                mInputstream.close();

                // Set only after both streams have closed without error.
                downloadSuccess = "Y";
            } catch (InterruptedException e) {
                downloadSuccess = "N";
                e.printStackTrace();
            } catch (final IOException e) {
                downloadSuccess = "N";
                e.printStackTrace();
            }
            return downloadSuccess;
        }

        @Override
        protected void onPostExecute(String downloadDone){
            // Any exception in the background step yields "N", which shows the interrupt toast
            // instead of the installer.
            if(downloadDone.equals("Y")){
                File tempFile = new File(mApkPath);
                if(tempFile.exists()){
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    //API 버전에 따라 다르게 처리
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // From API 23 a content URI is built. Its authority must match a
                        // FileProvider configured for this path, or getUriForFile throws.
                        Uri apkFileUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".provider", tempFile);
                        i.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
                        Log.e("TESTER", ""+apkFileUri);
                    }else{
                        Uri apkFileUri = Uri.fromFile(tempFile);
                        i.setDataAndType(apkFileUri, "application/vnd.android.package-archive");

                    }
                    // Read grant lets the installer open the content URI. NEW_TASK is added
                    // because the installer runs outside this activity's flow.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    //FLAG_GRANT_READ_URI_PERMISSION -> 설치 화면에 파일 읽기 권한 허용
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                    finish();
                }else{
                    Toast.makeText(context, R.string.apk_null, Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(context, R.string.apk_download_interrupt_err, Toast.LENGTH_SHORT).show();
            }
            // Runs on every outcome, so the download spinner never outlives the task.
            if(mProgress != null)mProgress.dismiss();
        }
    }

    /**
     * Shows a new modal spinner with the given message and keeps it in mProgress for later
     * dismissal. It is not cancelable, so only code can close it.
     */
    private void getLoadingCircleDialog(String msg){

        mProgress = new ProgressDialog(this);
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setMessage(msg);
        mProgress.setCancelable(false);

        mProgress.setProgress(0);
        mProgress.setMax(100);

        mProgress.show();
    }
}
