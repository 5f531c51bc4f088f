/*
 * Shows one blog post fetched from the API. onCreate puts the title passed in the intent on screen
 * at once, then sends a single request keyed by slug when a slug extra exists and by numeric id
 * otherwise. The success callback unwraps the reply, reports any failure through ErrorDialog, and
 * otherwise replaces the title, the author line and the HTML body.
 */
package com.w38s;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;


import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One blog post, asked for by its id (from the list or a web page) or its slug (from a link).
 */
public class BlogSinglePostActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_single_post_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TextView title = findViewById(R.id.title);
        final TextView info = findViewById(R.id.info);
        final TextView content = findViewById(R.id.content);
        // The title extra shows while the request runs and is overwritten by the server title on
        // success; with no extra the view starts empty.
        title.setText(getIntent().getStringExtra("title"));

        Map<String, String> params = preferences.getAuthParams();
        String slug = getIntent().getStringExtra("slug");
        // The slug wins: when both extras are present, only the slug is sent. A missing id extra
        // sends "0".
        if (slug != null) {
            params.put("requests[blog_post][slug]", slug);
        } else {
            params.put("requests[blog_post][id]", String.valueOf(getIntent().getIntExtra("id", 0)));
        }
        // One call to the "get" URL built by preferences, carrying the auth params plus the single
        // post key.
        new ApiClient(this).request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The reply can be wrapped or bare. If the outer success is true, the post
                    // sits under blog_post, which has its own success flag. If the outer one is
                    // false, the outer object itself is tested next, so its message is shown.
                    JSONObject post = json.getBoolean("success") ? json.getJSONObject("blog_post") : json;
                    if (!post.getBoolean("success")) {
                        ErrorDialog.showError(activity, post.getString("message"), true);
                        return;
                    }
                    post = post.getJSONObject("results");
                    title.setText(post.getString("title"));
                    // For example, author "Admin" and date "D" give "Admin · D".
                    info.setText(post.getString("author") + " · " + post.getString("date"));
                    content.setText(Html.fromHtml(post.getString("content")));
                } catch (JSONException e) {
                    // A missing key or a reply that is not JSON ends here and shows the parser's
                    // message.
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                ErrorDialog.showError(activity, error, false);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes this screen rather than navigating to a parent activity.
        finish();
        return true;
    }
}
