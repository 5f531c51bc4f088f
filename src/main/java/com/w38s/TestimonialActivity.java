/*
 * Displays testimonials in pages fetched from the "get" endpoint and appends each page's entries
 * to the adapter. The page counter is raised before a request and lowered again when that request
 * fails. The loading flag keeps a second request from starting while one is pending. Two scroll
 * listeners start the next page: one when the outer scroll view reaches its bottom, one while the
 * list is not taller than that scroll view.
 */
package com.w38s;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.w38s.data.Testimonial;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.ui.TestimonialAdapter;
import com.travel.app.util.ApiClient;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestimonialActivity extends BaseActivity {

	RecyclerView recyclerView;
	TestimonialAdapter adapter;
	LinearLayoutManager layoutManager;
	ProgressBar progressBar;
	NestedScrollView scrollView;
	ApiClient apiClient;

	/**
	 * pageCount stays 0 until the first response arrives, so neither scroll trigger can load more
	 * before page 1.
	 */
	int page = 1, pageCount = 0;
	boolean loading = false;
	/**
	 * For example, with 10 items and the last visible at position 9, 10 <= 9 + 1 holds and the
	 * next page loads.
	 */
	int prefetchDistance = 1;
	int itemCount = 0, lastVisiblePosition = 0;

	private void fetchPage() {
		final Map<String, String> params = preferences.getAuthParams();
		params.put("requests[testimonial][page]", String.valueOf(page));

		apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
			@Override public void onError(String message) {
				// For page 1 the full-screen progress layout is hidden. For later pages the
				// counter is rolled back, so the next trigger asks for the same page again.
				if (page == 1)
					findViewById(R.id.progressLayout).setVisibility(View.GONE);
				else
					page--;

				ErrorDialog.showError(activity, message, false);
				loading = false;
				progressBar.setVisibility(View.GONE);
			}

			@Override public void onSuccess(String result) {
				if (page == 1)
					findViewById(R.id.progressLayout).setVisibility(View.GONE);

				try {
					JSONObject json = new JSONObject(result);
					if (json.getBoolean("success")) {
						// The total page count from each response bounds the scroll triggers
						// through page < pageCount.
						pageCount = json.getJSONObject("testimonial").getInt("pages");

						JSONArray results = json.getJSONObject("testimonial").getJSONArray("results");

						for (int i = 0; i < results.length(); i++) {
							JSONObject testimonialJson = results.getJSONObject(i);

							Testimonial testimonial = new Testimonial();
							testimonial.setIsUser(testimonialJson.getBoolean("is_user"));
							testimonial.setName(testimonialJson.getString("name"));
							testimonial.setPhone(testimonialJson.getString("phone"));
							testimonial.setMessage(testimonialJson.getString("message"));
							testimonial.setDate(testimonialJson.getString("date"));

							adapter.addItem(testimonial);
						}
					} else {
						ErrorDialog.showError(activity, json.getString("message"), false);
						// Rolled back as in onError, so the next trigger retries the same page.
						if (page > 1)
							page--;
					}
				} catch (JSONException ex) {
					ErrorDialog.showError(activity, ex.getMessage(), false);
					if (page > 1)
						page--;
				}

				// The flag is reset on every outcome, so the scroll listeners can trigger again.
				loading = false;
				progressBar.setVisibility(View.GONE);
			}
		});
	}

	private void loadNextPage() {
		progressBar.setVisibility(View.VISIBLE);
		// Posting lets the progress bar appear before the view scrolls to the bottom, so the bar
		// is in view; the page is raised only then and fetched.
		progressBar.post(new Runnable() {
			@Override public void run() {
				scrollView.fullScroll(View.FOCUS_DOWN);
				page++;
				fetchPage();
			}
		});
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.testimonial_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onBackPressed();
			}
		});

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		apiClient = new ApiClient(this);
		SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh restarts this screen with the same intent and does not reload the list
				// in place.
				startActivity(getIntent());
				finish();
			}
		});

		progressBar = findViewById(R.id.progressBar);
		scrollView = findViewById(R.id.nestedScrollView);
		recyclerView = findViewById(R.id.recyclerView);
		layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		adapter = new TestimonialAdapter();
		recyclerView.setAdapter(adapter);

		// Load the next page once the scroll view reaches its bottom
		scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override public void onScrollChange(NestedScrollView v, int scrollX, final int scrollY, int oldScrollX, int oldScrollY) {
				// The bottom is reached when scrollY equals the content height minus the viewport
				// height.
				if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
					itemCount = layoutManager.getItemCount();
					lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

					if (page < pageCount && !loading) {
						if (itemCount <= (lastVisiblePosition + prefetchDistance)) {
							loading = true;
							loadNextPage();
						}
					}
				}
			}
		});

		// Keep loading while the list does not fill the scroll view
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);

				if (page < pageCount && !loading) {
					if (recyclerView.getHeight() <= scrollView.getHeight()) {
						loading = true;
						loadNextPage();
					}
				}
			}
		});

		// Loads page 1; later pages come only from the scroll listeners.
		fetchPage();
	}
}
