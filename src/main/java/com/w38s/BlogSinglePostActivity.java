package com.w38s;

public class BlogSinglePostActivity extends BaseActivity {
}
