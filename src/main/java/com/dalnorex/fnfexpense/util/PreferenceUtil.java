/*
 * A process-wide singleton over BasePreferenceUtil that stores the user id, the password value and
 * the FCM registration token under fixed keys. The password is stored exactly as callers pass it.
 * PasswordModifyDialog compares it against a SHA-256 hex digest.
 */
package com.dalnorex.fnfexpense.util;

import android.content.Context;

public class PreferenceUtil extends BasePreferenceUtil {

    private final String PROPERTY_USER_ID = "user_id" ;
    private final String PROPERTY_USER_PW = "user_pw";
    private final String PROPERTY_REG_ID = "regId";
    private static PreferenceUtil mInstance;

    protected PreferenceUtil(Context context) {
        super(context);
    }
    /**
     * Synchronized so that concurrent first calls create one instance. Only the first caller's
     * context is used; later contexts are ignored.
     */
    public synchronized static PreferenceUtil getInstance(Context context){
        if(mInstance == null){
            mInstance = new PreferenceUtil(context);
        }
        return mInstance;
    }

    /**
     * 아이디 담기
     */
    public void putUserId(String user_id){put(PROPERTY_USER_ID, user_id);}


    /**
     * Auto login 아이디 정보
     */
    public String getUserId(){
        return get(PROPERTY_USER_ID);
    }

    /**
     * 자동 로그인 비밀번호 담기
     */
    public void putUserPw(String userPw){
        put(PROPERTY_USER_PW, userPw);
    }

    /**
     * Auto login 비밀번호 정보
     */
    public String getUserPw(){
        return get(PROPERTY_USER_PW);
    }

    /**
     * FCM 디바이스 정보 담기
     */
    public void putRegId(String regId){
        put(PROPERTY_REG_ID, regId);
    }

    /**
     * FCM 디바이스 정보 체크
     */
    public String getRegId(){
        // Returns null until a token has been stored.
        return get(PROPERTY_REG_ID);
    }

    /**
     * sharedpreference clear
     */
    public void spClear(){
        // Clears the entire default preferences file, including keys other than these three.
        clear();
    }
}
