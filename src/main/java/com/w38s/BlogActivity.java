/*
 * Shows the list of blog posts. On create it requests the blog dataset, fills a BlogAdapter with
 * the category options and then the posts, and only then attaches the adapter to the RecyclerView.
 * A failure reported by the server shows an error that closes the activity, while network and
 * parsing errors show one that leaves it open.
 */
package com.w38s;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.travel.app.dialog.ErrorDialog;
import com.travel.app.ui.BlogAdapter;
import com.travel.app.util.ApiClient;
import com.w38s.data.BlogPost;
import com.w38s.data.Option;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The blog's posts, from the "blog" dataset with its categories.
 */
public class BlogActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blog_activity);

        // The up arrow ends the activity through onSupportNavigateUp.
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final BlogAdapter adapter = new BlogAdapter();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // preferences and activity come from BaseActivity; the auth params map gets one request
        // entry naming the blog dataset.
        Map<String, String> params = preferences.getAuthParams();
        params.put("requests[0]", "blog");
        new ApiClient(this).request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (!json.getBoolean("success")) {
                        // forceClose is true, so closing this error also finishes the activity,
                        // which has nothing to show.
                        ErrorDialog.showError(activity, json.getString("message"), true);
                        return;
                    }
                    JSONArray categories = json.getJSONObject("blog").getJSONArray("categories");
                    ArrayList<Option> options = new ArrayList<>();
                    for (int i = 0; i < categories.length(); i++) {
                        Option option = new Option();
                        option.setId(categories.getJSONObject(i).getInt("id"));
                        option.setName(categories.getJSONObject(i).getString("name"));
                        options.add(option);
                    }
                    // Categories are set before any post is added, so the adapter already holds
                    // them when the posts arrive.
                    adapter.setCategories(options);
                    JSONArray posts = json.getJSONObject("blog").getJSONArray("results");
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject postJson = posts.getJSONObject(i);
                        BlogPost post = new BlogPost();
                        post.setId(postJson.getInt("id"));
                        post.setTitle(postJson.getString("title"));
                        post.setAuthor(postJson.getString("author"));
                        post.setDate(postJson.getString("date"));
                        post.setImage(postJson.getString("image"));
                        // Category ids are kept as strings read with getString, even when the JSON
                        // holds them as numbers.
                        ArrayList<String> ids = new ArrayList<>();
                        JSONArray idsJson = postJson.getJSONArray("category_ids");
                        for (int j = 0; j < idsJson.length(); j++) {
                            ids.add(idsJson.getString(j));
                        }
                        post.setCategoryIds(ids);
                        post.setTotalComments(postJson.getInt("total_comments"));
                        adapter.addItem(post);
                    }
                    // The adapter is attached only after every post has parsed; if one field
                    // throws, no list appears and only the error is shown.
                    recyclerView.setAdapter(adapter);
                } catch (JSONException e) {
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
        // finish returns to whichever screen started this one.
        finish();
        return true;
    }
}
