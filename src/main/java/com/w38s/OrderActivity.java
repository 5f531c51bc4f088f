/*
 * Shows the products of one category as provider tabs, collects a phone number, an optional
 * customer ID and a payment method, and hands the chosen product to an order dialog. onCreate
 * resolves the category from the intent, groups cached vouchers by provider and wires the views.
 * After a 200 ms delay it sets up the inputs and requests fresh data. Each phone edit runs
 * filterProviders, which matches validator regexes and rebuilds the tabs through setupTabs.
 * Tapping a product calls selectTicket, which reveals the footer, and the footer button calls
 * submit. The shared state is selectedTicket/selectedIndex, lastSearch, notAvailable and
 * providerId.
 */
package com.w38s;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.zxing.Result;

import com.travel.app.ui.ChipAdapter;
import com.travel.app.ui.PaymentAdapter;
import com.w38s.data.CategoryItem;
import com.w38s.data.PaymentMethod;
import com.w38s.data.ProductModel;
import com.w38s.data.ProviderGroup;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.dialog.OrderDialog;
import com.app.fragment.ProviderFragment;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.DatabaseHelper;
import com.w38s.dialog.LoadingDialog;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends ContactPickerActivity implements ZXingScannerView.ResultHandler {
	/**
	 * Keyed by the provider id as a decimal string, because groupByProvider, filterProviders and
	 * setupTabs all look groups up with String.valueOf of the int id.
	 */
	HashMap<String, ProviderGroup> providerGroups;
	TextView paymentText;
	TabLayout tabLayout;
	ViewPager viewPager;
	TextInputEditText customerIdInput, phoneInput;
	TextInputLayout customerIdLayout, phoneLayout;
	TextView priceText;
	AppBarLayout appBarLayout;
	RelativeLayout footer;

	/**
	 * Set together with selectedIndex by selectTicket and cleared by resetSelection. A
	 * selectedIndex of -1 means nothing is selected.
	 */
	ProductModel selectedTicket;
	CategoryItem product;
	/**
	 * Each element is an object with a "regex" string and a "providers" int array, as read in
	 * filterProviders. The array comes from preferences first and is replaced by the server
	 * answer.
	 */
	JSONArray validators;
	PaymentMethod selectedPayment;

	/**
	 * A nonzero providerId marks the tab the next setupTabs should open; setupTabs sets it back to
	 * 0 once it has used it.
	 */
	int providerId = 0, selectedIndex = -1;
	ZXingScannerView scannerView;
	BottomSheetDialog scannerSheet;
	MaterialButton checkButton;
	/**
	 * The field that handleResult fills with the scanned text. Every path that calls
	 * requestCameraPermission sets it first.
	 */
	EditText pendingInput;
	/**
	 * Set from the input label in setupInputs. They choose the action of chip 0, the order
	 * dialog's end icon and its click handling. useBarcode takes precedence over useDate.
	 */
	boolean useDate, useBarcode;
	/**
	 * The last input that matched a validator. filterProviders skips any input that starts with
	 * it, so typing more digits keeps the current tabs.
	 */
	String lastSearch;
	/**
	 * True while an input of at least 4 characters matched no validator and every provider is
	 * shown. It blocks ordering and stops repeated fallback rebuilds.
	 */
	boolean notAvailable;

	private void setupInputs() {
		// Setup Customer ID
		if(product.getInputLabel() != null) {
			customerIdLayout.setHint(product.getInputLabel());
			customerIdLayout.setVisibility(View.VISIBLE);
			// The label is lowercased before the checks, so "QRCode" counts. A label containing
			// both "barcode" and "tanggal" sets only useBarcode. These flags must be set before
			// setupCustomerIdChips, which picks the action chip from them.
			if(product.getInputLabel().toLowerCase().contains("barcode") || product.getInputLabel().toLowerCase().contains("qrcode")) {
				useBarcode = true;
			} else if(product.getInputLabel().toLowerCase().contains("tanggal")) {
				useDate = true;
			}

			setupCustomerIdChips();
			customerIdInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// The watcher is detached while the error is cleared and then attached again.
					// Any edit of the customer ID hides a previous validation error.
					customerIdInput.removeTextChangedListener(this);
					customerIdLayout.setErrorEnabled(false);
					customerIdInput.addTextChangedListener(this);
				}
			});

			// An input type not listed here, or none, leaves the layout's default keyboard in
			// place.
			if(product.getInputType() != null)
				switch(product.getInputType()) {
					case "number":
						customerIdInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						break;
					case "email":
						customerIdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						break;
					case "phone":
						customerIdInput.setInputType(InputType.TYPE_CLASS_PHONE);
						break;
					case "datetime":
						customerIdInput.setInputType(InputType.TYPE_CLASS_DATETIME);
						break;
				}
		}

		// Setup phone number
		phoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Detaching first keeps changes made while filtering from re-entering this
				// watcher. The text passed on is the result of formatPhoneNumber, not the raw
				// field value.
				phoneInput.removeTextChangedListener(this);
				phoneLayout.setErrorEnabled(false);
				filterProviders(formatPhoneNumber(s.toString()));
				phoneInput.addTextChangedListener(this);
			}
		});

		// When no phone is required, the field is hidden but still filled from "user_phone". The
		// watcher then still runs filterProviders, so tabs appear without any typing. The customer
		// ID chip row loses its bottom margin because the phone chips below it are hidden.
		if(product.isPhoneRequired()) {
			setupPhoneChips();
		} else {
			phoneLayout.setVisibility(View.GONE);
			phoneInput.setText(preferences.getPrefs().getString("user_phone", ""));
			findViewById(R.id.phoneChip).setVisibility(View.GONE);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.customerIdChip).getLayoutParams();
			params.bottomMargin = 0;
		}

		// Intent extras are applied after the watchers are attached, so a passed phone number
		// triggers provider filtering right away.
		if(getIntent().getStringExtra("phone") != null)
			phoneInput.setText(getIntent().getStringExtra("phone"));

		if(getIntent().getStringExtra("customer_id") != null)
			customerIdInput.setText(getIntent().getStringExtra("customer_id"));
	}

	/**
	 * Keeps the enabled methods in their stored order, and the first one becomes the default
	 * unless a method is already selected. Example: [A disabled, B, C] gives the list [B, C] with
	 * B selected. With no enabled method, a single "balance" entry is created and selected, so
	 * selectedPayment is never left null after this.
	 */
	private void setupPaymentMethods() {
		final ArrayList<PaymentMethod> paymentMethods = preferences.getPayments();
		final ArrayList<PaymentMethod> methods = new ArrayList<>();
		for(int i = 0; i < paymentMethods.size(); i++) {
			if(!paymentMethods.get(i).isDisabled()) {
				methods.add(paymentMethods.get(i));
				if(selectedPayment == null) {
					selectedPayment = paymentMethods.get(i);
					paymentText.setText(selectedPayment.getName());
				}
			}
		}

		if(methods.size() == 0) {
			PaymentMethod balance = new PaymentMethod();
			balance.setCode("balance");
			balance.setName(getString(R.string.account_balance));
			methods.add(balance);

			selectedPayment = balance;
			paymentText.setText(getString(R.string.account_balance));
		}

		findViewById(R.id.selectedPaymentLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPaymentDialog(methods);
			}
		});
	}

	/**
	 * Builds a fresh adapter and one ProviderFragment per provider id, in the order given. Every
	 * id must be a key of providerGroups; both callers only pass such ids. The tab whose group id
	 * equals providerId becomes the current tab, otherwise tab 0.
	 */
	private void setupTabs(List<Integer> providers) {
		final TicketPagerAdapter adapter = new TicketPagerAdapter(getSupportFragmentManager());
		tabLayout.removeAllTabs();
		int currentTab = 0;
		for(int i = 0; i < providers.size(); i++) {
			final ProviderGroup group = providerGroups.get(String.valueOf(providers.get(i)));
			if(providerId != 0 && group.getId() == providerId) {
				providerId = 0;
				currentTab = i;
			}

			// The group records the index of its tab, which is adapter.getCount() taken before
			// this group's fragment is added.
			group.setPosition(adapter.getCount());
			ArrayList<ProductModel> products = group.getProducts();
			// Sorts ascending by sortOrder: with orders 3 and 1, the product with order 1 comes
			// first. The sort works on the group's own list in place.
			Collections.sort(products, (t1, t2) -> t1.getSortOrder() - t2.getSortOrder());
			final ProviderFragment fragment = new ProviderFragment(activity, products);
			fragment.setListener(new ProviderFragment.ProviderListener() {
				@Override
				public void onItemClick(int position, ProductModel ticket) {
					// Remove previous selection if exists
					if(selectedIndex >= 0 && selectedIndex != position && selectedTicket != null && selectedTicket.getProviderId() == group.getId()) {
						selectedTicket.setSelected(false);
						fragment.getAdapter().setItem(selectedIndex, selectedTicket);
					}

					// An unavailable product cannot be selected: the selection is dropped and the
					// footer is hidden.
					if(ticket.isUnavailable()) {
						selectedTicket = null;
						fragment.getAdapter().resetLastItem();
						ticket.setSelected(false);
						resetSelection();
					} else {
						selectedTicket = ticket;
						selectedTicket.setSelected(true);
						priceText.setText(ticket.getPriceLabel());
						// Waits until the footer is visible, then hands its height to the adapter
						// and, after the list lays out again, scrolls to the end. This happens
						// only when the tapped item is one of the last two. Example: with a count
						// of 10, positions 8 and 9 scroll to 9, so the footer does not cover them.
						footer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								// The listener is registered before selectTicket shows the footer,
								// so it stays attached until a layout pass finds the footer
								// visible.
								if(footer.getVisibility() == View.VISIBLE) {
									footer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
									fragment.getAdapter().setLastItemValue(footer.getHeight());
									fragment.getRecyclerView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										public void onGlobalLayout() {
											fragment.getRecyclerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
											if(position >= fragment.getAdapter().getItemCount() - 2) {
												fragment.getRecyclerView().scrollToPosition(fragment.getAdapter().getItemCount() - 1);
											}
										}
									});
								}
							}
						});

						selectTicket(position, ticket);
					}

					// Writes the item back so its changed selected flag is redrawn.
					fragment.getAdapter().setItem(position, ticket);
				}

				@Override
				public void onDataChanged() {
					// A data change or a search inside the fragment invalidates the recorded
					// position, so the selection and footer are reset.
					resetSelection();
				}

				@Override
				public void onSearch(String key) {
					resetSelection();
				}
			});
			adapter.addFragment(fragment, group.getTitle());
		}

		viewPager.setAdapter(adapter);
		// Each rebuild drops the previous rebuild's listeners; setupWithViewPager adds its own again.
		tabLayout.clearOnTabSelectedListeners();
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				// Runs only while a selection is still recorded. It unmarks selectedIndex in the
				// fragment of the newly selected tab and resets its last item. Cast or adapter
				// failures are printed and ignored.
				if(selectedIndex >= 0 && adapter.getCount() > 0) {
					try {
						ProviderFragment fragment = (ProviderFragment) adapter.getItem(tab.getPosition());
						if(selectedTicket != null && fragment.getAdapter() != null) {
							selectedTicket.setSelected(false);
							fragment.getAdapter().setItem(selectedIndex, selectedTicket);
							fragment.getAdapter().resetLastItem();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
				// Leaving a tab drops the selection and hides the footer.
				resetSelection();
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {

			}
		});

		// The current item is set after the tab listeners are attached, so the tab strip follows
		// the pager.
		viewPager.setCurrentItem(currentTab);
		// Relies on TabLayout's view tree: child 0 is the tab strip, and each tab view is a
		// ViewGroup whose TextView children get the bold typeface.
		ViewGroup tabStrip = (ViewGroup) tabLayout.getChildAt(0);
		int tabChildrenCount = tabStrip.getChildCount();
		for(int i = 0; i < tabChildrenCount; i++) {
			ViewGroup tabView = (ViewGroup) tabStrip.getChildAt(i);
			int tabViewChildrenCount = tabView.getChildCount();
			for(int j = 0; j < tabViewChildrenCount; j++) {
				View tabViewChild = tabView.getChildAt(j);
				if(tabViewChild instanceof TextView) {
					((TextView) tabViewChild).setTypeface(getBoldTypeface());
				}
			}
		}
	}

	/**
	 * Does nothing without a selected product. It checks the phone before the customer ID and
	 * stops at the first failure. Each failure shows an error on the field's layout and expands
	 * the app bar so the field is on screen.
	 */
	private void submit(boolean isCheck) {
		if(selectedTicket == null)
			return;

		if(product.isPhoneRequired() && (phoneInput.getText() == null || phoneInput.getText().toString().isEmpty())) {
			phoneLayout.setError(getString(R.string.error_phone));
			phoneLayout.setErrorEnabled(true);
			appBarLayout.setExpanded(true);
			return;
		}

		if(product.getInputLabel() != null && (customerIdInput.getText() == null || customerIdInput.getText().toString().isEmpty())) {
			// The {LABEL} placeholder in the error text is replaced by the product's input label.
			customerIdLayout.setError(getString(R.string.error_label).replace("{LABEL}", product.getInputLabel()));
			customerIdLayout.setErrorEnabled(true);
			appBarLayout.setExpanded(true);
			return;
		}

		// The dialog gets the same data the form holds, plus an end icon chosen by the same flags
		// as chip 0. With neither flag set, no icon is set.
		OrderDialog dialog = new OrderDialog(this);
		dialog.setVoucher(selectedTicket);
		dialog.setDirectOrder(isCheck);
		dialog.setPayment(selectedPayment);

		if(phoneInput.getText() != null)
			dialog.setPhone(phoneInput.getText().toString());

		if(customerIdInput.getText() != null) {
			dialog.setCustomerId(customerIdInput.getText().toString());
			if(useBarcode) {
				dialog.setEndIconDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_crop_free_primary_24dp));
			} else if(useDate) {
				dialog.setEndIconDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_date_range_primary_24dp));
			}
		}

		dialog.setListener(new OrderDialog.OrderListener() {

			@Override
			public void onPhoneIconClick(TextInputEditText editText) {
				showContactPicker(editText);
			}

			@Override
			public void onCustomerIdIconClick(TextInputEditText editText) {
				// Mirrors the behaviour of the customer ID's action chip, but acts on the dialog's
				// own field.
				if(useBarcode) {
					pendingInput = editText;
					requestCameraPermission();
				} else if(useDate) {
					showDatePicker(editText);
				} else {
					showContactPicker(editText);
				}
			}

			@Override
			public void onMessage(String message) {
				ErrorDialog.showError(activity, message, false);
			}

			@Override
			public void onOrderCreated(int orderId) {
				// The activity finishes before the details screen starts, so back from the details
				// does not return to this form.
				Intent intent = new Intent(activity, TransactionDetailsActivity.class);
				intent.putExtra("id", orderId);
				finish();
				startActivity(intent);
			}
		});
		dialog.show();
	}

	/**
	 * Groups products by provider id, keeping each group's products in input order. For a known
	 * key, the product is appended to the existing list and a new group is stored that carries the
	 * same list. The last product's provider name therefore wins. Example: p1:A, p2:B, p1:C gives
	 * "1" with [A, C] and "2" with [B].
	 */
	private HashMap<String, ProviderGroup> groupByProvider(ArrayList<ProductModel> items) {
		HashMap<String, ProviderGroup> groups = new HashMap<>();
		for(int i = 0; i < items.size(); i++) {
			String providerKey = String.valueOf(items.get(i).getProviderId());
			ProviderGroup group;
			ArrayList<ProductModel> tickets;
			if(groups.containsKey(providerKey)) {
				tickets = groups.get(providerKey).getProducts();
				tickets.add(items.get(i));

				group = new ProviderGroup();
			} else {
				tickets = new ArrayList<>();
				tickets.add(items.get(i));

				group = new ProviderGroup();
			}

			group.setId(items.get(i).getProviderId());
			group.setName(items.get(i).getProviderName());
			group.setProducts(tickets);
			group.setExpanded(false);
			groups.put(providerKey, group);
		}

		return groups;
	}

	private void loadProviders() {
		// The network is skipped only when groups and validators are both cached and no provider
		// slug was passed. A refresh clears providerGroups to force the request.
		if(providerGroups.size() != 0 && validators.length() != 0 && getIntent().getStringExtra("provider_slug") == null)
			return;

		LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
		builder.setMessage(getString(R.string.loading));
		builder.setCancelable(false);
		// Not cancelable, and dismissed on both the error and the success path.
		final LoadingDialog loadingDialog = builder.create();
		loadingDialog.show();

		// One "get" request bundles several sub-requests. Balance is always requested. Validators
		// are requested only when none are cached, vouchers for this product only when no groups
		// exist, and providers only when a slug was passed.
		Map<String, String> params = preferences.getAuthParams();
		params.put("requests[0]", "balance");
		if(validators.length() == 0)
			params.put("requests[2]", "validators");

		if(providerGroups.size() == 0)
			params.put("requests[vouchers][product]", product.getCode());

		if(getIntent().getStringExtra("provider_slug") != null) {
			params.put("requests[providers][product]", product.getCode());
			params.put("requests[providers][provider]", getIntent().getStringExtra("provider_slug"));
		}


		ApiClient client = new ApiClient(this);
		client.request(preferences.buildUrl("get"), params, new ApiClient.ResponseCallback() {
			@Override
			public void onError(String message) {
				loadingDialog.dismiss();
				ErrorDialog.showError(activity, message, false);
			}

			@Override
			public void onSuccess(String response) {
				loadingDialog.dismiss();
				try {
					JSONObject result = new JSONObject(response);
					if(result.getBoolean("success")) {
						if(result.has("validators")) {
							validators = result.getJSONObject("validators").getJSONArray("results");
							preferences.setValidators(validators);
						}

						// Vouchers are stored under the product code and regrouped from the stored
						// copy. Setting the phone text, even to its current value, fires the
						// watcher, so filterProviders runs against the new groups.
						if(result.has("vouchers")) {
							preferences.putVouchers(product.getCode(), result.getJSONObject("vouchers").getJSONArray("results"));
							providerGroups = groupByProvider(preferences.getVouchers(product.getCode()));
							if(!product.isPhoneRequired()) {
								phoneInput.setText(preferences.getPrefs().getString("user_phone", ""));
							} else {
								if(phoneInput.getText() != null)
									phoneInput.setText(phoneInput.getText().toString());
							}
						}

						if(result.has("providers") && result.getJSONObject("providers").getBoolean("success")) {
							JSONObject providers = result.getJSONObject("providers").getJSONObject("results");
							if(providers.has(product.getCode())) {
								JSONArray providerArray = providers.getJSONArray(product.getCode());
								for(int i = 0; i < providerArray.length(); i++) {
									// Each provider row is an array. Element 2 is compared with
									// the slug, and element 0 is the id kept as providerId for the
									// next tab rebuild.
									if(providerArray.getJSONArray(i).getString(2).equals(getIntent().getStringExtra("provider_slug"))) {
										providerId = providerArray.getJSONArray(i).getInt(0);
										// With vouchers in this answer, the rebuild they queued above runs after it
										// and opens on providerId; a second rebuild would reopen the first tab.
										if(result.has("vouchers"))
											continue;
										// Clears lastSearch so that re-setting the same phone text
										// is not skipped by filterProviders' prefix check. The
										// rebuild then opens on providerId.
										lastSearch = null;
										if(!product.isPhoneRequired()) {
											phoneInput.setText(preferences.getPrefs().getString("user_phone", ""));
										} else {
											if(phoneInput.getText() != null)
												phoneInput.setText(phoneInput.getText().toString());
										}
									}
								}

							}
						}
					} else {
						// A response with success false shows its message; a malformed response
						// shows the JSON parser's message.
						ErrorDialog.showError(activity, result.getString("message"), false);
					}
				} catch(JSONException e) {
					ErrorDialog.showError(activity, e.getMessage(), false);
				}
			}
		});
	}

	/**
	 * Clears field errors and the selection. The footer slides down only if it was visible, so
	 * repeated calls do not replay the animation.
	 */
	final void resetSelection() {
		phoneLayout.setErrorEnabled(false);
		customerIdLayout.setErrorEnabled(false);
		selectedTicket = null;
		selectedIndex = -1;
		if(footer.getVisibility() == View.VISIBLE) {
			footer.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
			footer.startAnimation(animation);
		}
	}

	/**
	 * Shows the info view in place of the tabs and drops any selection.
	 */
	private void showEmptyState() {
		findViewById(R.id.info).setVisibility(View.VISIBLE);
		findViewById(R.id.content).setVisibility(View.GONE);
		resetSelection();
	}

	private void filterProviders(String input) {
		// Prefix skip: with lastSearch "0812", the input "08123" returns at once and keeps the
		// current tabs.
		if(lastSearch != null && input.startsWith(lastSearch))
			return;

		try {
			List<Integer> matchedProviders = new ArrayList<>();
			for(int i = 0; i < validators.length(); i++) {
				JSONObject validator = validators.getJSONObject(i);
				// Uses find(), so a regex matches anywhere in the input unless it is anchored.
				// Every matching validator adds its provider ids that exist in providerGroups, and
				// any match sets lastSearch to this input.
				Pattern pattern = Pattern.compile(validator.getString("regex"));
				Matcher matcher = pattern.matcher(input);
				if(matcher.find()) {
					lastSearch = input;
					JSONArray providers = validator.getJSONArray("providers");
					for(int j = 0; j < providers.length(); j++)
						if(providerGroups.containsKey(String.valueOf(providers.getInt(j))))
							matchedProviders.add(providers.getInt(j));
				}
			}

			if(matchedProviders.size() > 0) {
				notAvailable = false;
				// The rebuild is posted through ValidatorLoadTask, so it runs on the main thread
				// after the current text watcher call has returned.
				new ValidatorLoadTask(() -> {
					setupTabs(matchedProviders);
					showContent();
				}).execute();
			} else {
				// No match clears lastSearch, so the next input is checked in full. Empty input,
				// input under 4 characters, or having no groups at all shows the empty state and
				// clears notAvailable.
				lastSearch = null;
				if(input.length() == 0) {
					notAvailable = false;
					showEmptyState();
				} else if(input.length() < 4 || providerGroups.size() == 0) {
					notAvailable = false;
					showEmptyState();
				} else {
					// No validator matched: show every provider once and block ordering
					if(!notAvailable) {
						// Fallback for a long input that matched nothing, such as "12345": all
						// providers are shown but checkButton only shows a toast. This runs once
						// until a match or a short input clears notAvailable.
						notAvailable = true;
						for(String id : providerGroups.keySet())
							matchedProviders.add(Integer.parseInt(id));

						new ValidatorLoadTask(() -> {
							setupTabs(matchedProviders);
							showContent();
						}).execute();
					}
				}
			}
		} catch(JSONException e) {
			// A validator missing "regex" or "providers" ends the loop. The exception is printed
			// and the tabs stay as they were.
			e.printStackTrace();
		}
	}

	private void requestCameraPermission() {
		// From API 23 the camera permission is checked at runtime. Request code 101 is the one
		// onRequestPermissionsResult checks, and older versions start the scanner directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
				startScanner();
			else
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 101);
		} else {
			startScanner();
		}
	}

	private void startScanner() {
		// This local variable holds the inflated sheet layout; this.scannerView is the camera view
		// added into its content_frame.
		View scannerView = View.inflate(activity, R.layout.barcode_scanner, null);
		ViewGroup content = scannerView.findViewById(R.id.content_frame);
		this.scannerView = new ZXingScannerView(this);
		content.addView(this.scannerView);
		scannerSheet = new BottomSheetDialog(activity);
		scannerSheet.setContentView(scannerView);
		scannerSheet.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
				FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
				if(bottomSheet != null) {
					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					// A peek height equal to the screen height opens the sheet fully. The camera
					// starts only after the sheet is shown and reports results to handleResult.
					BottomSheetBehavior.from(bottomSheet).setPeekHeight(metrics.heightPixels);
					OrderActivity.this.scannerView.setResultHandler(OrderActivity.this);
					OrderActivity.this.scannerView.startCamera();
				}
			}
		});
		scannerSheet.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The camera is stopped and the field is nulled, so onResume and onPause no longer
				// touch a closed scanner.
				if(OrderActivity.this.scannerView != null) {
					OrderActivity.this.scannerView.stopCamera();
					OrderActivity.this.scannerView = null;
				}
			}
		});
		scannerSheet.show();
	}

	private void showPaymentDialog(ArrayList<PaymentMethod> items) {
		View dialogView = View.inflate(activity, R.layout.order_payment_dialog, null);
		RecyclerView recyclerView = dialogView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
		builder.setCancelable(true);
		builder.setView(dialogView);
		Dialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface di) {
				// The adapter is attached once the dialog shows. A tap dismisses the dialog and
				// updates the selected method and its label.
				recyclerView.setAdapter(new PaymentAdapter(items, new PaymentAdapter.ItemClickListener() {
					@Override
					public void onItemClick(int position) {
						di.dismiss();
						selectedPayment = items.get(position);
						paymentText.setText(selectedPayment.getName());
					}
				}));
			}
		});

		dialog.show();
	}

	/**
	 * Chip 0 is always the action chip: scan, date or phone book, chosen by the flags. Later chips
	 * are past customer IDs from the "customer_id" array in the "last_number" JSON. Example:
	 * {"customer_id":["123"]} gives [action, "123"].
	 */
	private void setupCustomerIdChips() {
		RecyclerView recyclerView = findViewById(R.id.customerIdChip);
		recyclerView.setVisibility(View.VISIBLE);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		final ChipAdapter adapter = new ChipAdapter();
		adapter.setListener(new ChipAdapter.OnChipClickListener() {
			@Override
			public void onChipClick(int position) {
				if(position == 0) {
					if(useBarcode) {
						pendingInput = customerIdInput;
						requestCameraPermission();
					} else if(useDate) {
						showDatePicker(customerIdInput);
					} else {
						showContactPicker(customerIdInput);
					}

				} else {
					// Tapping a past value replaces the text, and the cursor moves to its end only
					// when the field has focus.
					customerIdInput.setText(adapter.getChip(position).getLabel());
					if(customerIdInput.isFocused())
						customerIdInput.setSelection(adapter.getChip(position).getLabel().length());
				}
			}
		});

		recyclerView.setAdapter(adapter);

		ChipAdapter.ChipItem chip = new ChipAdapter.ChipItem();

		if(useBarcode) {
			chip.setId(R.drawable.ic_crop_free_primary_24dp);
			chip.setLabel(getString(R.string.scan));
		} else if(useDate) {
			chip.setId(R.drawable.date);
			chip.setLabel(getString(R.string.select_date));
		} else {
			chip.setId(R.drawable.phone_book);
			chip.setLabel(getString(R.string.phone_book));
		}

		adapter.addChip(chip);

		String lastNumbers = preferences.getPrefs().getString("last_number", "");
		if(!lastNumbers.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(lastNumbers);
				if(jsonObject.has("customer_id")) {
					JSONArray customerIdArray = jsonObject.getJSONArray("customer_id");
					for(int i = 0; i < customerIdArray.length(); i++) {
						chip = new ChipAdapter.ChipItem();
						chip.setId(R.drawable.reload);
						chip.setLabel(customerIdArray.getString(i));
						adapter.addChip(chip);
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Chip order: phone book first, then the account's stored phone if there is one, then past
	 * numbers from the "phone" array of "last_number". Positions above 0 fill the phone field with
	 * the chip's label.
	 */
	private void setupPhoneChips() {
		RecyclerView recyclerView = findViewById(R.id.phoneChip);
		recyclerView.setVisibility(View.VISIBLE);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		final ChipAdapter adapter = new ChipAdapter();
		adapter.setListener(new ChipAdapter.OnChipClickListener() {
			@Override
			public void onChipClick(int position) {
				if(position == 0) {
					showContactPicker(phoneInput);
				} else {
					phoneInput.setText(adapter.getChip(position).getLabel());
					if(phoneInput.isFocused())
						phoneInput.setSelection(adapter.getChip(position).getLabel().length());
				}

			}
		});

		recyclerView.setAdapter(adapter);

		ChipAdapter.ChipItem chip = new ChipAdapter.ChipItem();
		chip.setId(R.drawable.phone_book);
		chip.setLabel(getString(R.string.phone_book));
		adapter.addChip(chip);

		String accountPhone = preferences.getPrefs().getString("user_phone", "");
		if(!accountPhone.isEmpty()) {
			chip = new ChipAdapter.ChipItem();
			chip.setId(R.drawable.numuser);
			chip.setLabel(accountPhone);
			adapter.addChip(chip);
		}

		String lastNumbers = preferences.getPrefs().getString("last_number", "");
		if(!lastNumbers.isEmpty()) {
			try {
				JSONObject jsonObject = new JSONObject(lastNumbers);
				if(jsonObject.has("phone")) {
					JSONArray phoneArray = jsonObject.getJSONArray("phone");
					for(int i = 0; i < phoneArray.length(); i++) {
						chip = new ChipAdapter.ChipItem();
						chip.setId(R.drawable.reload);
						chip.setLabel(phoneArray.getString(i));
						adapter.addChip(chip);
					}
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A CalendarView dialog writes the picked day as dd/MM/yyyy. CalendarView months are
	 * zero-based, hence the +1: month 0, day 5 gives "05/01/" followed by the year. The dialog
	 * closes on the first pick.
	 */
	private void showDatePicker(EditText editText) {
		CalendarView calenderView = new CalendarView(activity);
		Dialog dialog = new MaterialAlertDialogBuilder(activity).setView(calenderView).create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				calenderView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
					@Override
					public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
						String strDayOfMonth = String.valueOf(dayOfMonth);
						String strMonth = String.valueOf(month + 1);
						String strYear = String.valueOf(year);
						if(strDayOfMonth.length() == 1)
							strDayOfMonth = "0" + strDayOfMonth;

						if(strMonth.length() == 1)
							strMonth = "0" + strMonth;

						editText.setText(strDayOfMonth + "/" + strMonth + "/" + strYear);
						dialog.dismiss();
					}
				});
			}
		});
		dialog.show();
	}

	/**
	 * The footer button shows price plus fee in currency format. The footer slides up only when it
	 * was hidden, so moving between items does not replay the animation.
	 */
	final void selectTicket(int index, ProductModel item) {
		selectedTicket = item;
		selectedIndex = index;
		checkButton.setText(preferences.formatCurrency(item.getPrice() + item.getFee()));
		if(footer.getVisibility() == View.GONE) {
			footer.setVisibility(View.VISIBLE);
			Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_up);
			footer.startAnimation(animation);
		}
	}

	/**
	 * Swaps the info view for the tabs and drops any selection, since the tabs were just rebuilt.
	 */
	private void showContent() {
		findViewById(R.id.info).setVisibility(View.GONE);
		findViewById(R.id.content).setVisibility(View.VISIBLE);
		resetSelection();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Plays the reverse of the slide used when the activity opens in onCreate.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.add(R.string.refresh);
		menuItem.setIcon(R.drawable.ic_refresh_white_24dp);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// Refresh clears the phone, which through the watcher shows the empty state, and empties
		// providerGroups. loadProviders then fetches vouchers again instead of returning early.
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if(phoneInput != null)
					phoneInput.setText("");

				if(providerGroups != null)
					providerGroups.clear();

				loadProviders();
				return true;
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only a granted request 101 opens the scanner; a denial does nothing.
		if(requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startScanner();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// scannerView is non-null only while a scanner sheet is open, so the camera is resumed and
		// paused only in that case.
		if(scannerView != null) {
			scannerView.setResultHandler(this);
			scannerView.startCamera();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(scannerView != null) {
			scannerView.stopCamera();
		}
	}


	@Override
	public void handleResult(Result result) {
		// The decoded text goes to whichever field requested the scan. Dismissing the sheet then
		// stops the camera through its dismiss listener.
		pendingInput.setText(result.getText());
		if(scannerSheet != null) {
			scannerSheet.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// The "key" extra wins over "id". If neither is present, or no category matches, a toast
		// is shown and the activity closes before any layout is set.
		String categoryCode = getIntent().getStringExtra("key") == null ? (getIntent().getStringExtra("id") == null ? null : getIntent().getStringExtra("id")) : getIntent().getStringExtra("key");
		if(categoryCode == null) {
			CustomToast.makeToast(activity, "Kategori tidak tersedia.", Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			onBackPressed();
			return;
		}

		product = preferences.getProductById(categoryCode);

		if(product == null) {
			CustomToast.makeToast(activity, "Kategori tidak tersedia.", Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
			onBackPressed();
			return;
		}

		// A nonzero "provider_id" extra preselects that provider's tab on the first setupTabs.
		if(getIntent().getIntExtra("provider_id", 0) != 0) {
			providerId = getIntent().getIntExtra("provider_id", 0);
		}

		setContentView(R.layout.order_activity);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		footer = findViewById(R.id.footer);
		checkButton = findViewById(R.id.button);
		tabLayout = findViewById(R.id.tabs);
		viewPager = findViewById(R.id.pager);

		if(product.getDescription() != null) {
			((TextView) findViewById(R.id.description)).setText(product.getDescription().isEmpty() ? getString(R.string.app_name) : product.getDescription().trim());
		}

		// Setup Toolbar
		if(getSupportActionBar() != null) {
			getSupportActionBar().setTitle("");
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}


		toolbar.setTitle(product.getTitle());

		// The helper's database is opened and the returned object is not kept.
		new DatabaseHelper(activity).getReadableDatabase();
		// The cached vouchers and validators fill the screen's data before any network answer
		// arrives.
		providerGroups = groupByProvider(preferences.getVouchers(product.getCode()));
		validators = preferences.getValidators();

		customerIdInput = findViewById(R.id.customerID);
		// The layout is reached as the input's grandparent, which relies on TextInputLayout's
		// nesting of its inner frame.
		customerIdLayout = (TextInputLayout) customerIdInput.getParent().getParent();
		// The end icon always starts the scanner for the customer ID, regardless of the flags.
		customerIdLayout.setEndIconOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pendingInput = customerIdInput;
				requestCameraPermission();
			}
		});

		phoneInput = findViewById(R.id.phoneNumber);
		phoneLayout = (TextInputLayout) phoneInput.getParent().getParent();
		paymentText = findViewById(R.id.payment);
		priceText = findViewById(R.id.price);
		appBarLayout = findViewById(R.id.appBarLayout);

		// Setup Payment Methods
		setupPaymentMethods();

		// Input setup and loading run 200 ms after onCreate, so they happen after the first layout
		// pass.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setupInputs();

				// Load validators, vouchers and providers
				loadProviders();
			}
		}, 200);

		checkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While notAvailable is set, ordering is refused with a toast naming the product
				// and the entered phone.
				if(notAvailable) {
					String message = "Produk " + product.getTitle() + " tidak tersedia untuk Nomor HP " + phoneInput.getText().toString()
							+ ".\nSilakan masukan Nomor HP lainnya.";

					CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
				} else {
					// isCheck is true only when the button text reads "cek", ignoring case.
					submit(checkButton.getText().toString().toLowerCase().equals("cek"));
				}
			}
		});
	}

	static class TicketPagerAdapter extends FragmentPagerAdapter {
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> fragmentTitles = new ArrayList<>();

		TicketPagerAdapter(FragmentManager fragmentManager) {
			// With this behaviour, only the visible fragment is resumed; the others stay started.
			super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		/**
		 * The fragments and titles lists stay aligned by index because both are appended here
		 * together.
		 */
		void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			fragmentTitles.add(title);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return fragmentTitles.get(position);
		}

		// Each rebuild brings new fragments; a position-based id would re-attach the previous
		// number's fragment kept under the same tag.
		@Override
		public long getItemId(int position) {
			return fragments.get(position).hashCode();
		}
	}

	// Does no background work; only defers the callback to the main thread
	private static class ValidatorLoadTask extends AsyncTask<Void, Void, Void> {
		private final Callback callback;

		public ValidatorLoadTask(Callback callback) {
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... voids) {
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Called on the main thread after the empty background step, so the callback may touch
			// views.
			callback.onComplete();
		}

		public interface Callback {
			void onComplete();
		}
	}
}
