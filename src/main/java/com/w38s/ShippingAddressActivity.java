package com.w38s;

public class ShippingAddressActivity extends BaseActivity {
}
