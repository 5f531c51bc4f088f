package com.travel.app.util;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.w38s.OrderActivity;
import com.w38s.SubcategoryActivity;
import com.w38s.data.CategoryGroup;
import com.w38s.data.DataStore;
import com.travel.app.ui.CategoryAdapter;

import id.traveldata.android.R;

import java.util.ArrayList;

/**
 * Branch order sets precedence: a non-empty children list wins over a flat categories list, and
 * both win over the URL check.
 */
public class CategoryNavigator {


    /**
     * Open the selected category: show its children in a BottomSheet,
     * navigate to SubcategoryActivity, or open OrderActivity / the category URL.
     *
     * @param activity  the activity performing navigation
     * @param category  the selected category
     * @param circleIcon whether icons are shown in circle style
     */
    public static void openCategory(Activity activity, CategoryGroup category, boolean circleIcon) {

        // 1. If there are child categories, show them in the BottomSheet
        if (category.getChildren() != null && category.getChildren().size() > 0) {
            // A child picked from the sheet comes back through openCategory, so nesting can go to
            // any depth.
            showCategoryDialog(activity, category.getChildren(), circleIcon);
        }

        // 2. If flat list (no children, but categories list exists), go to SubcategoryActivity
        else if (category.getCategories() != null && category.getCategories().size() > 0) {
            Intent intent = new Intent(activity, SubcategoryActivity.class);
            intent.putExtra("title", category.getTitle());
            intent.putExtra("categories", category.getCategories());
            intent.putExtra("circle_icon", circleIcon);
            intent.putExtra("animation", "left");
            activity.startActivity(intent);
        }

        // 3. If empty children and empty categories and URL is empty, go to OrderActivity
        else if (category.getUrl().isEmpty()) {
            Intent intent = new Intent(activity, OrderActivity.class);
            // A key like "abc/12" becomes key "abc" and provider_id 12. The text after the first
            // slash must be an integer or parseInt throws, and any further segments are dropped.
            boolean containsSlash = category.getKey().contains("/");
            String key = category.getKey();
            if (containsSlash) {
                String[] parts = key.split("/");
                intent.putExtra("key", parts[0]);
                intent.putExtra("provider_id", Integer.parseInt(parts[1]));
            } else {
                intent.putExtra("key", key);
            }
            activity.startActivity(intent);
        }

        // 4. Otherwise, open the category URL
        else {
            DataStore.getInstance(activity).openUrl(category.getUrl());
        }
    }

    /**
     * Show the given categories in a BottomSheetDialog.
     */
    public static void showCategoryDialog(Activity activity, ArrayList<CategoryGroup> categories, boolean circleIcon) {
        View contentView = View.inflate(activity, R.layout.home_all_category_dialog, null);
        // Hide the title
        View title = contentView.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);

        // List the categories
        CategoryAdapter adapter = new CategoryAdapter(categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Show in a BottomSheetDialog
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(contentView);
        // Sheet height and item taps are handled once the dialog is showing, using the same
        // content view and adapter.
        dialog.setOnShowListener(new CategoryShowListener(contentView, adapter, activity, circleIcon));
        dialog.show();
    }

}
