/*
 * Shows a price list for each product category and provider, with paging done on the client.
 * onCreate calls loadInitialData, which in one request fetches the account, the provider lists and
 * the unread notification count. It turns the providers into providerGroups and hands off to
 * buildFilterMenu, which fills a popup of categories and providers and loads the first pair
 * through loadPrices. Each later menu choice calls loadPrices again, which replaces priceItems
 * with the server's list and calls setupAdapter to rebuild the adapter and show the list 20 items
 * at a time as the user scrolls. The shimmer placeholder stands in for the list while either
 * request runs.
 */
package com.w38s;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;
import com.travel.app.ui.PriceListAdapter;
import com.w38s.data.CategoryItem;
import com.w38s.data.PriceItem;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.dialog.ProductOrderDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.NavigationMenus;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends ContactPickerActivity for showContactPicker, which the order dialog's contact fields
 * use; activity and preferences are inherited as well.
 */
public class PriceListActivity extends ContactPickerActivity {

    /**
     * Created once in onCreate and used for the initial request and for every price-list request.
     */
    ApiClient apiClient;

    TextView subtitleView;
    TextView titleView;
    RecyclerView recyclerView;
    PriceListAdapter adapter;
    NestedScrollView scrollView;

    /**
     * Holds the full result of the last successful price request, while the adapter receives only
     * the pages appended from it so far. It is created in onCreate before the first request,
     * because loadPrices clears it.
     */
    List<PriceItem> priceItems;

    /**
     * Null until loadInitialData's providers part succeeds, then replaced by a new list each time;
     * popup menu group and item ids index into it.
     */
    List<ProviderGroup> providerGroups;

    BadgeDrawable navBadge;
    /**
     * Starts from the stored preference and is overwritten by the account result; setupAdapter
     * reads it to order prices.
     */
    boolean isReseller;

    /**
     * Paging state over priceItems with 20 items per page: currentPage is the last page appended,
     * lastPage the number of pages, and isLoading blocks the scroll-end listener while a page is
     * being appended.
     */
    int currentPage;
    int lastPage;
    boolean isLoading;

    /**
     * The scroll-end listener asks for another page when the item count is at most the last
     * visible position plus this offset.
     */
    int prefetchOffset;
    int totalItemCount, lastVisibleItem;

    ShimmerFrameLayout shimmerLayout;

    /**
     * One category from the providers result: its product code, the category name found through
     * preferences, and its providers as id and name pairs in server order.
     */
    private static class ProviderGroup {
        private static class ProductItem {
            private int providerId;
            private String providerName;
        }
        private String productCode;
        private String productName;
        private List<ProviderGroup.ProductItem> providers;
    }

    /**
     * A provider whose name equals this label, when it is the last one in its group, is drawn in
     * grey in the filter popup.
     */
    final String showAllLabel = String.format("● %s", "Tampilkan Semua");

    /**
     * Group id and item id are indexes into providerGroups and its providers list, because
     * buildFilterMenu assigns them from its loop counters i and j.
     */
    private final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The group id selects the category and the item id selects the provider inside it;
            // both come from buildFilterMenu's loop counters.
            String product = providerGroups.get(item.getGroupId())
                    .productCode;
            String productName = providerGroups.get(item.getGroupId())
                    .productName;

            int providerId = providerGroups.get(item.getGroupId())
                    .providers.get(item.getItemId()).providerId;

            String providerName = providerGroups.get(item.getGroupId())
                    .providers.get(item.getItemId()).providerName;

            loadPrices(product, productName, providerId, providerName);
            return true;
        }
    };

    /**
     * Builds the provider/product popup from providerGroups and then loads the first group's first
     * provider as the initial list.
     */
    private void buildFilterMenu() {
        LinearLayout layout = findViewById(R.id.filter);

        // Anchored to the filter row, whose click listener below opens it.
        final PopupMenu popup = new PopupMenu(activity, layout);
        Menu popupMenu = popup.getMenu();

        for (int i = 0; i < providerGroups.size(); i++) {
            ProviderGroup providerGroup = providerGroups.get(i);

            if (providerGroup.providers == null) {
                continue;
            }

            if (providerGroup.providers.size() == 0) {
                continue;
            }

            // Group id i is the index in providerGroups, and the click listener reads it back from
            // the item.
            SubMenu providerSubMenu = popupMenu.addSubMenu(i, Menu.NONE, Menu.NONE, providerGroup.productName);

            for (int j = 0; j < providerGroup.providers.size(); j++) {
                ProviderGroup.ProductItem provider = providerGroup.providers.get(j);

                MenuItem menuItem;
                // Only the last entry gets the grey span, and only if its name matches
                // showAllLabel exactly.
                if (j == providerGroup.providers.size() - 1 && provider.providerName.equals(showAllLabel)) {
                    SpannableString spannedText = new SpannableString(provider.providerName);
                    spannedText.setSpan(new ForegroundColorSpan(Color.GRAY), 0, spannedText.length(), 0);

                    menuItem = providerSubMenu.add(i, j, Menu.NONE, spannedText);
                } else {
                    menuItem = providerSubMenu.add(i, j, Menu.NONE, provider.providerName);
                }

                menuItem.setOnMenuItemClickListener(menuItemClickListener);
            }
        }

        // No locally known category with providers leaves nothing to list, as when providers fails.
        if (providerGroups.isEmpty()) {
            shimmerLayout.stopShimmer();
            shimmerLayout.setVisibility(View.GONE);
            showError("Tidak ada data yang ditampilkan.");
            return;
        }
        // loadInitialData drops groups without providers, so the first group has at least one
        // provider here. The initial list is the first group's first provider.
        loadPrices(providerGroups.get(0).productCode, providerGroups.get(0).productName, providerGroups.get(0).providers.get(0).providerId, providerGroups.get(0).providers.get(0).providerName);

        // The click listener is set only after the first list has been requested, and not at all
        // when there are no groups, so the popup cannot open then.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });
    }

    /**
     * The refresh button reruns the whole initial load, and the other button leaves the screen.
     */
    private void showError(String message) {
        ErrorDialog.showErrorWithButtons(activity, message, null,
                activity.getResources().getString(R.string.refresh), new ErrorDialog.ErrorDialogListener() {
                    @Override
                    public void onPrimaryClick() {
                        loadInitialData();
                    }

                    @Override
                    public void onSecondaryClick() {
                        onBackPressed();
                    }
                });
    }

    private void loadPrices(String product, String productName, int providerId, String providerName) {
        // The shimmer check keeps a second loading call from restarting an animation that is
        // already running. This happens on the first loadPrices right after loadInitialData, whose
        // shimmer has not been stopped yet.
        if (!shimmerLayout.isShimmerStarted()) {
            shimmerLayout.startShimmer();
            shimmerLayout.setVisibility(View.VISIBLE);

            recyclerView.setVisibility(View.GONE);

            subtitleView.setVisibility(View.GONE);
        }

        // Sends the auth parameters from preferences together with the category code and provider
        // id of the price_list request.
        Map<String, String> bodyParams = preferences.getAuthParams();
        bodyParams.put("requests[price_list][product]", product);
        bodyParams.put("requests[price_list][provider_id]", String.valueOf(providerId));

        apiClient
                .request(preferences.buildApiUrl("get"), bodyParams, new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(String message) {
                        // On a failed request, the old list and subtitle are shown again with
                        // priceItems unchanged, and only a toast reports the error.
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);

                        recyclerView.setVisibility(View.VISIBLE);
                        subtitleView.setVisibility(View.VISIBLE);

                        CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }

                    @Override
                    public void onSuccess(String response) {
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);

                        recyclerView.setVisibility(View.VISIBLE);
                        subtitleView.setVisibility(View.VISIBLE);

                        try {
                            JSONObject jsonData = new JSONObject(response);

                            if (jsonData.getBoolean("success")) {
                                // priceItems is cleared only after the server reports success, so
                                // a failed answer keeps the previous list in place.
                                priceItems.clear();

                                JSONArray jsonResult = jsonData.getJSONObject("price_list").getJSONArray("results");
                                for (int i = 0; i < jsonResult.length(); i++) {
                                    JSONObject priceItem = jsonResult.getJSONObject(i);

                                    PriceItem item = new PriceItem();
                                    item.setId(priceItem.getInt("id"));
                                    item.setName(priceItem.getString("name"));
                                    item.setUserPrice(priceItem.getString("user_price"));
                                    item.setResellerPrice(priceItem.getString("reseller_price"));
                                    item.setProviderId(priceItem.getInt("provider_id"));
                                    item.setProviderName(priceItem.getString("provider_name"));
                                    item.setOpen(priceItem.getBoolean("open"));

                                    priceItems.add(item);
                                }

                                // A provider id of 0 makes the adapter show item subtitles.
                                // Rebuilding the adapter also resets paging to page 1 of the new
                                // list.
                                setupAdapter(product, providerId == 0);

                                // For provider id 0 the group name goes in the subtitle; otherwise
                                // the subtitle shows the provider name and the group name goes to
                                // the hidden title.
                                if (providerId == 0) {
                                    titleView.setVisibility(View.GONE);
                                    subtitleView.setText(productName);
                                } else {
                                    titleView.setVisibility(View.GONE);
                                    titleView.setText(productName);
                                    subtitleView.setText(providerName);
                                }
                            } else {
                                // A failed price_list answer leaves both priceItems and the shown
                                // list as they were.
                                CustomToast.makeToast(activity, jsonData.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                            }
                        } catch (JSONException exception) {
                            CustomToast.makeToast(activity, exception.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                        }
                    }
                });
    }

    private void loadInitialData() {
        // Unlike loadPrices, this leaves the subtitle visible while loading.
        if (!shimmerLayout.isShimmerStarted()) {
            shimmerLayout.startShimmer();
            shimmerLayout.setVisibility(View.VISIBLE);

            recyclerView.setVisibility(View.GONE);
        }

        Map<String, String> bodyParams = preferences.getAuthParams();
        // Sends one request with three named parts, and the response carries one object per part
        // under the same keys, read below.
        bodyParams.put("requests[0]", "unread_notification_count");
        bodyParams.put("requests[1]", "providers");
        bodyParams.put("requests[2]", "account");

        apiClient.request(preferences.buildApiUrl("get"), bodyParams, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);

                // A null message stops the shimmer without any dialog, leaving the screen empty.
                if (message != null) {
                    showError(message);
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonData = new JSONObject(response);

                    // berhasil
                    if (jsonData.getBoolean("success")) {
                        // The account part is read before the providers part, so a missing account
                        // object throws and reaches the retry dialog through the catch below.
                        isReseller = jsonData.getJSONObject("account")
                                .getJSONObject("results")
                                .getBoolean("is_reseller");

                        JSONObject jsonProviders = jsonData.getJSONObject("providers");

                        // berhasil
                        if (jsonProviders.getBoolean("success")) {
                            JSONObject jsonResults = jsonProviders.getJSONObject("results");

                            providerGroups = new ArrayList<>();

                            // Group order follows the key order of the providers results; keys
                            // that preferences.getProductById does not know are skipped.
                            for (Iterator<String> iterKey = jsonResults.keys(); iterKey.hasNext();) {
                                String productCode = iterKey.next();

                                // Only categories known locally through preferences become groups,
                                // and the category's local name labels the menu entry.
                                CategoryItem category = preferences.getProductById(productCode);
                                if (category == null) {
                                    continue;
                                }

                                ProviderGroup providerGroup = new ProviderGroup();
                                providerGroup.productCode = productCode;
                                providerGroup.productName = category.getName();

                                List<ProviderGroup.ProductItem> providers = new ArrayList<>();

                                JSONArray providerArray = jsonResults.getJSONArray(productCode);

                                for (int i = 0; i < providerArray.length(); i++) {
                                    ProviderGroup.ProductItem provider = new ProviderGroup.ProductItem();
                                    // Each provider entry is a two-element array: provider id
                                    // first, then name.
                                    provider.providerId = providerArray.getJSONArray(i).getInt(0);
                                    provider.providerName = providerArray.getJSONArray(i).getString(1);

                                    providers.add(provider);
                                }

                                // A category without providers is left out, as the menu skips such
                                // groups, so the first group always has a provider to load.
                                if (providers.isEmpty()) {
                                    continue;
                                }
                                providerGroup.providers = providers;

                                providerGroups.add(providerGroup);
                            }

                            // buildFilterMenu also sends the first price request, so the badge
                            // update below runs after that request is sent, not after it returns.
                            buildFilterMenu();

                            // mengecek notifikasi
                            if (jsonData.has("unread_notification_count")) {
                                // The badge is set only for a non-zero count; a zero count leaves
                                // it as it was.
                                int notifCount = jsonData.getJSONObject("unread_notification_count").getInt("result");

                                if (notifCount != 0) {
                                    navBadge.setNumber(notifCount);
                                    navBadge.setVisible(true);
                                }
                            }
                        } else {
                            // Reached when the providers part failed but the request as a whole
                            // succeeded; the dialog offers a retry of the full load.
                            shimmerLayout.stopShimmer();
                            shimmerLayout.setVisibility(View.GONE);

                            showError("Tidak ada data yang ditampilkan.");
                        }
                    } else {
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);

                        // The top-level failure shows the server's message through
                        // ErrorDialog.showError instead of the retry dialog.
                        ErrorDialog.showError(activity, jsonData.getString("message"), true);
                    }
                } catch (JSONException exception) {
                    shimmerLayout.stopShimmer();
                    shimmerLayout.setVisibility(View.GONE);

                    // A malformed or incomplete response, such as one with a missing key, lands
                    // here and offers a retry.
                    showError(exception.getMessage());
                }
            }
        });
    }

    // Appends the current page (up to 20 items) to the adapter.
    private void loadNextPage() {
        // Pages are 1-based, so page 1 starts at index 0 and page 3 at index 40. With 45 items,
        // page 3 adds items 40 to 44, and page 4 starts at 60 and adds nothing because of the size
        // check in the loop.
        int startIndex = (currentPage * 20) - 20;
        for (int i = startIndex, j = 0; i < priceItems.size() && j < 20; i++, j++) {
            adapter.addItem(priceItems.get(i));
        }

        // Cleared only after the items are appended, so the scroll-end listener can then ask for
        // the next page.
        isLoading = false;
    }

    public void menuClickListener(MenuItem menuItem) {
        // navb_saldo is the entry this screen marks as checked in onCreate, so choosing it is
        // ignored; every other entry goes through NavigationMenus.
        if (menuItem.getItemId() != R.id.navb_saldo) {
            NavigationMenus.onNavigationItemSelected(activity, menuItem);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Turns off the exit animation, matching the call in onCreate that turns off the enter
        // animation.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price_list_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        overridePendingTransition(0, 0);

        apiClient = new ApiClient(this);

        recyclerView = findViewById(R.id.recyclerView);
        scrollView = findViewById(R.id.nestedScrollView);

        shimmerLayout = findViewById(R.id.shimmer);

        // Used until the account part of the initial response overwrites it.
        isReseller = preferences.getPrefs()
                .getBoolean("is_reseller", false);

        BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
        navigation.setItemIconTintList(null);

        // The unread notification count goes on the favorite entry's badge, which stays hidden
        // until loadInitialData reports a non-zero count.
        navBadge = navigation.getOrCreateBadge(R.id.navb_favorite);
        navBadge.setVisible(false);
        // Limits the badge to at most three characters for the count.
        navBadge.setMaxCharacterCount(3);

        final Menu menu = navigation.getMenu();
        // Marks the price list entry as the current one and swaps in its icon variant.
        MenuItem navMenuPriceLists = menu.findItem(R.id.navb_saldo);
        navMenuPriceLists.setIcon(R.drawable.nav_bottom_price_lists_c);
        navMenuPriceLists.setChecked(true);
        // Applies the font to every top-level entry and to each entry of their submenus.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem currentMenuItem = menu.getItem(i);
            SubMenu subMenu = currentMenuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }
            applyFontToMenuItem(currentMenuItem);
        }

        titleView = findViewById(R.id.title);
        subtitleView = findViewById(R.id.subtitle);

        priceItems = new ArrayList<>();

        loadInitialData();
    }

    /**
     * subtitleVisible sets only the subtitle visibility; price-first ordering follows isReseller.
     */
    void setupAdapter(String productCode, boolean subtitleVisible) {
        // Detaching the old adapter and layout manager before attaching new ones drops the items
        // of the previous list.
        if (recyclerView.getAdapter() != null) {
            recyclerView.setAdapter(null);
            recyclerView.setLayoutManager(null);

            adapter.notifyDataSetChanged();
        }

        // A fresh adapter starts empty, and items reach it only through loadNextPage.
        adapter = new PriceListAdapter(productCode);
        adapter.setPriceFirst(isReseller);
        adapter.setSubtitleVisible(subtitleVisible);

        adapter.setListener(new PriceListAdapter.PriceListener() {
            @Override
            public void onPriceSelected(int position) {
                ProductOrderDialog.ProductOrderBuilder builder = new ProductOrderDialog.ProductOrderBuilder(PriceListActivity.this);

                // Passes adapter.getCurrency() as the voucher product code, with the id of the
                // tapped item as the product id.
                builder.setVoucherProductCode(adapter.getCurrency());
                builder.setProductId(adapter.getItem(position).getId());

                builder.setListener(new ProductOrderDialog.ProductOrderListener() {
                    @Override
                    public void onCustomerContactPick(TextInputEditText inputField) {
                        showContactPicker(inputField);
                    }

                    @Override
                    public void onMessage(String message) {
                        CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }

                    @Override
                    public void onPhoneContactPick(TextInputEditText inputField) {
                        showContactPicker(inputField);
                    }

                    @Override
                    public void onOrderCreated(int trxId) {
                        Intent orderPayment = new Intent(activity, TransactionDetailsActivity.class);
                        orderPayment.putExtra("id", trxId);

                        // Closes this screen before the transaction detail screen starts, so going
                        // back from there does not return to this list.
                        finish();
                        startActivity(orderPayment);
                    }
                });

                builder.build().startOrder();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        // Each setupAdapter call adds one more listener of this kind, and each one removes itself
        // once the list is taller than the scroll view or paging is past the last page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int recyclerViewHeight = recyclerView.getHeight();
                int scrollViewHeight = scrollView.getHeight();

                // RecyclerView also calls onScrolled after a layout that changes the visible
                // items. Because of that, this keeps appending a page while the list is still
                // shorter than the scroll view that holds it, filling the screen without any user
                // scrolling.
                if (recyclerViewHeight > scrollViewHeight || currentPage > lastPage) {
                    recyclerView.removeOnScrollListener(this);
                    return;
                }

                isLoading = true;

                // Appends the page 200 ms later on the main thread, and currentPage moves only at
                // that point.
                new Handler()
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                currentPage++;
                                loadNextPage();
                            }
                        }, 200);
            }
        });

        // Replaces any listener set by an earlier setupAdapter call, since NestedScrollView holds
        // only one such listener.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only at the very bottom, where the largest scroll offset equals the content
                // height minus the view's own height.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // With 20 items shown, the last visible position 19 plus offset 1 gives 20,
                    // which is not below the count of 20, so page 2 is appended. currentPage may
                    // grow to lastPage plus 1, where loadNextPage adds nothing.
                    if (currentPage <= lastPage && !isLoading && totalItemCount <= lastVisibleItem + prefetchOffset) {
                        isLoading = true;
                        currentPage++;
                        loadNextPage();
                    }
                }
            }
        });
        // Each new list starts at the top of the scroll view.
        scrollView.fullScroll(View.FOCUS_UP);

        // These must be set before the loadNextPage call below, which reads currentPage to append
        // page 1 from index 0.
        currentPage = 1;
        // 45 items give 45 / 20.0 = 2.25, rounded up to 3 pages. No items give 0 pages, so page 1
        // is already past lastPage and neither listener appends anything.
        lastPage = (int) Math.ceil(priceItems.size() / 20.0);
        isLoading = false;
        prefetchOffset = 1;
        totalItemCount = 0;
        lastVisibleItem = 0;

        loadNextPage();
    }
}
