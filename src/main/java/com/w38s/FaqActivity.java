/*
 * Fetches FAQ entries from the server and shows them in an expandable list. loadFaqs posts the
 * auth params plus requests[0]=faqs to the "get" endpoint behind a non-cancellable loading dialog.
 * It reads faqs.results as objects with id, title and content and hands the resulting FaqItem list
 * to FaqAdapter, and every failure goes through showMessage.
 */
package com.w38s;

import android.os.Bundle;
import android.widget.ExpandableListView;


import com.travel.app.dialog.ErrorDialog;
import com.travel.app.ui.FaqAdapter;
import com.travel.app.util.ApiClient;
import com.w38s.data.DataStore;
import com.w38s.data.FaqItem;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        loadFaqs();
    }

    private void loadFaqs() {
        DataStore preferences = DataStore.getInstance(activity);
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(getString(R.string.loading));
        builder.setCancelable(false);
        final LoadingDialog loading = builder.create();
        loading.show();

        Map<String, String> params = preferences.getAuthParams();
        // Asks the generic get endpoint for the faqs collection; the response nests its answer
        // under that same key.
        params.put("requests[0]", "faqs");

        new ApiClient(this).request(
                preferences.buildApiUrl("get"),
                params,
                new ApiClient.ResponseCallback() {
                    @Override
                    public void onError(String error) {
                        loading.dismiss();
                        showMessage(error, false);
                    }

                    @Override
                    public void onSuccess(String result) {
                        loading.dismiss();
                        try {
                            JSONObject response = new JSONObject(result);
                            if (response.getBoolean("success")) {
                                ArrayList<FaqItem> data = new ArrayList<>();

                                JSONArray faqs = response.getJSONObject("faqs")
                                        .getJSONArray("results");

                                // An entry missing id, title or content throws here. The catch
                                // below then reports it, and no adapter is set, so a partial list
                                // is never shown.
                                for (int i = 0; i < faqs.length(); i++) {
                                    JSONObject faqJson = faqs.getJSONObject(i);
                                    FaqItem item = new FaqItem();
                                    item.setId(faqJson.getInt("id"));
                                    item.setTitle(faqJson.getString("title"));
                                    item.setContent(faqJson.getString("content"));

                                    data.add(item);
                                }

                                FaqAdapter adapter = new FaqAdapter(data);
                                ExpandableListView expandableListView = findViewById(R.id.expandableListView);
                                expandableListView.setAdapter(adapter);
                            } else {
                                // A server-side failure passes true as forceClose, while network
                                // and parse errors pass false.
                                showMessage(response.getString("message"), true);
                            }
                        } catch (JSONException e) {
                            showMessage(e.getMessage(), false);
                        }
                    }
                });
    }

    /**
     * forceClose goes straight to ErrorDialog.
     */
    private void showMessage(String message, boolean forceClose) {
        ErrorDialog.showError(activity, message, forceClose);
    }

}
