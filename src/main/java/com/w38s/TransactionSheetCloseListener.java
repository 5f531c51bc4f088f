/*
 * Dismisses the activity's latest bottom sheet when the transaction sheet's close view is tapped.
 */
package com.w38s;

import android.view.View;

class TransactionSheetCloseListener implements View.OnClickListener {

    final TransactionSheetShowListener sheet;

    TransactionSheetCloseListener(TransactionSheetShowListener sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        sheet.activity.bottomSheet.dismiss();
    }
}
