/*
 * Shows a paged list of vouchers whose ids arrive in the "product" intent extra. It fetches them
 * up to ten at a time from the "get" API endpoint and appends each result to ProductListAdapter.
 * onCreate parses the ids, works out the page count, wires the adapter and a scroll listener, then
 * loads the first page; the scroll listener loads later pages when the user reaches the bottom.
 * The fields lastIndex, pageItemCount, currentPage and loading are shared between the scroll
 * listener and the request callbacks, which roll them back on failure. Tapping an item opens
 * ProductDetailsActivity, and Buy opens an OrderDialog whose phone and customer-id fields can use
 * the contact picker.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.dialog.OrderDialog;
import com.travel.app.ui.ProductListAdapter;
import com.travel.app.util.ApiClient;
import com.w38s.data.ProductModel;

import id.traveldata.android.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductChoicesActivity extends ContactPickerActivity {

    /**
     * Voucher ids in request order, parsed once in onCreate; paging walks this list by index.
     */
    List<String> productIds;
    ProductListAdapter adapter;
    ApiClient apiClient;
    RecyclerView recyclerView;

    /**
     * pageItemCount is how many ids the latest request asked for, lastIndex is the list index of
     * the last id requested so far, currentPage is the 1-based page requested or shown, and
     * totalPages is the page count derived from productIds.
     */
    int pageItemCount = 0, lastIndex = 0, pageSize = 10, currentPage = 1, totalPages = 0;
    GridLayoutManager layoutManager;
    /**
     * True while a page request is pending; the scroll listener sets it and both callbacks clear
     * it, so a second page cannot be requested before the first answers.
     */
    boolean loading = false;
    /**
     * How close to the end the last visible item must be before the next page is requested.
     */
    int prefetchThreshold = 1;
    int totalItemCount = 0;
    int lastVisibleItem = 0;

    /**
     * Requests the next block of up to pageSize ids after lastIndex and appends the returned
     * vouchers to the adapter. With 25 ids, the calls cover indexes 0–9, 10–19 and 20–24, leaving
     * lastIndex at 9, 19 and 24 and pageItemCount at 10, 10 and 5.
     */
    private void loadNextPage() {
        pageItemCount = 0;
        // With no ids nothing is sent, so loading, the shimmer and the progress bar are left as
        // they are.
        if(productIds.size() == 0) return;
        // lastIndex 0 means nothing has been requested yet, so the first page starts at index 0;
        // later pages start just after the last id already requested.
        int startIndex = lastIndex > 0 ? lastIndex + 1 : 0;
        int count = productIds.size();
        StringBuilder ids = new StringBuilder();
        // The loop stops at the end of the list, so the final page may be shorter than pageSize.
        for (int i = startIndex; i < startIndex + pageSize; i++) {
            if (i < count && pageItemCount < pageSize) {
                pageItemCount++;
                lastIndex = i;
                // Every id is prefixed with a comma, so ids 4, 5 and 6 give ",4,5,6".
                ids.append(",").append(productIds.get(i));
            }
        }
        // The auth params from preferences are extended with the comma-joined ids under the
        // vouchers_by_id request key.
        Map<String, String> requests = preferences.getAuthParams();
        requests.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.request(preferences.buildApiUrl("get"), requests, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Results are read only when both the outer success flag and the
                    // vouchers_by_id success flag are true; otherwise the matching message is
                    // shown.
                    if (jsonObject.getBoolean("success")) {
                        if (jsonObject.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray array = jsonObject.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> updatedDescriptions = new HashMap<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.getJSONObject(i);
                                // Descriptions are collected by voucher id and saved in one call
                                // after the loop, and only when at least one result carried one.
                                if (item.has("description")) {
                                    updatedDescriptions.put(String.valueOf(item.getInt("id")), item.getString("description"));
                                }
                                ProductModel model = new ProductModel();
                                model.setId(item.getInt("id"));
                                model.setCode(item.getString("code"));
                                model.setName(item.getString("name"));
                                model.setImageThumbnail(item.getString("image_thumbnail"));
                                model.setPrice(item.getInt("price"));
                                model.setPriceStr(item.getString("price_str"));
                                model.setShipping(item.getInt("shipping"));
                                model.setWeight(item.getInt("weight"));
                                model.setMinQty(item.getInt("min_qty"));
                                model.setMaxQty(item.getInt("max_qty"));
                                model.setProductId(item.getString("product_id"));
                                model.setProviderId(item.getJSONObject("provider").getInt("id"));
                                model.setProviderName(item.getJSONObject("provider").getString("name"));
                                // A missing required field throws JSONException, which ends the
                                // loop; vouchers added before it stay in the adapter, and the
                                // descriptions are not saved.
                                adapter.addItem(model);
                            }
                            if (updatedDescriptions.size() > 0) {
                                preferences.saveVoucherDescriptions(updatedDescriptions);
                            }
                        } else {
                            ErrorDialog.showError(activity, jsonObject.getJSONObject("vouchers_by_id").getString("message"), false);
                        }
                    } else {
                        ErrorDialog.showError(activity, jsonObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
                // This cleanup runs after any parse outcome, so a bad response still allows the
                // next scroll-triggered load.
                loading = false;
                // currentPage is still 1 after the initial load from onCreate, so the shimmer
                // placeholder is hidden once the first page has arrived.
                if (currentPage == 1) {
                    ShimmerFrameLayout placeHolder = findViewById(R.id.shimmer);
                    placeHolder.stopShimmer();
                    placeHolder.setVisibility(View.GONE);
                }
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                // Rolls back the failed page so the next scroll retries the same ids. If page 2
                // (indexes 10–19) fails, lastIndex returns from 19 to 9 and currentPage from 2 to
                // 1. A failed first page drops lastIndex to -1, which loadNextPage treats as a
                // start at index 0.
                lastIndex = lastIndex - pageItemCount;
                --currentPage;
                // The initial load runs with currentPage 1 without incrementing it, so reaching 0
                // here means the first page failed and the placeholder must be removed.
                if (currentPage == 0) {
                    ShimmerFrameLayout placeHolder = findViewById(R.id.shimmer);
                    placeHolder.stopShimmer();
                    placeHolder.setVisibility(View.GONE);
                }
                ErrorDialog.showError(activity, message, false);
                loading = false;
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are required; without either one, the screen backs out and returns before
        // any layout or request is set up.
        if(getIntent().getStringExtra("title") == null || getIntent().getStringExtra("product") == null) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.product_choices_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // the "product" extra is a list string such as "[1, 2, 3]"
        String productList = getIntent().getStringExtra("product");
        productIds = Arrays.asList(productList.substring(1, productList.length() - 1).split(", "));
        // Rounds up so that a partial last page counts: 25 ids with pageSize 10 give 3 pages.
        totalPages = (int) Math.ceil((double) productIds.size() / pageSize);

        apiClient = new ApiClient(this);

        SwipeRefreshLayout swipe = findViewById(R.id.swipeRefreshLayout);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh relaunches this activity with the same intent and finishes the current
                // one, so paging restarts from the first page.
                startActivity(getIntent());
                finish();
            }
        });

        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        recyclerView = findViewById(R.id.recyclerView);

        // The layout manager depends on the stored show-images setting; the options menu replaces
        // it when that setting changes.
        layoutManager = preferences.createLayoutManager(preferences.isShowImages());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new ProductListAdapter(activity);
        adapter.setListener(new ProductListAdapter.ProductListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(activity, ProductDetailsActivity.class);
                // The tapped voucher model is passed whole to the detail screen.
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                OrderDialog orderDialog = new OrderDialog(ProductChoicesActivity.this);
                orderDialog.setVoucher(adapter.getItem(position));
                // The order dialog starts with no phone and no customer id; the icon on either
                // field calls showContactPicker, inherited from ContactPickerActivity, with that
                // field.
                orderDialog.setPhone(null);
                orderDialog.setCustomerId(null);
                orderDialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText phone) {
                        showContactPicker(phone);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText customerId) {
                        showContactPicker(customerId);
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showError(activity, message, false);
                    }

                    @Override
                    public void onOrderCreated(int orderId) {
                        // A created order replaces this screen with the details of the new
                        // transaction.
                        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                        intent.putExtra("id", orderId);
                        startActivity(intent);
                        finish();
                    }
                });
                orderDialog.show();
            }
        });
        recyclerView.setAdapter(adapter);

        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // on scroll change we are checking when users scroll as bottom.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    // layoutManager is read from the field each time, so it follows any swap made
                    // by the options menu.
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // A page loads only when pages remain, no request is pending, and the last
                    // visible item is within prefetchThreshold of the end. currentPage is advanced
                    // before the request, and onError rolls it back if the request fails.
                    if (currentPage < totalPages && !loading && totalItemCount <= lastVisibleItem + prefetchThreshold) {
                        loading = true;
                        currentPage++;
                        ProgressBar progressBar = findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.VISIBLE);
                        // The scroll to the bottom is posted so it runs after the visibility
                        // change, bringing the now-visible progress bar into view.
                        progressBar.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        loadNextPage();
                    }
                }
            }
        });

        // This is the initial load; it keeps currentPage at 1 instead of incrementing it as the
        // scroll path does.
        loadNextPage();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both show and hide items are added, but only the one opposite to the current setting is
        // visible. Each handler saves the setting, rebuilds the layout manager, updates the
        // adapter and swaps which item is visible.
        if(preferences.isShowHideImage()) {
            MenuItem showItem = menu.add(getString(R.string.show_images));
            showItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
            MenuItem hideItem = menu.add(getString(R.string.hide_images));
            hideItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

            if(preferences.isShowImages()) {
                showItem.setVisible(false);
            } else {
                hideItem.setVisible(false);
            }

            showItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    preferences.setShowImages(true);
                    layoutManager = preferences.createLayoutManager(true);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(true);
                    hideItem.setVisible(true);
                    showItem.setVisible(false);
                    return true;
                }
            });
            hideItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    preferences.setShowImages(false);
                    layoutManager = preferences.createLayoutManager(false);
                    recyclerView.setLayoutManager(layoutManager);
                    adapter.setShowImages(false);
                    hideItem.setVisible(false);
                    showItem.setVisible(true);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }
}
