/*
 * Transaction counterpart of the review list listener. It starts the next transaction page from
 * the list's scroll events while the list is no taller than the sheet's scroll view, under the
 * same page and in-flight checks.
 */
package com.w38s;

import androidx.recyclerview.widget.RecyclerView;

class TransactionRecyclerScrollListener extends RecyclerView.OnScrollListener {

    final TransactionSheetShowListener sheet;

    TransactionRecyclerScrollListener(TransactionSheetShowListener sheet) {
        this.sheet = sheet;
    }

    // Keeps loading pages while the list does not fill the scroll view.
    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if(sheet.activity.currentPage < sheet.activity.pageCount && !sheet.activity.loadingPage &&
                recyclerView.getHeight()<=sheet.activity.scrollView.getHeight()){
            sheet.activity.loadMoreTransactions();
        }
    }
}
