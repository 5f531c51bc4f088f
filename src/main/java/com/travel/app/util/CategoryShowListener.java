/*
 * Runs when the category bottom sheet appears: it sets the sheet's peek height to the content
 * view's height. Only then does it connect taps on the adapter to CategoryPickListener, which
 * needs this dialog in order to dismiss it.
 */
package com.travel.app.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.travel.app.ui.CategoryAdapter;

import id.traveldata.android.R;

final class CategoryShowListener implements DialogInterface.OnShowListener {
    final View view;
    final CategoryAdapter adapter;
    final Activity activity;
    final boolean circleIcon;

    CategoryShowListener(View v, CategoryAdapter adapter, Activity activity, boolean circleIcon) {
        this.view = v;
        this.adapter = adapter;
        this.activity = activity;
        this.circleIcon = circleIcon;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            // With the peek height equal to the content height, the sheet opens showing all of its
            // content; if the container is not found, the default peek is kept.
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }

        adapter.setOnCategoryClickListener(new CategoryPickListener(this, dialog));
    }
}
