/*
 * Opens the order form for one voucher. It first looks the voucher up in the local store. If it is
 * not cached, it fetches it with a product_details request behind a non-cancelable loading dialog
 * and turns the JSON into a ProductModel. The voucher, with the preset customer id and phone, goes
 * to OrderDialog, whose callbacks are forwarded one to one to the ProductOrderListener. The
 * listener also receives every network, server or parsing error as a message.
 */
package com.travel.app.dialog;

import android.app.Activity;

import com.google.android.material.textfield.TextInputEditText;
import com.travel.app.util.ApiClient;
import com.w38s.data.DataStore;
import com.w38s.data.ProductModel;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quick-order dialog for one voucher, built through ProductOrderBuilder. The voucher comes from
 * the cached vouchers or from product_details; the order then runs through OrderDialog, whose
 * callbacks go to the listener.
 */
public class ProductOrderDialog {

    /**
     * Callbacks the caller supplies: the two contact picks hand over the text field to fill,
     * onMessage reports any error text, and onOrderCreated gives the new transaction id.
     */
    public interface ProductOrderListener {
        void onCustomerContactPick(TextInputEditText customerId);

        void onMessage(String message);

        void onPhoneContactPick(TextInputEditText phoneNumber);

        void onOrderCreated(int transactionId);
    }

    final Activity activity;
    int voucherId;
    String customerId;
    String phoneNumber;
    ProductOrderListener listener;

    /**
     * Package-private, so dialogs are made through ProductOrderBuilder.build; values are copied
     * once, so later builder changes do not reach this dialog.
     */
    ProductOrderDialog(ProductOrderBuilder builder) {
        activity = builder.activity;
        voucherId = builder.voucherId;
        customerId = builder.customerId;
        phoneNumber = builder.phoneNumber;
        listener = builder.listener;
    }

    /**
     * open and startOrder do the same work; either one begins the order.
     */
    public void open() {
        startOrder();
    }

    public void startOrder() {
        final DataStore store = DataStore.getInstance(activity);
        ProductModel voucher = store.getVoucherById(voucherId);
        // A cached voucher skips the network entirely and opens the form at once.
        if (voucher != null) {
            showOrder(voucher);
            return;
        }

        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.loading));
        // The loading dialog cannot be cancelled, so the user waits until the request succeeds or
        // fails; both callbacks dismiss it before doing anything else.
        builder.setCancelable(false);
        final LoadingDialog loading = builder.create();
        loading.show();

        Map<String, String> params = store.getAuthParams();
        // The auth params map is extended with a product_details request keyed by the voucher id,
        // and the reply carries a product_details object in the same response.
        params.put("requests[product_details][id]", String.valueOf(voucherId));
        new ApiClient(activity).request(store.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {
                loading.dismiss();
                listener.onMessage(message);
            }

            @Override
            public void onSuccess(String response) {
                loading.dismiss();
                try {
                    JSONObject json = new JSONObject(response);
                    // There are two levels of success: the top-level flag covers the request as a
                    // whole and product_details has its own flag, each with its own message.
                    if (!json.getBoolean("success")) {
                        listener.onMessage(json.getString("message"));
                        return;
                    }
                    JSONObject details = json.getJSONObject("product_details");
                    if (!details.getBoolean("success")) {
                        listener.onMessage(details.getString("message"));
                        return;
                    }
                    // Every field is read with a getter that throws on a missing key or a wrong
                    // type, so one absent field sends the JSONException message to the listener
                    // and no form opens.
                    JSONObject result = details.getJSONObject("results");
                    ProductModel voucher = new ProductModel();
                    voucher.setId(result.getInt("id"));
                    voucher.setCode(result.getString("code"));
                    voucher.setName(result.getString("name"));
                    voucher.setDescription(result.getString("description"));
                    voucher.setImageThumbnail(result.getString("image_thumbnail"));
                    voucher.setPrice(result.getInt("price"));
                    voucher.setPriceStr(result.getString("price_str"));
                    voucher.setShipping(result.getInt("shipping"));
                    voucher.setWeight(result.getInt("weight"));
                    voucher.setMinQty(result.getInt("min_qty"));
                    voucher.setMaxQty(result.getInt("max_qty"));
                    voucher.setProductId(result.getString("product_id"));
                    // provider is a nested object that supplies both the id and the name.
                    voucher.setProviderId(result.getJSONObject("provider").getInt("id"));
                    voucher.setProviderName(result.getJSONObject("provider").getString("name"));
                    showOrder(voucher);
                } catch (JSONException e) {
                    listener.onMessage(e.getMessage());
                }
            }
        });
    }

    /**
     * Builds the form from the voucher and uses its description as the form's description;
     * customer id and phone are prefilled and stay null when the builder did not set them.
     */
    private void showOrder(ProductModel voucher) {
        OrderDialog dialog = new OrderDialog(activity);
        dialog.setVoucher(voucher);
        dialog.setDescription(voucher.getDescription());
        dialog.setPresetCustomerId(customerId);
        dialog.setPresetPhone(phoneNumber);
        dialog.setListener(new OrderDialog.OrderListener() {
            @Override
            public void onCustomerIdIconClick(TextInputEditText editText) {
                listener.onCustomerContactPick(editText);
            }

            @Override
            public void onPhoneIconClick(TextInputEditText editText) {
                listener.onPhoneContactPick(editText);
            }

            @Override
            public void onOrderCreated(int transactionId) {
                listener.onOrderCreated(transactionId);
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }
        });
        dialog.show();
    }

    /**
     * Collects the options for one order dialog. Only the activity is needed up front, and every
     * setter returns the builder so calls can be chained.
     */
    public static class ProductOrderBuilder {
        final Activity activity;
        int voucherId;
        String productCode;
        String customerId;
        String phoneNumber;
        ProductOrderListener listener;

        public ProductOrderBuilder(Activity activity) {
            this.activity = activity;
        }

        public ProductOrderBuilder setVoucherId(int voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        /**
         * Writes the same voucherId field as setVoucherId, so whichever of the two is called last
         * wins.
         */
        public ProductOrderBuilder setProductId(int voucherId) {
            this.voucherId = voucherId;
            return this;
        }

        public ProductOrderBuilder setVoucherProductCode(String productCode) {
            this.productCode = productCode;
            return this;
        }

        public ProductOrderBuilder setCustomerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public ProductOrderBuilder setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public ProductOrderBuilder setListener(ProductOrderListener listener) {
            this.listener = listener;
            return this;
        }

        public ProductOrderDialog build() {
            return new ProductOrderDialog(this);
        }
    }
}
