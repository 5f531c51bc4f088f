/*
 * Shows a settings screen whose menu entries open the password, transaction PIN, app PIN, receipt
 * printing and security screens. onCreate gets the shared DataStore session, sets up the toolbar
 * and applies the font to each top-level menu entry. actionSetting then picks a screen by
 * comparing the tapped entry's title with string resources. The security entry first fetches
 * account details from the API with the session's auth parameters and passes the parsed Account to
 * SecurityActivity. The toolbar navigation icon and the added home action both just go back.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;
import com.w38s.dialog.LoadingDialog;
import com.w38s.data.Account;
import com.w38s.data.DataStore;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.settings.PasswordActivity;
import com.w38s.settings.PinAppActivity;
import com.w38s.settings.PinTrxActivity;
import com.w38s.settings.PrintReceiptActivity;
import com.w38s.settings.SecurityActivity;

import id.traveldata.android.R;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {
    /**
     * Set in onCreate and read by actionSetting for the auth parameters and API URL, so
     * actionSetting must not run before onCreate.
     */
    DataStore session;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Passing 0 for both animations turns off the exit transition, matching the one disabled
        // in onCreate.
        overridePendingTransition(0, 0);
    }

    /**
     * Chooses the target by the item's visible title, so the menu titles must use exactly these
     * string resources; an item whose title matches none returns without doing anything. Only the
     * security branch does network work and starts its screen later from a callback; the other
     * branches fall through to the shared startActivity at the end.
     */
    public void actionSetting(MenuItem item)
    {
        Intent intent;

        String title = item.getTitle().toString();

        if (title.equals(getResources().getString(R.string.password)))
        {
            intent = new Intent(getApplicationContext(), PasswordActivity.class);
        }
        else if (title.equals(getResources().getString(R.string.pin_trx)))
        {
            intent = new Intent(getApplicationContext(), PinTrxActivity.class);
        }
        else if (title.equals(getResources().getString(R.string.pin_app)))
        {
            intent = new Intent(getApplicationContext(), PinAppActivity.class);
        }
        else if (title.equals(getResources().getString(R.string.print_receipt)))
        {
            intent = new Intent(getApplicationContext(), PrintReceiptActivity.class);
        }
        else if (title.equals(getResources().getString(R.string.security)))
        {
            // A non-cancelable loading dialog blocks the screen until the request calls back, and
            // both callbacks dismiss it first.
            final LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage(getApplication().getString(R.string.loading));
            builder.setCancelable(false);

            final LoadingDialog loadingDialog = builder.create();
            loadingDialog.show();

            // The auth parameters get one extra entry asking the get endpoint for account_details,
            // which is also the key read back from the response.
            Map<String, String> params = session.getAuthParams();
            params.put("requests[0]", "account_details");

            new ApiClient(this).request(session.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
                @Override
                public void onError(String message) {
                    loadingDialog.dismiss();

                    // A null message only dismisses the dialog, with no toast.
                    if (message != null)
                    {
                        CustomToast.makeToast(getApplicationContext(), message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }
                }

                @Override
                public void onSuccess(String response) {
                    loadingDialog.dismiss();

                    try {
                        JSONObject responseObject = new JSONObject(response);

                        // When success is false, the server's message is shown instead of opening
                        // the screen.
                        if (responseObject.getBoolean("success"))
                        {
                            // Each field is read with a getter that throws JSONException if it is
                            // absent or of the wrong type, so one missing field aborts the whole
                            // parse and shows the exception message instead.
                            JSONObject results = responseObject.getJSONObject("account_details").getJSONObject("results");

                            Account account = new Account();
                            account.setId(results.getInt("id"));
                            account.setUsername(results.getString("username"));
                            account.setName(results.getString("name"));
                            account.setEmail(results.getString("email"));
                            account.setGender(results.getString("gender"));
                            account.setPhone(results.getString("phone"));
                            account.setAddress(results.getString("address"));
                            account.setBalance(results.getInt("balance"));
                            account.setBalanceStr(results.getString("balance_str"));
                            account.setStatus(results.getString("status"));
                            account.setType(results.getString("type"));

                            JSONObject data = results.getJSONObject("data");
                            Account.AccountVerification verification = new Account.AccountVerification();
                            verification.setPhoneVerified(data.getBoolean("phone_verified"));
                            verification.setEmailVerified(data.getBoolean("email_verified"));
                            verification.setKtpVerified(data.getBoolean("ktp_verified"));
                            verification.setOtp(data.getString("otp"));
                            verification.setLoginNotify(data.getBoolean("login_notify"));
                            verification.setOrderVerifyPassword(data.getString("order_verify_password"));
                            account.setVerification(verification);

                            account.setTotalTrx(results.getInt("total_trx"));
                            account.setRegDate(results.getString("reg_date"));

                            // The filled Account travels as the account extra, so SecurityActivity
                            // receives the details without fetching them again.
                            Intent intent = new Intent(getApplicationContext(), SecurityActivity.class).putExtra("account", account);
                            startActivity(intent);
                        }
                        else
                        {
                            CustomToast.makeToast(getApplicationContext(), responseObject.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                        }
                    }
                    catch (JSONException e) {
                        CustomToast.makeToast(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                    }
                }
            });

            // Returns here because the security screen is opened from the callback, not by the
            // startActivity below.
            return;
        }
        else
        {
            return;
        }

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

        // Obtained before any view work so that menu actions can use the session.
        session = DataStore.getInstance(this);

		setContentView(R.layout.settings_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				onBackPressed();
			}
		});

		if (getSupportActionBar() != null)
        {
			// The up arrow is turned off; going back is handled by the navigation click listener
			// above and by the home action.
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}

		overridePendingTransition(0, 0);

		final NavigationView navigationView = findViewById(R.id.menu);

		Menu menu = navigationView.getMenu();

		// Only top-level items are visited; entries inside submenus are not passed to
		// applyFontToMenuItem.
		for(int i = 0; i < menu.size(); i++)
        {
		    applyFontToMenuItem(menu.getItem(i));
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Adds a home icon always shown in the toolbar; tapping it goes back like the system back
		// button and returns true to consume the click.
		MenuItem item = menu.add(R.string.home)
				.setIcon(R.drawable.ic_home_white_24dp)
				.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
                onBackPressed();

				return true;
			}
		});

		return true;
	}
}
