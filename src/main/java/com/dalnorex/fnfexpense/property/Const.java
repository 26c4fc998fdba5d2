/*
 * Holds shared constants and static helpers. The constants cover request codes, server endpoint
 * paths, WebView message codes and a storage folder. The helpers handle hashing, dp conversion,
 * device and app identification, WebView reset and connectivity checks. The endpoint paths are
 * compile-time constants, so RestJSON can use them inside Retrofit annotations. The non-final
 * static strings act as process-wide mutable state that starts out empty.
 */
package com.dalnorex.fnfexpense.property;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class Const {

    public static final int GALLERY_REQUEST_CODE = 1002;
    public static final int PHOTO_REQUEST_CODE = 1001;     // Photo Request Code
    public static final int CROP_RESULTCODE = 1003;
    /**
     * Not final: FILENAME, MAIN_URL, WEBVIEW_NOT_REFRESH and FIX_MAIN_CODE start as "" and can be
     * reassigned at runtime by any code.
     */
    public static String FILENAME = "";
    public static String MAIN_URL = "";
    public static final String FNF_EXPENSE_HOST = "https://expense.example";
    /**
     * The paths below are relative and are joined to a base URL. They must stay compile-time
     * constants to remain usable in annotations.
     */
    public static final String FNF_EXPENSE_DEVICE_URL = "/sys/device/setDevice.do";
    public static final String FNF_EXPENSE_LOGIN_URL = "/sys/member/appLogin.do";
    public static final String FNF_EXPENSE_LOGOUT = "/sys/member/mobile/memberLogout.do";
    public static final String FNF_EXPENSE_PASSWORD_INIT_REQUEST = "/project/eaccounting/approval/mobileSendPwdInit.do";
    public static final String FNF_EXPENSE_PW_MODIFY_URL = "/sys/member/mobile/mbInfoUpdate.do";
    public static final String FNF_EXPENSE_MODIFY_PHOTO = "/sys/attach/AppUserFile.do";
    public static final String FNF_EXPENSE_BILL_POST_URL ="/sys/attach/AppEditFile.do";
    public static final String APK_VERSION_JSON_URL = "/mobile-down/AppInfo.JSON";
    public static String WEBVIEW_NOT_REFRESH = "";

    public static final int WEBVIEW_RELOAD = 10001;
    public static final int WEBVIEW_POPUP_LAYER_ON = 20000;
    public static final int WEBVIEW_POPUP_LAYER_OFF = 20001;
    public static final int WEBVIEW_SESSION_OFF = 30000;

    public static final String NO_REFRESH_CODE = "noneRefresh";

    /**
     * Resolved once when the class loads. The trailing slash lets file names be appended directly.
     */
    public static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory() + "/FNFExpense/";
    public static String FIX_MAIN_CODE = "";

    public static final int ATTACH_PHOTO = 1000;
    public static final int ATTACH_VIDEO = 1010;
    public static final int ATTACH_VOICE = 1020;

    public static String convertMD5(String val) {

        MessageDigest md;
        String result = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(val.getBytes());
            byte[] a = md.digest();

            StringBuffer sb = new StringBuffer();
            for(int i=0; i<a.length; i++) {
                // Adding 0x100 and dropping the first character pads each byte to two hex digits.
                // For example, byte 0x0A becomes 0x10A, then "10a", then "0a", giving 32 lowercase
                // characters in all. The input uses the platform default charset, and the method
                // returns null if MD5 is unavailable.
                sb.append(Integer.toString((a[i]&0xFF) + 0x100, 16).substring(1));
            }
            result = sb.toString();

        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String sha256(String str){
        String result = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The input is encoded as UTF-8, and the result is 64 lowercase hex characters. Any
            // exception leaves the result null.
            byte[] hash = digest.digest(str.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();

            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                // Pads single-digit bytes, for example 0x05 gives "5", which becomes "05".
                if(hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }

            result = hexString.toString();
        } catch(Exception ex){
            ex.printStackTrace();
        }

        return result;
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by densityDpi/160. For example, 16dp at 480dpi gives 16 × 3 = 48px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException, UnsupportedEncodingException {
        String appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        // The version name is URL-encoded, so a space becomes '+'. Throws if the package lookup
        // fails.
        appVersion = URLEncoder.encode(appVersion, "utf-8");

        return appVersion;
    }

    public static String getDeviceName() throws UnsupportedEncodingException {
        String deviceModelName = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
        return deviceModelName;
    }

    public static String getOsVersion() {
        String osVersion = android.os.Build.VERSION.RELEASE;

        return osVersion;
    }

    public static void clearWebView(WebView webView, Context context){
        // Clears history, cache and the shown page. It then removes session cookies only and
        // deletes the two WebView databases from this context.
        webView.clearHistory();
        webView.clearCache(true);
        webView.clearView();
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieSyncManager.sync();
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");


    }

    public static String getDevicesUUID(Context mContext){
        final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final String tmDevice, tmSerial, androidId;

        // Concatenating with "" turns a null value into the string "null", so each hashCode call
        // always has an object.
        tmDevice = "" + tm.getDeviceId();
        tmSerial = "" + tm.getSimSerialNumber();
        androidId = "" + android.provider.Settings.Secure.getString(mContext.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The ANDROID_ID hash becomes the high 64 bits. The device-id hash shifted left 32,
        // combined with the SIM serial hash, becomes the low 64 bits.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long)tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        return deviceId;
    }

    /**
     * 전화번호 가져오기*/
    public static String getPhoneNumber(Context context){
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String phoneNumber = "";
        try{
            // Falls back to the SIM serial when the line number is null. Returns "" if both are
            // null or if a call throws, for example on a missing permission.
            if(null != tMgr.getLine1Number())
                phoneNumber = tMgr.getLine1Number();
            else if(null != tMgr.getSimSerialNumber())
                phoneNumber = tMgr.getSimSerialNumber();
        } catch(Exception e){
            e.printStackTrace();
        }

        return phoneNumber;
    }

    public static boolean isOnline(Context context) {
        // Returns false when there is no connectivity service or no active network; otherwise it
        // reports whether the active network is available.
        ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityMgr == null)
            return false;

        if (connectivityMgr.getActiveNetworkInfo() == null)
            return false;

        return connectivityMgr.getActiveNetworkInfo().isAvailable();
    }
}
