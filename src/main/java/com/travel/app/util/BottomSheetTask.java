/*
 * Builds and shows a bottom sheet dialog that holds a title and caller-supplied HTML rendered in a
 * WebView. It inflates views and shows a dialog, so it must run on the UI thread, which is why
 * WebAppBridge posts it through runOnUiThread. BottomSheetShowListener and CloseButtonListener
 * then finish the sheet using this task's fields.
 */
package com.travel.app.util;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.traveldata.android.R;

class BottomSheetTask implements Runnable
{
    final WebAppBridge bridge;
    final String title;
    final String content;
    final boolean cancelable;

    BottomSheetTask (WebAppBridge bridge, String title, String content, boolean cancelable) {
        this.bridge = bridge;
        this.title = title;
        this.content = content;
        this.cancelable = cancelable;
    }

    @Override
    public void run () {
        final View view = View.inflate(bridge.activity, R.layout.webapp_bottomsheetdialog, null);
        final ImageButton button = view.findViewById(R.id.close);
        ((TextView) view.findViewById(R.id.title)).setText(title);
        WebView wv = view.findViewById(R.id.webView);
        // Returning true for every URL means link taps inside the sheet never navigate the WebView
        // away from the supplied content.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        // The content is wrapped in a fixed HTML shell that carries a viewport, a stylesheet and a
        // font face, and the content string is inserted as-is between the body tags.
        String data = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\"/><link rel=\"stylesheet\" href=\"https://stackpath.bootstrapcdn.com/bootstrap/3.4.1/css/bootstrap.min.css\" integrity=\"sha384-HSMxcRTRxnN+Bdg0JdbxYKrThecOKuH5zCYotlSAcp1+c8xmyTe9GYg1l9a69psu\" crossorigin=\"anonymous\"><style type=\"text/css\">@font-face{font-family: 'AvenirNextRoundedStd-Demi'; src: url('file:///android_asset/fonts/AvenirNextRoundedStd-Demi.ttf');}body{font-family: 'AvenirNextRoundedStd-Demi';}</style></head><body>";
        data += content;
        data += "</body></html>";
        // Loading with the asset folder as the base URL lets relative references in the content
        // point into the app's assets; empty content still yields an empty page.
        wv.loadDataWithBaseURL("file:///android_asset/", data, "text/html", "UTF-8", null);
        BottomSheetDialog dialog = new BottomSheetDialog(bridge.activity);
        dialog.setCancelable(cancelable);
        dialog.setContentView(view);
        dialog.setOnShowListener(new BottomSheetShowListener(this, view, button));
        dialog.show();
    }
}
