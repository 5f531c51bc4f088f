package com.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.CategoryGroup;
import com.travel.app.ui.FilterableProductAdapter;
import com.travel.app.util.CategoryNavigator;

import id.traveldata.android.R;

import java.util.ArrayList;

/**
 * Shows the given categories as a four-column grid. Tapping a cell hands that category and the
 * showDetail flag from the constructor to CategoryNavigator.
 */
public class CategoryFragment extends Fragment {

    private Activity activity;
    private ArrayList<CategoryGroup> categories;
    private boolean showDetail;

    /**
     * The one the system uses when it restores the fragment. onCreate then takes the categories and
     * the flag from the arguments the other constructor saved, and the activity it is attached to.
     */
    public CategoryFragment() {
    }

    public CategoryFragment(Activity activity, ArrayList<CategoryGroup> categories, boolean showDetail) {

        this.activity = activity;
        this.categories = categories;
        this.showDetail = showDetail;

        final Bundle arguments = new Bundle();
        arguments.putSerializable("categories", categories);
        arguments.putBoolean("showDetail", showDetail);
        setArguments(arguments);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restored by the system: see the constructor without arguments.
        if (categories == null) {
            activity = getActivity();
            categories = (ArrayList<CategoryGroup>) getArguments().getSerializable("categories");
            showDetail = getArguments().getBoolean("showDetail");
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle bundle) {

        return layoutInflater.inflate(R.layout.home_category_content, viewGroup, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Layout Params
        final LinearLayout container = view.findViewById(R.id.content);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();

        // Clears any bottom margin the inflated layout sets on the content container, so the grid
        // sits flush with whatever follows it.
        layoutParams.bottomMargin = 0;

        // Hide Title
        view.findViewById(R.id.title).setVisibility(View.GONE);

        // Recycler View
        final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        final FilterableProductAdapter adapter = new FilterableProductAdapter(categories, 0, false, false);

        adapter.setItemListener(new FilterableProductAdapter.ItemClickListener() {
            @Override
            public void onOtherClick(int position) {
                // Not Used
            }

            @Override
            public void onItemClick(int position) {
                // The item is read back from the adapter, so the position always refers to the
                // list the adapter is currently showing.
                CategoryNavigator.openCategory(activity, adapter.getItem(position), showDetail);
            }
        });

        // Four columns per row.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

    }

}
