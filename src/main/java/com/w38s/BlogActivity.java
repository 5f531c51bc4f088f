package com.w38s;

public class BlogActivity extends BaseActivity {
}
