/*
 * Builds the home screen: a header with the balance and member or reseller button, a bottom
 * navigation bar, and a vertical stack of sections drawn from a JSON main-page layout cached in
 * preferences. onCreate renders that cached layout once the header has a measured width, because
 * banner sizing reads screenWidth. In parallel it sends one batched request for account and
 * related data. When the cache is empty it also asks for products and the layout, saves them and
 * restarts itself. renderSections dispatches each layout entry by its id to a create*Section
 * builder, and product sections fetch their own items through the shared apiClient.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;
import com.travel.app.ui.FilterableProductAdapter;
import com.travel.app.ui.HorizontalLoadMoreAdapter;
import com.travel.app.ui.ProductAdapter;
import com.travel.app.ui.ProductListAdapter;
import com.travel.app.ui.ProductChoiceAdapter;
import com.w38s.data.BannerItem;
import com.w38s.data.BestProduct;
import com.w38s.data.CategoryGroup;
import com.w38s.data.CategoryItem;
import com.w38s.data.ProductModel;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.dialog.OrderDialog;
import com.travel.app.dialog.ProductOrderDialog;
import com.app.fragment.CategoryFragment;
import com.w38s.dialog.LoadingDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CategoryNavigator;
import com.travel.app.util.CustomToast;
import com.travel.app.util.NavigationMenus;
import com.travel.app.util.WebAppBridge;

import id.traveldata.android.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home activity built on ContactPickerActivity, whose showContactPicker, preferences and activity
 * members are used throughout. The order dialogs opened from product sections use
 * showContactPicker to fill phone and customer fields.
 */
public class HomeActivity extends ContactPickerActivity {

    /**
     * Width in pixels of the header layout, set on its first non-zero layout pass;
     * createBannerSection shrinks banners wider than this.
     */
    long screenWidth;
    TextView balanceText;
    MaterialButton memberButton;
    MaterialButton resellerButton;
    Chip totalTrxChip;
    /**
     * Pull-to-refresh container; a refresh recreates the whole activity rather than reloading
     * sections in place.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * Read once from preferences in onCreate; decides whether product sections wire up the
     * show/hide-image control or hide it.
     */
    boolean showHideImage;
    /**
     * Category list cached in preferences, used as the fallback grid when a category layout entry
     * has no contents of its own.
     */
    ArrayList<CategoryItem> categories;
    /**
     * Product layout mode read once at creation; the value "grid" selects which measured width
     * horizontal sections use.
     */
    String productViewMode;
    /**
     * Whether product images were shown when the activity was created; the toggles change the
     * preference later but never this field.
     */
    boolean imagesShown;
    /**
     * Width of the first horizontal section's frame layout to be measured, shared by every later
     * horizontal section; 0 means not yet measured.
     */
    int horizontalWidth;
    /**
     * Width of the first horizontal section's shimmer view to be measured, shared like
     * horizontalWidth; 0 means not yet measured.
     */
    int recyclerWidth;
    /**
     * Badge on the favorite item of the bottom navigation, shown only when the server reports a
     * non-zero unread notification count.
     */
    com.google.android.material.badge.BadgeDrawable navBadge;
    /**
     * Set by the first back press and cleared 2 seconds later; a second press inside that window
     * exits the app.
     */
    boolean exitPending = false;
    /**
     * Replaced in onCreate and again in onRestart; product sections send their requests through
     * whichever instance is current.
     */
    ApiClient apiClient;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.home_activity);
        // The "slide" extra selects the slide-in transition. It is then reset to false so that
        // restarting with the same intent, as refresh does, plays no animation.
        if (getIntent().getBooleanExtra("slide", false)) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            getIntent().putExtra("slide", false);
        } else {
            overridePendingTransition(0, 0);
        }
        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // A refresh waits 1 second, then restarts this activity with its own intent, marked
        // "animation" "none", and finishes the old one. All sections and requests are therefore
        // rebuilt from scratch.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        HomeActivity.this.startActivity(HomeActivity.this.getIntent().putExtra("animation", "none"));
                        HomeActivity.this.finish();
                    }
                }, 1000);
            }
        });
        NestedScrollView scrollView = findViewById(R.id.nestedScrollView);
        scrollView.setSmoothScrollingEnabled(true);
        // A null color leaves the layout's own background. renderSections later replaces this
        // background with colorOnBackground anyway.
        String bgColor = preferences.getMainPageBgColor();
        if (bgColor != null)
            swipeRefresh.setBackgroundColor(Color.parseColor(bgColor));
        categories = preferences.getProducts();
        productViewMode = preferences.getProductLayout();
        imagesShown = preferences.isShowImages();
        showHideImage = preferences.isShowHideImage();
        setSupportActionBar(findViewById(R.id.toolbar));
        balanceText = findViewById(R.id.balance);
        memberButton = findViewById(R.id.button);
        resellerButton = findViewById(R.id.button2);
        // Shows the last saved balance string, or the dot3 placeholder, until the account request
        // answers.
        balanceText.setText(preferences.getPrefs().getString("balance_str", getString(R.string.dot3)));
        // The saved reseller flag picks one of the two header buttons up front; the account
        // response repeats the same choice with fresh data.
        if (preferences.getPrefs().getBoolean("is_reseller", false)) {
            memberButton.setVisibility(View.GONE);
            resellerButton.setVisibility(View.VISIBLE);
        } else {
            memberButton.setVisibility(View.VISIBLE);
            resellerButton.setVisibility(View.GONE);
        }
        // Both header buttons open the same "akun/reseller" path; only which one is visible
        // differs.
        memberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.openUrl("akun/reseller");
            }
        });
        resellerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.openUrl("akun/reseller");
            }
        });
        BottomNavigationView navigationBottom = findViewById(R.id.navigation_bottom);
        // Null tint keeps the icons' own drawable colors instead of tinting them with the
        // selection color.
        navigationBottom.setItemIconTintList(null);
        // The badge is created hidden and capped at 3 characters; it only becomes visible in the
        // account response handler.
        navBadge = navigationBottom.getOrCreateBadge(R.id.navb_favorite);
        navBadge.setVisible(false);
        navBadge.setMaxCharacterCount(3);
        Menu menu = navigationBottom.getMenu();
        // Home is this screen, so its item gets the highlighted icon variant and is checked at
        // startup.
        MenuItem item = menu.findItem(R.id.navb_home);
        item.setIcon(R.drawable.nav_bottom_home_c);
        item.setChecked(true);

        for (int i = 0; i < menu.size(); i++) {
            applyFontToMenuItem(menu.getItem(i));
        }
        // A non-zero "voucher_id" extra opens the product order dialog for that voucher right
        // away. The extra is removed afterwards so a restart with the same intent does not reopen
        // it.
        if (getIntent().getIntExtra("voucher_id", 0) != 0) {
            ProductOrderDialog.ProductOrderBuilder builder = new ProductOrderDialog.ProductOrderBuilder(HomeActivity.this);
            builder.setVoucherId(getIntent().getIntExtra("voucher_id", 0));
            builder.setListener(new ProductOrderDialog.ProductOrderListener() {
                @Override
                public void onCustomerContactPick(TextInputEditText customerId) {
                    showContactPicker(customerId);
                }

                @Override
                public void onMessage(String message) {
                    CustomToast.makeToast(HomeActivity.this.activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }

                @Override
                public void onPhoneContactPick(TextInputEditText phoneEditText) {
                    showContactPicker(phoneEditText);
                }

                // After an order is created this activity finishes and the transaction details
                // screen opens with the new order id.
                @Override
                public void onOrderCreated(int id) {
                    Intent intent = new Intent(HomeActivity.this.activity, TransactionDetailsActivity.class);
                    intent.putExtra("id", id);
                    HomeActivity.this.finish();
                    HomeActivity.this.startActivity(intent);
                }
            });
            builder.build().open();
            getIntent().removeExtra("voucher_id");
        }
        // Cached main-page layout as a JSON string; "[]" marks a first run with nothing cached.
        final String mainPage = preferences.getMainPage();
        // All requests go through one endpoint, so the wanted datasets are listed as indexed
        // "requests[n]" parameters on top of the auth parameters.
        Map<String, String> params = preferences.getAuthParams();
        apiClient = new ApiClient(this);
        params.put("requests[0]", "account");
        params.put("requests[1]", "navigation_menu");
        params.put("requests[2]", "unread_notification_count");
        params.put("requests[3]", "payments");
        params.put("requests[4]", "last_number");
        // The privacy policy is asked for only until the user closes it once, which stores false
        // under this key.
        if (preferences.getPrefs().getBoolean("show_privacy_policy", true))
            params.put("requests[5]", "privacy_policy");
        // The blocking loading dialog is shown only on a first run. Its isShowing state later
        // tells the response handlers which path they are on.
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(activity);
        loadingBuilder.setMessage(getString(R.string.loading));
        loadingBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingBuilder.create();
        // An empty cached main page means the first load must fetch products and layout too
        if (mainPage.equals("[]")) {
            // Products and the layout are requested only here, under indexes 6 and 7. On later
            // runs the cached copies are used and the request carries just indexes 0 to 5, or 0 to
            // 4 without the policy.
            loadingDialog.show();
            params.put("requests[6]", "products");
            params.put("requests[7]", "main_page");
        }
        // On success the handler saves the account fields, updates header, badge and chip, and
        // saves payments. It then either finishes the first-run setup and restarts, or shows the
        // privacy policy if one came back.
        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        JSONObject account = object.getJSONObject("account").getJSONObject("results");
                        // The count is only applied when non-zero, so a zero count leaves the
                        // badge hidden as created.
                        if (object.has("unread_notification_count")) {

                            int count = object.getJSONObject("unread_notification_count").getInt("result");
                            if (count != 0) {
                                navBadge.setNumber(count);
                                navBadge.setVisible(true);
                            }
                        }
                        // Saves the account fields and the last_number results as a JSON string;
                        // balance_str, is_reseller and total_trx are read again by the header, the
                        // menu chip and onRestart.
                        preferences.getPrefs().edit()
                                .putString("balance_str", account.getString("balance_str"))
                                .putString("user_name", account.getString("name"))
                                .putString("user_email", account.getString("email"))
                                .putString("user_phone", account.getString("phone"))
                                .putString("user_phone", account.getString("phone"))
                                .putBoolean("is_reseller", account.getBoolean("is_reseller"))
                                .putString("last_number", object.getJSONObject("last_number").getJSONObject("results").toString())
                                .putInt("total_trx", account.getInt("total_trx"))
                                .apply();
                        if (account.getBoolean("is_reseller")) {
                            memberButton.setVisibility(View.GONE);
                            resellerButton.setVisibility(View.VISIBLE);
                            // totalTrxChip is created in onCreateOptionsMenu, which may run after
                            // this response arrives, hence the null checks; the menu then reads
                            // the same values from the preferences saved above.
                            if (totalTrxChip != null) {
                                totalTrxChip.setChipIcon(ContextCompat
                                        .getDrawable(activity, R.drawable.badge_reseller));
                                // The "{TOTAL}" token in the string resource is replaced with the
                                // transaction count, so a count of 42 replaces it with "42".
                                totalTrxChip.setText(getString(R.string._total_trx)
                                        .replace("{TOTAL}", String.valueOf(account.getInt("total_trx"))));
                            }
                        } else {
                            memberButton.setVisibility(View.VISIBLE);
                            resellerButton.setVisibility(View.GONE);
                            if (totalTrxChip != null) {
                                totalTrxChip.setChipIcon(ContextCompat.getDrawable(activity, R.drawable.badge_member));
                                totalTrxChip.setText(getString(R.string._total_trx)
                                        .replace("{TOTAL}", String.valueOf(account.getInt("total_trx"))));
                            }
                        }
                        balanceText.setText(account.getString("balance_str"));
                        preferences.savePayments(object.getJSONObject("payments").getJSONArray("results"));
                        // A showing loading dialog means this was the first run. Products and
                        // layout are saved, rendered, and the activity restarts so the next start
                        // takes the cached path.
                        if (loadingDialog.isShowing()) {
                            // This branch requires the products and main_page keys. When they are
                            // absent a JSONException is thrown and reported by the catch below.
                            preferences.saveProducts(object.getJSONObject("products").getJSONArray("results"));
                            JSONArray mainPage = object.getJSONObject("main_page").getJSONArray("results");
                            preferences.saveMainPage(mainPage);
                            LinearLayout pages = findViewById(R.id.pages);
                            pages.removeAllViews();
                            renderSections(pages, mainPage);
                            loadingDialog.dismiss();
                            // Restarting makes the next onCreate see a non-empty cached layout and
                            // render it through the normal header-width path.
                            startActivity(getIntent().putExtra("animation", "none"));
                            HomeActivity.this.finish();
                        } else {
                            // Only reached on a normal start; on the first run the policy is
                            // skipped because the activity restarts and will request it again.
                            if (object.has("privacy_policy"))
                                showPrivacyPolicy(object.getJSONObject("privacy_policy").getString("content"));
                        }
                    } else {
                        // A response with success false only closes the loading dialog; nothing on
                        // screen is updated.
                        loadingDialog.dismiss();
                    }
                } catch (JSONException er) {
                    // Any missing or mistyped field aborts the whole update and shows the parser
                    // message in an error dialog.
                    loadingDialog.dismiss();
                    ErrorDialog.showError(activity, er.getMessage(), false);
                }
            }

            @Override
            public void onError(String err) {
                // Network errors are only surfaced on the first run, when there is nothing cached
                // to show. On normal starts the cached screen simply stays as it is.
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    // The error dialog offers two actions: one restarts the activity to retry, the
                    // other exits the app through ExitActivity.
                    ErrorDialog.showErrorWithButtons(HomeActivity.this.activity, err, getResources().getString(R.string.exit), "Coba Lagi", new ErrorDialog.ErrorDialogListener() {
                        @Override
                        public void onPrimaryClick() {
                            startActivity(getIntent().putExtra("animation", "none"));
                            HomeActivity.this.finish();
                        }

                        @Override
                        public void onSecondaryClick() {
                            ExitActivity.exitApp(activity);
                        }
                    });
                }
            }
        });
        final RelativeLayout headerLayout = findViewById(R.id.xox);
        // The cached layout is rendered only after the header has a real width, because banner
        // sizing in renderSections depends on screenWidth.
        headerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout passes can report width 0 before measuring; the listener stays registered
                // until a non-zero width arrives and then removes itself so rendering happens
                // once.
                if (headerLayout.getWidth() != 0) {
                    headerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    HomeActivity.this.screenWidth = headerLayout.getWidth();
                    try {
                        LinearLayout pages = findViewById(R.id.pages);
                        // On a first run this parses "[]", which renders nothing until the
                        // restart.
                        JSONArray mainPagesArray = new JSONArray(mainPage);
                        renderSections(pages, mainPagesArray);
                    } catch (JSONException e) {
                        ErrorDialog.showError(activity, e.getMessage(), false);
                    }
                }
            }
        });
        // Forces a layout pass so the global layout listener above fires even if nothing else
        // triggers one.
        headerLayout.requestLayout();
    }

    /**
     * Inflates the home menu and turns the total_trx item into a chip showing the saved
     * transaction count with a member or reseller icon. Tapping the chip opens the transactions
     * list filtered by the status_ok string.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        MenuItem totalTrx = menu.findItem(R.id.total_trx);
        totalTrx.setActionView(R.layout.badge_total_trx);
        // Stored in a field so the account responses in onCreate and onRestart can update this
        // chip later.
        totalTrxChip = totalTrx.getActionView().findViewById(R.id.chip);
        if (preferences.getPrefs().getBoolean("is_reseller", false))
            totalTrxChip.setChipIcon(ContextCompat.getDrawable(activity, R.drawable.badge_reseller));
        else totalTrxChip.setChipIcon(ContextCompat.getDrawable(activity, R.drawable.badge_member));
        totalTrxChip.setText(getString(R.string._total_trx).replace("{TOTAL}", String.valueOf(preferences.getPrefs().getInt("total_trx", 0))));
        totalTrxChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, TransactionsActivity.class).putExtra("s_status", getString(R.string.status_ok)));
            }
        });
        // Returning true makes the menu, and with it the chip, visible.
        return true;
    }

    /**
     * When the user comes back to this activity, only the account data is fetched again, so the
     * balance, reseller buttons and chip reflect changes made on other screens.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        Map<String, String> params = preferences.getAuthParams();
        // A new client replaces the one from onCreate; product sections created later send through
        // this instance.
        apiClient = new ApiClient(this);
        params.put("requests[0]", "account");
        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    // Saves and applies the same account fields as onCreate, without last_number.
                    // Parse failures and network errors leave the screen as it was.
                    if (object.getBoolean("success")) {
                        JSONObject account = object.getJSONObject("account").getJSONObject("results");
                        preferences.getPrefs().edit()
                                .putString("balance_str", account.getString("balance_str"))
                                .putString("user_name", account.getString("name"))
                                .putString("user_email", account.getString("email"))
                                .putString("user_phone", account.getString("phone"))
                                .putString("user_phone", account.getString("phone"))
                                .putBoolean("is_reseller", account.getBoolean("is_reseller"))
                                .putInt("total_trx", account.getInt("total_trx"))
                                .apply();

                        if (account.getBoolean("is_reseller")) {
                            memberButton.setVisibility(View.GONE);
                            resellerButton.setVisibility(View.VISIBLE);
                            if (totalTrxChip != null) {
                                totalTrxChip.setChipIcon(ContextCompat
                                        .getDrawable(activity, R.drawable.badge_reseller));
                                totalTrxChip.setText(getString(R.string._total_trx)
                                        .replace("{TOTAL}", String.valueOf(account.getInt("total_trx"))));
                            }
                        } else {
                            memberButton.setVisibility(View.VISIBLE);
                            resellerButton.setVisibility(View.GONE);
                            if (totalTrxChip != null) {
                                totalTrxChip.setChipIcon(ContextCompat.getDrawable(activity, R.drawable.badge_member));
                                totalTrxChip.setText(getString(R.string._total_trx)
                                        .replace("{TOTAL}", String.valueOf(account.getInt("total_trx"))));
                            }
                        }
                        balanceText.setText(account.getString("balance_str"));
                    }
                } catch (JSONException e) {
                }
            }

            @Override
            public void onError(String err) {
            }
        });
    }

    /**
     * Forwards bottom-navigation selections to NavigationMenus; the home item is ignored because
     * this screen is already home.
     */
    public void menuClickListener(MenuItem item) {
        if (item.getItemId() != R.id.navb_home)
            NavigationMenus.onNavigationItemSelected(activity, item);
    }

    /**
     * Double-press to exit: the first press only arms exitPending and shows a hint, and a second
     * press within 2 seconds exits the app.
     */
    @Override
    public void onBackPressed() {
        if (exitPending)
            ExitActivity.exitApp(activity);
        else {
            exitPending = true;
            Toast.makeText(this, getString(R.string.click2exit), Toast.LENGTH_SHORT).show();
            // Clears the flag after 2000 ms so a later single press shows the hint again instead
            // of exiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * The navigation helpers below each open one screen with "slide" true, the same extra this
     * activity reads in onCreate to pick the slide-in transition.
     */
    public void goToBalancePage(View view) {
        startActivity(new Intent(activity, BalanceActivity.class).putExtra("slide", true));
    }

    public void goToDepositPage(View view) {
        startActivity(new Intent(activity, DepositActivity.class).putExtra("slide", true));
    }

    public void goToSendBalancePage(View view) {
        startActivity(new Intent(activity, SendBalanceActivity.class).putExtra("slide", true));
    }

    public void goToProfilePage(View view) {
        startActivity(new Intent(activity, AccountActivity.class).putExtra("slide", true));
    }

    /**
     * Builds a vertical product list section. It requests up to the first 10 listed voucher ids,
     * fills a ProductListAdapter from the response and shows a "view more" button when more ids
     * exist. Item taps open product details, the buy button opens an OrderDialog, and any failure
     * hides the whole section.
     */
    private View createProductSection(final String name, final List<Integer> products) {
        View contentView = View.inflate(activity, R.layout.home_product_content, null);
        ((TextView) contentView.findViewById(R.id.title)).setText(name);
        final RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        // Layout manager choice depends on the current image preference; the toggle below swaps it
        // when that preference changes.
        recyclerView.setLayoutManager(preferences.createLayoutManager(preferences.isShowImages()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = contentView.findViewById(R.id.shimmer);
        final ProductListAdapter adapter = new ProductListAdapter(activity);
        // Clicks resolve the product through the adapter position and pass the ProductModel itself
        // in the intent extra.
        adapter.setListener(new ProductListAdapter.ProductListener() {
            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(HomeActivity.this.activity, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                OrderDialog dialog = new OrderDialog(HomeActivity.this);
                dialog.setVoucher(adapter.getItem(position));
                // No phone or customer id is prefilled; both can be filled through the contact
                // picker icons.
                dialog.setPhone(null);
                dialog.setCustomerId(null);
                dialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        showContactPicker(editText);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText customerIdEditText) {
                        showContactPicker(customerIdEditText);
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showError(activity, message, false);
                    }

                    @Override
                    public void onOrderCreated(int id) {
                        Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        // finish after startActivity: the home screen is closed once the
                        // transaction details screen is launched, so returning does not land here.
                        HomeActivity.this.finish();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        // The toggle flips the shared image preference and updates only this section's layout
        // manager and adapter; other sections keep their current look.
        if (showHideImage)
            contentView.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (preferences.isShowImages()) {
                        preferences.setShowImages(false);
                        recyclerView.setLayoutManager(preferences.createLayoutManager(false));
                        adapter.setShowImages(false);
                        CustomToast.makeToast(activity, getString(R.string.image_hidden), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    } else {
                        preferences.setShowImages(true);
                        recyclerView.setLayoutManager(preferences.createLayoutManager(true));
                        adapter.setShowImages(true);
                        CustomToast.makeToast(activity, getString(R.string.image_showing), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                    }
                }
            });
        else contentView.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        // Only the first 10 ids are requested. For ids [12, 7, 30] the string is ",12,7,30",
        // always starting with a comma.
        final int MAX = 10;
        StringBuilder ids = new StringBuilder();
        for (int index = 0; index < products.size(); index++) {
            if (index < MAX) {
                ids.append(",").append(products.get(index));
            }
        }
        // With more than 10 ids, the button opens ProductChoicesActivity with the full list as its
        // toString form, such as "[12, 7, 30, ...]", not just the 10 shown here.
        if (products.size() > MAX) {
            MaterialButton viewMore = contentView.findViewById(R.id.viewMore);
            // "{NAME}" in the resource is replaced with the lower-cased section name.
            viewMore.setText(getString(R.string.view_more).replace("{NAME}", name.toLowerCase()));
            viewMore.setVisibility(View.VISIBLE);
            viewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(HomeActivity.this.activity, ProductChoicesActivity.class);
                    intent.putExtra("title", name);
                    intent.putExtra("product", products.toString());
                    startActivity(intent);
                }
            });
        }
        Map<String, String> params = preferences.getAuthParams();
        // The request name "vouchers_by_id" is also the key the response is read from below.
        params.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // The list is revealed and the shimmer placeholder removed before parsing, so a
                // parse failure still ends the loading animation before the section is hidden.
                recyclerView.setVisibility(View.VISIBLE);
                shimmer.stopShimmer();
                shimmer.setVisibility(View.GONE);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.getBoolean("success")) {
                        // Both the outer success and the vouchers_by_id success must be true;
                        // otherwise the whole section is hidden.
                        if (object.getJSONObject("vouchers_by_id").getBoolean("success")) {
                            JSONArray results = object.getJSONObject("vouchers_by_id").getJSONArray("results");
                            Map<String, String> descriptions = new HashMap<>();
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = results.getJSONObject(i);
                                // Descriptions are collected by id string and saved in one batch
                                // after the loop; items without a description are skipped here but
                                // still added to the list.
                                if (result.has("description")) {
                                    descriptions.put(String.valueOf(result.getInt("id")), result.getString("description"));
                                }
                                ProductModel product = new ProductModel();
                                product.setId(result.getInt("id"));
                                product.setCode(result.getString("code"));
                                product.setName(result.getString("name"));
                                product.setImageThumbnail(result.getString("image_thumbnail"));
                                product.setPrice(result.getInt("price"));
                                product.setPriceStr(result.getString("price_str"));
                                product.setShipping(result.getInt("shipping"));
                                product.setWeight(result.getInt("weight"));
                                product.setMinQty(result.getInt("min_qty"));
                                product.setMaxQty(result.getInt("max_qty"));
                                product.setProductId(result.getString("product_id"));
                                // Provider id and name come from a nested "provider" object, which
                                // each result must contain or parsing stops.
                                product.setProviderId(result.getJSONObject("provider").getInt("id"));
                                product.setProviderName(result.getJSONObject("provider").getString("name"));

                                adapter.addItem(product);
                            }
                            // Nothing is saved when no result had a description.
                            if (descriptions.size() > 0)
                                preferences.saveVoucherDescriptions(descriptions);
                        } else contentView.setVisibility(View.GONE);
                    } else contentView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    contentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String err) {
                // The shimmer is stopped and the whole section hidden, so a failed request leaves
                // no empty block behind.
                shimmer.stopShimmer();
                contentView.setVisibility(View.GONE);
            }
        });
        return contentView;
    }

    /**
     * Builds a section that shows a web page inside the home screen. The page loads through an
     * auto-login URL with JavaScript, DOM storage and a "w38s" JavaScript bridge. Navigation away
     * from the page's own URL is handed to preferences.openUrl, and any load error hides the
     * section.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private View createWebViewSection(final String pageUrl) {
        View content = View.inflate(activity, R.layout.home_webview_content, null);
        final WebView webView = content.findViewById(R.id.webView);
        final ProgressBar progressBar = content.findViewById(R.id.progressBar);
        // HTTP auth challenges from the app's own host are answered with the stored username and
        // token; challenges from other hosts get the default WebViewClient handling.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (isAppHost(host))
                    handler.proceed(preferences.getUsername(), preferences.getToken());
                else
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both sides are normalized with a trailing slash before comparing. If the page
                // resolves to ".../Promo", the target becomes ".../promo/", and a link to
                // ".../promo" also becomes ".../promo/" and matches.
                String parentHost = preferences.toAbsoluteUrl(pageUrl).toLowerCase();
                if (!parentHost.endsWith("/"))
                    parentHost = parentHost + "/";
                if (!url.endsWith("/"))
                    url = url + "/";
                // Only the section's own URL stays in the WebView; returning false lets it load
                // normally.
                if (url.toLowerCase().equals(parentHost))
                    return false;
                else {
                    // Any other URL goes to openUrl with the trailing slash added above, and
                    // returning true stops the WebView from loading it.
                    preferences.openUrl(url);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback fires for any failed resource, not only the main page, so one
                // broken subresource hides the whole section.
                content.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // An HTTP error status on any request also hides the whole section.
                content.setVisibility(View.GONE);
            }
        });
        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // A fixed "WebView" user agent string replaces the default one for every request from this
        // view.
        webSettings.setUserAgentString("WebView");
        // Exposes WebAppBridge to page scripts under the name "w38s"; JavaScript must be enabled
        // above for the page to reach it.
        webView.addJavascriptInterface(new WebAppBridge(HomeActivity.this), "w38s");
        // Cached copies are used whenever present, even if stale; the network is only used when
        // nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);
        webSettings.setSaveFormData(true);
        // The page is loaded through the auto-login URL built from pageUrl, while
        // shouldOverrideUrlLoading compares against the plain absolute form of pageUrl.
        webView.loadUrl(preferences.buildAutoLoginUrl(pageUrl));
        return content;
    }

    /**
     * True only when host matches, ignoring case, the host of the app's base URL from
     * toAbsoluteUrl(""). A null host, or a base URL with no host, gives false.
     */
    private boolean isAppHost(String host) {
        if (host == null)
            return false;
        String appHost = Uri.parse(preferences.toAbsoluteUrl("")).getHost();
        return appHost != null && host.equalsIgnoreCase(appHost);
    }

    /**
     * Linear search comparing name against each item's id, not its title; returns the first match
     * or null when none matches.
     */
    private CategoryItem findCategoryByName(String name, ArrayList<CategoryItem> categories) {
        for (CategoryItem item : categories) {
            if (name.equals(item.getId()))
                return item;
        }
        return null;
    }

    /**
     * Parses a list of titled groups, each with a "contents" array of categories, into
     * CategoryGroup trees. A "sub_category" array recurses through parseSubMenus and a
     * "more_category" array recurses back into this method, so nesting depth follows the JSON.
     * Missing required keys throw JSONException to the caller.
     */
    private ArrayList<CategoryGroup> parseMenuTree(JSONArray array) throws JSONException {
        ArrayList<CategoryGroup> menus = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject topLevel = array.getJSONObject(i);
            final CategoryGroup menu = new CategoryGroup();
            menu.setTitle(topLevel.getString("title"));
            ArrayList<CategoryGroup> categories = new ArrayList<>();
            for (int j = 0; j < topLevel.getJSONArray("contents").length(); j++) {
                final JSONObject category = topLevel.getJSONArray("contents").getJSONObject(j);
                final CategoryGroup item = new CategoryGroup();
                item.setId(category.getString("id"));
                item.setTitle(category.getString("title"));
                item.setIcon(category.getString("icon"));
                // A missing link is stored as an empty string rather than null.
                item.setLink(category.has("link") ? category.getString("link") : "");
                if (category.has("sub_category"))
                    item.setSubCategories(parseSubMenus(category.getJSONArray("sub_category")));
                if (category.has("more_category"))
                    item.setChildren(parseMenuTree(category.getJSONArray("more_category")));
                categories.add(item);
            }
            menu.setChildren(categories);
            menus.add(menu);
        }
        return menus;
    }

    /**
     * Parses a flat list of categories, the same item shape as in parseMenuTree but with no
     * wrapping group titles. Nested sub_category and more_category arrays recurse the same way.
     */
    private ArrayList<CategoryGroup> parseSubMenus(JSONArray array) throws JSONException {
        ArrayList<CategoryGroup> menus = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject topLevel = array.getJSONObject(i);
            final CategoryGroup menu = new CategoryGroup();
            menu.setId(topLevel.getString("id"));
            menu.setTitle(topLevel.getString("title"));
            menu.setIcon(topLevel.getString("icon"));
            menu.setLink(topLevel.has("link") ? topLevel.getString("link") : "");
            if (topLevel.has("sub_category"))
                menu.setSubCategories(parseSubMenus(topLevel.getJSONArray("sub_category")));
            if (topLevel.has("more_category"))
                menu.setChildren(parseMenuTree(topLevel.getJSONArray("more_category")));
            menus.add(menu);
        }
        return menus;
    }

    /**
     * Shows the privacy policy HTML in a bottom sheet that cannot be cancelled. Its only button is
     * a full-width "close" that stays disabled until the page finishes loading. Closing stores
     * show_privacy_policy false so onCreate stops requesting the policy.
     */
    private void showPrivacyPolicy(String text) {
        final View contentView = View.inflate(activity, R.layout.tos_bottomsheetdialog, null);
        TextView title = contentView.findViewById(R.id.title);
        title.setText(R.string.privacy_policy);
        WebView webView = contentView.findViewById(R.id.webView);
        // The shared layout is also used with a disagree button; here that button is hidden and
        // the agree button is relabelled close and stretched across the width.
        contentView.findViewById(R.id.disagree).setVisibility(View.GONE);
        MaterialButton agreeButton = contentView.findViewById(R.id.agree);
        agreeButton.setText(R.string.close);
        agreeButton.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The layout's progress area is hidden; the disabled close button is the only loading
        // state the user sees.
        contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failure of the main document hides the WebView; failures of subresources
                // such as the stylesheet are ignored.
                if (!request.isForMainFrame()) return;
                webView.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                contentView.findViewById(R.id.agree).setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link inside the policy is swallowed: returning true stops the WebView, and
                // nothing else opens the URL.
                return true;
            }
        });
        webView.getSettings().setUserAgentString("WebView");
        // The server text is wrapped in a fixed-width, non-zoomable HTML page with an external
        // stylesheet. A null base URL means relative links in the text have nothing to resolve
        // against.
        webView.loadDataWithBaseURL(null, "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " +
                "maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath." +
                "bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+" +
                "Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"></" +
                "head><body>" + text + "</body></html>", "text/html", "UTF-8", null);
        // Disabled until onPageFinished, so the sheet cannot be closed before the content has
        // rendered.
        contentView.findViewById(R.id.agree).setEnabled(false);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(contentView);
        // Neither back nor an outside tap dismisses the sheet; only the close button does.
        bottomSheetDialog.setCancelable(false);
        // Listeners are attached after the sheet is shown and receive the dialog passed to onShow.
        // The disagree listener is never reachable here because that button is hidden.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) di;
                contentView.findViewById(R.id.disagree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        ExitActivity.exitApp(activity);
                    }
                });
                contentView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bottomSheetDialog.dismiss();
                        preferences.getPrefs().edit().putBoolean("show_privacy_policy", false).apply();
                    }
                });
                // Clearing the dim flag leaves the home screen behind the sheet at full
                // brightness.
                if (bottomSheetDialog.getWindow() != null)
                    bottomSheetDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                // Peek height is set to the content's measured height so the sheet opens fully
                // instead of at the default peek.
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
                }
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Appends one view per layout entry to root, choosing the builder by the entry's "id":
     * category, product, banner, webview or product_choices. Unknown ids and entries with empty
     * data are skipped with continue. Any missing required field throws JSONException and stops
     * the remaining entries from rendering.
     */
    private void renderSections(LinearLayout root, JSONArray array) throws JSONException {
        View section;
        // Any custom main-page color set in onCreate is replaced once sections are rendered.
        swipeRefresh.setBackgroundResource(R.color.colorOnBackground);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // Every path that breaks out of the switch must assign section, because the shared
            // root.addView after the switch adds it.
            switch (object.getString("id")) {
                case "category":
                    ArrayList<ArrayList<CategoryGroup>> tabs = new ArrayList<>();
                    // An array in "data" means tabbed categories: each inner array becomes one
                    // pager page. A "data" of [[a,b],[c]] gives two tabs.
                    if (object.get("data") instanceof JSONArray) {
                        JSONArray data = object.getJSONArray("data");
                        for (int j = 0; j < data.length(); j++) {
                            ArrayList<CategoryGroup> categories = new ArrayList<>();
                            JSONArray category = data.getJSONArray(j);
                            for (int k = 0; k < category.length(); k++) {
                                JSONObject item = category.getJSONObject(k);
                                CategoryGroup menu = new CategoryGroup();
                                menu.setId(item.getString("id"));
                                menu.setTitle(item.getString("title"));
                                menu.setIcon(item.getString("icon"));
                                if (item.has("link"))
                                    menu.setLink(item.getString("link"));
                                else menu.setLink("");
                                if (item.has("sub_category"))
                                    menu.setSubCategories(parseSubMenus(item.getJSONArray("sub_category")));
                                if (item.has("more_category"))
                                    menu.setChildren(parseMenuTree(item.getJSONArray("more_category")));
                                categories.add(menu);
                            }
                            tabs.add(categories);
                        }
                        // Here "circle_icon" is read from the entry itself and is required. In the
                        // grid form below it comes from the "data" object instead.
                        section = createCategoryTabsSection(object.has("title") ? object.getString("title") : "", tabs, object.getBoolean("circle_icon"));
                    } else {
                        // The grid form falls back to the category string resource as its title,
                        // while the tabbed form falls back to an empty title.
                        String title = object.has("title") ? object.getString("title") : getString(R.string.category);
                        // Defaults used when "data" is not an object: maxVisible 0 and circular
                        // icons.
                        int maxVisible = 0;
                        boolean circleIcon = true;
                        if (object.get("data") instanceof JSONObject) {
                            JSONObject data = object.getJSONObject("data");
                            maxVisible = data.getInt("max_visible");
                            circleIcon = data.getBoolean("circle_icon");
                        }
                        // Uses the entry's own "contents" when non-empty, where each item must
                        // have a "link". Otherwise it falls back to the categories field cached in
                        // onCreate, shown without a title.
                        if (object.has("contents") && object.getJSONArray("contents").length() > 0) {
                            ArrayList<CategoryGroup> menus = new ArrayList<>();
                            JSONArray contents = object.getJSONArray("contents");
                            for (int j = 0; j < contents.length(); j++) {
                                JSONObject menu = contents.getJSONObject(j);
                                CategoryGroup item = new CategoryGroup();
                                item.setId(menu.getString("id"));
                                item.setTitle(menu.getString("title"));
                                item.setIcon(menu.getString("icon"));
                                item.setLink(menu.getString("link"));
                                if (menu.has("sub_category"))
                                    item.setSubCategories(parseSubMenus(menu.getJSONArray("sub_category")));
                                if (menu.has("more_category"))
                                    item.setChildren(parseMenuTree(menu.getJSONArray("more_category")));
                                menus.add(item);
                            }
                            section = createCategoryGridSection(title, menus, maxVisible, circleIcon);
                        } else
                            section = createCategorySection("", categories, maxVisible, circleIcon);
                    }
                    break;
                // A product entry lists voucher ids in "data". An "orientation" of "horizontal"
                // picks the sideways scrolling list and any other value the vertical list.
                case "product":
                    JSONArray data = object.getJSONArray("data");
                    if (data.length() > 0) {
                        List<Integer> products = new ArrayList<>();
                        for (int j = 0; j < data.length(); j++) {
                            // Each id is read with getInt, so a non-numeric entry throws and stops
                            // rendering.
                            products.add(j, data.getInt(j));
                        }
                        if (object.getString("orientation").equals("horizontal"))
                            section = createHorizontalProductSection(object.getString("title"), products);
                        else
                            section = createProductSection(object.getString("title"), products);
                    } else continue;
                    break;
                // Each banner needs "image" and "url". A missing "config" becomes an empty object,
                // which createBannerSection fills with defaults.
                case "banner":
                    JSONArray bannerData = object.getJSONArray("data");
                    if (bannerData.length() > 0) {
                        String title = object.has("title") ? object.getString("title") : "";
                        ArrayList<BannerItem> banners = new ArrayList<>();
                        for (int j = 0; j < bannerData.length(); j++) {
                            BannerItem banner = new BannerItem();
                            banner.setImage(bannerData.getJSONObject(j).getString("image"));
                            banner.setUrl(bannerData.getJSONObject(j).getString("url"));
                            banners.add(banner);
                        }
                        String subtitle = object.has("subtitle") ? object.getString("subtitle") : "";
                        section = createBannerSection(title, subtitle, banners, (object.has("config")) ? object.getJSONObject("config") : new JSONObject());
                    } else continue;
                    break;
                // The webview section is added directly. Execution then falls through into the
                // default case, whose continue skips the shared addView below, so the view is
                // added exactly once.
                case "webview":
                    root.addView(createWebViewSection(object.getString("data")));
                default:
                    continue;
                // Each choice needs a "summary" object with title, icon, rating_stars and
                // rating_counts; "more", "title" and "subtitle" are required on the entry.
                case "product_choices":
                    JSONArray choiceData = object.getJSONArray("data");
                    if (choiceData.length() > 0) {
                        List<BestProduct> items = new ArrayList<>();
                        for (int j = 0; j < choiceData.length(); j++) {
                            JSONObject choice = choiceData.getJSONObject(j);
                            JSONObject summary = choice.getJSONObject("summary");
                            BestProduct product = new BestProduct();
                            product.setTitle(choice.getString("title"));
                            product.setImage(choice.getString("image"));
                            product.setDescription(choice.getString("description"));
                            product.setLink(choice.getString("link"));
                            BestProduct.ProductSummaryItem item = new BestProduct.ProductSummaryItem();
                            item.setTitle(summary.getString("title"));
                            item.setIcon(summary.getString("icon"));
                            item.setRatingStars(summary.getInt("rating_stars"));
                            item.setRatingCounts(summary.getString("rating_counts"));
                            product.setSummary(item);
                            items.add(product);
                        }
                        // An empty placeholder item renders the "more" card
                        if (!object.getString("more").isEmpty())
                            items.add(new BestProduct());
                        // The "more" link is passed on so the adapter's more-click callback can
                        // open it.
                        section = createProductChoicesSection(object.getString("title"), object.getString("subtitle"), items, object.getString("more"));
                    } else continue;
                    break;
            }
            // Sections are appended in layout order, so the JSON array order is the on-screen
            // order.
            root.addView(section);
        }
    }

    /**
     * Opens the full category chooser. When the stored "categories" grouping is empty it shows the
     * flat grid sheet; otherwise it builds grouped menus and hands them to CategoryNavigator.
     * Malformed stored JSON only prints a stack trace and nothing opens.
     */
    private void loadCategories(final String parentTitle, final ArrayList<CategoryItem> categories, final boolean circleIcon) {
        // The storage default "[]" means a missing grouping behaves like an empty one.
        String strCategories = preferences.getStorage().get("categories", "[]");
        try {
            JSONArray array = new JSONArray(strCategories);
            if (array.length() == 0) showAllCategoriesSheet(parentTitle, categories, circleIcon);
            else showCategoryMenu(categories, array, circleIcon);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one group per stored entry, where each entry has a "title" and an "items" array of
     * category ids. Ids not found among categories are dropped, so a group can end up empty but is
     * still shown.
     */
    private void showCategoryMenu(final ArrayList<CategoryItem> categories, JSONArray array, boolean circleIcon) throws JSONException {
        ArrayList<CategoryGroup> menus = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject topLevel = array.getJSONObject(i);
            final CategoryGroup menu = new CategoryGroup();
            menu.setTitle(topLevel.getString("title"));
            ArrayList<CategoryGroup> children = new ArrayList<>();
            for (int j = 0; j < topLevel.getJSONArray("items").length(); j++) {
                CategoryItem category = findCategoryByName(topLevel.getJSONArray("items").getString(j), categories);
                if (category != null) {
                    final CategoryGroup item = new CategoryGroup();
                    item.setId(category.getId());
                    item.setTitle(category.getTitle());
                    item.setIcon(category.getIcon());
                    // Items built from CategoryItem have no link and always get an empty string.
                    item.setLink("");
                    children.add(item);
                }
            }
            menu.setChildren(children);
            menus.add(menu);
        }
        CategoryNavigator.showCategoryDialog(this, menus, circleIcon);
    }

    /**
     * Shows every category in a 4-column grid inside a bottom sheet. maxVisible 0 is passed to
     * ProductAdapter, the same value renderSections uses as its default when no limit is
     * configured. Tapping an item closes the sheet and opens OrderActivity with the item's id
     * under "key".
     */
    private void showAllCategoriesSheet(final String parentTitle, final ArrayList<CategoryItem> categories, boolean circleIcon) {
        final View contentView = View.inflate(activity, R.layout.home_all_category_dialog, null);
        if (!parentTitle.isEmpty())
            ((TextView) contentView.findViewById(R.id.title)).setText(parentTitle);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        final ProductAdapter adapter = new ProductAdapter(categories, 0, circleIcon);
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                // Peek height equals the content's measured height so the sheet opens fully
                // expanded.
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
                }
                // The click listener is attached only once the sheet is shown; taps before that
                // have no listener.
                adapter.setItemListener(new ProductAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        bottomSheetDialog.dismiss();
                        // Positions index straight into the categories list passed in, so the
                        // adapter's order must match that list.
                        CategoryItem item = categories.get(position);
                        Intent intent = new Intent(HomeActivity.this.activity, OrderActivity.class);
                        intent.putExtra("key", item.getId());
                        activity.startActivity(intent);
                    }

                    @Override
                    public void onOtherClick(int position) {

                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Same 4-column bottom sheet as showAllCategoriesSheet, but for CategoryGroup items in a
     * FilterableProductAdapter. A tap resolves the item through the adapter and opens it with
     * CategoryNavigator.
     */
    private void showAllCategoriesDialog(final String parentTitle, final ArrayList<CategoryGroup> categories, boolean circleIcon) {
        final View contentView = View.inflate(activity, R.layout.home_all_category_dialog, null);
        if (!parentTitle.isEmpty())
            ((TextView) contentView.findViewById(R.id.title)).setText(parentTitle);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        final FilterableProductAdapter adapter = new FilterableProductAdapter(categories, 0, circleIcon, false);
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(activity);
        bottomSheetDialog.setContentView(contentView);
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(contentView.getHeight());
                }
                adapter.setItemListener(new FilterableProductAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        bottomSheetDialog.dismiss();
                        // The item is taken from the adapter, not the original list, so the
                        // position refers to what the adapter currently holds.
                        CategoryGroup item = adapter.getItem(position);
                        CategoryNavigator.openCategory(HomeActivity.this, item, circleIcon);
                    }

                    @Override
                    public void onOtherClick(int position) {

                    }
                });
            }
        });
        bottomSheetDialog.show();
    }

    /**
     * Builds a carousel of banner images sized from config in dp and shrunk to screenWidth when
     * too wide. The title row is shown only when a title is given. Missing config keys are written
     * into the passed object as defaults, so the caller's config object is changed.
     */
    private View createBannerSection(final String title, final String subtitle, final ArrayList<BannerItem> banners, JSONObject config) throws JSONException {
        // Defaults: left offset, no scaling, no auto play, hidden indicator, first item selected,
        // 280 by 120 dp.
        if (!config.has("offset_type"))
            config.put("offset_type", "left");
        if (!config.has("scale_on_scroll"))
            config.put("scale_on_scroll", false);
        if (!config.has("auto_play"))
            config.put("auto_play", false);
        if (!config.has("hide_indicator"))
            config.put("hide_indicator", true);
        if (!config.has("current_item"))
            config.put("current_item", 0);
        if (!config.has("width"))
            config.put("width", 280);
        if (!config.has("height"))
            config.put("height", 120);
        float dpi = activity.getResources().getDisplayMetrics().density;
        // Config sizes are dp; at density 2.0 the defaults give 560 by 240 pixels.
        int width = (int) (config.getInt("width") * dpi);
        int height = (int) (config.getInt("height") * dpi);
        final boolean scaleOnScroll = config.getBoolean("scale_on_scroll");
        // CENTER is used whenever scaling is on or offset_type is anything but "left"; START only
        // for left without scaling.
        OffsetType offset = scaleOnScroll || !config.getString("offset_type").equals("left") ? OffsetType.CENTER : OffsetType.START;
        View contentView = View.inflate(activity, R.layout.home_banner_content, null);
        final CarouselView carouselView = contentView.findViewById(R.id.carouselView);
        TextView titleTextView = contentView.findViewById(R.id.title);
        // A subtitle is only shown when a title exists; with no title the subtitle is ignored.
        if (!title.isEmpty()) {
            titleTextView.setText(title);
            if (!subtitle.isEmpty()) {
                TextView subtitleTextView = contentView.findViewById(R.id.subtitle);
                subtitleTextView.setText(subtitle);
                subtitleTextView.setVisibility(View.VISIBLE);
            }
        } else {
            ((RelativeLayout) titleTextView.getParent()).setVisibility(View.GONE);
            // Without a title the carousel also drops its background and padding so the banners
            // sit flush with the page.
            carouselView.setBackgroundColor(Color.TRANSPARENT);
            carouselView.setPadding(0, 0, 0, 0);
        }
        // Shrink banners wider than the screen, keeping their aspect ratio
        if (width > screenWidth) {
            // The aspect ratio is rounded to 2 decimals. With 560 by 240 pixels and screenWidth
            // 540, the ratio 2.333 becomes 2.33 and the height (int)(540 / 2.33) = 231.
            double ratio = new BigDecimal(String.valueOf((double) (float) width / (float) height)).setScale(2, RoundingMode.HALF_UP).doubleValue();
            width = (int) screenWidth;
            height = (int) (screenWidth / ratio);
        }
        // Final copies so the bind callback, which runs later for each page, sees the final size.
        final int currW = width;
        final int currH = height;
        // The page count is the number of banners; each page inflates center_carousel_item, which
        // must contain materialCardView and imageView.
        carouselView.setSize(banners.size());
        carouselView.setResource(R.layout.center_carousel_item);
        carouselView.setIndicatorAnimationType(com.jama.carouselview.enums.IndicatorAnimationType.THIN_WORM);
        carouselView.setCarouselOffset(offset);
        carouselView.setSpacing(0);
        carouselView.setAutoPlay(config.getBoolean("auto_play"));
        carouselView.hideIndicator(config.getBoolean("hide_indicator"));
        carouselView.enableSnapping(true);
        carouselView.setScaleOnScroll(scaleOnScroll);
        carouselView.setCarouselViewListener(new com.jama.carouselview.CarouselViewListener() {
            @Override
            public void onBindView(View page, int position) {
                MaterialCardView materialCardView = page.findViewById(R.id.materialCardView);
                ImageView imageView = page.findViewById(R.id.imageView);
                // The cast assumes the card's parent in the item layout is a LinearLayout; binding
                // sets the card to the computed size on every page.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) materialCardView.getLayoutParams();
                layoutParams.width = currW;
                layoutParams.height = currH;
                // Scaling mode removes side margins; CENTER without scaling keeps the item
                // layout's own margins untouched.
                if (scaleOnScroll) {
                    layoutParams.leftMargin = 0;
                    layoutParams.rightMargin = 0;
                } else
                    if (offset == OffsetType.START) {
                        // The item layout's 8dp side margin, doubled at either end of the row
                        int margin = Math.round(8 * dpi);
                        // At density 2.0 the margin is 16 px, so the first banner gets 32 px on
                        // the left, the last 32 px on the right, and every other side gets 16 px.
                        layoutParams.leftMargin = position == 0 ? margin * 2 : margin;
                        layoutParams.rightMargin = position == banners.size() - 1 ? margin * 2 : margin;
                    }
                // Images load asynchronously with a preload placeholder and a broken-banner image
                // on failure.
                RequestCreator requestCreator = Picasso.get().load(banners.get(position).getImage());
                requestCreator.placeholder(R.drawable.preload_banner);
                requestCreator.error(R.drawable.broken_banner);
                requestCreator.into(imageView);
                // Banners with an empty URL get no click action. The listener is set to null
                // explicitly so a reused page does not keep a previous banner's link.
                if (!banners.get(position).getUrl().isEmpty()) {
                    materialCardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            preferences.openUrl(banners.get(position).getUrl());
                        }
                    });
                } else {
                    materialCardView.setOnClickListener(null);
                }
            }
        });
        carouselView.show();
        // current_item in config is 1-based: 3 selects index 2, while 0 or negative values select
        // the first banner.
        carouselView.setCurrentItem(config.getInt("current_item") > 0 ? config.getInt("current_item") - 1 : 0);
        return contentView;
    }

    /**
     * Builds a 4-column grid of the cached CategoryItem list with an optional title. Item taps
     * open OrderActivity with the item id as "key", and the adapter's other-click callback opens
     * the full chooser through loadCategories. maxVisible is handed to ProductAdapter unchanged.
     */
    private View createCategorySection(final String title, final ArrayList<CategoryItem> categories, final int maxVisible, final boolean circleIcon) {
        View contentView = View.inflate(activity, R.layout.home_category_content, null);
        if (title.isEmpty())
            contentView.findViewById(R.id.title).setVisibility(View.GONE);
        else {
            TextView titleTextView = contentView.findViewById(R.id.title);
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        final ProductAdapter adapter = new ProductAdapter(categories, maxVisible, circleIcon);
        adapter.setItemListener(new ProductAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                CategoryItem item = categories.get(position);
                Intent intent = new Intent(HomeActivity.this.activity, OrderActivity.class);
                intent.putExtra("key", item.getId());
                activity.startActivity(intent);
            }

            @Override
            public void onOtherClick(int position) {
                loadCategories(title, categories, circleIcon);
            }
        });
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        return contentView;
    }

    /**
     * Same grid section as createCategorySection but for CategoryGroup trees parsed from the
     * layout. Taps open the item through CategoryNavigator, and the other-click callback shows
     * every group in showAllCategoriesDialog.
     */
    private View createCategoryGridSection(final String title, final ArrayList<CategoryGroup> categories, final int maxVisible, final boolean circleIcon) {
        View contentView = View.inflate(activity, R.layout.home_category_content, null);
        if (title.isEmpty())
            contentView.findViewById(R.id.title).setVisibility(View.GONE);
        else {
            TextView titleTextView = contentView.findViewById(R.id.title);
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        final FilterableProductAdapter adapter = new FilterableProductAdapter(categories, maxVisible, circleIcon, false);
        adapter.setItemListener(new FilterableProductAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The item is taken from the adapter so the position matches what the adapter
                // currently lists.
                CategoryNavigator.openCategory(HomeActivity.this, adapter.getItem(position), circleIcon);
            }

            @Override
            public void onOtherClick(int position) {
                showAllCategoriesDialog(title, categories, circleIcon);
            }
        });
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 4));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        return contentView;
    }

    /**
     * Builds a sideways scrolling product section backed by HorizontalLoadMoreAdapter. It requests
     * the first 10 voucher ids, and the adapter's load-more callback opens the full list. The
     * adapter's container width comes from one of two measured views, chosen by productViewMode
     * and imagesShown. The response is applied after a 400 ms delay.
     */
    private View createHorizontalProductSection(final String name, final List<Integer> products) {
        View contentView = View.inflate(activity, R.layout.home_product_content_horizontal, null);
        ((TextView) contentView.findViewById(R.id.title)).setText(name);
        final RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        final ShimmerFrameLayout shimmer = contentView.findViewById(R.id.shimmer);
        final FrameLayout frameLayout = contentView.findViewById(R.id.frameLayout);
        final HorizontalLoadMoreAdapter adapter = new HorizontalLoadMoreAdapter(activity);
        // The adapter gets the full id count and a visible limit of 10, matching the 10 ids
        // requested below.
        adapter.setTotalCount(products.size());
        adapter.setVisibleLimit(10);
        // The shimmer width is used in list mode, or in grid mode with images hidden. The first
        // measured width is cached in recyclerWidth and reused by every later horizontal section,
        // whose listeners take the cached value on their first call and unregister.
        shimmer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (recyclerWidth == 0) {
                    if (shimmer.getWidth() == 0)
                        return;
                    // The listener is removed only after a non-zero width was seen, so zero-width
                    // passes keep it registered until measuring completes.
                    recyclerWidth = shimmer.getWidth();
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (productViewMode.equals("grid") && imagesShown)
                        return;
                    adapter.setContainerWidth(recyclerWidth);
                    // notifyDataSetChanged is skipped while the adapter is still empty; items
                    // added later pick up the width already set.
                    if (adapter.getItemCount() == 0)
                        return;
                } else {
                    shimmer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (productViewMode.equals("grid") && imagesShown)
                        return;
                    adapter.setContainerWidth(recyclerWidth);
                    if (adapter.getItemCount() == 0)
                        return;
                }
                adapter.notifyDataSetChanged();
            }
        });
        // The frame layout width is used only in grid mode with images shown, the opposite case to
        // the shimmer listener. The first measured width is cached in horizontalWidth and shared
        // across sections the same way.
        frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (horizontalWidth == 0) {
                    if (frameLayout.getWidth() == 0)
                        return;
                    horizontalWidth = frameLayout.getWidth();
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!productViewMode.equals("grid"))
                        return;
                    else {
                        if (!imagesShown)
                            return;
                        adapter.setContainerWidth(horizontalWidth);
                        if (adapter.getItemCount() == 0)
                            return;
                    }
                } else {
                    frameLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (!productViewMode.equals("grid"))
                        return;
                    else {
                        if (!imagesShown)
                            return;
                        adapter.setContainerWidth(horizontalWidth);
                        if (adapter.getItemCount() == 0)
                            return;
                    }
                }
                // Rebinds the existing items so they are laid out again with the new container
                // width.
                adapter.notifyDataSetChanged();
            }
        });
        adapter.setListener(new HorizontalLoadMoreAdapter.LoadMoreListener() {
            // Opens the full product choice list with every id as the list's toString form, not
            // just the 10 loaded here.
            @Override
            public void onLoadMore(int numberOfProducts) {
                Intent intent = new Intent(HomeActivity.this.activity, ProductChoicesActivity.class);
                intent.putExtra("title", name);
                intent.putExtra("product", products.toString());
                startActivity(intent);
            }

            @Override
            public void onItemClick(int position) {
                Intent intent = new Intent(HomeActivity.this.activity, ProductDetailsActivity.class);
                intent.putExtra("productModel", adapter.getItem(position));
                HomeActivity.this.startActivity(intent);
            }

            @Override
            public void onBuyClick(int position) {
                OrderDialog dialog = new OrderDialog(HomeActivity.this);
                dialog.setVoucher(adapter.getItem(position));
                dialog.setPhone(null);
                dialog.setCustomerId(null);
                dialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        showContactPicker(editText);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText customerIdEditText) {
                        showContactPicker(customerIdEditText);
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showError(activity, message, false);
                    }

                    @Override
                    public void onOrderCreated(int id) {
                        Intent intent = new Intent(HomeActivity.this.activity, TransactionDetailsActivity.class);
                        intent.putExtra("id", id);
                        startActivity(intent);
                        // As in the vertical section, finish comes after startActivity so home
                        // closes once the transaction details screen is launched.
                        HomeActivity.this.finish();
                    }
                });
                dialog.show();
            }
        });
        recyclerView.setAdapter(adapter);
        if (showHideImage)
            contentView.findViewById(R.id.showHideImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle does nothing until both widths have been measured by some
                    // horizontal section, since either may be needed as the container width.
                    if (horizontalWidth != 0 && recyclerWidth != 0) {
                        if (preferences.isShowImages()) {
                            preferences.setShowImages(false);
                            // With images hidden, the shimmer width is used whatever the layout
                            // mode.
                            adapter.setContainerWidth(recyclerWidth);
                            adapter.setShowImages(false);
                            CustomToast.makeToast(activity, getString(R.string.image_hidden), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                        } else {
                            preferences.setShowImages(true);
                            // With images shown, grid layout uses the frame width and any other
                            // layout uses the shimmer width. This reads the current product layout
                            // preference, not the productViewMode field.
                            adapter.setContainerWidth(preferences.getProductLayout().equals("grid") ? horizontalWidth : recyclerWidth);
                            adapter.setShowImages(true);
                            CustomToast.makeToast(activity, getString(R.string.image_showing), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                        }
                    }
                }
            });
        else contentView.findViewById(R.id.showHideImage).setVisibility(View.GONE);
        // Same 10-id limit and leading-comma id string as the vertical section: ids [4, 8] give
        // ",4,8".
        final int MAX = 10;
        StringBuilder ids = new StringBuilder();
        for (int index = 0; index < products.size(); index++) {
            if (index < MAX)
                ids.append(",").append(products.get(index));
        }
        Map<String, String> params = preferences.getAuthParams();
        params.put("requests[vouchers_by_id][id]", ids.toString());
        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(final String response) {
                // Parsing and revealing the list wait 400 ms after the response, giving the width
                // listeners a chance to set the container width before items arrive.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                        shimmer.stopShimmer();
                        shimmer.setVisibility(View.GONE);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.getBoolean("success")) {
                                if (object.getJSONObject("vouchers_by_id").getBoolean("success")) {
                                    JSONArray results = object.getJSONObject("vouchers_by_id").getJSONArray("results");
                                    Map<String, String> descriptions = new HashMap<>();
                                    for (int i = 0; i < results.length(); i++) {
                                        JSONObject result = results.getJSONObject(i);
                                        if (result.has("description")) {
                                            descriptions.put(String.valueOf(result.getInt("id")), result.getString("description"));
                                        }
                                        ProductModel product = new ProductModel();
                                        product.setId(result.getInt("id"));
                                        product.setCode(result.getString("code"));
                                        product.setName(result.getString("name"));
                                        product.setImageThumbnail(result.getString("image_thumbnail"));
                                        product.setPrice(result.getInt("price"));
                                        product.setPriceStr(result.getString("price_str"));
                                        product.setShipping(result.getInt("shipping"));
                                        product.setWeight(result.getInt("weight"));
                                        product.setMinQty(result.getInt("min_qty"));
                                        product.setMaxQty(result.getInt("max_qty"));
                                        product.setProductId(result.getString("product_id"));
                                        product.setProviderId(result.getJSONObject("provider").getInt("id"));
                                        product.setProviderName(result.getJSONObject("provider").getString("name"));
                                        adapter.addItem(product);
                                    }
                                    if (descriptions.size() > 0)
                                        preferences.saveVoucherDescriptions(descriptions);
                                } else contentView.setVisibility(View.GONE);
                            } else contentView.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            contentView.setVisibility(View.GONE);
                        }
                    }
                }, 400);
            }

            @Override
            public void onError(String err) {
                // The shimmer stops and the whole section is hidden; the list itself was never
                // made visible.
                shimmer.stopShimmer();
                contentView.setVisibility(View.GONE);
            }
        });
        return contentView;
    }

    /**
     * Builds a sideways list of product choice cards with title and subtitle. Item taps open that
     * item's link through preferences.openUrl, and the more callback opens the section's "more"
     * link. The empty BestProduct appended by renderSections is the item the adapter uses for its
     * more card.
     */
    private View createProductChoicesSection(String title, String subtitle, List<BestProduct> items, final String link) {
        View contentView = View.inflate(activity, R.layout.home_product_choices_content, null);
        TextView titleTextView = contentView.findViewById(R.id.title);
        titleTextView.setText(title);
        TextView subtitleTextView = contentView.findViewById(R.id.subtitle);
        subtitleTextView.setText(subtitle);
        RecyclerView recyclerView = contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ProductChoiceAdapter adapter = new ProductChoiceAdapter(items);
        adapter.setListener(new ProductChoiceAdapter.ProductChoiceListener() {
            @Override
            public void onItemClick(int position) {
                // Positions index the same items list given to the adapter, so the placeholder
                // more item must stay last.
                preferences.openUrl(items.get(position).getLink());
            }

            @Override
            public void onMoreClick() {
                preferences.openUrl(link);
            }
        });
        recyclerView.setAdapter(adapter);
        return contentView;
    }

    /**
     * Builds a paged category section with one CategoryFragment per tab and a dots indicator. A
     * single tab is drawn as a plain grid instead, with maxVisible 0 and square icons whatever
     * circleIcon says.
     */
    private View createCategoryTabsSection(String title, ArrayList<ArrayList<CategoryGroup>> tabs, boolean circleIcon) {
        if (tabs.size() == 1)
            return createCategoryGridSection(title, tabs.get(0), 0, false);
        View contentView = View.inflate(activity, R.layout.home_tabs_category_content, null);
        TextView titleTextView = contentView.findViewById(R.id.title);
        if (title != null && !title.isEmpty()) {
            titleTextView.setText(title);
            titleTextView.setVisibility(View.VISIBLE);
        }
        final DotsIndicator dotsIndicator = contentView.findViewById(R.id.dots_indicator);
        ViewPager2 viewpager = contentView.findViewById(R.id.pager);
        // Fragments are managed by the activity's fragment manager and lifecycle, so the pager's
        // pages live as long as this activity.
        FragmentListAdapter adapter = new FragmentListAdapter(getSupportFragmentManager(), getLifecycle());
        for (int i = 0; i < tabs.size(); i++) {
            // All fragments are added before setAdapter, so the item count is fixed when the pager
            // first asks for it.
            adapter.addFragment(new CategoryFragment(this, tabs.get(i), circleIcon));
        }
        viewpager.setAdapter(adapter);
        // The indicator is attached after the adapter is set so it reads the final page count.
        dotsIndicator.setViewPager2(viewpager);
        return contentView;
    }

    /**
     * Pager adapter over a fixed list of already created fragments. createFragment hands back the
     * stored instance for a position instead of creating a new one, so each position always maps
     * to the same fragment.
     */
    static class FragmentListAdapter extends FragmentStateAdapter {
        /**
         * Owned by this adapter; only addFragment appends to it and nothing removes from it.
         */
        private final List<Fragment> fragments = new ArrayList<>();

        public FragmentListAdapter(FragmentManager fm, Lifecycle lifecycle) {
            super(fm, lifecycle);
        }

        /**
         * Returns the fragment stored at that position; a position beyond the list throws
         * IndexOutOfBoundsException.
         */
        @Override
        public Fragment createFragment(int position) {
            return fragments.get(position);
        }

        /**
         * Appends to the end, so pages appear in the order fragments were added.
         */
        void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }

        /**
         * The page count is simply the number of fragments added so far.
         */
        @Override
        public int getItemCount() {
            return fragments.size();
        }
    }
}
