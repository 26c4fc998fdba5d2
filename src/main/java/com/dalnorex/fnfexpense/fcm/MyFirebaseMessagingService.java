/*
 * Receives FCM data messages and turns each one into a system notification that opens
 * IntroActivity when tapped. onMessageReceived only pulls three values out of the data payload.
 * sendNotification does the rest: it URL-decodes the text, builds the launch intent with the push
 * URL and name as extras, and posts the notification. Nothing is shown unless all three values are
 * present. Each notification gets a fresh random id, which also serves as the PendingIntent
 * request code.
 */
package com.dalnorex.fnfexpense.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalnorex.fnfexpense.IntroActivity;
import com.dalnorex.fnfexpense.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Random;

/**
 * FCM 수신 클래스
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMsgService";

    /**
     * 메세지 수신시 호출
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage){

        Log.i(TAG, remoteMessage + "");
        System.out.println(remoteMessage + "");


        // Values come from the data map, not from a notification payload. A missing key yields
        // null, which later suppresses the notification.
        String title = remoteMessage.getData().get("title");
        String actionUrl = remoteMessage.getData().get("actionUrl");
        String topName = remoteMessage.getData().get("topName");

        sendNotification(title, actionUrl, topName);
    }

    /**
     * 푸시 알림 보여주기
     */
    private void sendNotification(String messageTitle, String actionUrl, String topName) {

        // All three fields are required; if any is null the message is dropped without any
        // notification.
        if (messageTitle != null && actionUrl != null && topName != null) {
            try {
                Log.i(TAG, "title : " + messageTitle + " / actionUrl : " + actionUrl + " / topName : " + topName);
                //push title, topName 한글 처리
                messageTitle = URLDecoder.decode(messageTitle, "UTF-8");
                Log.i(TAG, "push title " + messageTitle);
                // URLDecoder also turns '+' into a space, so "a%20b+c" becomes "a b c". If
                // decoding throws, the values stay as received.
                topName = URLDecoder.decode(topName, "UTF-8");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            //push 클릭시 인트로 페이지로 이동
            Intent intent = new Intent(this, IntroActivity.class);

            // actionUrl is passed through undecoded under "pushUrl", while topName is passed
            // decoded under "pushTitle".
            intent.putExtra("pushUrl", actionUrl);
            intent.putExtra("pushTitle", topName);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A random id keeps separate pushes from replacing one another in the shade. Used as
            // the request code, it also keeps their PendingIntents distinct.
            int notiId = new Random().nextInt();
            Log.i(TAG, "notiId : " + notiId);
            // FLAG_CANCEL_CURRENT cancels any matching earlier PendingIntent, so the extras from
            // this push are the ones delivered.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    notiId, /* Request code */
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            );

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The app name is used as title and ticker, and the decoded message title is the body.
            // BigTextStyle shows the full text when expanded, and auto-cancel removes the
            // notification once tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageTitle))
                    .setTicker(getResources().getString(R.string.app_name))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(messageTitle)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The same id given to the PendingIntent is used here, so each post adds a new entry
            // rather than updating an old one.
            notificationManager.notify(notiId, notificationBuilder.build());
        }
    }
}
