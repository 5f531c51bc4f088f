package com.w38s.settings;

import com.w38s.BaseActivity;

public class SecurityActivity extends BaseActivity {
}
