/*
 * Dismisses the activity's latest bottom sheet when the review sheet's close view is tapped.
 */
package com.w38s;

import android.view.View;

class ReviewSheetCloseListener implements View.OnClickListener {

    final ReviewSheetShowListener sheet;

    ReviewSheetCloseListener(ReviewSheetShowListener sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        sheet.activity.bottomSheet.dismiss();
    }
}
