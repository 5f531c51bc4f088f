package com.w38s.settings;

import com.w38s.BaseActivity;

public class PrintReceiptActivity extends BaseActivity {
}
