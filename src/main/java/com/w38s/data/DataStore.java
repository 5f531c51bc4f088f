/*
 * Keeps the app's session values, display settings and cached server data, and turns links into
 * URLs, screens or outside views. The token, username, PIN, FCM token and display settings live in
 * the default shared preferences. Larger JSON lists (products, vouchers, voucher descriptions,
 * regions, payments, validators, main page) are kept as strings in a RequestParams store, and
 * every write to that store is wrapped in self() before and reset() after. Most readers parse the
 * stored JSON again on each call into model objects and give an empty or null result on parse
 * errors. openUrlWithAnimation first calls getHost, which fills the cached host that resolveIntent
 * compares against, then sends own-site links to a native screen or the web view and other links
 * to an ACTION_VIEW intent.
 */
package com.w38s.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;

import com.travel.app.util.RequestParams;
import com.travel.app.util.StringCipher;
import com.w38s.AccountActivity;
import com.w38s.BalanceActivity;
import com.w38s.BlogActivity;
import com.w38s.BlogSinglePostActivity;
import com.w38s.DepositActivity;
import com.w38s.FaqActivity;
import com.w38s.HomeActivity;
import com.w38s.LoginActivity;
import com.w38s.NotificationsActivity;
import com.w38s.OrderActivity;
import com.w38s.PasswordActivity;
import com.w38s.PriceListActivity;
import com.w38s.SendBalanceActivity;
import com.w38s.SettingsActivity;
import com.w38s.TestimonialActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.TransactionsActivity;
import com.w38s.VerificationsActivity;
import com.w38s.WebViewActivity;

import id.traveldata.android.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance, reached only through getInstance because the constructor is private. The
 * setters for token, username, PIN and validators update both the cached field and the stored
 * value, so a later getter returns the new value without reading storage again.
 */
public class DataStore {
    /**
     * The singleton keeps the Context passed to the first getInstance call for the life of the
     * process; later calls with a different Context still get the instance built with the first
     * one.
     */
    @SuppressLint("StaticFieldLeak")
    private static DataStore mInstance = null;
    /**
     * Guards only the creation of mInstance in getInstance; other methods take no lock.
     */
    private static final Object lock = new Object();

    private final Context mContext;
    private final SharedPreferences prefs;
    /**
     * Filled by getProductById from getProducts and keyed by product id. Entries stay once added,
     * and saveProducts and clearProducts change storage but not this map.
     */
    private final HashMap<String, CategoryItem> cachedProducts;
    /**
     * Key-value store holding raw JSON strings under keys such as "products", "vouchers",
     * "vouchers_description", "regional", "payments", "validators" and "main_page".
     */
    private final RequestParams storage;
    /**
     * Filled only by getHost. resolveIntent reads this field directly.
     */
    private String mHost;
    /**
     * Null means the preference has not been read yet. After the first getToken it holds the
     * stored value or "" when none is stored.
     */
    private String mToken;
    private String mUsername;
    /**
     * Null until getValidators or setValidators runs. clearValidators sets it back to null so the
     * next read goes to storage again.
     */
    private JSONArray validators;
    /**
     * Lazily loaded like mToken: null until getPinApp or setPinApp, then "" or the stored PIN.
     */
    private String pinApp;

    /**
     * Builds the store on the given Context and opens the default shared preferences. Nothing is
     * read from storage here, and every cached field starts null.
     */
    private DataStore(final Context context) {
        mContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        cachedProducts = new HashMap<>();
        storage = new RequestParams();
    }

    public String getHost() {
        if (mHost != null) {
            return mHost;
        }
        try {
            final URI uri = new URI(baseUrl());
            final String host = uri.getHost();
            mHost = host.toLowerCase().replaceFirst("^www\\.", "");
        }
        catch (URISyntaxException e) { e.printStackTrace(); }
        return mHost;
    }

    /**
     * Synchronized so that two threads calling at the same time cannot each build an instance.
     */
    public static DataStore getInstance(final Context context) {
        synchronized (lock) {
            if (mInstance == null) {
                mInstance = new DataStore(context);
            }
            return mInstance;
        }
    }

    /**
     * Looks in the voucher array stored under the category key for an entry with a matching id and
     * a description. The scan continues past a matching entry that has no description. If the key
     * is absent, nothing matches, or the JSON fails to parse, it falls back to the separate
     * description map in getVoucherDescriptionById, which can return null.
     */
    public String getVoucherDescription(final String key, final int id) {
        int index = 0;
        final String dataStr = storage.get("vouchers", "{}");
        try {
            final JSONObject data = new JSONObject(dataStr);
            if (data.has(key)) {
                final JSONArray vouchers = data.getJSONArray(key);
                while (index < vouchers.length()) {
                    final JSONObject voucher = vouchers.getJSONObject(index);
                    if (voucher.getInt("id") == id) {
                        if (voucher.has("description")) {
                            return voucher.getString("description");
                        }
                    }
                    ++index;
                }
            }
        }
        catch (JSONException e) { e.printStackTrace(); }
        return getVoucherDescriptionById(id);
    }

    /**
     * Defaults to "list" when no layout has been chosen.
     */
    public String getProductLayout() {
        return prefs.getString("product_layout", "list");
    }

    public void setProductLayout(final String layout) {
        prefs.edit().putString("product_layout", layout).apply();
    }

    /**
     * Gives two columns only when the layout is "grid" and fullLine is true. Every other
     * combination, including any unknown layout string, gets one column.
     */
    public GridLayoutManager createLayoutManager(final boolean fullLine) {
        final String layout = getProductLayout();
        if (layout.equals("grid")) {
            if (fullLine) {
                return new GridLayoutManager(mContext, 2);
            }
            return new GridLayoutManager(mContext, 1);
        }
        return new GridLayoutManager(mContext, 1);
    }

    /**
     * Passing null collects the vouchers of every category. A non-null category collects only that
     * category, and an unknown category gives an empty list. A missing required field throws
     * JSONException, which ends parsing; vouchers already added before the failing one stay in the
     * returned list.
     */
    public ArrayList<ProductModel> getVouchers(final String category) {
        final ArrayList<ProductModel> vouchers = new ArrayList<>();

        final String dataStr = storage.get("vouchers", "{}");
        try {
            final JSONObject data = new JSONObject(dataStr);
            // The up-front has() check sends an unknown category straight to the empty result
            // without scanning the keys.
            if (category == null || data.has(category)) {
                final Iterator<String> iterator = data.keys();

                while (iterator.hasNext()) {
                    final String categoryKey = iterator.next();
                    if (category == null || category.equals(categoryKey)) {
                        final JSONArray categoryVouchers = data.getJSONArray(categoryKey);
                        int i = 0;
                        while (i < categoryVouchers.length()) {
                            final JSONObject voucher = categoryVouchers.getJSONObject(i);

                            final ProductModel product = new ProductModel();
                            product.setId(voucher.getInt("id"));
                            product.setCode(voucher.getString("code"));
                            product.setName(voucher.getString("name"));
                            // An absent description becomes "" and a present one is trimmed, so
                            // callers never get null here.
                            String description = "";
                            if (voucher.has("description")) {
                                description = voucher.getString("description").trim();
                            }
                            product.setDescription(description);
                            product.setImageThumbnail(voucher.getString("image_thumbnail"));
                            product.setPrice(voucher.getInt("price"));
                            product.setPriceStr(voucher.getString("price_str"));
                            product.setShipping(voucher.getInt("shipping"));
                            product.setWeight(voucher.getInt("weight"));
                            product.setMinQty(voucher.getInt("min_qty"));
                            product.setMaxQty(voucher.getInt("max_qty"));
                            product.setCategoryKey(categoryKey);
                            // Provider is a nested object, and both its id and name are required.
                            product.setProviderId(voucher.getJSONObject("provider").getInt("id"));
                            product.setProviderName(voucher.getJSONObject("provider").getString("name"));

                            vouchers.add(product);
                            ++i;
                        }
                    }
                }
            }
        } catch (JSONException ignored) {}
        return vouchers;
    }

    /**
     * Parses the stored "regional" array of provinces, each with a nested "cities" array, and
     * reads id, name and postal_code for each city. On a parse error the provinces completed
     * before it are returned. A failure inside a province's cities drops that whole province
     * because it is added only after its city loop ends.
     */
    public ArrayList<Province> getRegionals() {
        final ArrayList<Province> result = new ArrayList<>();

        final String dataStr = storage.get("regional", "[]");
        try {
            final JSONArray data = new JSONArray(dataStr);

            for (int i = 0; i < data.length(); ++i) {
                final JSONObject itemRegional = data.getJSONObject(i);

                final JSONArray itemCities = itemRegional.getJSONArray("cities");
                final ArrayList<City> cities = new ArrayList<>();
                for (int j = 0; j < itemCities.length(); ++j) {
                    final JSONObject itemCity = itemCities.getJSONObject(j);

                    final City city = new City();
                    city.setId(itemCity.getInt("id"));
                    city.setName(itemCity.getString("name"));
                    city.setPostalCode(itemCity.getInt("postal_code"));

                    cities.add(city);
                }

                final Province province = new Province();
                province.setId(itemRegional.getInt("id"));
                province.setName(itemRegional.getString("name"));
                province.setCities(cities);

                result.add(province);
            }
        }
        catch (JSONException ex) { ex.printStackTrace(); }

        return result;
    }

    /**
     * Descriptions are keyed by the id written as a decimal string, so voucher 42 is looked up
     * under "42". Returns null when the key is absent or the stored JSON is invalid.
     */
    public String getVoucherDescriptionById(final int voucherId) {
        final String dataStr = storage.get("vouchers_description", "{}");
        try {
            final String key = String.valueOf(voucherId);
            final JSONObject data = new JSONObject(dataStr);
            if (data.has(key)) {
                return data.getString(key);
            }
        }
        catch (JSONException e) { e.printStackTrace(); }
        return null;
    }

    /**
     * Joins the path to the base URL with exactly one slash supplied by this method. "faq" and
     * "/faq" both give base + "/faq", and null gives the base URL alone.
     */
    public String buildUrl(final String path) {
        if (path != null) {
            if (path.startsWith("/")) {
                return baseUrl() + path;
            }
            return baseUrl() + "/" + path;
        }
        return baseUrl();
    }

    /**
     * Decrypted on every call. Only the host derived from it is cached, in getHost.
     */
    private String baseUrl() {
        return StringCipher.decrypt("5a910bedd63ae704", "OTk6AlW8P9YkBlJ6TtKzIimit7ghdjU8x+tLjatJ3up9pJXJQaZttubneEakmy+l").toString();
    }

    /**
     * Cached after the first read. "" means no token is stored, and setToken replaces the cached
     * value directly.
     */
    public String getToken() {
        if (mToken != null) {
            return mToken;
        }
        mToken = prefs.getString("token", "");
        return mToken;
    }

    public String getUsername() {
        if (mUsername != null) {
            return mUsername;
        }
        mUsername = prefs.getString("username", "");
        return mUsername;
    }

    /**
     * A stored value that fails to parse is cached as an empty array, so later calls do not retry
     * parsing until clearValidators or setValidators runs. The same JSONArray instance is returned
     * on every call, so changes a caller makes to it are seen by later callers.
     */
    public JSONArray getValidators() {
        if (validators != null) {
            return validators;
        }
        final String data = storage.get("validators", "[]");
        try {
            validators = new JSONArray(data);
            return validators;
        }
        catch (JSONException e) {
            validators = new JSONArray();
            return validators;
        }
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isShowHideImage() {
        return prefs.getBoolean("show_hide_image", true);
    }

    /**
     * Defaults to true when never set.
     */
    public boolean isShowImages() {
        return prefs.getBoolean("show_images", true);
    }

    /**
     * Same routing as openUrlWithAnimation, passing the animation name "none".
     */
    public void openUrl(final String url) {
        openUrlWithAnimation(url, "none");
    }

    public void openUrlWithAnimation(final String link, final String animation) {
        final String url = toAbsoluteUrl(link);
        final Uri uri = Uri.parse(url);
        final String uriHost = uri.getHost();

        // A URI with no host is treated as external.
        boolean openExternal = uriHost == null;
        if (!openExternal) {
            openExternal = !uriHost.toLowerCase().replaceFirst("^www\\.", "").equals(getHost());
        }

        if (!openExternal) {
            // Own site: prefer a native screen, fall back to the in-app web view
            if (uri.getPath() != null) {
                // Own-site paths with no native screen, where resolveIntent returns null, fall
                // through to the in-app web view with the chosen animation.
                final Intent intent = resolveIntent(uri);
                if (intent != null) {
                    mContext.startActivity(intent);
                    return;
                }
            }
            openInWebView(url, animation);
        }
        else {
            // External links go to whatever app handles ACTION_VIEW for the URI.
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public String toAbsoluteUrl(String url) {
        if (!url.contains("http://") && !url.contains("https://")) {
            url = buildUrl(url);
        }
        return url;
    }

    /**
     * Replaces the whole stored products list with the array's JSON text.
     */
    public void saveProducts(final JSONArray products) {
        storage.self();
        storage.put("products", products.toString());
        storage.reset();
    }

    public void setShowHideImage(final boolean showHideImage) {
        prefs.edit().putBoolean("show_hide_image", showHideImage).apply();
    }

    /**
     * Read back by getFcmToken and sent in getAuthParams and openRegister.
     */
    public void setFcmToken(final String token) {
        prefs.edit().putString("fcm_token", token).apply();
    }

    /**
     * Stored as a decimal string, which getLastSendFeedback parses back with Long.parseLong.
     */
    public void setLastSendFeedback(final long time) {
        prefs.edit().putString("last_send_feedback", String.valueOf(time)).apply();
    }

    /**
     * Null removes the key, so getMainPageBgColor then returns null rather than an old color.
     */
    public void setMainPageBgColor(final String color) {
        if (color == null) {
            prefs.edit().remove("main_page_bgcolor").apply();
        }
        else {
            prefs.edit().putString("main_page_bgcolor", color).apply();
        }
    }

    public void saveMainPage(final JSONArray mainPage) {
        storage.self();
        storage.put("main_page", mainPage.toString());
        storage.reset();
    }

    public void savePayments(final JSONArray payments) {
        storage.self();
        storage.put("payments", payments.toString());
        storage.reset();
    }

    public void clearMainPage() {
        storage.self();
        storage.remove("main_page");
        storage.reset();
    }

    public void clearPayments() {
        storage.self();
        storage.remove("payments");
        storage.reset();
    }

    /**
     * Updates the cache first so getPinApp returns the new PIN without reading preferences.
     */
    public void setPinApp(final String pin) {
        pinApp = pin;
        prefs.edit().putString("pin_app", pinApp).apply();
    }

    /**
     * Read-modify-write of the whole vouchers object. Only the given category's array is replaced,
     * and the other categories are kept. If the stored text is not valid JSON, the exception is
     * caught and nothing is written.
     */
    public void putVouchers(final String category, final JSONArray vouchers) {
        final String dataStr = storage.get("vouchers", null);
        try {
            final JSONObject data;
            if (dataStr == null) {
                data = new JSONObject();
            } else {
                data = new JSONObject(dataStr);
            }
            data.put(category, vouchers);
            storage.self();
            storage.put("vouchers", data.toString());
            storage.reset();
        }
        catch (JSONException ex) { ex.printStackTrace(); }
    }

    /**
     * Exposes the underlying store, so other code can read or write the same keys this class uses.
     */
    public RequestParams getStorage() {
        return storage;
    }

    public void clearProducts() {
        storage.self();
        storage.remove("products");
        storage.reset();
    }

    public void saveRegionals(final JSONArray regionals) {
        storage.self();
        storage.put("regional", regionals.toString());
        storage.reset();
    }

    public void clearRegionals() {
        storage.self();
        storage.remove("regional");
        storage.reset();
    }

    public void clearVouchers() {
        storage.self();
        storage.remove("vouchers");
        storage.reset();
    }

    public void setShowImages(final boolean showImages) {
        prefs.edit().putBoolean("show_images", showImages).apply();
    }

    public void clearVoucherDescriptions() {
        storage.self();
        storage.remove("vouchers_description");
        storage.reset();
    }

    /**
     * Merges the given descriptions into the stored map. Keys in the argument overwrite stored
     * ones, and stored keys not in the argument are kept. If the stored text fails to parse,
     * nothing is written.
     */
    public void saveVoucherDescriptions(final Map<String, String> descriptions) {
        final String dataStr = storage.get("vouchers_description", "{}");
        try {
            final JSONObject data = new JSONObject(dataStr);

            for (final Map.Entry<String, String> entry: descriptions.entrySet()) {
                System.out.println(entry.getKey() + " = " + entry.getValue());
                if (data.has(entry.getKey())) {
                    data.remove(entry.getKey());
                }
                data.put(entry.getKey(), entry.getValue());
            }

            storage.self();
            storage.put("vouchers_description", data.toString());
            storage.reset();
        }
        catch (JSONException e) { e.printStackTrace(); }
    }

    /**
     * Resets the cached array too, so the next getValidators reads storage instead of returning
     * the old value.
     */
    public void clearValidators() {
        validators = null;
        storage.self();
        storage.remove("validators");
        storage.reset();
    }

    /**
     * Cache and preference are updated together, so getToken and getAuthParams see the new value
     * immediately.
     */
    public void setToken(final String token) {
        mToken = token;
        prefs.edit().putString("token", token).apply();
    }

    /**
     * The FCM token and phone number are Base64-encoded from their default-charset bytes and
     * placed in the query as t and e. The registration page opens in an outside viewer, not the
     * in-app web view.
     */
    public void openRegister(final String phoneNumber) {
        final String regId = Base64.encodeToString(getFcmToken().getBytes(), Base64.DEFAULT);
        final String phone = Base64.encodeToString(phoneNumber.getBytes(), Base64.DEFAULT);
        final String url = buildUrl("user/register?t=" + regId + "&e=" + phone);
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(intent);
    }

    /**
     * Cache and preference are updated together, like setToken.
     */
    public void setUsername(final String username) {
        mUsername = username;
        prefs.edit().putString("username", username).apply();
    }

    public void setEmail(final String email) {
        prefs.edit().putString("email", email).apply();
    }

    public void setOtpValue(final String otpValue) {
        prefs.edit().putString("otp_value", otpValue).apply();
    }

    /**
     * Formats in the Indonesian locale and then removes ",00", so a whole amount loses its zero
     * decimals. Amounts with nonzero cents keep them, because only the ",00" text is replaced.
     */
    public String formatCurrency(final double number) {
        return NumberFormat.getCurrencyInstance(new Locale("in", "ID")).format(number).replace(",00", "");
    }

    /**
     * Updates the cached array and the stored JSON text together.
     */
    public void setValidators(final JSONArray validators) {
        this.validators = validators;
        storage.self();
        storage.put("validators", validators.toString());
        storage.reset();
    }

    /**
     * Same joining rule as buildUrl under "/api/v2". For example, "user" and "/user" both give
     * base + "/api/v2/user", and null gives base + "/api/v2".
     */
    public String buildApiUrl(final String path) {
        if (path != null) {
            if (path.startsWith("/")) {
                return baseUrl() + "/api/v2" + path;
            }
            return baseUrl() + "/api/v2/" + path;
        }
        return baseUrl() + "/api/v2";
    }

    /**
     * The redirect is made absolute and then Base64-encoded, while the username and token are
     * inserted as they are. The result goes through buildApiUrl, giving base +
     * "/api/v2/autologin?auth_username=...&auth_token=...&redirect=...".
     */
    public String buildAutoLoginUrl(final String redirect) {
        final String path = "autologin?auth_username=" + getUsername() + "&auth_token=" + getToken() + "&redirect=" + Base64.encodeToString(toAbsoluteUrl(redirect).getBytes(), Base64.DEFAULT);
        return buildApiUrl(path);
    }

    /**
     * Returns an empty list when nothing is stored. Each entry needs id, name, image and
     * labels.provider and labels.voucher; customer_id and customer_id_type are optional. A missing
     * use_phone_number counts as true, and a missing description becomes "". A parse error stops
     * the loop and keeps the items already built.
     */
    public ArrayList<CategoryItem> getProducts() {
        final ArrayList<CategoryItem> result = new ArrayList<>();
        final String productsStr = storage.get("products", null);
        if (productsStr == null) {
            return result;
        }
        try {
            final JSONArray products = new JSONArray(productsStr);

            for (int i = 0; i < products.length(); ++i) {
                final JSONObject product = products.getJSONObject(i);
                final JSONObject labels = product.getJSONObject("labels");

                final CategoryItem item = new CategoryItem();
                item.setId(product.getString("id"));
                item.setName(product.getString("name"));
                item.setImage(product.getString("image"));
                item.setProvider(labels.getString("provider"));
                item.setVoucher(labels.getString("voucher"));
                if (labels.has("customer_id")) {
                    item.setCustomerId(labels.getString("customer_id"));
                }
                if (product.has("customer_id_type")) {
                    item.setCustomerIdType(product.getString("customer_id_type"));
                }
                item.setUsePhoneNumber(!product.has("use_phone_number") || product.getBoolean("use_phone_number"));
                item.setDescription(product.has("description") ? product.getString("description") : "");

                result.add(item);
            }
        }
        catch (JSONException ignored) {  }
        return result;
    }

    /**
     * On a miss, the whole product list is parsed and every product is added to the cache, then
     * null is returned if the id is still absent. An unknown id therefore costs a full parse on
     * every call.
     */
    public CategoryItem getProductById(final String id) {
        if (!cachedProducts.containsKey(id)) {
            final ArrayList<CategoryItem> items = getProducts();
            for (int i = 0; i < items.size(); ++i) {
                final CategoryItem item = items.get(i);
                cachedProducts.put(item.getId(), item);
            }
            if (!cachedProducts.containsKey(id)) {
                return null;
            }
        }
        return cachedProducts.get(id);
    }

    /**
     * Reads the "config" preference as a JSON object and returns the raw org.json value for the
     * key, which can be a String, number, Boolean, JSONObject, JSONArray or JSONObject.NULL.
     * Returns defaultValue when the key is absent or the stored text is not valid JSON.
     */
    public Object getConfig(final String key, final Object defaultValue) {
        try {
            final String configStr = prefs.getString("config", new JSONObject().toString());
            final JSONObject config = new JSONObject(configStr);
            if (config.has(key)) {
                return config.get(key);
            }
        }
        catch (JSONException ignored) {  }
        return defaultValue;
    }

    /**
     * Builds the five authentication parameters: username, token, both app version fields and the
     * FCM token. If the package lookup fails, both version fields are sent as "".
     */
    public Map<String, String> getAuthParams() {
        String versionCode = "";
        String versionName = "";
        try {
            final PackageManager manager = mContext.getPackageManager();
            final PackageInfo packageInfo = manager.getPackageInfo(mContext.getPackageName(), 0);
            versionCode = String.valueOf(packageInfo.versionCode);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

        final Map<String, String> params = new HashMap<>();
        params.put("auth_username", getUsername());
        params.put("auth_token", getToken());
        params.put("app_version_code", versionCode);
        params.put("app_version_name", versionName);
        params.put("app_reg_id", getFcmToken());
        return params;
    }

    /**
     * "" when no FCM token has been stored.
     */
    public String getFcmToken() {
        return prefs.getString("fcm_token", "");
    }

    // Maps a link on the own site to the matching native screen, or null if there is none
    public Intent resolveIntent(final Uri uri) {
        // Compares against the cached mHost. openUrlWithAnimation calls getHost first, so mHost
        // is set on that path. The path is lowercased before matching, while query parameters come
        // from the original URI.
        if (uri.getHost() != null) {
            final String urlHost = uri.getHost().toLowerCase();
            final String host = urlHost.replaceFirst("^www\\.", "");
            // When mHost is still null or the host differs, none of the rules run and null is
            // returned.
            if (host.equals(mHost) && uri.getPath() != null) {
                final String path = uri.getPath().toLowerCase();
                // Rules are checked top to bottom and the first match wins. Most use a prefix
                // test, so for example "/faqs" also opens the FAQ screen.
                if (path.startsWith("/user/login")) {
                    return new Intent(mContext, LoginActivity.class);
                }
                else if (path.startsWith("/user/forgot-password")) {
                    return new Intent(mContext, PasswordActivity.class);
                }
                else if (path.startsWith("/faq")) {
                    return new Intent(mContext, FaqActivity.class);
                }
                else if (path.startsWith("/harga")) {
                    return new Intent(mContext, PriceListActivity.class);
                }
                else if (path.startsWith("/akun/verifikasi")) {
                    return new Intent(mContext, VerificationsActivity.class);
                }
                else if (path.startsWith("/akun/profil")) {
                    return new Intent(mContext, AccountActivity.class);
                }
                else if (path.startsWith("/akun/riwayat-saldo") || path.startsWith("/akun/riwayat_saldo")) {
                    return new Intent(mContext, BalanceActivity.class);
                }
                else if (path.startsWith("/akun/notifikasi")) {
                    return new Intent(mContext, NotificationsActivity.class);
                }
                else if (path.startsWith("/akun/transfer-saldo") || path.startsWith("/akun/transfer_saldo")) {
                    return new Intent(mContext, SendBalanceActivity.class);
                }
                else if (path.equals("/akun/deposit")) {
                    return new Intent(mContext, DepositActivity.class).putExtra("transfer", true);
                }
                else if (path.equals("/akun/riwayat-transaksi") || path.equals("/akun/riwayat_transaksi")) {
                    return new Intent(mContext, TransactionsActivity.class);
                }
                else if (path.startsWith("/akun/pengaturan")) {
                    return new Intent(mContext, SettingsActivity.class);
                }
                else if (path.startsWith("/user/logout")) {
                    return new Intent(mContext, AccountActivity.class);
                }
                else if (path.startsWith("/testimonial")) {
                    return new Intent(mContext, TestimonialActivity.class);
                }
                else if (path.startsWith("/blog")) {
                    // "/blog/my-post" opens the single post with slug "my-post". "/blog",
                    // "/blog/a/b" and any other "/blog" path that fails the pattern open the blog
                    // list.
                    final Matcher matcher = Pattern.compile("^/blog/([-a-z0-9]+)?$").matcher(path);
                    if (matcher.matches()) {
                        return new Intent(mContext, BlogSinglePostActivity.class).putExtra("slug", matcher.group(1));
                    }
                    return new Intent(mContext, BlogActivity.class);
                }
                else if (path.equals("/") || path.equals("/main") || path.equals("/desktop")) {
                    return new Intent(mContext, HomeActivity.class);
                }
                else if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)/([-a-z0-9#]+)?$")) {
                    // The voucher id is the last dash-separated part of the path
                    final String pathWithoutHash = path.replace("#", "");
                    // For example, "/produk/pulsa/telkomsel/paket-10gb-123" splits on "-" into
                    // "/produk/pulsa/telkomsel/paket", "10gb" and "123", so the voucher id is 123.
                    // If the last part is not an integer, the exception is caught and null is
                    // returned.
                    final String[] split = pathWithoutHash.split("-");
                    int voucherId;
                    try {
                        voucherId = Integer.valueOf(split[split.length - 1]);
                        return new Intent(mContext, HomeActivity.class).putExtra("voucher_id", voucherId);
                    }
                    catch (Exception ignored) {  }
                    return null;
                }
                else if (path.matches("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)?$")) {
                    // Dashes in the product key become underscores, e.g. "pulsa-data" becomes
                    // "pulsa_data". An all-digit second part is passed as provider_id, anything
                    // else as provider_slug; "/produk/pulsa/" passes neither.
                    final Matcher matcher = Pattern.compile("^/produk/([-a-z0-9_]+)/([-a-z0-9]+)?$").matcher(path);
                    if (matcher.matches()) {
                        final String phone = uri.getQueryParameter("phone");
                        final String customerId = uri.getQueryParameter("customer_id");
                        final Intent intent = new Intent(mContext, OrderActivity.class);
                        intent.putExtra("id", matcher.group(1).replaceAll("-", "_"));
                        final Pattern regex = Pattern.compile("[0-9]+");
                        // The second group is optional, so it is checked for null before the digit
                        // test. For example, "/produk/pulsa/12" passes provider_id 12 and
                        // "/produk/pulsa/xl" passes provider_slug "xl".
                        if (matcher.group(2) != null && regex.matcher(matcher.group(2)).matches()) {
                            intent.putExtra("provider_id", Integer.parseInt(matcher.group(2)));
                        }
                        else {
                            intent.putExtra("provider_slug", matcher.group(2));
                        }
                        // Phone and customer_id come from the original URI, so their case is kept.
                        // Both are always set, with "" when the query lacks them.
                        intent.putExtra("phone", phone == null ? "" : phone);
                        intent.putExtra("customer_id", customerId == null ? "" : customerId);
                        return intent;
                    }
                }
                else if (path.matches("^/produk/([-a-z0-9_]+)?$")) {
                    // Single-segment form: same extras as above, without a provider. "/produk/" alone
                    // passes no id, and the order screen reports the category as unavailable.
                    final Matcher matcher = Pattern.compile("^/produk/([-a-z0-9_]+)?$").matcher(path);
                    if (matcher.matches()) {
                        final String phone = uri.getQueryParameter("phone");
                        final String customerId = uri.getQueryParameter("customer_id");
                        final Intent intent = new Intent(mContext, OrderActivity.class);
                        // The optional group is null for "/produk/", which is why the dash
                        // replacement is guarded.
                        intent.putExtra("id", matcher.group(1) == null ? null : matcher.group(1).replaceAll("-", "_"));
                        intent.putExtra("phone", phone == null ? "" : phone);
                        intent.putExtra("customer_id", customerId == null ? "" : customerId);
                        return intent;
                    }
                }
                else if (path.matches("^/akun/riwayat[_|-]transaksi/view/([0-9]+)?$")) {
                    // "[_|-]" accepts "_", "|" or "-" between the words. The last path segment is
                    // the transaction id; a missing or out-of-range id gives null, as an unmatched link does.
                    final String[] split = path.split("/");
                    try {
                        // For example, "/akun/riwayat-transaksi/view/15" splits into segments
                        // whose last is "15", giving id 15. For "/akun/riwayat-transaksi/view/",
                        // the trailing empty segment is dropped, the last segment is "view", the
                        // parse fails, and null is returned.
                        return new Intent(mContext, TransactionDetailsActivity.class).putExtra("id", Integer.valueOf(split[split.length - 1]));
                    }
                    catch (NumberFormatException ignored) {  }
                }
            }
        }
        // Reached for URIs with no host, foreign hosts and own-site paths that match no rule.
        return null;
    }

    /**
     * Hands the absolute URL and the animation name to the web view screen as extras.
     */
    private void openInWebView(final String url, final String animation) {
        final Intent intent = new Intent(mContext, WebViewActivity.class);
        intent.putExtra("animation", animation);
        intent.putExtra("url", url);
        mContext.startActivity(intent);
    }

    public long getLastSendFeedback() {
        // Returns 0 when no time has been stored. Only setLastSendFeedback writes this key, and it
        // always writes a decimal string.
        return Long.parseLong(prefs.getString("last_send_feedback", "0"));
    }

    public String getMainPageBgColor() {
        // Null when unset or after setMainPageBgColor(null).
        return prefs.getString("main_page_bgcolor", null);
    }

    public String getMainPage() {
        // Returns the raw JSON text, "[]" when nothing is stored, and leaves parsing to the
        // caller.
        return storage.get("main_page", "[]");
    }

    /**
     * Category prefixes win over the voucher status and are case-sensitive, while the status test
     * ignores case. For example, ("sewa_mobil", "Bayar") gives the rent label, and ("pulsa", "Cek
     * tagihan") gives the cek label. Neither argument may be null.
     */
    public String getButtonLabel(final String categoryKey, final String voucherStatus) {
        if (categoryKey.startsWith("rental") || categoryKey.startsWith("sewa")) {
            return mContext.getString(R.string.rent);
        }
        if (categoryKey.startsWith("donasi")) {
            return mContext.getString(R.string.donation);
        }
        if (voucherStatus.toLowerCase().startsWith("cek")) {
            return mContext.getString(R.string.cek);
        }
        if (voucherStatus.toLowerCase().startsWith("bayar")) {
            return mContext.getString(R.string.bayar);
        }
        return mContext.getString(R.string.buy);
    }


    /**
     * id, name, template, rate, round and disabled are required, and a missing confirm_button
     * counts as true. A parse error stops the loop and returns the methods built so far.
     */
    public ArrayList<PaymentMethod> getPayments() {
        final ArrayList<PaymentMethod> result = new ArrayList<>();

        final String dataStr = storage.get("payments", "[]");
        try {
            final JSONArray data = new JSONArray(dataStr);

            for (int i = 0; i < data.length(); ++i) {
                final JSONObject payment = data.getJSONObject(i);

                final PaymentMethod method = new PaymentMethod();
                method.setId(payment.getString("id"));
                method.setName(payment.getString("name"));
                method.setTemplate(payment.getString("template"));
                method.setRate(payment.getInt("rate"));
                method.setRound(payment.getInt("round"));
                method.setConfirmButton(!payment.has("confirm_button") || payment.getBoolean("confirm_button"));
                method.setDisabled(payment.getBoolean("disabled"));

                result.add(method);
            }
        }
        catch (JSONException ex) { ex.printStackTrace(); }

        return result;
    }

    /**
     * Lazily loaded like getToken: cached after the first read, "" when no PIN is stored.
     */
    public String getPinApp() {
        if (pinApp != null) {
            return pinApp;
        }
        pinApp = prefs.getString("pin_app", "");
        return pinApp;
    }

    public String[] getPrinterPaperSizes() {
        // One fixed paper size is offered.
        return new String[] { "58mm" };
    }

    /**
     * Scans categories in the JSON object's key order and returns the first voucher whose id
     * matches, with the same fields getVouchers fills. Returns null when nothing matches, or when
     * a JSON error occurs before a match, for example a category value that is not an array or a
     * voucher with no "id".
     */
    public ProductModel getVoucherById(final int voucherId) {
        final String dataStr = storage.get("vouchers", "{}");
        try {
            final JSONObject data = new JSONObject(dataStr);
            final Iterator<String> iterator = data.keys();

            while (iterator.hasNext()) {
                final String categoryKey = iterator.next();
                final JSONArray vouchers = data.getJSONArray(categoryKey);

                for (int i = 0; i < vouchers.length(); ++i) {
                    final JSONObject voucher = vouchers.getJSONObject(i);
                    if (voucher.getInt("id") == voucherId) {
                        final ProductModel product = new ProductModel();
                        product.setId(voucher.getInt("id"));
                        product.setCode(voucher.getString("code"));
                        product.setName(voucher.getString("name"));
                        String description = "";
                        if (voucher.has("description")) {
                            description = voucher.getString("description").trim();
                        }
                        product.setDescription(description);
                        product.setImageThumbnail(voucher.getString("image_thumbnail"));
                        product.setPrice(voucher.getInt("price"));
                        product.setPriceStr(voucher.getString("price_str"));
                        product.setShipping(voucher.getInt("shipping"));
                        product.setWeight(voucher.getInt("weight"));
                        product.setMinQty(voucher.getInt("min_qty"));
                        product.setMaxQty(voucher.getInt("max_qty"));
                        product.setCategoryKey(categoryKey);
                        product.setProviderId(voucher.getJSONObject("provider").getInt("id"));
                        product.setProviderName(voucher.getJSONObject("provider").getString("name"));
                        return product;
                    }
                }
            }
        }
        catch (JSONException ignored) {  }
        return null;
    }
}
