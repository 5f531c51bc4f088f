/*
 * Deferred call to loadMoreIfNeeded, posted by DepositScrollListener; that method checks the
 * paging conditions again and also skips while refreshing.
 */
package com.w38s;

class LoadMoreRunnable implements Runnable {
	final DepositScrollListener listener;

	LoadMoreRunnable(DepositScrollListener scrollListener) {
		listener = scrollListener;
	}

	@Override
	public void run() {
		listener.depositActivity.loadMoreIfNeeded(listener.manager);
	}
}
