/*
 * Shows the user's balance and a paged deposit history, and lets the user start a new deposit from
 * a bottom sheet. onCreate wires the views and scroll listeners, then calls loadData. The first
 * loadData request also fetches the deposit terms and the balance. The top-up button gets its
 * listener only once those terms arrive, so showAddBalanceDialog and submitDeposit can rely on
 * depositTerms. The paging state (page, totalPages, loading) is shared with DepositScrollListener
 * and LoadMoreRunnable, which call loadMoreIfNeeded when the end of the list is reached. A
 * successful deposit opens DepositDetailsActivity with the id the server returns.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.travel.app.ui.DepositAdapter;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.NavigationMenus;
import com.w38s.data.Deposit;
import com.w38s.data.DepositTerms;
import com.w38s.dialog.LoadingDialog;
import com.travel.app.dialog.ErrorDialog;

import id.traveldata.android.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends BaseActivity {

	ProgressBar progressBar;
	ShimmerFrameLayout shimmerLayout;
	SwipeRefreshLayout refreshLayout;
	/**
	 * Sends both the history/terms requests and the deposit submission.
	 */
	ApiClient depositApi;
	TextView balanceText;
	RecyclerView recyclerView;
	LinearLayout emptyView;
	/**
	 * Null until a response containing deposit_terms has been parsed; loadData uses null to decide
	 * whether to ask for terms and balance again.
	 */
	DepositTerms depositTerms;
	DepositAdapter historyAdapter;
	/**
	 * Set to the first payment method each time the sheet opens and replaced on every dropdown
	 * pick; null when the server lists no methods.
	 */
	DepositTerms.PaymentMethod selectedPayment;
	/**
	 * Points at the amount field of the most recently opened sheet; addAmount does nothing while
	 * it is still null.
	 */
	TextInputEditText amountInput;
	/**
	 * Numeric balance from the last balance response; the text view shows the server's
	 * preformatted string instead.
	 */
	int balance;

	/**
	 * page is the last history page requested; a failed later page steps it back. totalPages stays 0
	 * until the first response, so no further page is requested before then.
	 */
	int page = 1, totalPages = 0;
	/**
	 * Starts true so no scroll can request a page before the first response; both loadData
	 * callbacks reset it.
	 */
	boolean loading = true;
	/**
	 * The last visible position must be within this many items of the end to load more. With 1 and
	 * 20 items, position 19 passes (20 <= 20) and position 18 does not (20 <= 19).
	 */
	int loadThreshold = 1;
	/**
	 * Written by loadMoreIfNeeded and DepositScrollListener just before each threshold check.
	 */
	int totalItemCount = 0;
	int lastVisibleItem = 0;
	private BottomNavigationView bottomNavigation;
	/**
	 * Badge on the favorite tab that shows the unread notification count from each loadData
	 * response.
	 */
	private com.google.android.material.badge.BadgeDrawable navFavoriteBadge;

	/**
	 * Checks the sheet's input in a fixed order: deposits allowed, a payment chosen, a non-empty
	 * amount, the overall range, the multiple, then the payment's own limits. It shows an error
	 * toast and returns at the first failure, and posts the deposit only when every check passes.
	 */
	void submitDeposit(final BottomSheetDialog sheet) {
		if (!depositTerms.isAllowDeposit()) {
			CustomToast.makeToast(activity, getString(R.string.deposit_unavailable), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			return;
		}
		if (selectedPayment == null) {
			CustomToast.makeToast(activity, getString(R.string.payment_not_found), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			return;
		}
		// An empty field gets the same range message as an out-of-range amount.
		if (amountInput.getText() == null || amountInput.getText().length() == 0) {
			String errorString = getString(R.string.error_deposit_amount);
			errorString = errorString.replace("{MIN}", preferences.formatCurrency(depositTerms.getMin()));
			errorString = errorString.replace("{MAX}", preferences.formatCurrency(depositTerms.getMax()));
			CustomToast.makeToast(activity, errorString, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			return;
		}
		// Strips the grouping the amount watcher inserted, e.g. 1.500.000 becomes 1500000; this
		// digit string, not the parsed int, is what gets sent.
		String amountString = amountInput.getText().toString().replaceAll("[^\\d]", "");
		int amount;
		try {
			amount = Integer.parseInt(amountString);
		} catch (NumberFormatException e) {
			// Too many digits for an int: above any maximum, so the range check below rejects it.
			amount = Integer.MAX_VALUE;
		}
		if (amount < depositTerms.getMin() || amount > depositTerms.getMax()) {
			String errorString = getString(R.string.error_deposit_amount);
			errorString = errorString.replace("{MIN}", preferences.formatCurrency(depositTerms.getMin()));
			errorString = errorString.replace("{MAX}", preferences.formatCurrency(depositTerms.getMax()));
			CustomToast.makeToast(activity, errorString, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			return;
		}
		// Integer division drops any remainder, so a non-multiple fails the round trip: with
		// multiple 10000, 25000 / 10000 * 10000 = 20000, which is not 25000.
		if (amount / depositTerms.getMultiple() * depositTerms.getMultiple() != amount) {
			String errorString = getString(R.string.error_deposit_multiple);
			errorString = errorString.replace("{AMOUNT}", preferences.formatCurrency(depositTerms.getMultiple()));
			CustomToast.makeToast(activity, errorString, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			return;
		}
		// A payment maximum of 0 means the method has no upper limit
		if (amount < selectedPayment.getMin() || (amount > selectedPayment.getMax() && selectedPayment.getMax() != 0)) {
			// amount2 is used when only the minimum can fail (max 0), amount3 when the method has
			// both bounds; e.g. min 10000, max 0 and amount 5000 gives amount2.
			String errorString = getString(selectedPayment.getMax() == 0 ? R.string.error_deposit_amount2 : R.string.error_deposit_amount3);
			errorString = errorString.replace("{PAYMENT}", selectedPayment.getName());
			errorString = errorString.replace("{MIN}", preferences.formatCurrency(selectedPayment.getMin()));
			errorString = errorString.replace("{MAX}", preferences.formatCurrency(selectedPayment.getMax()));
			CustomToast.makeToast(activity, errorString, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			return;
		}


		// The dialog cannot be cancelled, which blocks further taps until a callback dismisses it.
		LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(activity);
		loadBuilder.setMessage(getString(R.string.processing));
		loadBuilder.setCancelable(false);
		final LoadingDialog loadingDialog = loadBuilder.create();
		loadingDialog.show();
		Map<String, String> params = preferences.getAuthParams();
		params.put("amount", amountString);
		params.put("payment", selectedPayment.getId());
		depositApi.request(preferences.buildApiUrl("deposit"), params, new ApiClient.ResponseCallback() {
			@Override
			public void onSuccess(final String response) {
				loadingDialog.dismiss();
				try {
					JSONObject responseObject = new JSONObject(response);
					// success false and status false each show the server message and leave the
					// sheet open, so the user can correct and resubmit.
					if (responseObject.getBoolean("success")) {
						if (responseObject.getBoolean("status")) {
							sheet.dismiss();
							Intent intent = new Intent(activity, DepositDetailsActivity.class);
							// DepositDetailsActivity treats an id of 0 as missing.
							intent.putExtra("id", responseObject.getJSONObject("results").getInt("id"));
							startActivity(intent);
						} else {
							CustomToast.makeToast(activity, responseObject.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
						}
					} else {
						CustomToast.makeToast(activity, responseObject.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
					}
				} catch (JSONException e) {
					// A reply without the expected keys lands here and leaves the sheet open.
					CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
				}
			}

			@Override
			public void onError(final String error) {
				loadingDialog.dismiss();
				CustomToast.makeToast(activity, error, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			}
		});
	}

	/**
	 * Requests one history page plus the unread count. On the first call, or whenever depositTerms
	 * is still null, it also requests the terms and the balance. Pull-to-refresh is disabled while
	 * the request runs and re-enabled by both callbacks.
	 */
	private void loadData() {
		refreshLayout.setEnabled(false);
		Map<String, String> params = preferences.getAuthParams();
		if (depositTerms == null) {
			params.put("requests[0]", "deposit_terms");
			params.put("requests[1]", "balance");
		}
		// page is already advanced by loadMoreIfNeeded when a later page is being fetched.
		params.put("requests[deposit_history][page]", String.valueOf(page));
		params.put("requests[3]", "unread_notification_count");
		depositApi.request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
			@Override
			public void onError(final String error) {
				loading = false;
				refreshLayout.setEnabled(true);
				// The shimmer runs only until the first response, so this branch cleans up after
				// the initial load.
				if (shimmerLayout.isShimmerStarted()) {
					shimmerLayout.stopShimmer();
					shimmerLayout.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
				}
				// Undoes what loadMoreIfNeeded did for a later page: it shows the bottom bar again
				// and hides the progress bar.
				if (page > 1) {
					bottomNavigation.animate().translationY(0).alpha(1.0f)
							.setListener(null);
					progressBar.setVisibility(View.GONE);
					// Steps back so that the next scroll requests the failed page again.
					page--;
				}

				ErrorDialog.showError(activity, error, false);
			}

			@Override
			public void onSuccess(final String response) {
				// Same first-load cleanup as in onError; emptyView is hidden here and shown again
				// below only for an empty first page.
				if (shimmerLayout.isShimmerStarted()) {
					shimmerLayout.stopShimmer();
					shimmerLayout.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					
				}

				if (page > 1) {
					bottomNavigation.animate().translationY(0).alpha(1.0f)
							.setListener(null);
					progressBar.setVisibility(View.GONE);
				}
				try {
					JSONObject responseObject = new JSONObject(response);
					if (responseObject.getBoolean("success")) {
						if (responseObject.has("unread_notification_count")) {
							JSONObject countObject = responseObject.getJSONObject("unread_notification_count");
							int count = countObject.getInt("result");
							// A count of 0 hides the badge rather than showing zero.
							if (count != 0) {
								navFavoriteBadge.setNumber(count);
								navFavoriteBadge.setVisible(true);
							}else{
								navFavoriteBadge.setVisible(false);
							}
						}
						// Present only when it was requested, so normally only in the first
						// response.
						if (responseObject.has("deposit_terms")) {
							JSONObject resultObject = responseObject.getJSONObject("deposit_terms").getJSONObject("results");

							// Replaced as a whole, so terms from an earlier response never mix
							// with new ones.
							depositTerms = new DepositTerms();
							depositTerms.setAllowDeposit(resultObject.getBoolean("allow_deposit"));
							depositTerms.setMin(resultObject.getInt("min"));
							depositTerms.setMax(resultObject.getInt("max"));
							depositTerms.setMultiple(resultObject.getInt("multiple"));

							JSONObject daysObject = resultObject.getJSONObject("days");
							DepositTerms.DepositDays depositDays = new DepositTerms.DepositDays();
							depositDays.setSunday(daysObject.getString("sun"));
							depositDays.setMonday(daysObject.getString("mon"));
							depositDays.setTuesday(daysObject.getString("tue"));
							depositDays.setWednesday(daysObject.getString("wed"));
							depositDays.setThursday(daysObject.getString("thu"));
							depositDays.setFriday(daysObject.getString("fri"));
							depositDays.setSaturday(daysObject.getString("sat"));
							depositTerms.setDays(depositDays);

							JSONArray paymentsArray = resultObject.getJSONArray("payments");
							ArrayList<DepositTerms.PaymentMethod> paymentMethods = new ArrayList<>();
							// List order is kept so that dropdown positions in
							// showAddBalanceDialog map straight to these entries.
							for (int i = 0; i < paymentsArray.length(); i++) {
								JSONObject paymentObject = paymentsArray.getJSONObject(i);
								DepositTerms.PaymentMethod paymentMethod = new DepositTerms.PaymentMethod();
								paymentMethod.setId(paymentObject.getString("id"));
								paymentMethod.setName(paymentObject.getString("name"));
								paymentMethod.setRate(paymentObject.getInt("rate"));
								paymentMethod.setRound(paymentObject.getInt("round"));
								paymentMethod.setMin(paymentObject.getInt("min"));
								paymentMethod.setMax(paymentObject.getInt("max"));
								paymentMethod.setTemplate(paymentObject.getString("template"));
								paymentMethods.add(paymentMethod);
							}
							depositTerms.setPaymentMethods(paymentMethods);

							// Enabled only here, so showAddBalanceDialog never runs before
							// depositTerms is set.
							findViewById(R.id.topup).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showAddBalanceDialog();
								}
							});
						}
						if (responseObject.has("balance")) {
							JSONObject balanceObject = responseObject.getJSONObject("balance");
							balance = balanceObject.getJSONObject("results").getInt("balance");
							balanceText.setText(balanceObject.getJSONObject("results").getString("balance_str"));
						}
						// deposit_history is read unconditionally; if it is missing, a
						// JSONException is raised and shown in the error dialog.
						JSONObject historyObject = responseObject.getJSONObject("deposit_history");
						// Refreshed on every response, so the paging limit follows the server's
						// current count.
						totalPages = historyObject.getInt("pages");
						JSONArray results = historyObject.getJSONArray("results");
						for (int i = 0; i < results.length(); i++) {
							JSONObject resultObject = results.getJSONObject(i);
							Deposit deposit = new Deposit();
							deposit.setId(resultObject.getInt("id"));
							deposit.setAmountStr(resultObject.getString("amount_str"));
							deposit.setPayment(resultObject.getString("payment"));
							deposit.setStatus(resultObject.getString("status"));
							deposit.setDate(resultObject.getString("date"));
							deposit.setInvoiceId(resultObject.getString("invoice_id"));
							// Items are appended page after page and never cleared; a refresh
							// recreates the whole activity instead.
							historyAdapter.addDeposit(deposit);
						}
						if (results.length() > 0) {
							recyclerView.setVisibility(View.VISIBLE);
						}else{
							// The empty view appears only for an empty first page; an empty later
							// page leaves the existing list visible.
							if(page == 1){
								emptyView.setVisibility(View.VISIBLE);	
							}

						}

					} else {
						ErrorDialog.showError(activity, responseObject.getString("message"), true);
					}
				} catch (JSONException e) {
					ErrorDialog.showError(activity, e.getMessage(), false);
				}
				// Reached after success, a server-side failure and a parse error alike, so paging
				// and refresh always resume.
				refreshLayout.setEnabled(true);
				loading = false;
			}
		});
	}

	/**
	 * Regroups the amount with thousands separators as the user types and keeps the cursor at the
	 * end.
	 */
	private TextWatcher createAmountWatcher() {
		return new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Detach while reformatting so setText does not trigger this watcher again
				amountInput.removeTextChangedListener(this);
				String input = s.toString();
				try {
					// E.g. typing a digit after 150.000 yields 1500000, which is formatted back as
					// 1.500.000.
					String cleanString = input.replaceAll("[^\\d]", "");
					DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(new Locale("in", "ID"));
					formatter.applyPattern("#,##0.###");
					// A cleared field gives an empty string, which parseLong rejects; the catch
					// then leaves the text as typed.
					String formattedAmount = formatter.format(Long.parseLong(cleanString));
					amountInput.setText(formattedAmount);
					if (amountInput.getText() != null) {
						// setText moves the cursor, so it is put back at the end for continued
						// typing.
						amountInput.setSelection(amountInput.getText().length());
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Re-attached even after a parse failure, so later edits are formatted again.
				amountInput.addTextChangedListener(this);
			}
		};
	}

	/**
	 * Click handler for the preset-amount chips. Each chip's tag holds an amount in plain digits,
	 * which is added to the current amount or becomes the amount if the field is empty. E.g. field
	 * 50.000 and tag 100000 gives 150000, which the watcher then regroups.
	 */
	public void addAmount(View view) {
		if (amountInput != null) {
			Chip chip = (Chip) view;
			if (amountInput.getText() != null && !amountInput.getText().toString().isEmpty()) {
				long currentAmount = Long.parseLong(amountInput.getText().toString().replaceAll("[^\\d]", ""));

				amountInput.setText(String.valueOf(currentAmount + Long.parseLong(chip.getTag().toString())));

			} else {
				amountInput.setText(chip.getTag().toString());

			}
		}
	}

	/**
	 * Builds a fresh sheet on every call: a new amount field with the formatting watcher and a
	 * range hint, and a payment dropdown preselected with the first method. A show listener then
	 * wires the submit button. amountInput and selectedPayment are overwritten each time.
	 */
	void showAddBalanceDialog() {
		View dialogView = View.inflate(activity, R.layout.add_balance_dialog, null);
		amountInput = dialogView.findViewById(R.id.amount);
		AutoCompleteTextView paymentInput = dialogView.findViewById(R.id.payment);
		amountInput.addTextChangedListener(createAmountWatcher());
		String hintText = "Min " + preferences.formatCurrency(depositTerms.getMin()) + " - Max " + preferences.formatCurrency(depositTerms.getMax());
		amountInput.setHint(hintText);
		// The names follow the order of getPaymentMethods, so the click position below indexes the
		// same method.
		ArrayList<String> paymentNames = new ArrayList<>();
		for (int i = 0; i < depositTerms.getPaymentMethods().size(); i++) {
			paymentNames.add(depositTerms.getPaymentMethods().get(i).getName());
		}
		if (depositTerms.getPaymentMethods().size() > 0) {
			selectedPayment = depositTerms.getPaymentMethods().get(0);
			paymentInput.setText(selectedPayment.getName());
		} else {
			// With no methods, submitDeposit stops at its payment check.
			selectedPayment = null;
			paymentInput.setText(R.string._select_payment_);
		}

		paymentInput.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, paymentNames));
		paymentInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPayment = depositTerms.getPaymentMethods().get(position);
			}
		});

		final BottomSheetDialog sheet = new BottomSheetDialog(activity);
		sheet.setContentView(dialogView);
		sheet.setOnShowListener(new DepositSheetShowListener(this, dialogView, sheet));
		sheet.show();
	}

	/**
	 * Shared by both scroll paths. It requests the next page only when no refresh is running,
	 * pages remain, nothing is in flight and the last item is within loadThreshold.
	 */
	void loadMoreIfNeeded(LinearLayoutManager layoutManager) {
		totalItemCount = layoutManager.getItemCount();
		lastVisibleItem = layoutManager.findLastVisibleItemPosition();
		// Request the next history page when the end of the list is reached
		if (!refreshLayout.isRefreshing() && page < totalPages && !loading && totalItemCount <= lastVisibleItem + loadThreshold) {
			// Set before loadData so repeated scroll events cannot request the same page twice.
			loading = true;
			page++;
			progressBar.setVisibility(View.VISIBLE);
			// Slides the bottom bar down by its own height while loading; both loadData callbacks
			// slide it back.
			bottomNavigation.animate().translationY(bottomNavigation.getHeight()).alpha(1.0f)
					.setListener(null);			

			loadData();
		}
    
	}

	public void menuClickListener(MenuItem item) {
		NavigationMenus.onNavigationItemSelected(activity, item);
	}

	/**
	 * Plays the right-side transitions when the slide extra is set, matching the left-side ones
	 * used on entry; otherwise no animation.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getBooleanExtra("slide", false)) {
			overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		} else {
			overridePendingTransition(0, 0);
		}

		setContentView(R.layout.deposit_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		progressBar = findViewById(R.id.progressBar);
		shimmerLayout = findViewById(R.id.shimmer);
		emptyView = findViewById(R.id.empty);
		refreshLayout = findViewById(R.id.swipeRefreshLayout);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		// A refresh relaunches the activity with the same intent, discarding the adapter, paging
		// state and terms instead of reloading in place.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				startActivity(getIntent());
				finish();
			}
		});
		depositApi = new ApiClient(this);
		historyAdapter = new DepositAdapter(this);
		balanceText = findViewById(R.id.balance);
		// Shows the cached balance string, or a placeholder, until the first response replaces it.
		balanceText.setText(preferences.getPrefs().getString("balance_str", getString(R.string.dot3)));
		bottomNavigation = findViewById(R.id.navigation_bottom);
		bottomNavigation.setItemIconTintList(null);
		navFavoriteBadge = bottomNavigation.getOrCreateBadge(R.id.navb_favorite);
		navFavoriteBadge.setVisible(false);
		// Limits the badge text to 3 characters for large counts.
		navFavoriteBadge.setMaxCharacterCount(3);
		Menu bottomNavigationMenu = bottomNavigation.getMenu();
		bottomNavigationMenu.findItem(R.id.navb_akun).setChecked(true);
		// Applies the custom font to every item and to any submenu items.
		for (int i = 0; i < bottomNavigationMenu.size(); i++) {
			MenuItem menuItem = bottomNavigationMenu.getItem(i);
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null && subMenu.size() > 0) {
				for (int j = 0; j < subMenu.size(); j++) {
					applyFontToMenuItem(subMenu.getItem(j));
				}
			}
			applyFontToMenuItem(menuItem);
		}
		final NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
		recyclerView = findViewById(R.id.recyclerView);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(historyAdapter);

		// Handles the case where the list is taller than the screen: reaching the bottom of the
		// outer scroll view triggers the next page.
		nestedScrollView.setOnScrollChangeListener(new DepositScrollListener(this, layoutManager));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
 
				// While the list is shorter than the scroll view, keep loading pages; otherwise stop listening
				if (page < totalPages && recyclerView.getHeight() < nestedScrollView.getHeight()) {
					loadMoreIfNeeded(layoutManager);
				} else {
					// Once the list fills the view or no pages remain, this listener stops
					// checking.
					recyclerView.removeOnScrollListener(this);
				}
 
			}
		});

		loadData();
	}
}
