/*
 * Handles a tap on a category inside the bottom sheet opened by CategoryNavigator, reading the
 * activity and icon style from the CategoryShowListener that created it.
 */
package com.travel.app.util;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.data.CategoryGroup;
import com.travel.app.ui.CategoryAdapter;

class CategoryPickListener implements CategoryAdapter.OnCategoryClickListener {
    final CategoryShowListener owner;
    final BottomSheetDialog dialog;

    CategoryPickListener(CategoryShowListener owner, BottomSheetDialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(CategoryGroup category) {
        // Closes this sheet first, so a nested sheet for child categories opens on its own.
        dialog.dismiss();

        // Reuse the same navigation logic
        CategoryNavigator.openCategory(owner.activity, category, owner.circleIcon);
    }
}
