// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/** Starts a refresh when pulled down by more than ~48dp while its first child is at the top. */
public class PullToRefreshLayout extends FrameLayout {
    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean tracking;

    public PullToRefreshLayout(Context context) {
        super(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return handle(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        handle(ev);
        return true;
    }

    /** Returns true once a refresh was started by this gesture. */
    private boolean handle(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                tracking = true;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) return false;
                float threshold = 48 * getResources().getDisplayMetrics().density;
                View child = getChildCount() > 0 ? getChildAt(0) : null;
                if (ev.getY() - downY > threshold && !refreshing
                        && (child == null || !child.canScrollVertically(-1))) {
                    tracking = false;
                    refreshing = true;
                    if (listener != null) listener.onRefreshStarted(child != null ? child : this);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return false;
        }
    }
}
