package com.dalnorex.fnfexpense.fcm;

import android.util.Log;

import com.dalnorex.fnfexpense.util.PreferenceUtil;
import com.google.firebase.iid.FirebaseInstanceId;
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

        // Stores the new token, so the next device registration sends it as the push id.
        Log.i(TAG, "Token Refresh");
        PreferenceUtil.getInstance(this).putRegId(FirebaseInstanceId.getInstance().getToken());

    }



}
