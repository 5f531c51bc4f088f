/*
 * Shows the signed-in user's profile screen. onCreate wires the views and bottom navigation, fills
 * in the cached balance and member type from preferences, then calls loadAccount. loadAccount
 * sends one batched "get" request and, on success, builds an Account, replaces the cached text
 * with server values and updates the notification badge. The account field stays null until that
 * response is parsed, and editProfile only opens the editor once it is set. Server failures, JSON
 * parsing errors and network errors are all shown through ErrorDialog, and the "slide" intent
 * extra picks matching enter and exit animations.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;
import com.w38s.data.Account;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.NavigationMenus;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends BaseActivity {

    ImageView photoImage, badgeImage;
    MaterialButton resellerButton;
    TextView balanceText, topupButton, nameText, emailText;
    /**
     * Badge on the navb_favorite item of the bottom navigation; onCreate hides it, and only a
     * non-zero unread count from loadAccount shows it.
     */
    com.google.android.material.badge.BadgeDrawable navBadge;
    Account account;

    ApiClient apiClient;

    /**
     * Starts from the auth parameters returned by preferences and adds two named sub-requests to a
     * single call. The callback then updates both the account field and the views. A missing key
     * makes the org.json getters throw JSONException, which skips the remaining updates and shows
     * the exception message, while any views already set keep their new text.
     */
    private void loadAccount() {
        Map<String, String> params = preferences.getAuthParams();
        // The sub-request names double as response keys: account_details and
        // unread_notification_count are each read back below as top-level objects of the response.
        params.put("requests[0]", "account_details");
        params.put("requests[2]", "unread_notification_count");
        apiClient.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    // Parsing happens only when the success flag is true; otherwise the server's
                    // message is shown with true as the third argument, unlike the false used for
                    // parse and network errors.
                    if (responseObject.getBoolean("success")) {

                        JSONObject accountDetails = responseObject.getJSONObject("account_details");
                        JSONObject accountDetailsResults = accountDetails.getJSONObject("results");

                        // A new Account is built on every successful load, replacing any earlier
                        // one, so editProfile sends the most recently parsed data.
                        account = new Account();
                        account.setId(accountDetailsResults.getInt("id"));
                        account.setUsername(accountDetailsResults.getString("username"));
                        account.setName(accountDetailsResults.getString("name"));
                        account.setEmail(accountDetailsResults.getString("email"));
                        account.setGender(accountDetailsResults.getString("gender"));
                        account.setPhone(accountDetailsResults.getString("phone"));
                        account.setAddress(accountDetailsResults.getString("address"));
                        account.setBalance(accountDetailsResults.getInt("balance"));
                        account.setBalanceStr(accountDetailsResults.getString("balance_str"));
                        account.setStatus(accountDetailsResults.getString("status"));

                        account.setType(accountDetailsResults.getString("type"));

                        // Verification flags sit in a nested data object; a missing flag throws
                        // here, ending the parse before any of the views below are filled.
                        JSONObject accountDetailsResultsData = accountDetailsResults.getJSONObject("data");

                        Account.AccountVerification verification = new Account.AccountVerification();
                        verification.setPhoneVerified(accountDetailsResultsData.getBoolean("phone_verified"));
                        verification.setEmailVerified(accountDetailsResultsData.getBoolean("email_verified"));
                        verification.setKtpVerified(accountDetailsResultsData.getBoolean("ktp_verified"));
                        verification.setOtp(accountDetailsResultsData.getString("otp"));
                        verification.setLoginNotify(accountDetailsResultsData.getBoolean("login_notify"));
                        verification.setOrderVerifyPassword(accountDetailsResultsData.getString("order_verify_password"));

                        account.setVerification(verification);
                        account.setTotalTrx(accountDetailsResults.getInt("total_trx"));
                        account.setRegDate(accountDetailsResults.getString("reg_date"));

                        // The views are filled from the JSON rather than from the account object;
                        // this replaces the cached balance string that onCreate put on screen.
                        nameText.setText(accountDetailsResults.getString("name"));
                        emailText.setText(accountDetailsResults.getString("email"));
                        balanceText.setText(accountDetailsResults.getString("balance_str"));

                        ((TextView) findViewById(R.id.username)).setText(accountDetailsResults.getString("username"));
                        ((TextView) findViewById(R.id.email2)).setText(accountDetailsResults.getString("email"));
                        ((TextView) findViewById(R.id.gender)).setText(accountDetailsResults.getString("gender"));
                        ((TextView) findViewById(R.id.address)).setText(accountDetailsResults.getString("address"));
                        ((TextView) findViewById(R.id.phone)).setText(accountDetailsResults.getString("phone"));
                        ((TextView) findViewById(R.id.total_trx)).setText(String.format("%s Sukses", accountDetailsResults.getString("total_trx")));
                        ((TextView) findViewById(R.id.status)).setText(accountDetailsResults.getString("status"));
                        ((TextView) findViewById(R.id.date)).setText(accountDetailsResults.getString("reg_date"));

                        // A non-empty photo URL is loaded with Picasso. With no photo key or an
                        // empty string, only the gender value "Perempuan" swaps in the female
                        // placeholder, and any other gender leaves the image the layout already
                        // shows.
                        if (accountDetailsResults.has("photo") && !accountDetailsResults.getString("photo").isEmpty()) {
                            Picasso.get().load(accountDetailsResults.getString("photo")).into(photoImage);
                        } else {
                            if (accountDetailsResults.getString("gender").equals("Perempuan")) {
                                photoImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.user_photo_female));
                            }
                        }

                        // Repeats the member-type choice made in onCreate, now using the server's
                        // type, so a stale is_reseller preference is overridden once the response
                        // arrives.
                        if (accountDetailsResults.getString("type").equals("Reseller")) {
                            resellerButton.setText(getString(R.string.reseller));
                            badgeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.badge_reseller));
                        } else {
                            resellerButton.setText(getString(R.string.upgrade));
                            badgeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.badge_member));
                        }

                        // The count is optional in the response. A count of zero leaves the badge
                        // untouched, which after onCreate means it stays hidden.
                        if (responseObject.has("unread_notification_count")) {
                            JSONObject notifications = responseObject.getJSONObject("unread_notification_count");
                            int notificationCount = notifications.getInt("result");
                            if (notificationCount != 0) {
                                navBadge.setNumber(notificationCount);
                                navBadge.setVisible(true);
                            }
                        }
                    } else {
                        ErrorDialog.showError(activity, responseObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    ErrorDialog.showError(activity, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String error) {
                // A null error shows nothing, and the screen keeps the cached values set in
                // onCreate.
                if (error != null) {
                    ErrorDialog.showError(activity, error, false);
                }
            }
        });
    }

    /**
     * Takes a View so it can act as a click handler. It does nothing until loadAccount has set
     * account, so taps before the first successful response are ignored.
     */
    public void editProfile(View view) {
        if (account != null) {
            startActivity(new Intent(activity, EditProfileActivity.class).putExtra("account", account));
        }
    }

    public void menuClickListener(MenuItem item) {
        NavigationMenus.onNavigationItemSelected(activity, item);
    }

    /**
     * Calls super first, then replaces the exit animation: the slide extra selects the
     * right-in/right-out pair, mirroring the left pair used on entry; otherwise there is no
     * animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (getIntent().getBooleanExtra("slide", false)) {
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        } else {
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Uses the same slide extra as onBackPressed, so the entry and exit transitions match.
        if (getIntent().getBooleanExtra("slide", false)) {
            overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        } else {
            overridePendingTransition(0, 0);
        }
        setContentView(R.layout.account_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        apiClient = new ApiClient(this);
        BottomNavigationView navBottom = findViewById(R.id.navigation_bottom);
        navBottom.setItemIconTintList(null);
        // The badge is capped at three characters and hidden until a non-zero unread count
        // arrives.
        navBadge = navBottom.getOrCreateBadge(R.id.navb_favorite);
        navBadge.setVisible(false);
        navBadge.setMaxCharacterCount(3);
        Menu menu = navBottom.getMenu();
        // Marks the account item as the current tab.
        menu.findItem(R.id.navb_akun).setChecked(true);
        // Applies the font to each top-level item and to every item of its submenu, if it has one.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    applyFontToMenuItem(subMenu.getItem(j));
                }
            }
            applyFontToMenuItem(menuItem);
        }

        // These lookups must come before loadAccount, because its callback writes into these
        // fields.
        topupButton = findViewById(R.id.topup);
        balanceText = findViewById(R.id.balance);
        nameText = findViewById(R.id.name);
        emailText = findViewById(R.id.email);
        resellerButton = findViewById(R.id.button);
        badgeImage = findViewById(R.id.icon);
        photoImage = findViewById(R.id.photo);

        topupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, DepositActivity.class));
            }
        });

        // Shows the cached balance string, or the dot3 placeholder when none is stored, until the
        // server's value replaces it.
        balanceText.setText(preferences.getPrefs().getString("balance_str", getString(R.string.dot3)));
        if (preferences.getPrefs().getBoolean("is_reseller", false)) {
            resellerButton.setText(getString(R.string.reseller));
            badgeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.badge_reseller));
        } else {
            resellerButton.setText(getString(R.string.upgrade));
            badgeImage.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.badge_member));
        }

        resellerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both members and resellers open the same reseller path through
                // preferences.openUrl.
                preferences.openUrl("akun/reseller");
            }
        });

        // Runs last, so every view field is assigned before a response can be handled.
        loadAccount();
    }
}
