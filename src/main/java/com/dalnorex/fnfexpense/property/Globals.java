/*
 * Holds the logged-in user's profile fields in one lazily created instance shared by the whole
 * process. The fields are public and written directly by callers, and clear() resets them.
 */
package com.dalnorex.fnfexpense.property;

/**
 * 로그인 사용자 정보를 보관하는 싱글톤 클래스
 */
public class Globals {
    private static Globals sInstance;
    public String JOB_GRADE = "";
    public String DIVISION = "";
    public String DIVISION_NM = "";
    public String USER_NM = "";
    public String USER_ID = "";
    public String JOB_GRADE_NM = "";
    public String FILE_URL = "";

    private Globals() {
    }

    public static Globals getInstance() {
        if (sInstance == null) {
            sInstance = new Globals();
        }
        return sInstance;
    }

    /**
     * After clear, USER_NM is "" but the other fields are null, so readers must handle null.
     */
    public void clear() {
        JOB_GRADE = null;
        DIVISION = null;
        DIVISION_NM = null;
        USER_NM = "";
        USER_ID = null;
        JOB_GRADE_NM = null;
        FILE_URL = null;
    }
}
