/*
 * Shows a searchable list of category groups passed in the launching intent, under a toolbar
 * titled by the title extra. Typing in the search box filters the adapter and toggles a clear
 * button. Tapping an item hands it to CategoryNavigator with the circle-icon setting this screen
 * received.
 */
package com.w38s;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.data.CategoryGroup;
import com.travel.app.ui.FilterableProductAdapter;
import com.travel.app.util.CategoryNavigator;

import id.traveldata.android.R;

import java.util.ArrayList;

public class SubcategoryActivity extends BaseActivity {

	String animation;
	ArrayList<CategoryGroup> categories;
	boolean circleIcon;

	/**
	 * Back always slides out to the right, whichever direction the screen entered from.
	 */
	@Override public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are required; without them the screen closes before any layout is set.
		if (getIntent().getStringExtra("title") == null || getIntent().getSerializableExtra("categories") == null) {
			onBackPressed();
			return;
		}

		categories = (ArrayList<CategoryGroup>) getIntent().getSerializableExtra("categories");
		// circle_icon defaults to true, a null animation counts as "none", and only "left" changes
		// the enter transition.
		circleIcon = getIntent().getBooleanExtra("circle_icon", true);

		animation = getIntent().getStringExtra("animation");
		if (animation == null) animation = "none";

		if (animation.equals("left"))
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		setContentView(R.layout.subcategory_activity);
		final Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(getIntent().getStringExtra("title"));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		setSupportActionBar(toolbar);

		EditText search = findViewById(R.id.search);
		final ImageButton closeButton = findViewById(R.id.close);
		// The hint prefixes the title with "Cari ".
		search.setHint("Cari " + getIntent().getStringExtra("title"));

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		final RecyclerView recyclerView = findViewById(R.id.recyclerView);
		final FilterableProductAdapter adapter = new FilterableProductAdapter(categories, 0, circleIcon, true);

		search.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Each edit filters the adapter again with the full text, and the clear button shows
			// only while the box is non-empty.
			@Override public void afterTextChanged(Editable s) {
				adapter.getFilter().filter(s.toString());

				if (s.length() > 0)
					closeButton.setVisibility(View.VISIBLE);
				else
					closeButton.setVisibility(View.GONE);
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Clearing the text triggers afterTextChanged with an empty string, which resets
				// the filter and hides this button.
				search.setText("");
			}
		});

		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);

		adapter.setItemListener(new FilterableProductAdapter.ItemClickListener() {
			@Override public void onItemClick(int position) {
				// Opens the group the adapter returns for the clicked position and passes
				// circleIcon on.
				CategoryNavigator.openCategory(SubcategoryActivity.this, adapter.getItem(position), circleIcon);
			}

			@Override public void onOtherClick(int position) {
			}
		});
	}
}
