/*
 * A Toast subclass that shows messages in a custom layout anchored to the bottom of the screen.
 * Every showToast overload funnels into showToast(String, int), which inflates the layout, sets
 * the text and shows this same Toast instance.
 */
package com.dalnorex.fnfexpense.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnorex.fnfexpense.R;

/**
 * Custom Toast 클래스
 */
public class AspnToast extends Toast {
    private Context mContext;
    public AspnToast(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     *
     * toast layout setting
     * 메시지를 입력 받아 레이아웃에 입력 값 설정 후 toast 사라질 시간 입력
     * @param message 표시할 메시지
     */
    public void showToast(String message){
        showToast(message, Toast.LENGTH_SHORT);
    }

    public void showToast(int resId){
        // Resource ids are resolved through the context kept at construction. The duration
        // defaults to LENGTH_SHORT.
        showToast(mContext.getString(resId), Toast.LENGTH_SHORT);
    }

    public void showToast(int resId, int duration){
        showToast(mContext.getString(resId), duration);
    }

    public void showToast(String message, int duration){
        LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on each call and replaces this Toast's previous view before it is
        // shown.
        View toastLayout = inflater.inflate(R.layout.toast_layout, null);
        TextView toastMsg = (TextView)toastLayout.findViewById(R.id.toastMsg);
        toastMsg.setText(message);
        this.show(this, toastLayout, duration);
    }

    private void show(Toast toast, View view, int duration){
        toast.setGravity(Gravity.BOTTOM, 0, 0);
        toast.setDuration(duration);
        toast.setView(view);
        toast.show();
    }
}
