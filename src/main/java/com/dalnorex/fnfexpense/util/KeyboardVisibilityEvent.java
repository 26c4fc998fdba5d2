package com.dalnorex.fnfexpense.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * 키보드 표시 상태 감지
 * Watches the activity's root view on each layout pass: when the visible part is shorter than
 * the root by more than a quarter, the soft keyboard is taken as open.
 */
public class KeyboardVisibilityEvent {

    public static void setEventListener(Activity activity, final KeyboardVisibilityEventListener listener) {
        final View root = activity.findViewById(android.R.id.content).getRootView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // One Rect is reused on every layout pass.
            private final Rect visible = new Rect();
            private boolean wasOpen = false;

            @Override
            public void onGlobalLayout() {
                root.getWindowVisibleDisplayFrame(visible);
                // For example, a root of 2000 px with 1400 visible gives 600 > 500, so open. With
                // 1700 visible, 300 < 500, so closed.
                boolean isOpen = root.getHeight() - visible.height() > root.getHeight() / 4;
                // The listener hears only changes. State starts closed, so the first call it gets
                // reports open.
                if (isOpen != wasOpen) {
                    wasOpen = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }
}
