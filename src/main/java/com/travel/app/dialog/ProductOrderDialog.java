package com.travel.app.dialog;

import android.app.Activity;

import com.google.android.material.textfield.TextInputEditText;

/**
 * The quick-order dialog for one voucher, built through ProductOrderBuilder.
 */
public class ProductOrderDialog {

    public interface ProductOrderListener {
        void onCustomerContactPick(TextInputEditText customerId);

        void onSuggestionPicked(String message);

        void onPhoneContactPick(TextInputEditText phoneNumber);

        void onPaymentMethodPick(int transactionId);
    }

    final Activity activity;
    int voucherId;
    String productCode;
    String customerId = "";
    String phoneNumber = "";
    ProductOrderListener listener;

    ProductOrderDialog(ProductOrderBuilder builder) {
        activity = builder.activity;
        voucherId = builder.voucherId;
        productCode = builder.productCode;
        customerId = builder.customerId;
        phoneNumber = builder.phoneNumber;
        listener = builder.listener;
    }

    public void open() {
    }

    public void startOrder() {
    }

    public static class ProductOrderBuilder {
        final Activity activity;
        int voucherId;
        String productCode;
        String customerId = "";
        String phoneNumber = "";
        ProductOrderListener listener;

        public ProductOrderBuilder(Activity activity) {
            this.activity = activity;
        }

        public ProductOrderBuilder setVoucherId(int voucherId) {
            this.voucherId = voucherId;
            return this;
        }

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
