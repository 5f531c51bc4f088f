/*
 * Runs the launch sequence. After fetching a push token if none is stored, it sends users without
 * stored credentials to the welcome screen. Otherwise it asks for the app PIN when one is set, or
 * loads startup data at once. loadWhenLaidOut waits until the root layout has a size, and
 * loadStartupData sends one batched request that includes that size for the splash image and
 * stores the results in preferences. navigateNext then opens a deep-link target, a timed remote
 * splash, or the home screen, choosing by the action and data extras read in onCreate.
 */
package com.w38s;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.travel.app.dialog.ErrorDialog;
import com.w38s.services.W38sService;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.RequestParams;

import id.traveldata.android.R;

import in.arjsna.passcodeview.PassCodeView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StartupActivity extends BaseActivity {

	ProgressBar progressBar;
	RelativeLayout splashLayout;
	ImageView splashImage;
	LinearLayout linearLayout;
	NestedScrollView pinLayout;
	PassCodeView pinView;

	/**
	 * Deep-link extras from the launching intent; navigateNext routes to a specific screen only
	 * when both are non-null.
	 */
	String action, data;

	/**
	 * A width of 0 means the layout has not been measured yet, so the load waits for the first
	 * global layout pass with a non-zero width; the listener removes itself then, so
	 * loadStartupData runs once from this path.
	 */
	private void loadWhenLaidOut() {
		if (linearLayout.getWidth() != 0) {
			loadStartupData(linearLayout.getWidth(), linearLayout.getHeight());
		} else {
			linearLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override public void onGlobalLayout() {
					if (linearLayout.getWidth() != 0) {
						linearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						loadStartupData(linearLayout.getWidth(), linearLayout.getHeight());
					}
				}
			});
		}
	}

	/**
	 * Builds one batched "get" request from the auth params, where each requests[n] entry names a
	 * data set and the splash_screen entries pass the measured layout size. The regional set at
	 * index 2 is requested only while no regionals are stored, which leaves a gap in the indexes.
	 */
	private void loadStartupData(int screenWidth, int screenHeight) {
		Map<String, String> params = preferences.getAuthParams();

		params.put("requests[0]", "products");
		params.put("requests[1]", "main_page");
		if (preferences.getRegionals().size() == 0)
			params.put("requests[2]", "regional");
		params.put("requests[3]", "product_layout");
		params.put("requests[4]", "payments");
		params.put("requests[5]", "show_hide_image"); // Show or hide images
		params.put("requests[6]", "max_cart_item"); // Max cart item
		params.put("requests[7]", "config");
		params.put("requests[8]", "other_menu");
		params.put("requests[9]", "categories");
		params.put("requests[splash_screen][screen_width]", String.valueOf(screenWidth));
		params.put("requests[splash_screen][screen_height]", String.valueOf(screenHeight));

		new ApiClient(this).request(preferences.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
			// On a request error the dialog's primary action continues through navigateNext
			// without a splash, and its secondary action exits the app.
			@Override public void onError(String message) {
				ErrorDialog.showErrorWithButtons(activity, message, getResources().getString(R.string.exit),
						getResources().getString(R.string.keep_logged_in),
						new ErrorDialog.ErrorDialogListener() {
							@Override public void onPrimaryClick() {
								navigateNext(null);
							}

							@Override public void onSecondaryClick() {
								ExitActivity.exitApp(activity);
							}
						});
			}

			@Override public void onSuccess(String result) {
				// The cached products, main page and payments are cleared before parsing, so a
				// JSONException below leaves them empty while startup still continues through
				// navigateNext without a splash.
				preferences.clearProducts();
				preferences.clearMainPage();
				preferences.clearPayments();

				try {
					JSONObject json = new JSONObject(result);
					// main_page, products, other_menu, categories and payments are read with get
					// methods, so if any one is missing the code throws and falls to the catch.
					if (json.getBoolean("success")) {
						preferences.saveMainPage(json.getJSONObject("main_page").getJSONArray("results"));
						preferences.saveProducts(json.getJSONObject("products").getJSONArray("results"));

						if (json.has("regional"))
							preferences.saveRegionals(json.getJSONObject("regional").getJSONArray("results"));

						RequestParams storage = preferences.getStorage();

						storage.self();
						storage.put("other_menu", json.getJSONObject("other_menu").getJSONArray("results").toString());
						storage.put("categories", json.getJSONObject("categories").getJSONArray("results").toString());
						storage.reset();

						// When the server turns images off, the user's show-images setting is
						// forced off as well; a true value leaves that setting unchanged.
						if (json.has("show_hide_image")) {
							boolean showImage = json.getJSONObject("show_hide_image").getBoolean("result");
							preferences.setShowHideImage(showImage);

							if (!showImage)
								preferences.setShowImages(false);
						}

						if (json.has("config")) {
							JSONObject configResults = json.getJSONObject("config").getJSONObject("results");
							// custom_contact_list defaults to true here and in the else branch, so
							// the stored config always carries that key.
							if (!configResults.has("custom_contact_list"))
								configResults.put("custom_contact_list", true);

							preferences.getPrefs().edit().putString("config", configResults.toString()).apply();

							// A missing or empty background colour is stored as null.
							if (!configResults.has("main_page_bgcolor") || configResults.getString("main_page_bgcolor").isEmpty())
								preferences.setMainPageBgColor(null);
							else
								preferences.setMainPageBgColor(configResults.getString("main_page_bgcolor"));
						} else {
							JSONObject config = new JSONObject()
									.put("custom_contact_list", true);
							preferences.getPrefs().edit().putString("config", config.toString()).apply();
							preferences.setMainPageBgColor(null);
						}

						// Below Android 7.0 the layout is always "list"; from 7.0 on it takes the
						// server's value and falls back to "list" when that value is absent.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							if (json.has("product_layout"))
								preferences.setProductLayout(json.getJSONObject("product_layout").getString("result"));
							else
								preferences.setProductLayout("list");
						} else
							preferences.setProductLayout("list");

						SplashInfo splash = null;

						// A splash is built only when splash_screen is present and reports
						// success; otherwise navigateNext gets null and skips the splash.
						if (json.has("splash_screen")) {
							JSONObject splashObject = json.getJSONObject("splash_screen");
							if (splashObject.getBoolean("success")) {
								JSONObject splashResults = splashObject.getJSONObject("results");
								splash = new SplashInfo();
								splash.setUrl(splashResults.getString("image_url"));
								splash.setTimeout(splashResults.getInt("timeout"));
								splash.setExpired(splashResults.getInt("expired"));
							}
						}

						preferences.savePayments(json.getJSONObject("payments").getJSONArray("results"));

						navigateNext(splash);
					} else {
						// An unverified account opens verification without finishing this
						// activity; any other failure offers re-login or exit.
						if (json.has("error_code") && json.getString("error_code").equals("unverified")) {
							CustomToast.makeToast(activity, json.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_WARNING).show();
							startActivity(new Intent(activity, VerificationsActivity.class));
						} else {
							String message = json.getString("message");
							ErrorDialog.showErrorWithButtons(activity, message, getResources().getString(R.string.exit),
									getResources().getString(R.string.relogin),
									new ErrorDialog.ErrorDialogListener() {
										@Override public void onPrimaryClick() {
											openLogin();
										}

										@Override public void onSecondaryClick() {
											ExitActivity.exitApp(activity);
										}
									});
						}
					}
				} catch (JSONException ex) {
					navigateNext(null);
				}
			}
		});
	}

	/**
	 * Starts the service, then opens the deep-link target (transaction or deposit details, or a page
	 * in the web view) when both the "action" and "data" extras are present. A non-numeric id makes
	 * Integer.parseInt throw, and the catch then shows a dialog while the activity stays open.
	 */
	private void navigateNext(final SplashInfo splash) {
		try {
			startService(new Intent(activity, W38sService.class)); // Run service

			Intent intent = null;

			if (action != null && data != null) {
				// The two detail screens need a numeric id in data, and an unknown action falls
				// back to the home screen with the startup flag.
				switch (action) {
					case "transaction_details":
						intent = new Intent(activity, TransactionDetailsActivity.class)
								.putExtra("id", Integer.parseInt(data));
						break;
					case "deposit_details":
						intent = new Intent(activity, DepositDetailsActivity.class)
								.putExtra("id", Integer.parseInt(data));
						break;
					case "webview":
						intent = new Intent(activity, WebViewActivity.class).putExtra("url", data);
						break;
					default:
						intent = new Intent(activity, HomeActivity.class).putExtra("startup", true);
				}

				startActivity(intent);
			} else {
				if (splash != null) {
					final SplashLoader loader = new SplashLoader(activity, splash);
					loader.setCallback(new SplashCallback() {
						// The image fades in over 300 ms and the home screen opens after timeout
						// seconds; a timeout of 3, for example, posts the switch after 3000 ms.
						@Override public void onSplashLoaded(Bitmap image, final int timeout, long expired) {
							splashImage.setImageBitmap(image);
							splashLayout.setVisibility(View.VISIBLE);
							splashImage.animate()
									.setDuration(300)
									.alpha(1.0f)
									.start();
							progressBar.setVisibility(View.GONE);
							pinLayout.setVisibility(View.GONE);
							new Handler().postDelayed(new Runnable() {
								@Override public void run() {
									startActivity(new Intent(activity, HomeActivity.class)
											.putExtra("startup", true)
											.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
									);
									finish();
								}
							}, timeout * 1000);
						}

						// An unavailable, expired or failed splash goes straight to the home
						// screen.
						@Override public void onSplashFailed() {
							startActivity(new Intent(activity, HomeActivity.class)
									.putExtra("startup", true)
									.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
							);
							finish();
						}
					});
					loader.load();
					// Returning here skips the finish() below, so this activity stays on screen
					// until the loader's callback finishes it.
					return;
				}

				startActivity(new Intent(activity, HomeActivity.class)
						.putExtra("startup", true)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
			}

			finish();
		} catch (Exception ex) {
			ErrorDialog.showError(activity, ex.getMessage(), false);
		}
	}

	private void openLogin() {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	private void openWelcome() {
		startActivity(new Intent(this, WelcomeActivity.class));
		finish();
	}

	/**
	 * An empty username or token sends the user to the welcome screen. Otherwise a stored PIN must
	 * be entered before startup data loads, and an empty PIN loads the data at once.
	 */
	private void checkPinOrContinue() {
		if (preferences.getUsername().isEmpty() || preferences.getToken().isEmpty())
			openWelcome();
		else {
			final String pin = preferences.getPinApp();
			if (!pin.isEmpty()) {
				pinView.setKeyTextColor(Color.WHITE);
				pinView.setTypeFace(getRegularTypeface());
				pinView.setOnTextChangeListener(new PassCodeView.TextChangeListener() {
					@Override public void onTextChanged(String value) {
						// Shorter PINs are checked silently while typing; a full 6-digit entry shows an error on mismatch
						if (value.length() == 4 || value.length() == 5) {
							if (!value.equals(pin))
								return;
						} else if (value.length() == 6) {
							if (!value.equals(pin)) {
								pinView.setError(true);
								return;
							}
						} else return;

						// On a match the PIN screen is hidden and the progress bar is shown while
						// startup data loads.
						pinView.reset();
						progressBar.setVisibility(View.VISIBLE);
						splashLayout.setVisibility(View.GONE);
						pinLayout.setVisibility(View.GONE);
						loadWhenLaidOut();
					}
				});
				progressBar.setVisibility(View.GONE);
				splashLayout.setVisibility(View.GONE);
				pinLayout.setVisibility(View.VISIBLE);
				// After confirmation, Forgot PIN opens login with the forgot_pin extra; cancel
				// only closes the dialog.
				findViewById(R.id.forgot_pin).setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						new MaterialAlertDialogBuilder(activity)
								.setTitle(R.string.forgot_pin)
								.setMessage(getString(R.string.reset_pin_message))
								.setPositiveButton(R.string.relogin, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(activity, LoginActivity.class)
												.putExtra("forgot_pin", true));
										finish();
									}
								})
								.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
									@Override public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
					}
				});
			} else
				loadWhenLaidOut();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Status and navigation bar colours can only be set from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.welcomeEndColor));
			getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.welcomeStartColor));
		}

		setContentView(R.layout.startup_activity);

		if (getSupportActionBar() != null)
			getSupportActionBar().hide();

		progressBar = findViewById(R.id.progressBar);
		splashLayout = findViewById(R.id.splashLayout);
		pinLayout = findViewById(R.id.pinLayout);
		splashImage = findViewById(R.id.imageView);
		linearLayout = findViewById(R.id.linear);

		linearLayout.requestLayout();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		// getIdentifier returns 0 when no drawable named splash is packaged. With one, that
		// drawable becomes the background and the image view is hidden; without one, the launcher
		// icon is shown instead.
		int splashId = getResources().getIdentifier("splash", "drawable", getPackageName());
		if (splashId != 0) {
			splashLayout.setBackground(ContextCompat.getDrawable(activity, splashId));

			progressBar.setVisibility(View.GONE);
			splashImage.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			splashImage.setImageResource(R.mipmap.ic_launcher);
		}
		splashLayout.setVisibility(View.VISIBLE);
		action = getIntent().getStringExtra("action");
		data = getIntent().getStringExtra("data");

		// On each launch the share-location flag is set and the testimonial alert key is removed.
		preferences.getPrefs().edit()
				.putBoolean("share_location_rejected", true)
				.remove("testimonial_alert")
				.apply();

		pinView = findViewById(R.id.pass_code_view);

		// Success and failure both continue to checkPinOrContinue, so a failed token fetch does
		// not block startup.
		if (preferences.getFcmToken().isEmpty()) {
			FirebaseMessaging.getInstance().getToken()
					.addOnSuccessListener(new OnSuccessListener<String>() {
						@Override public void onSuccess(String token) {
							preferences.setFcmToken(token);
							checkPinOrContinue();
						}
					})
					.addOnFailureListener(new OnFailureListener() {
						@Override public void onFailure(Exception e) {
							checkPinOrContinue();
						}
					});

		} else
			checkPinOrContinue();
	}

	/**
	 * Each path through SplashLoader.load ends in one call to one of these methods.
	 */
	interface SplashCallback {
		void onSplashLoaded(Bitmap image, int timeout, long expired);

		void onSplashFailed();
	}

	/**
	 * Downloads the splash image with Picasso into an offscreen ImageView and reports the bitmap
	 * through the callback. setCallback must come before load, because every path in load calls
	 * the callback.
	 */
	static class SplashLoader {
		private final Context context;
		private final SplashInfo splash;
		private SplashCallback callback;

		SplashLoader(Context context, SplashInfo splash) {
			this.context = context;
			this.splash = splash;
		}

		void setCallback(SplashCallback callback) {
			this.callback = callback;
		}

		void load() {
			if (!splash.getUrl().isEmpty()) {
				// expired is compared in Unix seconds and 0 means no expiry. For example, expired
				// 1000 still shows the splash at clock 999 and fails at 1001.
				long currentTime = System.currentTimeMillis() / 1000;
				if (splash.getExpired() == 0 || splash.getExpired() >= currentTime) {
					final ImageView imageView = new ImageView(context);
					Picasso.get()
							.load(splash.getUrl())
							.into(imageView, new Callback() {
								@Override public void onError(Exception e) {
									callback.onSplashFailed();
								}

								@Override public void onSuccess() {
									// The loaded drawable is cast to BitmapDrawable so that the
									// raw bitmap can be handed to the activity.
									callback.onSplashLoaded(((BitmapDrawable) imageView.getDrawable()).getBitmap(),
											splash.getTimeout(), splash.getExpired());
								}
							});
				} else
					callback.onSplashFailed();
			} else
				callback.onSplashFailed();
		}
	}

	/**
	 * Splash settings parsed from the startup response: the image URL, the display time in
	 * seconds, and the expiry in Unix seconds, where 0 means none.
	 */
	private static class SplashInfo {
		private long expired;
		private String url;
		private int timeout;

		long getExpired() {
			return expired;
		}

		String getUrl() {
			return url;
		}

		int getTimeout() {
			return timeout;
		}

		void setExpired(long expired) {
			this.expired = expired;
		}

		void setUrl(String url) {
			this.url = url;
		}

		void setTimeout(int timeout) {
			this.timeout = timeout;
		}
	}
}
