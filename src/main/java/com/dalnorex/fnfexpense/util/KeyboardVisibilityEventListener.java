package com.dalnorex.fnfexpense.util;

/**
 * 키보드 표시 상태 변경 리스너
 */
public interface KeyboardVisibilityEventListener {
    /**
     * Passes true when the keyboard has opened and false when it has closed.
     */
    void onVisibilityChanged(boolean isOpen);
}
