// Stand-in for ActionBar-PullToRefresh's OnRefreshListener: only the members this app calls.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
