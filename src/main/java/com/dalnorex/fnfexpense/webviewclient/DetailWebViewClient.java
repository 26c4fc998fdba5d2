package com.dalnorex.fnfexpense.webviewclient;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dalnorex.fnfexpense.DetailActivity;
import com.dalnorex.fnfexpense.MainActivity;
import com.dalnorex.fnfexpense.R;
import com.dalnorex.fnfexpense.property.Const;

import java.net.URLDecoder;

public class DetailWebViewClient extends WebViewClient {
    private final String TAG = "DetailWebViewClient";

    /**
     * Receives every message built below, and runs it on the handler's own looper thread rather
     * than inside the WebView callback.
     */
    private Handler mHandler;
    private Context context;

    public DetailWebViewClient(Handler mHandler, Context context) {
        super();
        this.mHandler = mHandler;
        this.context = context;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        Log.d(TAG, "js error description: " + description);
        Log.d(TAG, "js error failingUrl: " + failingUrl);
        // A toast appears for each error reported through this callback, so one failing page with
        // several failing loads shows several toasts.
        Toast.makeText(context, context.getResources().getString(R.string.webview_loading_error_str), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The layouts are static fields that may be null if that activity never built one, hence
        // the checks before stopping the spinner.
        if (MainActivity.ptr_layout != null && MainActivity.ptr_layout.isRefreshing()) {
            MainActivity.ptr_layout.setRefreshComplete();
        }
        if (DetailActivity.ptr_layout != null && DetailActivity.ptr_layout.isRefreshing()) {
            DetailActivity.ptr_layout.setRefreshComplete();
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.e(TAG, "urlStr = " + url);
        // The page signals native actions through "aspn://<action>?..." links
        if (url == null || !url.regionMatches(true, 0, "aspn://", 0, "aspn://".length())) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        Uri uri = Uri.parse(url.replace("aspn://", "http://"));
        if (uri.getAuthority() == null) {
            return super.shouldOverrideUrlLoading(view, url);
        }
        if (uri.getAuthority().equalsIgnoreCase("top")) {
            String topName = "";
            try {
                // getQueryParameter already percent-decodes, so this is a second pass: "A%20B"
                // gives "A B" in both passes. A missing topName makes decode throw, which leaves
                // topName as "" while the message is still sent.
                topName = URLDecoder.decode(
                        uri.getQueryParameter("topName"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }


            Bundle bundle = new Bundle();
            Message msg = new Message();

            bundle.putString("topName", topName);

            msg.setData(bundle);
            // Returning true after posting consumes the link, so the WebView never tries to load
            // the aspn address itself.
            mHandler.sendMessage(msg);

            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("photoDel")) {

            String filename = uri.getQueryParameter("imgNm");

            Bundle bundle = new Bundle();
            Message msg = new Message();

            // This uses the same key as the photoDel branch and the same what of 0, so the handler
            // gets identical messages for a photo delete and a media delete.
            bundle.putString("delImgNm", filename);

            msg.setData(bundle);
            mHandler.sendMessage(msg);

            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("photo")) {
            mHandler.sendEmptyMessage(Const.ATTACH_PHOTO);
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("video")) {
            mHandler.sendEmptyMessage(Const.ATTACH_VIDEO);
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("voice")) {
            mHandler.sendEmptyMessage(Const.ATTACH_VOICE);
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("mediaDel")) {
            String filename = uri.getQueryParameter("mediaNm");

            Bundle bundle = new Bundle();
            Message msg = new Message();

            bundle.putString("delImgNm", filename);

            msg.setData(bundle);
            mHandler.sendMessage(msg);

            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("photoSubmit")) {
            // Any absent parameter is stored as null in the Bundle rather than being skipped.
            String ATTACH_GRP_NO = uri.getQueryParameter("ATTACH_GRP_NO");
            String MODULE = uri.getQueryParameter("MODULE");
            String DEL_SEQ = uri.getQueryParameter("DEL_SEQ");
            String actionUrl = uri.getQueryParameter("actionUrl");


            Bundle bundle = new Bundle();
            Message msg = new Message();

            bundle.putString("ATTACH_GRP_NO", ATTACH_GRP_NO);
            bundle.putString("MODULE", MODULE);
            bundle.putString("actionUrl", actionUrl);
            bundle.putString("DEL_SEQ", DEL_SEQ);

            msg.setData(bundle);
            mHandler.sendMessage(msg);

            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("openDocument")) {
            try {
                // The url parameter is Base64 text and is turned into a String with the platform
                // default charset. If decoding or the title fails, no message is posted, but the
                // link is still consumed.
                String requestFileURL = new String(Base64.decode(uri
                        .getQueryParameter("url"), Base64.DEFAULT));
                String title = URLDecoder
                        .decode(uri.getQueryParameter("title"), "UTF-8");

                System.out.println(requestFileURL + "/" + title);


                Bundle bundle = new Bundle();
                Message msg = new Message();

                bundle.putString("url", requestFileURL);
                bundle.putString("title", title);

                msg.setData(bundle);
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("fnBackTarget")) {
            String topText = "";
            String fixDomain = "";
            try {
                fixDomain = uri.getQueryParameter("fixDomain");
                Log.i(TAG, "Fixdomain : " + fixDomain);
                // The shared static is set before topName is decoded, so it changes even when
                // decoding then fails. It becomes null when fixDomain is absent.
                Const.WEBVIEW_NOT_REFRESH = fixDomain;
                topText = URLDecoder.decode(
                        uri.getQueryParameter("topName"), "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bundle bundle = new Bundle();
            Message msg = new Message();
            bundle.putString("topText", topText);
            bundle.putString("fixDomain", fixDomain);
            msg.setData(bundle);
            mHandler.sendMessage(msg);

            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("reloadDocument")) {

            // Actions with no arguments post only a message code from Const and carry no Bundle.
            mHandler.sendEmptyMessage(Const.WEBVIEW_RELOAD);
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("photoTypeRSubmit")) {
            String ATTACH_GRP_NO = uri.getQueryParameter("ATTACH_GRP_NO");
            String actionUrl = uri.getQueryParameter("actionUrl");
            String MODULE = uri.getQueryParameter("MODULE");

            Log.i(TAG, "ATTACH_GRP_NO : " + ATTACH_GRP_NO);
            Log.i(TAG, "actionUrl : " + actionUrl);
            Log.i(TAG, "MODULE : " + MODULE);


            Bundle bundle = new Bundle();
            Message msg = new Message();

            bundle.putString("ATTACH_GRP_NO", ATTACH_GRP_NO);
            bundle.putString("actionUrl", actionUrl);
            bundle.putString("MODULE", MODULE);

            msg.setData(bundle);
            mHandler.sendMessage(msg);

            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("openLayer")) {

            mHandler.sendEmptyMessage(Const.WEBVIEW_POPUP_LAYER_ON);
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("closeLayer")) {

            mHandler.sendEmptyMessage(Const.WEBVIEW_POPUP_LAYER_OFF);
            return true;
        } else if (uri.getAuthority().equalsIgnoreCase("logout")) {
            mHandler.sendEmptyMessage(Const.WEBVIEW_SESSION_OFF);
            return true;
        }

        // An aspn link with an unknown action is passed to the default handling instead of being
        // consumed.
        return super.shouldOverrideUrlLoading(view, url);
    }
}
