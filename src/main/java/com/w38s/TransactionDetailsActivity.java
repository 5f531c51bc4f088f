/*
 * Shows one transaction, fetched by the id in the launch intent, and lets the user pay, cancel,
 * print or share it. onCreate posts loadTransaction, which sends one batched request, fills the
 * account, transaction, receipt and map fields, and on the first load calls populateViews; later
 * quiet reloads from scheduleRefresh only poll and relaunch the screen once the status leaves
 * in-process or bank transfer. Printing goes connectPrinter, showDeviceDialog, then
 * DialogShowListener and its helpers, with writePrintReceipt producing the bytes. Sharing goes
 * showShareDialog, ShareActivity, then onActivityResult and shareImage.
 */
package com.w38s;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.data.Account;
import com.w38s.data.CategoryItem;
import com.w38s.data.CourierInfo;
import com.w38s.data.ProductModel;
import com.w38s.data.Receipt;
import com.w38s.data.ShippingAddress;
import com.w38s.data.Testimonial;
import com.w38s.data.Transaction;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.dialog.OrderDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.BluetoothPrinter;
import com.travel.app.util.BluetoothPrinter.PrinterCommands;
import com.travel.app.util.CustomToast;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionDetailsActivity extends ContactPickerActivity {

    /**
     * Set only when the response has ppob_product; if present, populateViews shows the pay button
     * and opens the order dialog at once.
     */
    ProductModel ppobProduct;

    Testimonial testimonial;

    Account account;
    CategoryItem product;
    /**
     * Null until the first successful load; copyText checks for that, and populateViews and
     * scheduleRefresh need it set.
     */
    Transaction transaction;
    /**
     * Built on each load, either from the server's receipt or from transaction fields, and used by
     * both printing and the share preview.
     */
    Receipt receipt;

    /**
     * Set by DialogShowListener from the print dialog's positive button; enabled only while a
     * socket is connected.
     */
    Button printButton;
    /**
     * Both come from the latest print dialog and are null before the first one; deviceLayout is
     * also nulled on cancel, so printer callbacks null-check them.
     */
    ProgressBar progressBar;
    TextInputLayout deviceLayout;
    LinearLayout detailsLayout;
    LinearLayout footerLayout;
    /**
     * Sections shown in the details card, each built by buildContentView.
     */
    JSONArray contentDetails;

    /**
     * Each map is created only when the response carries its key and stays null otherwise, which
     * populateViews checks before use.
     */
    ArrayMap<String, String> bankAccount;
    ArrayMap<String, String> summary;
    ArrayMap<String, String> buttonAction;

    String waCs;
    String pageTitle;

    /**
     * True once the first scheduled poll runs; from then on loadTransaction shows no dialog, toast
     * or error and never calls populateViews.
     */
    boolean backgroundRefresh = false;

    /** Runs the pending background reload; onDestroy drops it. */
    final Handler refreshHandler = new Handler();

    /**
     * Set in onCreateOptionsMenu; populateViews adds the print item to it.
     */
    Menu menu;

    BluetoothPrinter printer;
    /**
     * Null until onConnected stores it and reset to null by onConnecting; print code checks it to
     * decide whether printing is possible.
     */
    BluetoothSocket socket;

    /**
     * Text that replaces {HARGA} in receipt rows; kept between print dialogs, reset to the amount
     * by showShareDialog.
     */
    String price;

    String recaptchaKey;

    /**
     * Stays true unless the response carries print_logo; passed on to ShareActivity.
     */
    boolean printLogo = true;

    /**
     * Created only when product_choices has at least one item.
     */
    OrderDialog.ProductChoices productChoices;
    ApiClient apiClient;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Builds the page from the fields set by loadTransaction, so it must only run after
     * transaction is assigned. The footer follows exactly one branch, tried in this order: PPOB,
     * bank transfer, in process, then pending, processing or waiting payment.
     */
    private void populateViews() throws JSONException {
        // A bank transfer whose code is not listed in inAppBankCodes is shown as a web page
        // instead. This screen then closes without building any views, so the bank-transfer branch
        // further down only ever sees listed codes.
        String[] inAppBankCodes = new String[] {"xxx"};
        if (transaction.isBankTransfer() && !Arrays.asList(inAppBankCodes).contains(transaction.getCode())) {
            preferences.openUrl(preferences.buildUrl("akun/riwayat-transaksi/view/" + transaction.getId() + "/webview"));
            finish();
            return;
        }

        if (summary != null) {
            TextView title = findViewById(R.id.title);
            TextView message = findViewById(R.id.message);

            title.setText(summary.get("title"));
            String titleColor = summary.get("title_color");
            // Color.parseColor throws IllegalArgumentException for a color text it does not
            // accept, so title_color must be in a form it parses.
            if (titleColor != null && !titleColor.isEmpty()) {
                title.setTextColor(ColorStateList.valueOf(Color.parseColor(titleColor)));
            }
            // Server HTML is rendered with the mode flag on Android N and later and with the older
            // call below it; LinkMovementMethod makes its links tappable.
            message.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(summary.get("message"), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(summary.get("message")));
            message.setMovementMethod(LinkMovementMethod.getInstance());
            ((MaterialCardView) title.getParent().getParent()).setVisibility(View.VISIBLE);
        }

        ((TextView) findViewById(R.id.date)).setText(transaction.getDate());
        ((TextView) findViewById(R.id.payment)).setText(transaction.getPayment());

        // Only the last section is flagged, so only it loses its bottom margin.
        if (contentDetails != null) {
            for (int i = 0; i < contentDetails.length(); i++) {
                detailsLayout.addView(buildContentView(contentDetails.getJSONObject(i), i == contentDetails.length() - 1));
            }
        }

        // The PPOB footer has three exclusive cases: a known product to pay, product choices to
        // pick from, or neither, which shows OK, print and share actions.
        if (transaction.hasPpob()) {
            footerLayout.setVisibility(View.VISIBLE);

            final MaterialButton payButton = findViewById(R.id.ppob);

            // A known product gets a pay button whose label fills {AMOUNT} with the product
            // amount.
            if (ppobProduct != null) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText(getString(R.string.pay_amount_btn).replace("{AMOUNT}", ppobProduct.getAmount()));
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // The order dialog gets a clone, not the ppobProduct field itself.
                            ProductModel product = ppobProduct.clone();
                            OrderDialog orderDialog = new OrderDialog(TransactionDetailsActivity.this);
                            orderDialog.setVoucher(product);
                            orderDialog.setTitle("Rincian Tagihan");
                            orderDialog.setShowDivider(false);
                            // The serial number, when non-empty, is shown instead of the product
                            // description.
                            orderDialog.setDescription(!transaction.getSerialNumber().isEmpty() ? transaction.getSerialNumber() : ppobProduct.getDescription());
                            if (!transaction.getPhone().isEmpty()) {
                                orderDialog.setPhone(transaction.getPhone());
                            }
                            // The customer id is passed only when present, just as the phone is
                            // passed only when non-empty.
                            if (transaction.getCustomerId() != null && !transaction.getCustomerId().isEmpty()) {
                                orderDialog.setCustomerId(transaction.getCustomerId());
                            }
                            orderDialog.setListener(new OrderDialog.OrderListener() {
                                @Override
                                public void onPhoneIconClick(TextInputEditText phoneEdt) {
                                    showContactPicker(phoneEdt);
                                }

                                @Override
                                public void onCustomerIdIconClick(TextInputEditText customerIdEdt) {
                                    showContactPicker(customerIdEdt);
                                }

                                @Override
                                public void onMessage(String message) {
                                    ErrorDialog.showError(activity, message, false);
                                }

                                @Override
                                public void onOrderCreated(int transactionId) {
                                    Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                                    intent.putExtra("id", transactionId);
                                    // The new transaction replaces this screen: finish, then open
                                    // details for the returned id.
                                    finish();
                                    startActivity(intent);
                                }
                            });
                            orderDialog.show();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Clicking in code opens the order dialog as soon as the page is built.
                payButton.performClick();
            } else if (productChoices != null && transaction.hasPpob() && ppobProduct == null) {
                payButton.setVisibility(View.VISIBLE);
                payButton.setText(productChoices.getShowListLabel());
                payButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            productChoices.showDialog();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                // As above, the choices dialog opens right away.
                payButton.performClick();
            } else {
                findViewById(R.id.ok).setVisibility(View.VISIBLE);

                // Needs menu, which is why loadTransaction is posted after the toolbar in
                // onCreate; the item starts the printer flow.
                MenuItem menuItem = menu.add(getString(R.string.print));
                menuItem.setIcon(R.drawable.ic_print_white_24dp);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        connectPrinter();
                        return true;
                    }
                });

                final MaterialButton action = findViewById(R.id.share);

                // A server-sent button opens its URL; without one the button shares the receipt as
                // an image.
                action.setOnClickListener(buttonAction != null ? new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        preferences.openUrl(buttonAction.get("url"));
                    }
                } : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        checkStorageAndShare();
                    }
                });

                if (buttonAction != null) {
                    action.setText(buttonAction.get("title"));
                }

                findViewById(R.id.wa).setVisibility(View.GONE);
            }
        } else if (transaction.isBankTransfer()) {
            // Bank transfer: the amount row toggles the payment body and flips its arrow icon.
            footerLayout.setVisibility(View.VISIBLE);

            final TextView amount = findViewById(R.id.amount);

            amount.setText(transaction.getAmount());
            ((TextView) findViewById(R.id.price)).setText(transaction.getAmount());

            final LinearLayout paymentBody = findViewById(R.id.paymentBody);

            amount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (paymentBody.getVisibility() == View.GONE) {
                        amount.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_up_black_14dp), null);
                        paymentBody.setVisibility(View.VISIBLE);
                    } else {
                        amount.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_down_black_14dp), null);
                        paymentBody.setVisibility(View.GONE);
                    }
                }
            });

            // Without bank_account the account and name rows keep their layout text.
            if (bankAccount != null) {
                ((TextView) findViewById(R.id.account)).setText(bankAccount.get("account"));
                ((TextView) findViewById(R.id.accountName)).setText(bankAccount.get("name"));
            }

            ((TextView) findViewById(R.id.text)).setText("-");
            ((TextView) findViewById(R.id.text2)).setText("-");

            findViewById(R.id.paymentDetails).setVisibility(View.VISIBLE);
            findViewById(R.id.wp).setVisibility(View.VISIBLE);

            // Help is wired only when a support link came back; otherwise this code sets no
            // listener on it.
            if (waCs != null && !waCs.isEmpty()) {
                findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        preferences.openUrl(waCs);
                    }
                });
            }

            findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCancelDialog();
                }
            });

            // Bank transfers and in-process transactions poll again after 5 s. Pending-type states
            // do not poll.
            scheduleRefresh();
        } else if (transaction.isInProcess()) {
            scheduleRefresh();
        } else if (transaction.isPending() || transaction.isProcessing() || transaction.isWaitingPayment()) {
            footerLayout.setVisibility(View.VISIBLE);

            final Button clButton = findViewById(R.id.cl);
            clButton.setVisibility(View.VISIBLE);

            if (waCs != null && !waCs.isEmpty()) {
                clButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        preferences.openUrl(waCs);
                    }
                });
            }
        }

        // Shown only after the page is built; the early return for unlisted bank codes leaves it
        // hidden.
        swipeRefresh.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation, then posts cancel_transaction with the auth params plus the id. The
     * non-cancelable loading dialog is dismissed on every result before it is handled; success
     * toasts and closes the screen, while a failed or unparsable reply shows an error dialog and
     * keeps the screen open.
     */
    private void showCancelDialog() {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(getString(R.string.cancel_transaction))
                .setMessage(getString(R.string.cancel_transaction_message))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(activity);
                        loadingBuilder.setMessage(getString(R.string.processing));
                        loadingBuilder.setCancelable(false);
                        final LoadingDialog loadingDialog = loadingBuilder.create();

                        loadingDialog.show();

                        Map<String, String> params = preferences.getAuthParams();
                        params.put("id", String.valueOf(transaction.getId()));

                        apiClient.request(preferences.buildApiUrl("cancel_transaction"), params, new ApiClient.ResponseCallback() {
                            @Override
                            public void onError(String message) {
                                loadingDialog.dismiss();
                                ErrorDialog.showError(activity, message, false);
                            }

                            @Override
                            public void onSuccess(String response) {
                                loadingDialog.dismiss();

                                try {
                                    JSONObject json = new JSONObject(response);
                                    if (json.getBoolean("success")) {
                                        CustomToast.makeToast(activity, json.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_SUCCESS).show();
                                        finish();
                                    } else {
                                        ErrorDialog.showError(activity, json.getString("message"), false);
                                    }
                                } catch (JSONException e) {
                                    ErrorDialog.showError(activity, e.getMessage(), false);
                                }
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                })
                .show();
    }

    /**
     * Writes the receipt as printer command bytes and returns without flushing or closing, leaving
     * the stream for PrintThread to append its trailer. It runs on PrintThread, so it reads
     * account, receipt and price from a worker thread. Order: reset, header, date, centered title
     * and subtitle, reset, label and value rows, optional serial block, then the receipt footer.
     */
    void writePrintReceipt(OutputStream outputStream, String header) throws IOException {
        outputStream.write(PrinterCommands.RESET);

        outputStream.write(PrinterCommands.HEADER_STYLE);

        // An empty header falls back to the account's default in upper case, the same rule
        // openPrintPreview uses.
        if (header.isEmpty()) {
            header = account.getPrintHeaderDefault().toUpperCase();
        }

        outputStream.write(header.getBytes());
        outputStream.write("\n".getBytes());

        outputStream.write(PrinterCommands.NOTE_STYLE);
        outputStream.write(receipt.getDate().getBytes());

        outputStream.write(PrinterCommands.NORMAL_STYLE);
        outputStream.write("\n\n".getBytes());

        outputStream.write(PrinterCommands.ALIGN_CENTER);
        outputStream.write(PrinterCommands.TITLE_STYLE);

        outputStream.write(receipt.getTitle().getBytes());
        outputStream.write(PrinterCommands.NORMAL_STYLE);

        // The subtitle line is written only when non-empty; the locally built receipt always has
        // an empty one.
        if (!receipt.getSubtitle().isEmpty()) {
            outputStream.write("\n".getBytes());
            outputStream.write(receipt.getSubtitle().getBytes());
        }

        outputStream.write("\n\n".getBytes());

        outputStream.write(PrinterCommands.RESET);

        for (int i = 0; i < receipt.getBody().size(); i++) {
            outputStream.write(formatLabel(receipt.getBody().get(i)[0]).getBytes());
            outputStream.write(" : ".getBytes());

            // price must be set before printing, since String.replace throws NullPointerException
            // on null; PrintClickListener sets it first.
            String wrappedValue = wrapText(receipt.getBody().get(i)[1].replace("{HARGA}", price));

            // Splitting drops the line breaks, so the pieces go out back to back. Each piece spans
            // 32 characters: 12 label + 3 separator + 17 value for the first, 15 indent + 17 for
            // the rest.
            if (wrappedValue.contains("\n")) {
                for (String line : wrappedValue.split("\n")) {
                    outputStream.write(line.getBytes());
                }
            } else {
                outputStream.write(wrappedValue.getBytes());
            }

            outputStream.write("\n".getBytes());
        }

        // The label and value block is left out when the value is empty, as for shipping receipts.
        if (!receipt.getValue().isEmpty()) {
            outputStream.write("\n".getBytes());
            outputStream.write(PrinterCommands.ALIGN_CENTER);
            outputStream.write(receipt.getLabel().getBytes());
            outputStream.write("\n".getBytes());
            outputStream.write(PrinterCommands.VALUE_STYLE);
            outputStream.write(receipt.getValue().getBytes());
            outputStream.write(PrinterCommands.VALUE_STYLE_END);
            outputStream.write("\n".getBytes());
        }

        outputStream.write("\n\n".getBytes());
        outputStream.write(PrinterCommands.ALIGN_CENTER);
        outputStream.write(PrinterCommands.HEADER_STYLE);
        // No line break follows the footer; PrintThread continues right after it.
        outputStream.write(receipt.getFooter().getBytes());
    }

    /**
     * Pads with spaces, then cuts to exactly 12 characters and upper-cases, so labels line up in a
     * column. Any label fits, since the padding alone exceeds 12: "Produk" becomes "PRODUK" plus
     * six spaces, and a 20-character label keeps its first 12.
     */
    private String formatLabel(String label) {
        label = label + "                                                ";
        label = label.substring(0, 12);
        return label.toUpperCase();
    }

    /**
     * Splits a value into 17-character pieces; the first stays unindented, and later ones come
     * from wrapTextIndented, with each remainder trimmed. With 40 characters and no spaces at the
     * cuts: 17, a break, 15 spaces plus 17, a break, then 15 spaces plus the last 6.
     */
    private String wrapText(String text) {
        StringBuilder builder = new StringBuilder();
        if (text.length() > 17) {
            builder.append(text.substring(0, 17));
            builder.append("\n");
            text = wrapTextIndented(text.substring(17).trim());
        }
        return builder.append(text).toString();
    }

    /**
     * Recurses on the remainder, then prefixes 15 spaces to the whole result; the nested call has
     * already indented its own part, so each line gets the indent exactly once.
     */
    private String wrapTextIndented(String text) {
        StringBuilder builder = new StringBuilder();
        if (text.length() > 17) {
            builder.append(text.substring(0, 17));
            builder.append("\n");
            text = wrapTextIndented(text.substring(17).trim());
        }

        return "               ".concat(builder.append(text).toString());
    }

    /**
     * Fetches everything in one POST to the get endpoint and rebuilds the fields from the reply.
     * On a first load any failure toasts and closes the screen; during a background refresh
     * failures return quietly, which also stops polling because no new refresh is scheduled.
     */
    private void loadTransaction(final int transactionId) {
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(activity);
        loadingBuilder.setMessage(getString(R.string.please_wait_));
        loadingBuilder.setCancelable(false);
        final LoadingDialog loadingDialog = loadingBuilder.create();

        // Background refreshes, when backgroundRefresh is true, never show or dismiss the loading
        // dialog.
        if (!backgroundRefresh) {
            loadingDialog.show();
        }

        Map<String, String> params = preferences.getAuthParams();
        // Numbered entries ask for plain results, and keyed entries pass arguments. The reply is
        // read back under the same names, such as account and transaction_details.
        params.put("requests[0]", "recaptcha_key");
        params.put("requests[1]", "account");
        params.put("requests[2]", "print_logo");
        params.put("requests[3]", "payments");
        params.put("requests[testimonial][transaction_id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][id]", String.valueOf(transactionId));
        params.put("requests[transaction_details][product_choices_support]", "1");

        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onError(String message) {
                if (!backgroundRefresh) {
                    loadingDialog.dismiss();
                    CustomToast.makeToast(activity, message, Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                    finish();
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!backgroundRefresh) {
                    // A background refresh never showed the dialog, so it is not dismissed.
                    loadingDialog.dismiss();
                }

                try {
                    JSONObject json = new JSONObject(response);
                    if (json.getBoolean("success")) {
                        // A missing key throws JSONException here or below, which the catch at the
                        // end handles like any other failure.
                        recaptchaKey = json.getJSONObject("recaptcha_key").getString("result");

                        JSONObject accountJson = json.getJSONObject("account").getJSONObject("results");
                        account = new Account();
                        account.setId(accountJson.getInt("id"));
                        account.setUsername(accountJson.getString("username"));
                        account.setName(accountJson.getString("name"));
                        account.setEmail(accountJson.getString("email"));
                        account.setPhone(accountJson.getString("phone"));
                        account.setBalance(accountJson.getInt("balance"));
                        account.setBalanceStr(accountJson.getString("balance_str"));

                        JSONObject tResults = json.getJSONObject("transaction_details");
                        // transaction_details has its own success flag, separate from the
                        // top-level one.
                        if (!tResults.getBoolean("success")) {
                            // A background refresh stays quiet and stops polling.
                            if (backgroundRefresh) {
                                return;
                            }
                            CustomToast.makeToast(activity, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                            finish();
                            return;
                        }

                        if (json.has("print_logo")) {
                            printLogo = json.getJSONObject("print_logo").getBoolean("result");
                        }

                        // From here on, tResults is the inner results object.
                        tResults = tResults.getJSONObject("results");

                        JSONObject payment = tResults.getJSONObject("payment");
                        JSONObject productJson = tResults.getJSONObject("product");
                        JSONObject provider = tResults.getJSONObject("provider");
                        JSONObject voucher = tResults.getJSONObject("voucher");

                        if (tResults.has("product_choices")) {
                            if (tResults.getJSONObject("product_choices").getJSONArray("items").length() > 0) {
                                // ProductChoices gets the transaction id and phone along with the
                                // whole product_choices object.
                                productChoices = new OrderDialog.ProductChoices(TransactionDetailsActivity.this, tResults.getInt("id"), tResults.getString("phone"), tResults.getJSONObject("product_choices"));
                            }
                        }

                        JSONObject jsonTestimonial = json.getJSONObject("testimonial");
                        if (jsonTestimonial.getBoolean("success")) {
                            // results is used only when it is an object; anything else leaves
                            // testimonial unchanged.
                            if (jsonTestimonial.get("results") instanceof JSONObject) {
                                JSONObject testimonialResults = json.getJSONObject("testimonial").getJSONObject("results");
                                testimonial = new Testimonial();
                                testimonial.setId(testimonialResults.getInt("id"));
                                testimonial.setName(testimonialResults.getString("name"));
                                testimonial.setPhone(testimonialResults.getString("phone"));
                                testimonial.setPublished(testimonialResults.getBoolean("is_published"));
                                testimonial.setMessage(testimonialResults.getString("message"));
                                testimonial.setTimestamp(testimonialResults.getInt("timestamp"));
                                testimonial.setDate(testimonialResults.getString("date"));
                            }
                        }

                        // The product must be known locally. An unknown id closes the screen even
                        // though the server returned the transaction; a background refresh stays
                        // quiet and stops polling.
                        product = preferences.getProductById(productJson.getString("id"));
                        if (product == null) {
                            if (backgroundRefresh) {
                                return;
                            }
                            CustomToast.makeToast(activity, getString(R.string.error), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                            finish();
                            return;
                        }

                        // Each load builds a fresh Transaction, so nothing from an earlier poll
                        // carries into it.
                        transaction = new Transaction();
                        transaction.setId(tResults.getInt("id"));

                        String transactionImage = tResults.getString("image");

                        // Without a server image, the picture URL is built from the product id
                        // under /assets/.
                        if (transactionImage.isEmpty()) {
                            transaction.setImage(preferences.buildUrl("/assets/" + productJson.getString("id") + ".png"));
                        } else {
                            transaction.setImage(transactionImage);
                        }

                        transaction.setProductCode(productJson.getString("id"));
                        transaction.setProductName(productJson.getString("name"));
                        transaction.setProviderId(provider.getInt("id"));
                        transaction.setProviderName(provider.getString("name"));
                        transaction.setVoucherId(voucher.getInt("id"));
                        transaction.setVoucherName(voucher.getString("name"));
                        transaction.setWeight(tResults.getString("weight"));
                        transaction.setPaymentId(payment.getString("id"));
                        transaction.setPaymentLogo(payment.getString("logo"));
                        transaction.setPaymentName(payment.getString("name"));
                        transaction.setCustomerId(tResults.getString("customer_id"));
                        transaction.setPhone(tResults.getString("phone"));
                        transaction.setQuantity(tResults.getInt("quantity"));
                        transaction.setWeight(tResults.getString("weight"));
                        transaction.setOriginalAmount(tResults.getString("original_amount"));
                        transaction.setPriceStr(tResults.getString("price_str"));
                        transaction.setDate(tResults.getString("date"));
                        transaction.setStatus(tResults.getString("status"));
                        transaction.setSn(tResults.getString("sn"));
                        // The status note comes from the first of status_info, gg or error that
                        // exists; if none exists it stays unset.
                        if (tResults.has("status_info")) {
                            transaction.setStatusInfo(tResults.getString("status_info"));
                        } else if (tResults.has("gg")) {
                            transaction.setStatusInfo(tResults.getString("gg"));
                        } else if (tResults.has("error")) {
                            transaction.setStatusInfo(tResults.getString("error"));
                        }
                        transaction.setExpiredTime(tResults.getString("expired_time"));
                        transaction.setSuccess(tResults.getBoolean("is_success"));
                        transaction.setInProcess(tResults.getBoolean("is_in_process"));
                        transaction.setWaitingPayment(tResults.getBoolean("is_waiting_payment"));
                        transaction.setRefund(tResults.getBoolean("is_refund"));
                        transaction.setExpired(tResults.getBoolean("is_expired"));

                        if (tResults.has("bank_account")) {
                            bankAccount = new ArrayMap<>();
                            bankAccount.put("account", tResults.getJSONObject("bank_account").getString("account"));
                            bankAccount.put("name", tResults.getJSONObject("bank_account").getString("name"));
                        }

                        if (tResults.has("title")) {
                            if (!tResults.getString("title").isEmpty()) {
                                // pageTitle changes only for a non-empty title.
                                pageTitle = tResults.getString("title");
                            }
                        }

                        // shipping counts only as an object; any other value leaves the addresses
                        // unset, and a null from address later selects the non-shipping receipt.
                        if (tResults.get("shipping") instanceof JSONObject) {
                            JSONObject shipping = tResults.getJSONObject("shipping");

                            JSONObject from = shipping.getJSONObject("from");
                            ShippingAddress fromShipping = new ShippingAddress();
                            fromShipping.setProvinceId(from.getInt("province_id"));
                            fromShipping.setProvince(from.getString("province"));
                            fromShipping.setCityId(from.getInt("city_id"));
                            fromShipping.setCity(from.getString("city"));
                            transaction.setFromAddress(fromShipping);

                            JSONObject to = shipping.getJSONObject("to");
                            ShippingAddress toShipping = new ShippingAddress();
                            toShipping.setName(to.getString("name"));
                            toShipping.setPhone(to.getString("phone"));
                            toShipping.setProvinceId(to.getInt("province_id"));
                            toShipping.setProvince(to.getString("province"));
                            toShipping.setCityId(to.getInt("city_id"));
                            toShipping.setCity(to.getString("city"));
                            toShipping.setPostalCode(to.getString("postal_code"));
                            toShipping.setAddress(to.getString("address"));
                            transaction.setToAddress(toShipping);

                            JSONObject courier = shipping.getJSONObject("courier");
                            CourierInfo courierInfo = new CourierInfo();
                            courierInfo.setId(courier.getString("id"));
                            courierInfo.setName(courier.getString("name"));
                            courierInfo.setCost(courier.getString("cost"));
                            courierInfo.setEtd(courier.getString("etd"));
                            transaction.setCourier(courierInfo);

                            transaction.setAwbNumber(shipping.getString("awb_number"));
                            transaction.setDeliveryStatus(shipping.getString("delivery_status"));
                        }

                        if (tResults.has("ppob_product")) {
                            JSONObject ppobJson = tResults.getJSONObject("ppob_product");
                            Map<String, String> descriptions = new HashMap<>();
                            // The description is also saved to preferences, keyed by the id as
                            // text.
                            descriptions.put(String.valueOf(ppobJson.getInt("id")), ppobJson.getString("description"));
                            preferences.saveVoucherDescriptions(descriptions);

                            ppobProduct = new ProductModel();
                            ppobProduct.setId(ppobJson.getInt("id"));
                            ppobProduct.setCode(ppobJson.getString("code"));
                            ppobProduct.setName(ppobJson.getString("name"));
                            ppobProduct.setDescription(ppobJson.getString("description"));
                            ppobProduct.setImageThumbnail(ppobJson.getString("image_thumbnail"));
                            ppobProduct.setPrice(ppobJson.getInt("price"));
                            ppobProduct.setPriceStr(ppobJson.getString("price_str"));
                            ppobProduct.setShipping(ppobJson.getInt("shipping"));
                            ppobProduct.setWeight(ppobJson.getInt("weight"));
                            ppobProduct.setMinQty(ppobJson.getInt("min_qty"));
                            ppobProduct.setMaxQty(ppobJson.getInt("max_qty"));
                            ppobProduct.setProductId(ppobJson.getString("product_id"));
                            ppobProduct.setProviderId(ppobJson.getJSONObject("provider").getInt("id"));
                            ppobProduct.setProviderName(ppobJson.getJSONObject("provider").getString("name"));
                        }

                        if (tResults.has("button")) {
                            buttonAction = new ArrayMap<>();
                            // button is read as an array of title, then URL.
                            buttonAction.put("title", tResults.getJSONArray("button").getString(0));
                            buttonAction.put("url", tResults.getJSONArray("button").getString(1));
                        }

                        if (tResults.has("receipt")) {
                            JSONObject receiptObj = tResults.getJSONObject("receipt");
                            ArrayList<String[]> dataList = new ArrayList<>();
                            JSONArray body = receiptObj.getJSONArray("body");
                            for (int i = 0; i < body.length(); i++) {
                                JSONArray item = body.getJSONArray(i);
                                dataList.add(new String[]{item.getString(0), item.getString(1)});
                            }

                            receipt = new Receipt();
                            receipt.setDate(receiptObj.getString("date"));
                            receipt.setTitle(receiptObj.getString("title"));
                            receipt.setSubtitle(receiptObj.getString("subtitle"));
                            receipt.setBody(dataList);

                            // A sn array of exactly two items supplies the label and value; any
                            // other shape falls back to the transaction serial, labelled as a
                            // token for token_pln products.
                            if (receiptObj.has("sn") && receiptObj.get("sn") instanceof JSONArray && receiptObj.getJSONArray("sn").length() == 2) {
                                receipt.setLabel(receiptObj.getJSONArray("sn").getString(0));
                                receipt.setValue(receiptObj.getJSONArray("sn").getString(1));
                            } else {
                                receipt.setLabel(transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_));
                                receipt.setValue(transaction.getSerialNumber());
                            }
                            receipt.setFooter(receiptObj.getString("footer"));
                        } else {
                            // With no server receipt, rows are built from the transaction. Plain
                            // orders list id, product, the customer id when both it and the
                            // product label exist, phone and price. Shipping orders list price,
                            // recipient, phone, full address, weight, quantity, courier and its
                            // cost, and the total.
                            ArrayList<String[]> dataList = new ArrayList<>();
                            dataList.add(new String[]{getString(R.string.id), String.valueOf(transaction.getId())});
                            dataList.add(new String[]{getString(R.string.product), String.valueOf(transaction.getProductName())});
                            if (transaction.getFromAddress() == null) {
                                if (!transaction.getCustomerId().isEmpty() && product.getLabel() != null) {
                                    dataList.add(new String[]{product.getLabel(), String.valueOf(transaction.getCustomerId())});
                                }
                                dataList.add(new String[]{getString(R.string.phone_number), transaction.getPhone()});
                                // {HARGA} is a placeholder replaced by price when printing, so the
                                // printed price can differ from the stored amount.
                                dataList.add(new String[]{getString(R.string.price), "{HARGA}"});
                            } else {
                                dataList.add(new String[]{getString(R.string.price), transaction.getPriceFormatted()});
                                dataList.add(new String[]{getString(R.string.recipient), transaction.getToAddress().getName()});
                                dataList.add(new String[]{getString(R.string.phone_number), transaction.getToAddress().getPhone()});
                                // The address is joined as address, city, a dash, province and
                                // postal code.
                                dataList.add(new String[]{"Alamat", transaction.getToAddress().getAddress() + " " + transaction.getToAddress().getCity() + " - " + transaction.getToAddress().getProvince() + " " + transaction.getToAddress().getPostalCode()});
                                dataList.add(new String[]{getString(R.string.weight), transaction.getWeight()});
                                dataList.add(new String[]{getString(R.string.quantity), String.valueOf(transaction.getQuantity())});
                                dataList.add(new String[]{getString(R.string.delivery_service), transaction.getCourier().getName()});
                                dataList.add(new String[]{getString(R.string.shipping_amount), transaction.getCourier().getCost()});
                                dataList.add(new String[]{"Total Pembayaran", "{HARGA}"});
                            }

                            receipt = new Receipt();
                            receipt.setDate(transaction.getCreatedDate());
                            receipt.setTitle(getString(R.string.print_header));
                            receipt.setSubtitle("");
                            receipt.setBody(dataList);

                            // Plain orders get a serial block and shipping orders an empty one,
                            // which writePrintReceipt skips.
                            if (transaction.getFromAddress() == null) {
                                // PPOB orders with a serial use the serial label even for token
                                // products.
                                if (transaction.hasPpob() && !transaction.getSerialNumber().isEmpty()) {
                                    receipt.setLabel(getString(R.string._serial_number_));
                                    receipt.setValue(transaction.getSerialNumber());
                                } else {
                                    receipt.setLabel(transaction.getProductType().equals("token_pln") ? getString(R.string._token_) : getString(R.string._serial_number_));
                                    receipt.setValue(transaction.getSerialNumber());
                                }
                            } else {
                                receipt.setLabel("");
                                receipt.setValue("");
                            }

                            receipt.setFooter(getString(R.string.print_footer));
                        }

                        // content_details is required; its absence throws and ends the load.
                        contentDetails = tResults.getJSONArray("content_details");

                        if (tResults.has("wa_cs")) {
                            waCs = tResults.getString("wa_cs");
                        }

                        if (tResults.has("summary")) {
                            summary = new ArrayMap<>();
                            summary.put("title", tResults.getJSONObject("summary").getString("title"));
                            // A missing title_color is stored as null, which populateViews treats
                            // as keeping the default color.
                            summary.put("title_color", tResults.getJSONObject("summary").has("title_color") ? tResults.getJSONObject("summary").getString("title_color") : null);
                            summary.put("message", tResults.getJSONObject("summary").getString("message"));
                        }

                        preferences.savePayments(json.getJSONObject("payments").getJSONArray("results"));

                        // The first load builds the views. A background refresh never rebuilds
                        // them. While the status is still in process or bank transfer, it polls
                        // again in 5 s. Any other status relaunches the activity with the same
                        // intent, so the page shows the new state.
                        if (!backgroundRefresh) {
                            populateViews();
                        } else {
                            if (transaction.isInProcess() || transaction.isBankTransfer()) {
                                scheduleRefresh();
                            } else {
                                // Relaunching with the same intent keeps the id and rebuilds the
                                // page in its new state.
                                startActivity(getIntent());
                                finish();
                            }
                        }
                    } else {
                        if (backgroundRefresh) {
                            return;
                        }
                        CustomToast.makeToast(activity, json.getString("message"), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        finish();
                    }
                } catch (JSONException e) {
                    // A parse error during a background refresh is dropped, and polling ends.
                    if (!backgroundRefresh) {
                        CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Linear scan comparing hardware addresses with equals; DiscoveryReceiver uses it so scans do
     * not duplicate devices already listed, including the paired ones from showDeviceDialog.
     */
    final boolean containsAddress(ArrayList<BluetoothDevice> devices, String address) {
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the printer helper once, with its listener, and starts it on every call. When its
     * adapter is ready the device dialog opens; when Bluetooth is off it asks the user to turn it
     * on under request 1001, and onActivityResult starts the helper again on success.
     */
    private void connectPrinter() {
        if (printer == null) {
            printer = new BluetoothPrinter();
            printer.setListener(new BluetoothPrinter.PrinterListener() {
                @Override
                public void onConnectFailed(BluetoothDevice device, IOException e) {
                    // Failure and success UI changes are posted to the UI thread with
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (deviceLayout != null) {
                                deviceLayout.setError(getString(R.string.connecting_failed));
                                deviceLayout.setErrorEnabled(true);
                                // The device field is enabled again so another printer can be
                                // chosen.
                                deviceLayout.setEnabled(true);
                            }
                        }
                    });
                }

                @Override
                public void onAdapterReady(BluetoothAdapter adapter) {
                    // Only paired devices are listed at first; more come from a scan.
                    showDeviceDialog(printer.getPairedDevices());
                }

                @Override
                public void onRequestEnable() {
                    Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBTIntent, 1001);
                }

                @Override
                public void onBluetoothUnsupported() {
                    CustomToast.makeToast(activity, getString(R.string.bluetooth_not_supported), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                }

                @Override
                public void onConnecting() {
                    // Clearing socket during a connect attempt makes the print button and
                    // PrintClickListener treat the printer as unavailable.
                    socket = null;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (printButton != null) {
                        printButton.setEnabled(false);
                    }
                    if (deviceLayout != null) {
                        deviceLayout.setErrorEnabled(false);
                        deviceLayout.setEnabled(false);
                    }
                }

                @Override
                public void onConnected(final BluetoothSocket socket) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The address is saved as print_device, so the next dialog connects to
                            // it automatically.
                            preferences.getPrefs().edit().putString("print_device", socket.getRemoteDevice().getAddress()).apply();
                            TransactionDetailsActivity.this.socket = socket;
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            if (printButton != null) {
                                printButton.setEnabled(true);
                            }
                            if (deviceLayout != null) {
                                deviceLayout.setErrorEnabled(false);
                                deviceLayout.setEnabled(true);
                            }
                        }
                    });
                }
            });
        }
        printer.start();
    }

    /**
     * Builds the print dialog from a fresh layout, fills it from saved preferences and lists the
     * given devices by name or address. A device the open socket already points at is only shown;
     * the saved device, if it is not that one, is shown and connected to, dropping any other
     * connection first. Button handlers are attached later by DialogShowListener.
     */
    private void showDeviceDialog(final ArrayList<BluetoothDevice> devices) {
        final View dialogView = View.inflate(activity, R.layout.print_share_dialog, null);
        final TextInputEditText priceEdt = dialogView.findViewById(R.id.price);
        AutoCompleteTextView paperSizes = dialogView.findViewById(R.id.paperSize);
        TextInputEditText header = dialogView.findViewById(R.id.header);
        TextInputEditText footer = dialogView.findViewById(R.id.footer);

        // print_show_form, true by default, reveals the paper size, header and footer fields.
        if (preferences.getPrefs().getBoolean("print_show_form", true)) {
            ((TextInputLayout) paperSizes.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);

            dialogView.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }

        // Keeps a price typed in an earlier dialog; otherwise uses the transaction amount.
        price = (price != null && !price.isEmpty()) ? price : transaction.getAmount();
        priceEdt.setText(price);

        final AutoCompleteTextView deviceView = dialogView.findViewById(R.id.devices);
        // The layout is the field's grandparent, so that nesting must stay.
        deviceLayout = (TextInputLayout) deviceView.getParent().getParent();
        deviceLayout.setVisibility(View.VISIBLE);

        progressBar = dialogView.findViewById(R.id.progressBar);

        final String savedDevice = preferences.getPrefs().getString("print_device", "");
        // Paper size defaults to 58mm when none is saved.
        String savedPaperSize = preferences.getPrefs().getString("print_size", "58mm");
        String savedHeader = preferences.getPrefs().getString("print_header", "");
        String savedFooter = preferences.getPrefs().getString("print_footer", "");

        paperSizes.setText(savedPaperSize);
        paperSizes.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, preferences.getPrinterPaperSizes()));

        header.setText(savedHeader);
        footer.setText(savedFooter);

        final ArrayList<String> deviceNames = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            deviceNames.add(devices.get(i).getName() != null ? devices.get(i).getName() : devices.get(i).getAddress());

            if (socket != null && socket.isConnected() && socket.getRemoteDevice().getAddress().equals(devices.get(i).getAddress())) {
                deviceView.setText(deviceNames.get(i));
            } else if (devices.get(i).getAddress().equals(savedDevice)) {
                deviceView.setText(deviceNames.get(i));
                if (socket != null && socket.isConnected()) {
                    printer.disconnect();
                }
                // Discovery is cancelled before connecting because a running scan slows connection
                // attempts.
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                printer.connect(devices.get(i));
            }
        }

        // An empty list disables the field until DiscoveryReceiver finds a device and enables it.
        if (deviceNames.size() == 0) {
            deviceLayout.setEnabled(false);
        }

        deviceView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
        deviceView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // Choosing an entry shows progress and connects, after setting the list adapter
                // again over the same names.
                progressBar.setVisibility(View.VISIBLE);
                deviceView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, deviceNames));
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
                // The position indexes devices directly. This holds because names and devices are
                // always appended in the same order.
                printer.connect(devices.get(position));
            }
        });

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setCancelable(false);
        builder.setView(dialogView);
        // Search and Print get null listeners here; DialogShowListener replaces their click
        // handling after show, so Search no longer closes the dialog.
        builder.setNeutralButton(R.string.search2, null);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Clearing deviceLayout makes later printer callbacks skip the closed dialog's
                // field.
                deviceLayout = null;
                if (printer.getAdapter().isDiscovering()) {
                    printer.getAdapter().cancelDiscovery();
                }
            }
        });
        builder.setPositiveButton(R.string.print, null);
        final AlertDialog dialog = builder.create();
        // onShow attaches the button handlers, because getButton returns the buttons only once the
        // dialog is shown.
        dialog.setOnShowListener(new DialogShowListener(this, deviceNames, deviceView, dialogView, dialog, devices, priceEdt, header, footer));
        dialog.show();
    }

    /**
     * Reloads once after 5000 ms. Setting backgroundRefresh makes that reload quiet. A reload that
     * still sees in process or bank transfer schedules the next one, until the screen is destroyed.
     */
    private void scheduleRefresh() {
        refreshHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen the user has left stops polling.
                if (isFinishing()) {
                    return;
                }
                backgroundRefresh = true;
                // transaction is set here, since only populateViews and loadTransaction schedule,
                // and both do so after assigning it.
                loadTransaction(transaction.getId());
            }
        }, 5000);
    }

    /**
     * Opens ShareActivity with the receipt, price, logo flag and header, falling back to the
     * account default header like writePrintReceipt. Request 543 returns an image_uri that
     * onActivityResult shares.
     */
    private void openPrintPreview(String header, String footer) {
        Intent intent = new Intent(this, ShareActivity.class);
        intent.putExtra("file_name", getString(R.string.transaction_details) + "-" + transaction.getId() + ".png");
        intent.putExtra("header", header.isEmpty() ? account.getPrintHeaderDefault().toUpperCase() : header);
        intent.putExtra("footer", footer);
        intent.putExtra("harga", price);
        intent.putExtra("data", receipt);
        intent.putExtra("print_logo", printLogo);
        startActivityForResult(intent, 543);
    }

    private void shareImage(Uri uri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        // On Android N and later the content URI needs a read grant for the receiving app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
    }

    /**
     * Price restarts at the transaction amount each time, unlike the print dialog, which keeps an
     * earlier entry.
     */
    private void showShareDialog() {
        price = transaction.getAmount();

        final View dialogView = View.inflate(activity, R.layout.print_share_dialog, null);
        ((TextView) dialogView.findViewById(R.id.title)).setText(R.string.share);
        ((ImageView) dialogView.findViewById(R.id.icon)).setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_share_white_24dp));
        final TextInputEditText priceEdt = dialogView.findViewById(R.id.price);
        final TextInputEditText header = dialogView.findViewById(R.id.header);
        final TextInputEditText footer = dialogView.findViewById(R.id.footer);

        if (preferences.getPrefs().getBoolean("print_show_form", true)) {
            ((TextInputLayout) header.getParent().getParent()).setVisibility(View.VISIBLE);
            ((TextInputLayout) footer.getParent().getParent()).setVisibility(View.VISIBLE);

            dialogView.findViewById(R.id.nestedScrollView).setScrollbarFadingEnabled(false);
        }

        priceEdt.setText(price);
        // The cursor goes to the end of the prefilled price.
        priceEdt.setSelection(price.length());
        header.setText(preferences.getPrefs().getString("print_header", ""));
        footer.setText(preferences.getPrefs().getString("print_footer", ""));

        new MaterialAlertDialogBuilder(activity)
                .setView(dialogView)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                })
                .setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // An empty price field keeps the amount set above.
                        if (priceEdt.getText() != null && !priceEdt.getText().toString().isEmpty()) {
                            price = priceEdt.getText().toString();
                        }

                        String saveHeader = "";
                        if (header.getText() != null && !header.getText().toString().isEmpty()) {
                            // Same caps and preference keys as PrintClickListener: 32 characters
                            // for the header, 160 for the footer.
                            saveHeader = header.getText().length() > 32 ? header.getText().toString().substring(0, 32) : header.getText().toString();
                            (!saveHeader.isEmpty() ? preferences.getPrefs().edit().putString("print_header", saveHeader) : preferences.getPrefs().edit().remove("print_header")).apply();
                        }

                        String saveFooter = "";
                        if (footer.getText() != null && !footer.getText().toString().isEmpty()) {
                            saveFooter = footer.getText().length() > 160 ? footer.getText().toString().substring(0, 160) : footer.getText().toString();
                            (!saveFooter.isEmpty() ? preferences.getPrefs().edit().putString("print_footer", saveFooter) : preferences.getPrefs().edit().remove("print_footer")).apply();
                        }

                        // The trimmed, possibly empty, header and footer go to the preview; an
                        // empty header becomes the account default there.
                        openPrintPreview(saveHeader, saveFooter);
                    }
                })
                .show();
    }

    /**
     * Builds one section view. Each body row picks its widget by length: 0 gives a divider; 1
     * gives a divider or a break for those two words and nothing otherwise; 2 or 3 give a label
     * and value row from the first two items; longer rows are skipped.
     */
    private View buildContentView(JSONObject data, boolean isLast) throws JSONException {
        View view = View.inflate(activity, R.layout.transaction_details_content_layout, null);

        LinearLayout contentLayout = view.findViewById(R.id.content);
        // The last section drops its outer bottom margin.
        if (isLast) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) contentLayout.getParent()).getLayoutParams();
            layoutParams.bottomMargin = 0;
        }
        if (data.getString("title").isEmpty()) {
            ((LinearLayout) view.findViewById(R.id.title).getParent()).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(data.getString("title"));
            if (data.getString("sub_title").isEmpty()) {
                view.findViewById(R.id.subtitle).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.subtitle)).setText(data.getString("sub_title"));
            }
        }

        if (data.getString("footer").isEmpty()) {
            view.findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.footer)).setText(data.getString("footer"));
        }

        JSONArray body = data.getJSONArray("body");
        for (int i = 0; i < body.length(); i++) {
            JSONArray row = body.getJSONArray(i);

            switch (row.length()) {
                case 0:
                    contentLayout.addView(View.inflate(activity, R.layout.transaction_details_content_divider, null));
                    break;
                case 1:
                    if (row.getString(0).equals("divider")) {
                        contentLayout.addView(View.inflate(activity, R.layout.transaction_details_content_divider, null));
                    } else if (row.getString(0).equals("break")) {
                        contentLayout.addView(View.inflate(activity, R.layout.transaction_details_content_break, null));
                    }
                    break;
                case 2:
                case 3:
                    View itemView = View.inflate(activity, R.layout.transaction_details_content_item, null);
                    TextView labelView = itemView.findViewById(R.id.text);
                    TextView valueView = itemView.findViewById(R.id.text2);
                    // A leading "[b]" marks a bold cell
                    if (row.getString(0).startsWith("[b]")) {
                        labelView.setTypeface(getBoldTypeface());
                        // The marker is removed by rewriting the row in place, so contentDetails
                        // itself loses it.
                        row.put(0, row.getString(0).replaceFirst("\\[b]", ""));
                    }
                    if (row.getString(1).startsWith("[b]")) {
                        valueView.setTypeface(getBoldTypeface());
                        row.put(1, row.getString(1).replaceFirst("\\[b]", ""));
                    }
                    labelView.setText(row.getString(0));
                    valueView.setText(row.getString(1));
                    // The final row loses its bottom margin only when the section has no footer
                    // below it.
                    if (data.getString("footer").isEmpty() && i == body.length() - 1) {
                        ((LinearLayout.LayoutParams) ((RelativeLayout) labelView.getParent()).getLayoutParams()).bottomMargin = 0;
                    }
                    contentLayout.addView(itemView);
                    break;
            }
        }

        return view;
    }

    /**
     * Below Android M the permission is granted at install; otherwise request code 1 asks for it,
     * and onRequestPermissionsResult opens the share dialog only if it is granted.
     */
    public void checkStorageAndShare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            showShareDialog();
        } else {
            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1);
        }
    }

    /**
     * Copies according to the tapped view's tag: amount copies digits only, and account_number
     * copies the bank account when known. Other tags do nothing.
     */
    public void copyText(View view) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null || transaction == null) {
            return;
        }

        if (view.getTag().toString().equals("amount")) {
            // All non-digits are stripped, e.g. "Rp 150.000" copies as 150000.
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.transfer_amount), transaction.getAmount().replaceAll("[^\\d]", "")));
            Toast.makeText(activity, R.string.transfer_amount_copied, Toast.LENGTH_SHORT).show();
        } else if (view.getTag().toString().equals("account_number") && bankAccount != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.account_name2), String.valueOf(bankAccount.get("account"))));
            Toast.makeText(activity, R.string.account_number_copied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 1001 is the Bluetooth enable request from connectPrinter; 543 is the preview from
        // openPrintPreview.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                // Bluetooth was just enabled, so the helper is started again.
                printer.start();
            } else {
                CustomToast.makeToast(activity, getString(R.string.bluetooth_disabled), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }
        } else if (requestCode == 543) {
            if (resultCode == RESULT_OK) {
                if (intent != null && intent.getStringExtra("image_uri") != null) {
                    shareImage(Uri.parse(intent.getStringExtra("image_uri")));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        backgroundRefresh = false;
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

        // The printer is released and nulled, so onDestroy skips its own release.
        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // A missing id reads as 0 and closes the screen before any layout is set.
        if (getIntent().getIntExtra("id", 0) == 0) {
            CustomToast.makeToast(activity, getString(R.string.transaction_not_found), Toast.LENGTH_LONG, CustomToast.TYPE_ERROR).show();
            finish();
            return;
        }

        setContentView(R.layout.transaction_details_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    onBackPressed();
                }
            });
        }

        apiClient = new ApiClient(this);

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh relaunches the activity rather than reloading in place.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                startActivity(getIntent());
                finish();
            }
        });

        detailsLayout = findViewById(R.id.details);
        footerLayout = findViewById(R.id.footer);
        // Pads the content's bottom by the footer's height once the footer has one; the listener
        // removes itself after that first nonzero height.
        footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (footerLayout.getHeight() != 0) {
                    footerLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    findViewById(R.id.content).setPadding(0, 0, 0, footerLayout.getHeight());
                }
            }
        });

        // Posted behind the toolbar's menu creation, so populateViews finds the menu.
        toolbar.post(new Runnable() {
            @Override
            public void run() {
                loadTransaction(getIntent().getIntExtra("id", 0));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the menu for populateViews; returning true shows it.
        this.menu = menu;
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing all callbacks cancels a pending poll.
        refreshHandler.removeCallbacksAndMessages(null);

        if (printer != null) {
            printer.disconnect();
            printer.release();
            printer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A loading dialog from product choices is dismissed when the screen leaves the
        // foreground; onStop repeats the check.
        if (productChoices != null && productChoices.isLoading()) {
            productChoices.dismissLoading();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 from checkStorageAndShare is handled; a denial does nothing.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showShareDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (productChoices != null && productChoices.isLoading()) {
            productChoices.dismissLoading();
        }
    }
}
