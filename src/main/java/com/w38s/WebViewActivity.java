/*
 * Shows pages from the app's own host in a WebView and sends every other destination to external
 * apps. onCreate wraps the "url" extra in an auto-login URL, and WebClient sends each later
 * navigation through handleUri, which either opens it externally, maps it to a native screen
 * through preferences.resolveIntent, or lets the WebView load it. Page script can call the "w38s"
 * bridge to ask for a date, a contact's number or a scanned barcode for an element id. That id is
 * held in pendingInputId until the answer is injected into the element along with a change event.
 * Request code 3 links the contacts permission and picker results, and code 4 serves both the
 * camera permission and the file chooser result.
 */
package com.w38s;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.zxing.Result;
import com.travel.app.util.CustomToast;
import com.travel.app.util.WebAppBridge;

import id.traveldata.android.R;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    /**
     * Bottom sheet wrapping the barcode scanner. It is dismissed when a navigation starts or a
     * code is read, and dismissal releases the camera.
     */
    BottomSheetDialog scannerSheet;
    Toolbar toolbar;
    ProgressBar progressBar;
    LinearLayout errorLayout;
    WebView webView;
    String homeHost;
    /**
     * Non-null only while a scanner sheet is alive. The dismiss listener clears it, so onResume
     * and onPause touch the camera only while scanning.
     */
    ZXingScannerView scanner;
    /**
     * The "animation" extra: "l2r" selects the slide transitions on entry and exit, and any other
     * value or none disables transitions.
     */
    String animation;

    /**
     * Reset at every page start and set by main-frame failures. onPageFinished uses it to decide
     * between showing the page and keeping the error layout.
     */
    boolean hasError = false;
    /**
     * Element id for the latest bridge request. A newer request overwrites it, so only the most
     * recent input receives a result.
     */
    String pendingInputId;
    /**
     * WebView's callback for the open file chooser. It is kept until onActivityResult with code 4
     * hands it the chosen URIs or null, and then cleared.
     */
    ValueCallback<Uri[]> filePathCallback;

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Allows location only for origins on the home host. The final false means the
            // decision is not retained, so the prompt runs again on later requests.
            callback.invoke(origin, origin != null && isHomeUri(Uri.parse(origin)), false);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (request.getOrigin() != null && isHomeUri(request.getOrigin())) {
                    // Grants every resource requested by a home-host origin at once; requests from
                    // any other origin are denied.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Double check that we don't have any existing callbacks
            if (WebViewActivity.this.filePathCallback != null) {
                // Completing the older callback with null settles that pending chooser before the
                // new callback replaces it.
                WebViewActivity.this.filePathCallback.onReceiveValue(null);
                WebViewActivity.this.filePathCallback = null;
            }
            WebViewActivity.this.filePathCallback = filePathCallback;

            // createIntent builds the picker intent from the page's accept types and multiple
            // flag; the result arrives in onActivityResult with code 4.
            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, 4);
            } catch (ActivityNotFoundException e) {
                // With no app to handle the intent, the callback is dropped and false tells the
                // WebView this method will not call it.
                WebViewActivity.this.filePathCallback = null;
                return false;
            }
            return true;
        }
    }

    private class JsInterface extends WebAppBridge {

        JsInterface(Activity activity) {
            super(activity);
        }

        @JavascriptInterface
        public void showCalendar(final String inputId) {
            pendingInputId = inputId;

            runOnUiThread(new Runnable() {
                public void run() {
                    final CalendarView calendarView = new CalendarView(WebViewActivity.this.activity);
                    final Dialog calendarDialog = new MaterialAlertDialogBuilder(WebViewActivity.this.activity)
                            .setView(calendarView)
                            .create();
                    calendarDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(final DialogInterface dialog) {
                            calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                                @Override
                                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                                    // CalendarView months are zero-based, so 1 is added, and
                                    // single-digit parts get a leading zero to form dd-MM-yyyy.
                                    // For example, day 7 of month index 8 becomes "07-09-"
                                    // followed by the year.
                                    String newDay = String.valueOf(dayOfMonth);
                                    String newMonth = String.valueOf(month + 1);
                                    String newYear = String.valueOf(year);
                                    String result = (newDay.length() == 1 ? "0" + newDay : newDay)
                                            + "-" + (newMonth.length() == 1 ? "0" + newMonth : newMonth)
                                            + "-" + newYear;
                                    // Dispatching a change event lets the page's own listeners
                                    // react as if the user had typed the value. The dialog closes
                                    // on the first date change, so a single tap both picks the
                                    // date and dismisses it.
                                    webView.loadUrl("javascript:(function(){" +
                                            "var e = document.getElementById('" + pendingInputId + "'); " +
                                            "e.value = '" + result + "';" +
                                            "e.dispatchEvent(new Event('change'));" +
                                            "})()");
                                    dialog.dismiss();
                                }
                            });
                        }
                    });
                    calendarDialog.show();
                }
            });
        }

        @JavascriptInterface
        public void scanBarcode(String inputId) {
            pendingInputId = inputId;
            // Runtime permission checks apply only from API 23; older devices hold manifest
            // permissions from install, so the scanner opens directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without camera permission the request uses code 4, and
                // onRequestPermissionsResult opens the scanner once access is granted.
                if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted - ask for permission
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 4);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            showScanner();
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        showScanner();
                    }
                });
            }
        }

        @JavascriptInterface
        public void pickContact(String inputId) {
            pendingInputId = inputId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Without contacts permission the request uses code 3, and
                // onRequestPermissionsResult opens the picker once access is granted.
                if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted - ask permission
                    requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 3);
                } else {
                    openContactPicker();
                }
            } else {
                openContactPicker();
            }
        }
    }

    private class WebClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // A failed main frame shows the app name instead of the title of the error page.
            if (hasError)
                toolbar.setTitle(getString(R.string.app_name));
            else
                toolbar.setTitle(view.getTitle());
            hideLoading();
            // Only a clean load hides the error layout and brings the WebView back, for example
            // after Refresh succeeds following a failure.
            if (!hasError && errorLayout.getVisibility() == View.VISIBLE) {
                errorLayout.setVisibility(View.GONE);
            }
            if (!hasError && webView.getVisibility() == View.GONE) {
                webView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clearing here keeps an earlier failure from marking a new load as failed.
            hasError = false;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failed subresources such as images or scripts are ignored; only the main document
            // replaces the page with errorLayout.
            if (!request.isForMainFrame()) return;
            hasError = true;
            webView.setVisibility(View.GONE);
            TextView messageView = findViewById(R.id.message);
            // WebResourceError descriptions are read only on API 23 and above; earlier versions
            // show the generic message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                messageView.setText(error.getDescription().toString());
            } else {
                messageView.setText(getString(R.string.webview_error_message));
            }
            errorLayout.setVisibility(View.VISIBLE);
            hideLoading();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP error statuses on the main document always show the generic message, with no
            // server text.
            if (!request.isForMainFrame()) return;
            hasError = true;
            webView.setVisibility(View.GONE);
            TextView messageView = findViewById(R.id.message);
            messageView.setText(getString(R.string.webview_error_message));
            errorLayout.setVisibility(View.VISIBLE);
            hideLoading();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The indeterminate state doubles as the busy flag checked by the Refresh button, and
            // hideLoading clears it.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            if (scannerSheet != null) {
                scannerSheet.dismiss();
            }
            // True means handleUri dealt with the URL and the WebView will not load it; false lets
            // the WebView load the page itself.
            return handleUri(request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Used below API 24. Unlike the overload above, it neither shows progress nor closes
            // the scanner sheet.
            return handleUri(Uri.parse(url));
        }
    }

    private void openContactPicker() {
        // Picks from the phone-number table, so the returned URI ends with a Phone row _ID that
        // onActivityResult queries by.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 3);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(String url) {
        webView.setWebViewClient(new WebClient());

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Replaces the whole user-agent string, so servers receive only this literal value.
        webSettings.setUserAgentString("WebView");
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // Makes the bridge visible to page script as window.w38s.
        webView.addJavascriptInterface(new JsInterface(this), "w38s");
        webView.setDownloadListener(new DownloadListener() {

            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // A download leaves the page by going back in history or closing, then hands the
                // URL to an external app through ACTION_VIEW.
                hideLoading();
                onBackPressed();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        webView.setWebChromeClient(new ChromeClient());

        webView.loadUrl(url);

        findViewById(R.id.buttonRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh is refused while a navigation started from shouldOverrideUrlLoading has
                // not finished, and a please-wait toast is shown instead.
                if (progressBar.isIndeterminate()) {
                    CustomToast.makeToast(activity, getResources().getString(R.string.please_wait_), Toast.LENGTH_SHORT, CustomToast.TYPE_INFO).show();
                } else {
                    webView.reload();
                }
            }
        });
    }

    private boolean handleUri(Uri uri) {
        String host = uri.getHost();

        if (host == null) {
            openExternally(uri);

            return true;
        }

        if (host.toLowerCase().replaceFirst("^www\\.", "").equals(homeHost)) {
            if (uri.getPath() == null) {
                onBackPressed();
                startActivity(new Intent(activity, HomeActivity.class));

                return true;
            } else {
                Intent intent = preferences.resolveIntent(uri);
                if (intent != null) {
                    activity.startActivity(intent);
                    finish();

                    return true;
                }
            }
        } else {
            openExternally(uri);

            return true;
        }

        // Reached only for home-host paths with no native mapping, so the WebView loads them in
        // place.
        return false;
    }

    private boolean isHomeUri(Uri uri) {
        // Applies the same host normalization as handleUri but tolerates a null on either side; it
        // is used for the geolocation and media permission checks.
        String host = uri.getHost();
        return host != null && homeHost != null
                && host.toLowerCase().replaceFirst("^www\\.", "").equals(homeHost);
    }

    private void openExternally(Uri uri) {
        // Going back first means the WebView steps back one page, or this activity closes when no
        // history is left, before the target opens in another app.
        onBackPressed();

        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    private void hideLoading() {
        // Clearing the indeterminate flag here is what allows Refresh again.
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_activity);

        animation = getIntent().getStringExtra("animation");
        if (animation != null && animation.equals("l2r")) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            overridePendingTransition(0, 0);
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.progressBar);

        homeHost = preferences.getHost();

        CookieManager cookieManager = CookieManager.getInstance();
        // Every launch starts with no cookies, so the page session comes from the auto-login URL
        // loaded below.
        cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {

            }
        });
        cookieManager.setAcceptCookie(true);

        webView = findViewById(R.id.webView);
        errorLayout = findViewById(R.id.errorLayout);

        final String url = getIntent().getStringExtra("url");
        // With no "url" extra, the screen closes straight away.
        if (url == null) {
            onBackPressed();
        } else {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host == null) {
                openExternally(uri);
            } else {
                if (host.toLowerCase().replaceFirst("^www\\.", "").equals(homeHost)) {
                    // The case-insensitive "/api/v2/autologin" check stops an already wrapped URL
                    // from being wrapped a second time by buildAutoLoginUrl.
                    setupWebView((uri.getPath() != null && uri.getPath().toLowerCase().contains("/api/v2/autologin"))
                            ? url
                            : preferences.buildAutoLoginUrl(url));
                } else {
                    openExternally(uri);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first. Only from the first page does the activity close,
        // using the reverse slide when "l2r" was requested.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            if (animation != null && animation.equals("l2r")) {
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            } else {
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 reloads the page only when the launched activity returned RESULT_OK.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                webView.reload();
            }
        } else if (requestCode == 3) { // contact picker
            if (resultCode == RESULT_OK && pendingInputId != null) {
                Uri contactData = data.getData();
                if (contactData == null) return;
                // The picked URI's last segment is the Phone _ID, and it is the only selection
                // argument in the NUMBER lookup.
                String id = contactData.getLastPathSegment();
                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, ContactsContract.CommonDataKinds.Phone._ID + "=?", new String[]{id}, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        int phoneIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        String number = cursor.getString(phoneIdx);
                        // The number is normalized before injection, so the page receives a
                        // local-format number.
                        number = normalizePhone(number);
                        webView.loadUrl("javascript:(function(){" +
                                "var e = document.getElementById('" + pendingInputId + "'); " +
                                "e.value = '" + number + "';" +
                                "e.dispatchEvent(new Event('change'));" +
                                "})()");
                    }
                    // The cursor is closed whether or not a matching row was found.
                    cursor.close();
                }
            }
        } else if (requestCode == 4) { // file chooser
            // A result with no pending callback, for example after a chooser failed to start, is
            // ignored.
            if (filePathCallback == null) return;

            Uri[] output = null;
            // Multi-selection arrives through ClipData, and a single pick through getData. A
            // cancel or empty result passes null, which WebView treats as no files chosen.
            if (data != null && resultCode == RESULT_OK) {
                if (data.getClipData() != null) {
                    output = new Uri[data.getClipData().getItemCount()];
                    for (int i = 0; i < output.length; i++) {
                        output[i] = data.getClipData().getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    output = new Uri[]{data.getData()};
                }
            }
            filePathCallback.onReceiveValue(output);
            filePathCallback = null;
        }
    }

    public String normalizePhone(String number) {
        // Keeps only digits and dots. A leading "628" then becomes "08": for example "+62
        // 812-3456" becomes "628123456", which becomes "08123456". An empty string is returned
        // unchanged.
        if (!number.isEmpty()) {
            number = number.replaceAll("[^\\d.]", "");
            // Replace the 62 country code with the local 0 prefix
            if (number.length() >= 3 && number.startsWith("628")) {
                number = "08" + number.substring(3);
            }
        }

        return number;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A grant continues the flow the request code belongs to: 3 opens the contact picker and 4
        // opens the scanner. A denial does nothing, and pendingInputId keeps its value.
        if (requestCode == 3) { // contact picker
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openContactPicker();
            }
        } else if (requestCode == 4) { // scan barcode
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // showScanner must run in UI thread
                runOnUiThread(new Runnable() {
                    public void run() {
                        showScanner();
                    }
                });
            }
        }
    }

    /**
     * The peek height is set to the full screen height so the sheet opens fully expanded. The
     * camera starts only after the sheet is shown and the result handler is attached.
     */
    public void showScanner() {
        View view = View.inflate(activity, R.layout.barcode_scanner, null);
        scanner = new ZXingScannerView(activity);
        ViewGroup frameLayout = view.findViewById(R.id.content_frame);
        frameLayout.addView(scanner);
        scannerSheet = new BottomSheetDialog(activity);
        scannerSheet.setContentView(view);
        scannerSheet.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    BottomSheetBehavior.from(bottomSheet).setPeekHeight(metrics.heightPixels);

                    scanner.setResultHandler(WebViewActivity.this);
                    scanner.startCamera();
                }
            }
        });
        scannerSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing scanner here makes later onResume and onPause calls skip the camera.
                if (scanner != null) {
                    scanner.stopCamera();
                    scanner = null;
                }
            }
        });
        scannerSheet.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // While the sheet stays open, the camera is released on pause and restarted on resume.
        if (scanner != null) {
            scanner.setResultHandler(this);
            scanner.startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (scanner != null) {
            scanner.stopCamera();
        }
    }

    @Override
    public void handleResult(Result result) {
        String resultText = result.getText();

        // JSONObject.quote yields a quoted, escaped string literal, so scanned text cannot break
        // out of the injected script. Dismissing the sheet afterwards stops the camera.
        webView.loadUrl("javascript:(function(){" +
                "var e = document.getElementById('" + pendingInputId + "'); " +
                "e.value = " + JSONObject.quote(resultText) + ";" +
                "e.dispatchEvent(new Event('change'));" +
                "})()");
        if (scannerSheet != null) {
            scannerSheet.dismiss();
        }
    }
}
