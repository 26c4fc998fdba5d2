package com.dalnorex.fnfexpense.fcm;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * registration Token 이 갱신되면 onTokenRefresh 메서드 호출
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";

    /**
     * 새로운 토큰 생성 시 호출
     */
    @Override
    public void onTokenRefresh() {

        // Only logs the refresh; the new token is neither read nor stored or sent here.
        Log.i(TAG, "Token Refresh");

    }



}
