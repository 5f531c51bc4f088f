/*
 * Shows the account balance and a paged list of balance history entries. onCreate sends users
 * without a stored token or username to LoginActivity. Otherwise it sets up the toolbar, top-up
 * button and bottom navigation, then calls setupViews, which loads page 1 and installs the scroll
 * and pull-to-refresh listeners. loadHistory sends one batched request per page and appends the
 * parsed entries to the adapter. The page, totalPages and loading fields, shared by the scroll
 * listener, loadHistory and resetList, decide when the next page is fetched. Page 1 uses the
 * shimmer and the empty view, while later pages use the progress bar.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.w38s.data.BalanceEntry;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.ui.BalanceAdapter;
import com.travel.app.util.ApiClient;
import com.travel.app.util.NavigationMenus;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends BaseActivity {

    ProgressBar progressBar;
    ApiClient apiClient;
    BottomNavigationView bottomNavigation;

    private RecyclerView recyclerView;
    private BalanceAdapter adapter;
    private ShimmerFrameLayout shimmerLayout;
    private NestedScrollView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private TextView balanceText;
    private com.google.android.material.badge.BadgeDrawable navBadge;
    /**
     * Paging state: page is the last page requested, starting at 1; totalPages comes from the
     * latest response; the other two are re-read on each scroll event.
     */
    private int page, totalPages, lastVisibleItem, totalItemCount;
    /**
     * True while a request is outstanding; it is set in loadHistory and cleared in both callbacks,
     * so the scroll listener cannot start a second request meanwhile.
     */
    private boolean loading;

    public void menuClickListener(MenuItem item) {
        NavigationMenus.onNavigationItemSelected(activity, item);
    }

    /**
     * Resets the paging counters to page 1 and creates the adapter before the first loadHistory
     * call, so the adapter exists before any response adds items to it.
     */
    private void setupViews() {
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        shimmerLayout = findViewById(R.id.shimmer);
        recyclerView = findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.empty);
        progressBar = findViewById(R.id.progressBar);

        page = 1;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;

        adapter = new BalanceAdapter();
        loadHistory();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Item count and last visible position are re-read on every scroll event, so the
                // end-of-list test always uses the current list size.
                totalItemCount = layoutManager.getItemCount();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Load the next page once the end of the list is reached
                if (!refreshLayout.isRefreshing() && page < totalPages && !loading && totalItemCount <= (lastVisibleItem + 1)) {
                    // Example: with 20 items shown, page 1 of totalPages 3 and lastVisibleItem 19,
                    // the test 20 <= 20 holds, so page becomes 2. The flag is set first so that
                    // further scroll events do not trigger another request.
                    loading = true;
                    page++;
                    progressBar.setVisibility(View.VISIBLE);
                    // Moves the bottom navigation down by its own height while the next page
                    // loads; both callbacks move it back to 0 for pages after the first.
                    bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f)
                            .setListener(null);
                    loadHistory();
                }
            }
        });
        // Pull-to-refresh discards the loaded pages and starts again from page 1.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                resetList();
            }
        });
    }

    /**
     * For page 1, the list and empty view are hidden behind the shimmer. Later pages keep the list
     * visible and rely on the progress bar that the scroll listener already showed.
     */
    private void loadHistory() {
        loading = true;
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) {
                shimmerLayout.startShimmer();
            }
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = preferences.getAuthParams();

        // The page number goes only into the balance_history sub-request. The balance and unread
        // count are fetched with every page, so the header balance and the badge also refresh on
        // each scroll load.
        params.put("requests[balance_history][page]", String.valueOf(page));
        params.put("requests[0]", "balance");
        params.put("requests[1]", "unread_notification_count");
        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The refresh spinner, loading flag and shimmer are reset before parsing, so they
                // end the same way whether parsing succeeds or throws.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                loading = false;
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        // A zero count hides the badge, so a later load clears it once there are
                        // no unread notifications.
                        if (responseObject.has("unread_notification_count")) {
                            JSONObject notifications = responseObject.getJSONObject("unread_notification_count");
                            int notificationCount = notifications.getInt("result");
                            if (notificationCount != 0) {
                                navBadge.setNumber(notificationCount);
                                navBadge.setVisible(true);
                            } else {
                                navBadge.setVisible(false);
                            }
                        }

                        JSONObject balance = responseObject.getJSONObject("balance");
                        JSONObject balanceHistory = responseObject.getJSONObject("balance_history");

                        balanceText.setText(balance.getJSONObject("results").getString("balance_str"));

                        // totalPages is updated from every response, so a change on the server
                        // during scrolling moves the point where paging stops.
                        totalPages = balanceHistory.getInt("pages");
                        JSONArray balanceData = balanceHistory.getJSONArray("results");
                        // Entries are only appended, never replaced. A later page with no results
                        // leaves the list as it is; only page 1 switches to the empty view.
                        if (balanceData.length() > 0) {
                            for (int i = 0; i < balanceData.length(); i++) {
                                JSONObject balanceObj = balanceData.getJSONObject(i);
                                BalanceEntry balanceEntry = new BalanceEntry();
                                balanceEntry.setId(balanceObj.getInt("id"));
                                balanceEntry.setDebet(balanceObj.getString("debet"));
                                balanceEntry.setKredit(balanceObj.getString("kredit"));
                                balanceEntry.setSaldoAkhir(balanceObj.getString("saldo_akhir"));
                                balanceEntry.setKeterangan(balanceObj.getString("keterangan"));
                                balanceEntry.setTanggal(balanceObj.getString("tanggal"));
                                adapter.addItem(balanceEntry);
                            }
                            if (page == 1) {
                                emptyView.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (page == 1) {
                                recyclerView.setVisibility(View.GONE);
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // As with a parse error below, only page 1 shows the empty view; for later
                        // pages, the entries already loaded stay visible.
                        if (page == 1) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        ErrorDialog.showError(activity, responseObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    if (page == 1) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
                // For pages after the first, restores the bottom navigation and hides the progress
                // bar that the scroll listener showed.
                if (page > 1) {
                    bottomNavigation.animate().translationY(0).alpha(1).setListener(null);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                // Mirrors the cleanup in onSuccess, but the shimmer is only stopped for page 1,
                // since later pages never start it.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                loading = false;
                if (page == 1) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                ErrorDialog.showError(activity, error, false);
                if (page > 1) {
                    bottomNavigation.animate().translationY(0).alpha(1).setListener(null);
                    progressBar.setVisibility(View.GONE);
                    // Steps back so that the next scroll requests the failed page again.
                    page--;
                }
            }
        });
    }

    /**
     * Clears the paging state and replaces the adapter field before loadHistory, so the response's
     * addItem calls go to the new, empty adapter. Setting the adapter to null first detaches the
     * old one before the new one is attached.
     */
    private void resetList() {
        page = 1;
        loading = false;
        totalPages = 0;
        lastVisibleItem = 0;
        totalItemCount = 0;
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();
        adapter = new BalanceAdapter();
        loadHistory();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Calls super first, then picks the right-in/right-out exit animation when the slide extra is
     * set, and no animation otherwise.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getIntent().getBooleanExtra("slide", false)) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getIntent().getBooleanExtra("slide", false)) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            overridePendingTransition(0, 0);
        }
        setContentView(R.layout.balance_activity);
        apiClient = new ApiClient(this);
        // If either stored credential is empty, this screen ends and LoginActivity opens instead.
        // No views are wired in that case, so setupViews and its request never run.
        if (preferences.getToken().isEmpty() || preferences.getUsername().isEmpty()) {
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            setSupportActionBar(findViewById(R.id.toolbar));

            balanceText = findViewById(R.id.balance);
            // Shows the cached balance, or the dot3 placeholder, until the first response fills in
            // the server's value.
            balanceText.setText(preferences.getPrefs().getString("balance_str", getString(R.string.dot3)));

            findViewById(R.id.topup).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(activity, DepositActivity.class));
                }
            });

            bottomNavigation = findViewById(R.id.navigation_bottom);
            bottomNavigation.setItemIconTintList(null);
            // The badge is capped at three characters and hidden until loadHistory receives a
            // non-zero unread count.
            navBadge = bottomNavigation.getOrCreateBadge(R.id.navb_favorite);
            navBadge.setVisible(false);
            navBadge.setMaxCharacterCount(3);
            Menu menu = bottomNavigation.getMenu();
            menu.findItem(R.id.navb_akun).setChecked(true);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                SubMenu subMenu = menuItem.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        applyFontToMenuItem(subMenu.getItem(j));
                    }
                }
                applyFontToMenuItem(menuItem);
            }
            // Runs after bottomNavigation and navBadge are assigned, because the scroll listener
            // and the loadHistory callbacks use both.
            setupViews();
        }
    }
}
