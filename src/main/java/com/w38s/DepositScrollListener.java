/*
 * Watches the NestedScrollView that wraps the history list. When it is scrolled to the very bottom
 * with pages left, no load running and the last item within loadThreshold, it shows the progress
 * bar. It then posts a LoadMoreRunnable that calls DepositActivity.loadMoreIfNeeded.
 */
package com.w38s;

import android.view.View;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;

class DepositScrollListener implements NestedScrollView.OnScrollChangeListener {
	final DepositActivity depositActivity;
	final LinearLayoutManager manager;

	DepositScrollListener(DepositActivity activity, LinearLayoutManager layoutManager) {
		depositActivity = activity;
		manager = layoutManager;
	}

	@Override
	public void onScrollChange(NestedScrollView v, final int scrollX, final int scrollY, int oldScrollX, int oldScrollY) {
		// Reached the bottom of the scroll view
		if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
			depositActivity.totalItemCount = manager.getItemCount();
			depositActivity.lastVisibleItem = manager.findLastVisibleItemPosition();
			if (depositActivity.page < depositActivity.totalPages && !depositActivity.loading && depositActivity.totalItemCount <= depositActivity.lastVisibleItem + depositActivity.loadThreshold) {
				depositActivity.progressBar.setVisibility(View.VISIBLE);
				depositActivity.progressBar.post(new LoadMoreRunnable(this));
			}
		}
	}
}
