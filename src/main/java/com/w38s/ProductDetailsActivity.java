/*
 * Shows one voucher's detail screen and its paged review and transaction lists. onCreate takes
 * either a serialized product, which fills the views at once, or only an id, and then asks the
 * server for full details. That answer builds the product if it is missing and adds the shipping
 * origin, images, sold and review counts and the description. The favorite button inserts or
 * deletes rows in a local favorites table that stays open until onDestroy. Each bottom sheet
 * resets the shared paging fields and loads page 1; its show listener then attaches scroll
 * listeners that call the loadMore methods.
 */
package com.w38s;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jama.carouselview.CarouselView;
import com.jama.carouselview.CarouselViewListener;
import com.jama.carouselview.enums.IndicatorAnimationType;
import com.jama.carouselview.enums.OffsetType;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.travel.app.ui.ProductTransactionAdapter;
import com.travel.app.ui.TestimonialAdapter;
import com.w38s.data.CategoryItem;
import com.w38s.data.Customer;
import com.w38s.data.ProductModel;
import com.w38s.data.Testimonial;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.dialog.OrderDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.DatabaseHelper;

import id.traveldata.android.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends ContactPickerActivity {

    /**
     * Total transactions from the details answer. While it is 0, including before that answer,
     * tapping the sold row opens nothing.
     */
    private int soldCount = 0;
    /**
     * Total reviews from the details answer; 0 keeps the review row from opening its sheet.
     */
    private int reviewCount = 0;
    /**
     * currentPage is 1-based. pageCount is the total the server reports and stays 0 until the
     * first page answers. loadingPage marks a request in flight for either sheet, reviews or
     * transactions.
     */
    int currentPage;
    /**
     * isFavorite follows whether the favorites table holds this voucher id, and it picks whether
     * the next tap deletes or inserts.
     */
    boolean isFavorite,loadingPage;
    int pageCount;
    /**
     * Set only by a sheet's show listener to that sheet's scroll view, so it is null until the
     * first sheet is shown. The loadMore methods and the list scroll listeners read it.
     */
    NestedScrollView scrollView;
    /**
     * Written by the bottom-of-scroll listeners just before their check, and reset to 0 when a
     * sheet opens.
     */
    int lastVisiblePosition;
    int totalItemCount;
    /**
     * Points at the list of whichever sheet opened last. Each show method replaces it, and the
     * show listener adds scroll listeners to it.
     */
    RecyclerView recyclerView;
    TestimonialAdapter reviewAdapter;
    ProductTransactionAdapter transactionAdapter;
    ProgressBar progressBar;
    /**
     * progressLayout covers the sheet until page 1 answers. Its identity is also how a load
     * callback tells that its sheet has been replaced.
     */
    RelativeLayout progressLayout;
    CategoryItem category;
    String phoneNumber,customerId;
    WebView webView;
    ApiClient apiClient;
    /**
     * The most recently created sheet; both close listeners dismiss this one.
     */
    BottomSheetDialog bottomSheet;
    CarouselView carouselView;
    /**
     * Null when the screen was opened with only an id, until the details answer builds it.
     */
    ProductModel product;
    /**
     * Display size in pixels. Its width minus one sets the height of the carousel header and of
     * each image, so they come out about square.
     */
    Point screenSize;
    /**
     * Opened in populateViews and closed in onDestroy; the favorite listener reads and writes
     * through it.
     */
    SQLiteDatabase database;

    /**
     * Fills the views that depend only on product and wires their click handlers, so product must
     * be set first. It runs once: from onCreate when a product came with the intent, or from the
     * first details answer otherwise. Without a category found for the product id, the screen
     * closes instead.
     */
    private void populateViews(){

        category = preferences.getProductById(product.getProductId());
        // Leaving here also skips the database, favorite and buy setup below.
        if(category==null) {
            onBackPressed();
            return;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(product.getName());
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A description cached by an earlier details answer is shown at once, before the network
        // answers. A missing or empty one leaves the section as the layout has it until the answer
        // supplies one.
        String cachedDescription = preferences.getVoucherDescription(product.getProductId(),product.getId());
        if(cachedDescription !=null && !cachedDescription.isEmpty()) {
            findViewById(R.id.description).setVisibility(View.VISIBLE);
            // The fragment is wrapped in a page with a fixed-scale viewport, a stylesheet and an
            // asset font. The asset base URL below lets the font's asset path resolve.
            String header = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'MavenPro-Regular'; src: url('file:///android_asset/fonts/MavenPro-Regular.ttf');}body{font-family: 'MavenPro-Regular';}</style></head><body>";
            String footer = "</body></html>";
            String html = header + cachedDescription + footer;
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
        }

        // Opened here rather than in onCreate, so it stays null if the screen closes before this
        // point; onDestroy checks for that.
        database = new DatabaseHelper(this).getReadableDatabase();
        // The voucher counts as a favorite when at least one favorites row has its id. The
        // database stays open until onDestroy because the click listener below writes to it.
        isFavorite = (DatabaseUtils.queryNumEntries(database, "favorites", "voucher_id=" + product.getId(), null) != 0);
        ImageButton favoriteButton = findViewById(R.id.buttonFavorite);
        // Only the favorite state needs a change here; otherwise the button keeps the layout's
        // icon.
        if (isFavorite)
            favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each tap flips the flag first and then mirrors it in the table, the icon and a
                // toast. A favorite loses every row with its voucher id; a non-favorite gains one
                // row with the product, provider and voucher ids.
                if (isFavorite) {
                    isFavorite = false;
                    database.delete("favorites", "voucher_id=" + product.getId(), null);
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_border_black_24dp));
                    CustomToast.makeToast(v.getContext(), v.getContext().getString(R.string.deleted_from_favorites), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                } else {
                    isFavorite = true;
                    ContentValues values = new ContentValues();
                    values.put("product_id", product.getProductId());
                    values.put("provider_id", product.getProviderId());
                    values.put("voucher_id", product.getId());
                    database.insert("favorites", null, values);
                    favoriteButton.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_primary_24dp));
                    CustomToast.makeToast(v.getContext(), v.getContext().getString(R.string.added_to_favorites), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                }

            }
        });

        CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        collapsingToolbarLayout.setCollapsedTitleTypeface(getBoldTypeface());
        collapsingToolbarLayout.setExpandedTitleTypeface(getBoldTypeface());

        TextView productName = findViewById(R.id.productName);
        // The heading shows the name of the item looked up by product id, not the voucher name,
        // which goes to the voucher field below. Tapping its row opens the order screen for the
        // whole product id.
        productName.setText(preferences.getProductById(product.getProductId()).getName());
        ((RelativeLayout) productName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OrderActivity.class);
                intent.putExtra("id", product.getProductId());
                startActivity(intent);
            }
        });
        ((TextView) findViewById(R.id.providerName)).setText(product.getProviderName());
        ((TextView) findViewById(R.id.voucher)).setText(product.getName());
        ((TextView) findViewById(R.id.price)).setText(product.getPriceStr());
        ((TextView) findViewById(R.id.paymentAmount)).setText(product.getPriceStr());
        // Weight is shown only for products with nonzero shipping. Under 1000 it reads in grams;
        // otherwise it reads in kilograms to one decimal, so 1250 becomes 1.25 and then 1.3 kg.
        if(product.getShipping()!=0) {
            TextView weight = findViewById(R.id.weight);
            if (product.getWeight() < 1000) {
                weight.setText(product.getWeight() + " gr");
            } else {
                weight.setText(roundOneDecimal((double) product.getWeight() / 1000) + " kg");
            }
            weight.setVisibility(View.VISIBLE);
        }
        if (category != null) {
            TextView providerFilter = findViewById(R.id.labelProviderName);
            providerFilter.setText(category.getProviderName());
            ((RelativeLayout) providerFilter.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same order screen as the heading row, narrowed by the provider id extra.
                    Intent intent = new Intent(activity, OrderActivity.class);
                    intent.putExtra("id", product.getProductId());
                    intent.putExtra("provider_id", product.getProviderId());
                    startActivity(intent);
                }
            });
        }

        MaterialButton buttonBuy = findViewById(R.id.buttonBuy);
        // The label is looked up from preferences by product id and voucher name.
        buttonBuy.setText(preferences.getButtonLabel(product.getProductId(),product.getName()));
        buttonBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts with the phone and customer id extras from the intent, which
                // may be null. Both icons open the inherited contact picker for their own field.
                OrderDialog dialog = new OrderDialog(ProductDetailsActivity.this);
                dialog.setVoucher(product);
                dialog.setPresetCustomerId(customerId);
                dialog.setPresetPhone(phoneNumber);
                dialog.setListener(new OrderDialog.OrderListener() {
                    @Override
                    public void onPhoneIconClick(TextInputEditText editText) {
                        showContactPicker(editText);
                    }

                    @Override
                    public void onCustomerIdIconClick(TextInputEditText editText) {
                        showContactPicker(editText);
                    }

                    @Override
                    public void onMessage(String message) {
                        ErrorDialog.showError(activity,message,false);
                    }

                    @Override
                    public void onOrderCreated(int transactionId) {
                        // A created order opens its transaction details and finishes this screen,
                        // so back does not return to the purchase.
                        Intent intent = new Intent(activity,TransactionDetailsActivity.class);
                        intent.putExtra("id",transactionId);
                        startActivity(intent);
                        finish();
                    }
                });
                dialog.show();
            }
        });
        // Both rows open their sheets only when the details answer reported a nonzero count.
        findViewById(R.id.layoutSold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soldCount != 0)
                    showTransactionsDialog();
            }
        });
        findViewById(R.id.layoutReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reviewCount != 0)
                    showReviewsDialog();
            }
        });
    }

    /**
     * Requests one voucher's details from the get endpoint, sending the auth params plus its id
     * through a fresh ApiClient rather than the shared field. Both the outer and the
     * product_details success flags must be true. If either is false, its message is shown and the
     * screen closes; a parse error only shows a toast and the screen stays.
     */
    private void loadProductDetails(int voucherId){

        Map<String,String> params = preferences.getAuthParams();
        params.put("requests[product_details][id]",String.valueOf(voucherId));
        new ApiClient(this).request(preferences.buildUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {

                // This is the activity's own progress bar, found by id, not the sheet's
                // progressBar field.
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();

            }

            @Override
            public void onSuccess(String response) {

                findViewById(R.id.progressBar).setVisibility(View.GONE);

                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getBoolean("success")) {

                        if(responseJson.getJSONObject("product_details").getBoolean("success")){

                            JSONObject object = responseJson.getJSONObject("product_details").getJSONObject("results");

                            // Only a screen opened by id builds the product and fills the views
                            // here. A product passed in the intent is kept as is and only gets the
                            // extras below.
                            if(product==null){
                                product = new ProductModel();
                                product.setId(object.getInt("id"));
                                product.setCode(object.getString("code"));
                                product.setName(object.getString("name"));
                                product.setImageThumbnail(object.getString("image_thumbnail"));
                                product.setPrice(object.getInt("price"));
                                product.setPriceStr(object.getString("price_str"));
                                product.setShipping(object.getInt("shipping"));
                                product.setShippingFrom(object.getString("shipping_from"));
                                product.setWeight(object.getInt("weight"));
                                product.setMinQty(object.getInt("min_qty"));
                                product.setMaxQty(object.getInt("max_qty"));
                                product.setProductId(object.getString("product_id"));
                                // Provider id and name come from a nested provider object.
                                product.setProviderId(object.getJSONObject("provider").getInt("id"));
                                product.setProviderName(object.getJSONObject("provider").getString("name"));
                                populateViews();
                            }

                            // An empty shipping origin leaves its row hidden; otherwise the city
                            // replaces the {CITY} token in the string.
                            if(!object.getString("shipping_from").isEmpty()) {
                                TextView shippingAddress = findViewById(R.id.shippingAddress);
                                shippingAddress.setText(getString(R.string.shipping_from).
                                        replace("{CITY}",object.getString("shipping_from")));
                                ((RelativeLayout) shippingAddress.getParent()).setVisibility(View.VISIBLE);
                            }

                            final JSONArray jsonArray = object.getJSONArray("images");
                            // The carousel appears only when images are enabled and there is at
                            // least one URL. Each page loads its URL with placeholder and
                            // broken-image fallbacks.
                            if(preferences.isShowImages()&&jsonArray.length()>0) {
                                carouselView.setSize(jsonArray.length());
                                carouselView.setResource(R.layout.product_details_carousel_item);
                                carouselView.setAutoPlay(false);
                                carouselView.hideIndicator(true);
                                carouselView.setIndicatorAnimationType(IndicatorAnimationType.THIN_WORM);
                                carouselView.setCarouselOffset(OffsetType.CENTER);
                                carouselView.setCarouselViewListener(new CarouselViewListener() {
                                    @Override
                                    public void onBindView(View view, int position) {
                                        ImageView imageView = view.findViewById(R.id.imageView);
                                        imageView.getLayoutParams().height = screenSize.x - 1;
                                        try{
                                            RequestCreator creator = Picasso.get().load(jsonArray.getString(position));
                                            creator.placeholder(R.drawable.image_default);
                                            creator.error(R.drawable.image_broken);
                                            creator.into(imageView);
                                        }catch (JSONException e){
                                            imageView.setImageResource(R.drawable.image_broken);
                                        }
                                    }
                                });
                                carouselView.show();
                                carouselView.setVisibility(View.VISIBLE);
                            }
                            // These counts gate the sold and review rows set up in populateViews.
                            soldCount = object.getInt("total_transactions");
                            reviewCount = object.getInt("total_reviews");
                            ((TextView) findViewById(R.id.sold)).setText(String.valueOf(soldCount));
                            ((TextView) findViewById(R.id.review)).setText(String.valueOf(reviewCount));

                            // A nonempty description is cached under the voucher id for the next
                            // visit.
                            if(!object.getString("description").isEmpty()) {

                                Map<String, String> descriptionData = new HashMap<>();
                                descriptionData.put(String.valueOf(voucherId),object.getString("description"));
                                preferences.saveVoucherDescriptions(descriptionData);

                                LinearLayout layout = findViewById(R.id.description);
                                // A cached description already rendered at startup stays. The
                                // fresh text is rendered only when the section is still hidden;
                                // otherwise it shows on the next visit.
                                if (layout.getVisibility() == View.GONE) {
                                    layout.setVisibility(View.VISIBLE);
                                    String header = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'MavenPro-Regular'; src: url('file:///android_asset/fonts/MavenPro-Regular.ttf');}body{font-family: 'MavenPro-Regular';}</style></head><body>";
                                    String footer = "</body></html>";
                                    String html = header + object.getString("description") + footer;
                                    webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                                }
                            }

                        }else{
                            CustomToast.makeToast(activity,responseJson.getJSONObject("product_details").getString("message"),
                                    Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                            onBackPressed();
                        }
                    }else {
                        CustomToast.makeToast(activity, responseJson.getString("message"),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                        onBackPressed();
                    }

                }catch (JSONException e){
                    // A malformed answer keeps the screen open with whatever populateViews already
                    // showed.
                    CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }
            }
        });

    }

    /**
     * Fetches currentPage of reviews and appends them to the current adapter; each response
     * refreshes pageCount. The in-flight flag clears on error, on success and after a parse error,
     * so scrolling can ask again. An answer that arrives after its sheet was replaced by another
     * one changes nothing.
     */
    private void loadReviews(){

        loadingPage = true;
        // The sheet's progress layout is captured so each callback can compare it with the field
        // and drop answers meant for a sheet that has been replaced.
        final RelativeLayout sheetProgress = progressLayout;
        Map<String,String> params = preferences.getAuthParams();
        params.put("requests[voucher_reviews][id]",String.valueOf(product.getId()));
        params.put("requests[voucher_reviews][page]",String.valueOf(currentPage));
        apiClient.request(preferences.buildUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {
                if(sheetProgress != progressLayout) return;
                loadingPage = false;
                progressBar.setVisibility(View.GONE);
                // On page 1 the full progress layout stands in for the list; later pages use only
                // the small bar at the bottom.
                if(currentPage==1) progressLayout.setVisibility(View.GONE);
                CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {

                if(sheetProgress != progressLayout) return;
                if(currentPage==1) progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getBoolean("success")) {

                        JSONArray jsonArray = responseJson.getJSONObject("voucher_reviews").getJSONArray("results");
                        // pages is read again on every answer, and the scroll listeners stop once
                        // currentPage reaches it. With 3 pages, pages 2 and 3 are fetched and then
                        // no more.
                        pageCount = responseJson.getJSONObject("voucher_reviews").getInt("pages");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);
                            Testimonial testimonial = new Testimonial();
                            testimonial.setIsUser(object.getBoolean("is_user"));
                            testimonial.setName(object.getString("name"));
                            testimonial.setPhone(object.getString("phone"));
                            testimonial.setMessage(object.getString("message"));
                            testimonial.setDate(object.getString("date"));

                            // Each result row becomes one appended Testimonial. Rows are never
                            // cleared, since a new sheet gets a new adapter.
                            reviewAdapter.addItem(testimonial);
                        }

                    }else {
                        CustomToast.makeToast(activity, responseJson.getString("message"),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }
                }catch (JSONException e){
                    CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }

                loadingPage = false;
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Same paging flow as loadReviews, for the transaction list. It marks a load in flight and
     * requests currentPage. Answers that arrive after another sheet has replaced this one are
     * dropped. Each row is appended as a Customer with its customer id, and pageCount is
     * refreshed. The flag clears on error, on success and after a parse error.
     */
    private void loadTransactions(){

        loadingPage = true;
        final RelativeLayout sheetProgress = progressLayout;
        Map<String,String> params = preferences.getAuthParams();
        params.put("requests[voucher_transactions][id]",String.valueOf(product.getId()));
        params.put("requests[voucher_transactions][page]",String.valueOf(currentPage));
        apiClient.request(preferences.buildUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {
                if(sheetProgress != progressLayout) return;
                loadingPage = false;
                progressBar.setVisibility(View.GONE);
                if(currentPage==1) progressLayout.setVisibility(View.GONE);
                CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }

            @Override
            public void onSuccess(String response) {

                if(sheetProgress != progressLayout) return;
                if(currentPage==1) progressLayout.setVisibility(View.GONE);
                try {
                    JSONObject responseJson = new JSONObject(response);
                    if (responseJson.getBoolean("success")) {

                        JSONArray jsonArray = responseJson.getJSONObject("voucher_transactions").getJSONArray("results");
                        pageCount = responseJson.getJSONObject("voucher_transactions").getInt("pages");
                        for (int i = 0; i < jsonArray.length(); i++) {

                            JSONObject object = jsonArray.getJSONObject(i);
                            Customer customer = new Customer();
                            customer.setIsUser(object.getBoolean("is_user"));
                            customer.setName(object.getString("name"));
                            customer.setPhone(object.getString("phone"));
                            customer.setCustomerId(object.getString("customer_id"));
                            customer.setDate(object.getString("date"));

                            transactionAdapter.addItem(customer);
                        }

                    }else {
                        CustomToast.makeToast(activity, responseJson.getString("message"),
                                Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }
                }catch (JSONException e){
                    CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }

                loadingPage = false;
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Starts the next review page from a scroll listener. The flag is set at once, so scroll
     * events before the posted step can't start a second page. Posting to the progress bar lets
     * the newly shown bar be laid out before the scroll jumps to the bottom to reveal it; only
     * then does the page number rise and the load begin. scrollView must already be set by the
     * show listener.
     */
    final void loadMoreReviews(){

        loadingPage = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {

                scrollView.fullScroll(View.FOCUS_DOWN);

                currentPage ++;
                loadReviews();
            }
        });

    }

    /**
     * Transaction twin of loadMoreReviews, in the same order: flag, bar, post, scroll to bottom,
     * next page, load.
     */
    final void loadMoreTransactions(){

        loadingPage = true;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.post(new Runnable() {
            @Override
            public void run() {

                scrollView.fullScroll(View.FOCUS_DOWN);

                currentPage ++;
                loadTransactions();
            }
        });

    }

    /**
     * Rounds to one decimal by scaling by 10, rounding half up and scaling back: 1.25 gives 12.5,
     * then 13, then 1.3.
     */
    private double roundOneDecimal(double d) {
        double pow = (long) Math.pow(10, 1);
        return (double) (Math.round(d * pow)) / pow;
    }

    /**
     * Opens the review sheet with fresh paging state: page 1, no load in flight and pageCount 0,
     * which blocks the scroll listeners until page 1 reports its total. The sheet's views go into
     * the shared fields before the first load, so its callbacks count as current. Page 1 is
     * requested before the sheet is shown; the show listener then wires scrolling and closing.
     */
    private void showReviewsDialog(){

        currentPage = 1;
        loadingPage = false;
        pageCount = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        View sheetView = View.inflate(activity, R.layout.product_reviews_dialog, null);
        progressLayout = sheetView.findViewById(R.id.progressLayout);
        progressBar = sheetView.findViewById(R.id.progressBar);
        recyclerView = sheetView.findViewById(R.id.recyclerView);

        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        reviewAdapter = new TestimonialAdapter();
        recyclerView.setAdapter(reviewAdapter);
        loadReviews();

        bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.setContentView(sheetView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new ReviewSheetShowListener(ProductDetailsActivity.this,sheetView,manager));
        bottomSheet.show();

    }

    /**
     * Transaction counterpart of showReviewsDialog, with the same reset and order. Its sheet gets
     * a new transaction adapter and the transaction show listener.
     */
    private void showTransactionsDialog(){

        currentPage = 1;
        loadingPage = false;
        pageCount = 0;
        lastVisiblePosition = 0;
        totalItemCount = 0;

        View sheetView = View.inflate(activity, R.layout.product_transactions_dialog, null);
        progressLayout = sheetView.findViewById(R.id.progressLayout);
        progressBar = sheetView.findViewById(R.id.progressBar);
        recyclerView = sheetView.findViewById(R.id.recyclerView);

        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        transactionAdapter = new ProductTransactionAdapter();
        recyclerView.setAdapter(transactionAdapter);
        loadTransactions();

        bottomSheet = new BottomSheetDialog(activity);
        bottomSheet.setContentView(sheetView);
        bottomSheet.setCancelable(true);
        bottomSheet.setOnShowListener(new TransactionSheetShowListener(ProductDetailsActivity.this,sheetView,manager));
        bottomSheet.show();

    }

    /**
     * Sets or clears the given bits in the window's layout flags and reapplies them; onCreate uses
     * it to clear translucent status.
     */
    public void setWindowFlag(int bits, boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on)
            winParams.flags |= bits;
        else
            winParams.flags &= ~bits;
        win.setAttributes(winParams);
    }

    /**
     * The exits in onCreate, populateViews and the details callback go through here and get the
     * fade transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entering the screen fades as well.
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        setContentView(R.layout.product_details_activity);

        // Content is laid out behind the status bar, which is made transparent after its
        // translucent flag is cleared.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);

        // Optional presets handed to the order dialog; null when absent.
        phoneNumber = getIntent().getStringExtra("phoneNumber");
        customerId = getIntent().getStringExtra("customerId");
        apiClient = new ApiClient(this);
        carouselView = findViewById(R.id.carouselView);
        webView = findViewById(R.id.webView);
        webView.getSettings().setUserAgentString("WebView");
        // Every link tapped in the description is handed to preferences.openUrl, and returning
        // true keeps the WebView from loading it itself.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                preferences.openUrl(url);
                return true;
            }
        });

        screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenSize);
        LinearLayout carouselHeader = findViewById(R.id.carouselHeader);
        carouselHeader.getLayoutParams().height = screenSize.x - 1;

        int voucherId;
        // A serialized product wins. Without one, a missing or zero id extra is an error that
        // closes the screen. With a product, the views fill now and the details request below only
        // adds to them.
        if(getIntent().getSerializableExtra("productModel")==null){
            if(getIntent().getIntExtra("id",0)==0){
                CustomToast.makeToast(activity, getString(R.string.error), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                onBackPressed();
                return;
            }else {
                voucherId = getIntent().getIntExtra("id", 0);
            }
        }else {
            product = (ProductModel) getIntent().getSerializableExtra("productModel");
            populateViews();
            voucherId = product.getId();
        }
        loadProductDetails(voucherId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when populateViews never got as far as opening it, for example when the category
        // lookup failed or the id was missing.
        if (database != null) database.close();
    }

    /**
     * Adds one overflow item that flips the show-images setting, but only when preferences allow
     * the toggle. The flip restarts this screen with its own intent plus an animation extra and
     * finishes the current one, so the new instance builds the carousel under the new setting.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        if(preferences.isShowHideImage()) {
            MenuItem item;
            if (preferences.isShowImages()) {
                item = menu.add(getString(R.string.hide_images));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        preferences.setShowImages(false);
                        Intent intent = getIntent();
                        intent.putExtra("animation","");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            } else {
                item = menu.add(getString(R.string.show_images));
                item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        preferences.setShowImages(true);
                        Intent intent = getIntent();
                        intent.putExtra("animation","");
                        startActivity(intent);
                        finish();
                        return true;
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
