/*
 * A typed wrapper over the app's default SharedPreferences, with keys supplied by subclasses. Each
 * put opens an editor, writes one value and commits. Each get reads with a caller-given default,
 * except the String get, which defaults to null.
 */
package com.dalnorex.fnfexpense.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

/**
 * SharedPreferences 데이터 사용을 위한 베이스 클래스
 */
public class BasePreferenceUtil {
    private SharedPreferences mSharedPreferences = null;

    protected BasePreferenceUtil(Context context){
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void put(String key, String value){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        // commit() writes synchronously, so the value is persisted when put returns, at the cost
        // of blocking the calling thread.
        editor.commit();
    }

    protected String get(String key){
        // Returns null when the key is absent.
        return mSharedPreferences.getString(key, null);
    }

    protected void put(String key, boolean value){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    protected boolean get(String key, boolean defValue){
        return mSharedPreferences.getBoolean(key, defValue);
    }

    protected void put(String key, int value){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    protected int get(String key, int defValue){
        return mSharedPreferences.getInt(key, defValue);
    }

    protected void put(String key, Set<String> values){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(key, values);
        editor.commit();
    }

    protected Set<String> get(String key, Set<String> defValues){
        return mSharedPreferences.getStringSet(key, defValues);
    }

    /**
     * Removes every key in the default preferences file, not only those written through this
     * class.
     */
    protected void clear() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear();
        editor.commit();
    }
}
