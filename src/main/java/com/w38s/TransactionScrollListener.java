package com.w38s;

import androidx.core.widget.NestedScrollView;

/**
 * Pages the transactions list from the activity's shared state.
 */
class TransactionScrollListener implements NestedScrollView.OnScrollChangeListener {

    final TransactionSheetShowListener sheet;

    TransactionScrollListener(TransactionSheetShowListener sheet) {
        this.sheet = sheet;
    }

    // Loads the next page once the sheet is scrolled to the bottom.
    @Override
    public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY,
                               int oldScrollX, int oldScrollY) {
        // The bottom is reached only on exact equality: 1800 content minus 600 viewport is 1200.
        if (scrollY == (nestedScrollView.getChildAt(0).getMeasuredHeight() -
                (nestedScrollView.getMeasuredHeight()))) {

            sheet.activity.totalItemCount =
                    sheet.manager.getItemCount();
            sheet.activity.lastVisiblePosition =
                    sheet.manager.findLastVisibleItemPosition();

            // Needs a remaining page and no request in flight.
            if (sheet.activity.currentPage < sheet.activity.pageCount && !sheet.activity.loadingPage &&
                    (sheet.activity.totalItemCount <= (sheet.activity.lastVisiblePosition + 1))) {
                sheet.activity.loadMoreTransactions();
            }
        }
    }
}
