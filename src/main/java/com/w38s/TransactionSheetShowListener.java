/*
 * Finishes setting up a transaction sheet once it is shown. The peek height is set to the sheet
 * view's height, the sheet's scroll view is published to the activity, and the transaction paging
 * listeners and close handler are attached. It keeps the activity, sheet view and manager for
 * them.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.traveldata.android.R;

class TransactionSheetShowListener implements DialogInterface.OnShowListener {

    final ProductDetailsActivity activity;
    final View view;
    final LinearLayoutManager manager;

    TransactionSheetShowListener(ProductDetailsActivity activity,View view,
                                 LinearLayoutManager manager) {
        this.activity = activity;
        this.view = view;
        this.manager = manager;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;

        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }


        // Until this runs, scrollView is null or still points at an earlier sheet's scroll view,
        // which the loadMore methods would scroll.
        activity.scrollView = view.findViewById(R.id.nestedScrollView);
        activity.scrollView.setOnScrollChangeListener(new TransactionScrollListener(this));

        activity.recyclerView.addOnScrollListener(new TransactionRecyclerScrollListener(this));
        view.findViewById(R.id.close).setOnClickListener(new TransactionSheetCloseListener(this));

    }
}
