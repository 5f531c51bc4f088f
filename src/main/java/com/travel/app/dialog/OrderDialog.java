/*
 * Runs a multi-step order flow inside a bottom sheet: quantity, then customer ID and phone, then a
 * saved shipping address and a courier, then an order-details sheet with a payment picker and a
 * buy button. Each step finishes by calling reopen(), which dismisses the current sheet and builds
 * a fresh OrderDialog carrying the chosen values; show() then inspects that state and renders the
 * first step still unmet. Submitting posts the order, and if the server asks for a token, a
 * receiver registered for the TOKEN_RECEIVER action resends the same parameters once a token
 * broadcast arrives. Each instance opens its own database connection and closes it on stop, or in
 * show() for a direct order. The nested ProductChoices class shows a separate sheet of
 * server-supplied items, posts the selected one, and polls every five seconds until the server
 * returns a transaction, a redirect or a message.
 */
package com.travel.app.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.w38s.ShippingAddressActivity;
import com.w38s.TransactionDetailsActivity;
import com.w38s.dialog.LoadingDialog;
import com.travel.app.ui.PaymentAdapter;
import com.w38s.data.CategoryItem;
import com.w38s.data.CourierInfo;
import com.w38s.data.DataStore;
import com.w38s.data.PaymentMethod;
import com.w38s.data.ProductModel;
import com.w38s.data.ShippingAddress;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.travel.app.util.DatabaseHelper;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDialog extends BottomSheetDialog {
  /**
   * When set, errors go to onMessage and a created order goes to onOrderCreated instead of
   * ErrorDialog and TransactionDetailsActivity; it also enables the end-icon clicks in the phone
   * step.
   */
  private OrderListener listener;
  /**
   * Created lazily by postOrder and reused across token retries, so a resend does not stack a
   * second spinner.
   */
  private LoadingDialog loadingDialog;
  private final Activity activity;
  /**
   * A readable connection opened per instance in the constructor; onStop closes it, or show() does
   * for a direct order that is never displayed.
   */
  private final SQLiteDatabase database;
  private final DataStore session;
  private ShippingAddress shippingAddress;
  /**
   * Required before show(); nearly every step and request dereferences it.
   */
  private ProductModel voucher;
  /**
   * Zero means no quantity was chosen yet; both requests send "1" in that case, and show()
   * compares it against the voucher's min and max.
   */
  private int quantity;
  /**
   * Resolved from the voucher's product code in setVoucher; its customer ID label and
   * phone-required flag decide which inputs show() asks for.
   */
  private CategoryItem product;
  /**
   * Starts as "" rather than null because show() calls isEmpty() on it directly.
   */
  private String customerId = "";
  /**
   * Same empty-string default as customerId; setPhone keeps it non-null as well.
   */
  private String phone = "";
  private PaymentMethod payment;
  /**
   * Sent as the "payment" parameter; it is filled by setPayment, by a pick in showPaymentList, or
   * set to "balance" by showOrderDetails when no payment was preset.
   */
  private String paymentId;
  /**
   * Chosen in the courier picker and carried by reopen(); showOrderDetails reads it whenever a
   * shipping address is present.
   */
  CourierInfo courier;
  /**
   * Holds whichever picker (courier or payment) is open, so that the item click handler can
   * dismiss it.
   */
  AlertDialog choiceDialog;
  private Drawable endIconDrawable;
  private Drawable icon;
  private String titleOverride;
  private boolean showDivider = true;
  private boolean directOrder;
  /**
   * Non-null only while an order request may still need a token; every final outcome of postOrder
   * unregisters it and resets it to null.
   */
  private BroadcastReceiver receiver;
  /**
   * Prefills the phone input only; reopen() does not carry it over.
   */
  private String presetPhone;
  /**
   * Prefills the customer ID input only; like presetPhone, reopen() does not carry it over.
   */
  private String presetCustomerId;
  private String descriptionOverride;

  /**
   * Every instance starts with quantity 0 and empty customer ID and phone; callers fill state
   * through the setters before show().
   */
  public OrderDialog(@NonNull Activity context) {
    super(context);
    activity = context;
    session = DataStore.getInstance(context);
    quantity = 0;
    // Each instance holds its own connection; since every step builds a new instance, each one is
    // closed by its own onStop.
    database = new DatabaseHelper(context).getReadableDatabase();
  }

  /**
   * Needs voucher and shippingAddress already set. Both the outer success and the nested
   * shipping_costs success must be true before couriers are listed.
   */
  private void loadShippingCosts() {
    // Non-cancelable spinner shown for the duration of the cost request; both callbacks dismiss it
    // before anything else.
    LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
    builder.setMessage(getContext().getString(R.string.processing));
    builder.setCancelable(false);
    final LoadingDialog dialog = builder.create();
    dialog.show();

    // The auth parameters come back as a map that the shipping-cost fields are added to under the
    // nested requests[shipping_costs][...] keys.
    Map<String, String> params = session.getAuthParams();
    params.put("requests[shipping_costs][voucher_id]", String.valueOf(voucher.getId()));
    params.put("requests[shipping_costs][province_id]", String.valueOf(shippingAddress.getProvinceId()));
    params.put("requests[shipping_costs][city_id]", String.valueOf(shippingAddress.getCityId()));
    params.put("requests[shipping_costs][postal_code]", shippingAddress.getPostalCode());
    // Example: quantity 0 (never asked because the maximum is 1) is sent as "1"; quantity 3 is
    // sent as "3".
    params.put("requests[shipping_costs][quantity]", quantity == 0 ? "1" : String.valueOf(quantity));

    ApiClient client = new ApiClient(activity);
    client.request(session.buildApiUrl("get"), params, new ApiClient.ResponseCallback() {
      @Override
      public void onError(String message) {
        dialog.dismiss();
        // Network failures go through showError, so a listener receives them instead of a dialog.
        showError(message);
      }

      @Override
      public void onSuccess(String response) {
        dialog.dismiss();
        try {
          JSONObject json = new JSONObject(response);
          // An error reported at either level is shown with that level's own message; a malformed
          // body surfaces the parser's message.
          if (json.getBoolean("success")) {
            JSONObject shippingCosts = json.getJSONObject("shipping_costs");
            if (shippingCosts.getBoolean("success")) {
              showCourierList(shippingCosts.getJSONArray("results"));
            } else {
              showError(shippingCosts.getString("message"));
            }
          } else {
            showError(json.getString("message"));
          }
        } catch (JSONException e) {
          showError(e.getMessage());
        }
      }
    });
  }

  /**
   * Only quantity, voucher, customer ID, phone, icon, courier, shipping address, payment and
   * listener carry over to the new instance. Title, description, presets, end icon, divider and
   * directOrder all start from their defaults again. The new show() then picks the next step from
   * the carried state, so every completed step leads here.
   */
  final void reopen() {
    // Dismissing triggers onStop on this instance, closing its connection before the replacement
    // opens a new one.
    if (super.isShowing()) {
      super.dismiss();
    }

    // The constructor opens a fresh database connection and resets quantity, customer ID and
    // phone, which the setters below restore.
    OrderDialog dialog = new OrderDialog(activity);
    dialog.setQuantity(quantity);
    dialog.setVoucher(voucher);
    dialog.setCustomerId(customerId);
    dialog.setPhone(phone);
    dialog.setIcon(icon);
    dialog.setCourier(courier);
    dialog.setShippingAddress(shippingAddress);
    // Guarded because setPayment reads payment.getId() and would fail on null.
    if (payment != null) {
      dialog.setPayment(payment);
    }
    dialog.setListener(listener);
    // The new instance's show() chooses the next step from the carried state.
    dialog.show();
  }

  /**
   * Turns each result object into a CourierInfo; a JSONException stops parsing at that element,
   * and only the objects parsed before it are listed.
   */
  private void showCourierList(JSONArray array) {
    String est = getContext().getResources().getString(R.string._estimation_);
    final ArrayList<CourierInfo> list = new ArrayList<>();
    try {
      for (int i = 0; i < array.length(); i++) {
        JSONObject data = array.getJSONObject(i);
        CourierInfo option = new CourierInfo();
        option.setId(data.getString("id"));
        option.setName(data.getString("name"));
        option.setCost(data.getInt("cost"));
        option.setCostStr(data.getString("cost_str"));
        // The etd value is substituted for the {EST} placeholder in the localized estimation
        // template.
        option.setEstimation(est.replace("{EST}", data.getString("etd")));
        option.setPaymentAmount(data.getInt("payment_amount"));
        option.setPaymentAmountStr(data.getString("payment_amount_str"));
        list.add(option);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // The adapter below is anonymous and reads the final list captured from this method.
    View view = View.inflate(getContext(), R.layout.order_courier_dialog, null);
    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(new RecyclerView.Adapter<CourierViewHolder>() {
      @Override
      public CourierViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_courier_list, parent, false);
        return new CourierViewHolder(itemView);
      }

      @Override
      public void onBindViewHolder(@NonNull CourierViewHolder holder, final int position) {
        // Only the first row shows its divider.
        holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.name.setText(list.get(position).getName());
        holder.estimation.setText(list.get(position).getEstimation());
        holder.cost.setText(list.get(position).getCostStr());

        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Closes the picker, stores the courier on this (already dismissed) sheet, then
            // reopen() carries courier and shipping address forward, so show() proceeds to the
            // details sheet.
            choiceDialog.dismiss();
            courier = list.get(position);
            reopen();
          }
        });
      }

      @Override
      public int getItemCount() {
        return list.size();
      }
    });

    // Cancelable, so backing out leaves no courier chosen and no new sheet opened.
    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
    builder.setCancelable(true);
    builder.setView(view);
    choiceDialog = builder.create();
    choiceDialog.show();
  }

  /**
   * Unlike the courier picker, choosing a payment does not reopen the sheet; it updates paymentId
   * and the label on the open details view in place.
   */
  private void showPaymentList(final ArrayList<PaymentMethod> payments, final TextView textView) {
    View view = View.inflate(getContext(), R.layout.order_payment_dialog, null);
    RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(new PaymentAdapter(payments, new PaymentAdapter.ItemClickListener() {
      @Override
      public void onItemClick(int position) {
        choiceDialog.dismiss();
        // The id is sent later by submitOrder; the payment field itself stays null, so a reopen
        // would not keep this choice.
        paymentId = payments.get(position).getId();
        textView.setText(payments.get(position).getName());
      }
    }));

    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
    builder.setCancelable(true);
    builder.setView(view);
    choiceDialog = builder.create();
    choiceDialog.show();
  }

  /**
   * Collects the order parameters from the state gathered by the previous steps and hands them to
   * postOrder.
   */
  private void submitOrder() {
    Map<String, String> params = session.getAuthParams();
    params.put("voucher_id", String.valueOf(voucher.getId()));
    // An empty or null customer ID is sent as an empty string under id_plgn.
    params.put("id_plgn", customerId == null || customerId.isEmpty() ? "" : customerId);
    params.put("phone", phone == null ? "" : phone);
    params.put("quantity", quantity == 0 ? "1" : String.valueOf(quantity));

    if (shippingAddress != null) {
      // When a shipping address exists, its phone overwrites the phone entered in the phone step.
      params.put("phone", shippingAddress.getPhone());
      params.put("shipping[name]", shippingAddress.getName());
      params.put("shipping[phone]", shippingAddress.getPhone());
      params.put("shipping[province_id]", String.valueOf(shippingAddress.getProvinceId()));
      params.put("shipping[city_id]", String.valueOf(shippingAddress.getCityId()));
      params.put("shipping[postal_code]", shippingAddress.getPostalCode());
      params.put("shipping[address]", shippingAddress.getAddress());
    }

    // The courier is sent only when one was chosen in the courier picker.
    if (courier != null) {
      params.put("shipping[courier_id]", courier.getId());
    }

    // A missing payment id is sent as an empty string.
    params.put("payment", paymentId == null ? "" : paymentId);

    postOrder(params);
  }

  /**
   * Sends the order; it also runs again from the token receiver, with the same params map plus a
   * token, until a final outcome is reached.
   */
  private void postOrder(final Map<String, String> params) {
    String phone = params.get("phone");
    // Only an empty phone is replaced, by the stored user_phone preference; a non-empty phone is
    // sent as given.
    if (phone != null && phone.isEmpty()) {
      params.put("phone", session.getPrefs().getString("user_phone", ""));
    }

    // Reused across recursive calls so only one spinner exists per order attempt.
    if (loadingDialog == null) {
      LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
      builder.setMessage(getContext().getString(R.string.processing));
      builder.setCancelable(false);
      loadingDialog = builder.create();
    }
    if (!loadingDialog.isShowing()) loadingDialog.show();

    // Registered once per attempt; a recursive call from onReceive finds it non-null and skips
    // registration.
    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // A broadcast carrying a token resubmits with it; a broadcast without one is treated as
          // a cancel and ends waiting without a message.
          String token = intent.getStringExtra("token");
          if (token != null) {
            params.put("token", intent.getStringExtra("token"));
            postOrder(params);
          } else {
            activity.unregisterReceiver(receiver);
            receiver = null;
            loadingDialog.dismiss();
          }
        }
      };

      IntentFilter filter = new IntentFilter();
      filter.addAction("com.w38s.TOKEN_RECEIVER");
      // Not exported, so only broadcasts sent from within the app reach this receiver.
      activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    ApiClient client = new ApiClient(activity);
    client.request(session.buildApiUrl("order"), params, new ApiClient.ResponseCallback() {
      @Override
      public void onError(String message) {
        // Every terminal path repeats the same three steps: unregister the receiver, clear it, and
        // hide the spinner.
        activity.unregisterReceiver(receiver);
        receiver = null;
        loadingDialog.dismiss();

        showError(message);
      }

      @Override
      public void onSuccess(String response) {
        try {
          JSONObject json = new JSONObject(response);
          // success reports whether the request was accepted; status reports whether the order was
          // actually created.
          if (json.getBoolean("success")) {
            if (json.getBoolean("status")) {
              activity.unregisterReceiver(receiver);
              receiver = null;
              loadingDialog.dismiss();
              // Saves the phone typed in the phone step, not the shipping phone that may have
              // replaced it in params.
              session.getPrefs().edit().putString("last_phone", OrderDialog.this.phone != null ? OrderDialog.this.phone : "").apply();

              // The new transaction id from results.id is passed to the listener or to the details
              // screen.
              int id = json.getJSONObject("results").getInt("id");
              // Without a listener the flow opens the transaction details and finishes the host
              // activity, so it does not return to the ordering screen.
              if (listener == null) {
                Intent intent = new Intent(getContext(), TransactionDetailsActivity.class);
                intent.putExtra("id", id);
                getContext().startActivity(intent);

                activity.finish();
              } else {
                listener.onOrderCreated(id);
              }
            } else {
              // a token is still needed: keep waiting for the token broadcast
              if (json.has("need_token") && (!json.has("need_token") || json.getBoolean("need_token"))) {
                return;
              }

              // Any other unsuccessful status ends the attempt and shows the server's message.
              activity.unregisterReceiver(receiver);
              receiver = null;
              loadingDialog.dismiss();

              showError(json.getString("message"));
            }
          } else {
            activity.unregisterReceiver(receiver);
            receiver = null;
            loadingDialog.dismiss();

            showError(json.getString("message"));
          }
        } catch (JSONException e) {
          activity.unregisterReceiver(receiver);
          receiver = null;
          loadingDialog.dismiss();

          showError(e.getMessage());
        }
      }
    });
  }

  /**
   * When true, show() submits as soon as the earlier steps are satisfied, without showing the
   * details sheet; reopen() does not carry it.
   */
  public void setDirectOrder(boolean directOrder) {
    this.directOrder = directOrder;
  }

  /**
   * Replaces the details title and hides its price view; it is not carried through reopen().
   */
  public void setTitle(String title) {
    this.titleOverride = title;
  }

  /**
   * False hides the details divider and removes the bottom padding of the title's parent layout.
   */
  public void setShowDivider(boolean showDivider) {
    this.showDivider = showDivider;
  }

  /**
   * The icon is carried by reopen() to each following instance.
   */
  public void setIcon(Drawable icon) {
    this.icon = icon;
  }

  private void setCourier(CourierInfo courier) {
    this.courier = courier;
  }

  private void setQuantity(int quantity) {
    this.quantity = quantity;
  }

  private void setShippingAddress(ShippingAddress shippingAddress) {
    this.shippingAddress = shippingAddress;
  }

  /**
   * A preset payment fixes the method: the details sheet shows its name without a picker, and
   * reopen() keeps it. The argument must not be null.
   */
  public void setPayment(PaymentMethod payment) {
    this.payment = payment;
    this.paymentId = payment.getId();
  }

  public void setListener(OrderListener listener) {
    this.listener = listener;
  }

  /**
   * Null becomes "" so show() can call isEmpty() safely.
   */
  public void setCustomerId(String customerId) {
    this.customerId = customerId != null ? customerId : "";
  }

  public void setPresetCustomerId(String presetCustomerId) {
    this.presetCustomerId = presetCustomerId;
  }

  /**
   * Must be set before show(), because every step reads both voucher and the product looked up
   * here by product code.
   */
  public void setVoucher(ProductModel voucher) {
    this.voucher = voucher;
    // product is null if the code matches nothing; later steps dereference it.
    this.product = session.getProductById(voucher.getProductCode());
  }

  /**
   * Normalizes phone numbers of three or more characters; shorter non-null input is stored
   * unchanged, and null becomes "".
   */
  public void setPhone(String phone) {
    if (phone != null && phone.length() >= 3) {
      // Example: "+62 812-3456" becomes "628123456" after removing non-digits, then "08123456"
      // after the prefix swap below.
      phone = phone.replaceAll("[\\D]", "");
      // convert the international prefix to the local one
      if (phone.startsWith("628")) {
        phone = "08" + phone.substring(3);
      }
    } else if (phone == null) {
      phone = "";
    }

    this.phone = phone;
  }

  public void setPresetPhone(String presetPhone) {
    this.presetPhone = presetPhone;
  }

  public void setEndIconDrawable(Drawable endIconDrawable) {
    this.endIconDrawable = endIconDrawable;
  }

  public void setDescription(String description) {
    this.descriptionOverride = description;
  }

  /**
   * Routes a message to the listener when one is set, otherwise to a non-finishing error dialog.
   */
  private void showError(String message) {
    if (listener == null) {
      ErrorDialog.showError(getContext(), message, false);
    } else {
      listener.onMessage(message);
    }
  }

  /**
   * Shown when the voucher needs shipping but no address is saved; both buttons only dismiss this
   * sheet, and the second also opens the address screen in add mode.
   */
  private void showEmptyShipping() {
    final View view = View.inflate(getContext(), R.layout.order_empty_shipping_dialog, null);
    view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Calls the superclass dismiss directly; either route ends in onStop closing the
        // connection.
        OrderDialog.super.dismiss();
      }
    });

    view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
      }
    });

    super.setContentView(view);
    // Peek height is set to the content's measured height once shown, so the sheet opens with all
    // of its content visible instead of a partial peek.
    super.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
      }
    });
  }

  /**
   * The final step before submitting: summarizes product, voucher, shipping and price, offers a
   * payment choice, and wires the buy button to submitOrder.
   */
  private void showOrderDetails() {
    final View view = View.inflate(getContext(), R.layout.order_details_dialog, null);
    ((TextView) view.findViewById(R.id.productName)).setText(product.getProductName());
    ((TextView) view.findViewById(R.id.voucher)).setText(voucher.getName());

    ((TextView) view.findViewById(R.id.labelVoucher)).setText(product.getVoucherLabel());
    TextView title = view.findViewById(R.id.title);
    // With a custom title, the price view is hidden; the price text set further down still
    // changes, but the view stays gone.
    if (titleOverride != null) {
      title.setText(titleOverride);
      view.findViewById(R.id.price).setVisibility(View.GONE);
    } else {
      title.setText(voucher.getName());
      ((TextView) view.findViewById(R.id.price)).setText(voucher.getPriceText());
    }

    // Removing the divider also removes the title parent's bottom padding so no gap remains.
    if (!showDivider) {
      view.findViewById(R.id.divider).setVisibility(View.GONE);
      LinearLayout layout = (LinearLayout) title.getParent();
      layout.setPadding(layout.getPaddingLeft(), layout.getPaddingTop(), layout.getPaddingRight(), 0);
    }

    // An explicit description wins; otherwise the stored description for this product code and
    // voucher id is used.
    String description = descriptionOverride == null ? session.getVoucherDescription(voucher.getProductCode(), voucher.getId()) : descriptionOverride;
    // Strips one wrapping paragraph tag. Example: "<p>Hi</p>" has length 9, so substring(3, 5)
    // gives "Hi".
    if (description != null && description.startsWith("<p>") && description.endsWith("</p>")) {
      description = description.substring(3, description.length() - 4);
    }

    // An empty or missing description hides the view rather than showing a blank line.
    if (description != null && !description.isEmpty()) {
      ((TextView) view.findViewById(R.id.description)).setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(description));
    } else {
      view.findViewById(R.id.description).setVisibility(View.GONE);
    }

    // This branch relies on courier being set, which happens when the courier picker reopens the
    // sheet with the address.
    if (shippingAddress != null) {
      ((TextView) view.findViewById(R.id.shippingReceiver)).setText(shippingAddress.getName());
      ((TextView) view.findViewById(R.id.shippingPhone)).setText(shippingAddress.getPhone());
      // Example: address "Jl. A 1", city "X", province "Y" and postal code "123" display as "Jl. A
      // 1 X - Y 123".
      String address = shippingAddress.getAddress() + " " + shippingAddress.getCity()
              + " - " + shippingAddress.getProvince() + " " + shippingAddress.getPostalCode();
      ((TextView) view.findViewById(R.id.shippingAddress)).setText(address);

      ((TextView) view.findViewById(R.id.courierName)).setText(courier.getName());
      ((TextView) view.findViewById(R.id.courierCost)).setText(courier.getCostStr());
      ((TextView) view.findViewById(R.id.etd)).setText(courier.getEstimation().substring(5));
      ((TextView) view.findViewById(R.id.paymentAmount)).setText(courier.getPaymentAmountStr());
    } else {
      // Without shipping, the whole shipment block is hidden and the payable amount is the voucher
      // price.
      view.findViewById(R.id.shipment).setVisibility(View.GONE);
      ((TextView) view.findViewById(R.id.paymentAmount)).setText(voucher.getPriceText());
    }

    // Shipping type 0, which show() treats as needing no address, shows the customer ID and phone
    // rows; any other type hides both.
    if (voucher.getShippingType() == 0) {
      if (product.getCustomerIdLabel() != null) {
        ((TextView) view.findViewById(R.id.customerId)).setText(customerId);
        ((TextView) view.findViewById(R.id.labelCustomerId)).setText(product.getCustomerIdLabel());
      } else {
        view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
      }

      if (product.isPhoneRequired()) {
        ((TextView) view.findViewById(R.id.phoneNumber)).setText(phone);
      } else {
        view.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
      }
    } else {
      view.findViewById(R.id.layoutCustomerId).setVisibility(View.GONE);
      view.findViewById(R.id.layoutPhone).setVisibility(View.GONE);
    }

    // Example: price 10000 and quantity 3 show the formatted 10000 " x 3 = " the formatted 30000;
    // quantity 0 or 1 shows the plain price text.
    if (quantity > 1) {
      String text = session.formatCurrency(voucher.getPrice()) + " x " + quantity + " = " + session.formatCurrency(voucher.getPrice() * quantity);
      ((TextView) view.findViewById(R.id.price)).setText(text);
    } else {
      ((TextView) view.findViewById(R.id.price)).setText(voucher.getPriceText());
    }

    // With no preset payment, "balance" becomes the default, and a picker opens only if other
    // methods are enabled.
    final TextView selectedName = view.findViewById(R.id.selectedPaymentName);
    if (payment == null) {
      final ArrayList<PaymentMethod> payments = session.getPayments();

      // One map holds both id-to-name and name-to-id entries, so get("balance") looks up the name
      // of the method whose id is "balance".
      Map<String, String> paymentsMap = new HashMap<>();
      ArrayList<String> enabledList = new ArrayList<>();
      for (int i = 0; i < payments.size(); i++) {
        PaymentMethod method = payments.get(i);
        paymentsMap.put(method.getId(), method.getName());
        paymentsMap.put(method.getName(), method.getId());

        if (!method.isDisabled()) {
          enabledList.add(method.getName());
        }
      }

      // Defaults to balance even before the user touches the picker.
      paymentId = "balance";
      selectedName.setText(paymentsMap.get("balance"));
      // If balance is the only enabled method, the arrow drawable is removed and no click listener
      // is attached, so the row is not a picker.
      if (enabledList.size() == 1 && enabledList.get(0).equals(paymentsMap.get("balance"))) {
        selectedName.setCompoundDrawables(null, null, null, null);
      } else {
        selectedName.setTextColor(activity.getResources().getColor(R.color.colorPrimary));
        view.findViewById(R.id.selectedPaymentLayout).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showPaymentList(payments, selectedName);
          }
        });
      }
    } else {
      // A preset payment is shown without the arrow and without a click listener.
      selectedName.setText(payment.getName());
      selectedName.setCompoundDrawables(null, null, null, null);
    }

    Button btnBuy = view.findViewById(R.id.buttonBuy);
    // Product-code prefixes are checked first, then case-insensitive voucher-name prefixes; if
    // none match, the layout's own label stays.
    if (voucher.getProductCode().startsWith("rental") || voucher.getProductCode().startsWith("sewa")) {
      btnBuy.setText(R.string.rent_now);
    } else if (voucher.getProductCode().startsWith("donasi")) {
      btnBuy.setText(R.string.donation_now);
    } else if (voucher.getName().toLowerCase().startsWith("cek")) {
      btnBuy.setText(R.string.cek_now);
    } else if (voucher.getName().toLowerCase().startsWith("bayar")) {
      btnBuy.setText(R.string.bayar_now);
    }

    // Buying reads the current paymentId at click time, so a later pick from the picker is
    // included.
    btnBuy.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submitOrder();
      }
    });

    super.setContentView(view);
    super.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
      }
    });
  }

  /**
   * Collects the customer ID and/or phone the product requires; the Done key and the floating next
   * button run the same validation, and success ends in reopen().
   */
  private void showPhoneDialog() {
    final View view = View.inflate(getContext(), R.layout.order_phone_number_dialog, null);

    final TextInputEditText editTextCustomerId = view.findViewById(R.id.customerId);
    // The TextInputLayout is the edit text's grandparent, reached through the inner frame that
    // wraps the text field.
    final TextInputLayout textInputLayoutCustomerId = (TextInputLayout) editTextCustomerId.getParent().getParent();

    // The customer ID field is made visible and labeled only for products that define a customer
    // ID label.
    if (product.getCustomerIdLabel() != null) {
      textInputLayoutCustomerId.setHint(product.getCustomerIdLabel());
      textInputLayoutCustomerId.setVisibility(View.VISIBLE);
      if (endIconDrawable != null) {
        textInputLayoutCustomerId.setEndIconDrawable(endIconDrawable);
      }

      textInputLayoutCustomerId.setEndIconTintList(AppCompatResources.getColorStateList(activity, R.color.colorPrimary));
    }

    final TextInputEditText editTextPhone = view.findViewById(R.id.phoneNumber);
    final TextInputLayout textInputLayoutPhone = (TextInputLayout) editTextPhone.getParent().getParent();

    // If no phone is needed, the phone field is hidden and the customer ID field gets the Done
    // action so its keyboard can submit.
    if (!product.isPhoneRequired()) {
      textInputLayoutPhone.setVisibility(View.GONE);
      if (product.getCustomerIdLabel() != null) {
        editTextCustomerId.setImeOptions(EditorInfo.IME_ACTION_DONE);
      }
    }

    // End-icon clicks are wired only when a listener exists to receive the text field.
    if (listener != null) {
      textInputLayoutCustomerId.setEndIconOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onCustomerIdIconClick(editTextCustomerId);
        }
      });

      textInputLayoutPhone.setEndIconOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          listener.onPhoneIconClick(editTextPhone);
        }
      });
    }

    // A preset phone wins; otherwise the last phone saved by an earlier step or order prefills the
    // field.
    String lastPhone = session.getPrefs().getString("last_phone", null);
    if (presetCustomerId != null) {
      editTextCustomerId.setText(presetCustomerId);
      editTextCustomerId.setSelection(presetCustomerId.length());
    }

    if (presetPhone != null) {
      editTextPhone.setText(presetPhone);
      editTextPhone.setSelection(presetPhone.length());
    } else {
      if (lastPhone != null) {
        editTextPhone.setText(lastPhone);
        editTextPhone.setSelection(lastPhone.length());
      }
    }

    // Mirrors the next button's logic for the keyboard's Done action.
    editTextPhone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Editable customerId = editTextCustomerId.getText();
          Editable phone = editTextPhone.getText();

          if (phone != null) {
            // The typed phone is saved as last_phone before validation, so even a rejected attempt
            // updates it.
            session.getPrefs().edit().putString("last_phone", phone.toString()).apply();
          }

          // Customer ID is checked first, so at most one error is set per attempt.
          if (product.getCustomerIdLabel() != null && (customerId == null || customerId.length() == 0)) {
            textInputLayoutCustomerId.setError(getContext().getString(R.string.error_field_empty)
                    .replace("{FIELD}", product.getCustomerIdLabel()));
          } else if (product.isPhoneRequired() && (phone == null || phone.length() == 0)) {
            textInputLayoutPhone.setError(getContext().getString(R.string.error_field_empty)
                    .replace("{FIELD}", getContext().getString(R.string.phone_number)));
            textInputLayoutPhone.setErrorEnabled(true);
          } else {
            // The phone is stored raw from the field here; setPhone's normalization does not apply
            // to it.
            if (product.isPhoneRequired()) {
              OrderDialog.this.phone = phone != null ? phone.toString() : "";
            }

            if (customerId != null) {
              OrderDialog.this.customerId = customerId.toString();
            }

            reopen();
          }
        }

        // Returns false so the keyboard's default Done handling still runs after validation.
        return false;
      }
    });

    // Same validation path as the Done action, for users who hide the keyboard.
    final FloatingActionButton nextButton = view.findViewById(R.id.next);
    nextButton.setColorFilter(Color.WHITE);
    // The next button is hidden while the keyboard is visible and shown when it closes.
    KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
      @Override
      public void onVisibilityChanged(boolean isShowing) {
        nextButton.setVisibility(isShowing ? View.GONE : View.VISIBLE);
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Editable customerId = editTextCustomerId.getText();
        Editable phone = editTextPhone.getText();

        if (phone != null) {
          session.getPrefs().edit().putString("last_phone", phone.toString()).apply();
        }

        if (product.getCustomerIdLabel() != null && (customerId == null || customerId.length() == 0)) {
          textInputLayoutCustomerId.setError(getContext().getString(R.string.error_field_empty)
                  .replace("{FIELD}", product.getCustomerIdLabel()));
        } else if (product.isPhoneRequired() && (phone == null || phone.length() == 0)) {
          textInputLayoutPhone.setError(getContext().getString(R.string.error_field_empty)
                  .replace("{FIELD}", getContext().getString(R.string.phone_number)));
          textInputLayoutPhone.setErrorEnabled(true);
        } else {
          if (product.isPhoneRequired()) {
            OrderDialog.this.phone = phone != null ? phone.toString() : "";
          }

          if (customerId != null) {
            OrderDialog.this.customerId = customerId.toString();
          }

          reopen();
        }
      }
    });

    // Keeps the keyboard open with this step and resizes the window so the inputs stay visible.
    if (this.getWindow() != null) {
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    super.setContentView(view);
    super.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
      }
    });
  }

  /**
   * Asks for a quantity within the voucher's min and max, both inclusive, and reopens with it once
   * valid.
   */
  private void showQuantityDialog() {
    final View view = View.inflate(getContext(), R.layout.order_quantity_dialog, null);

    final TextInputEditText editTextQuantity = view.findViewById(R.id.quantity);
    // Prefilled with the minimum; the cursor goes after the first character, which String.valueOf
    // of an int always has.
    editTextQuantity.setText(String.valueOf(voucher.getMinQuantity()));
    editTextQuantity.setSelection(1);

    final TextInputLayout textInputLayout = (TextInputLayout) editTextQuantity.getParent().getParent();
    // One helper message naming both limits serves for empty and out-of-range input.
    final String error = activity.getString(R.string.quantity_helper).replace("{MIN}", String.valueOf(voucher.getMinQuantity()))
            .replace("{MAX}", String.valueOf(voucher.getMaxQuantity()));

    editTextQuantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          Editable editable = editTextQuantity.getText();
          if (editable != null && editable.length() != 0) {
            // Example: with min 1 and max 5, "5" is accepted and reopens the sheet; "6" or an
            // empty field shows the error.
            int quantity = Integer.parseInt(editable.toString());
            if (quantity >= voucher.getMinQuantity() && quantity <= voucher.getMaxQuantity()) {
              // quantity is valid
              OrderDialog.this.quantity = quantity;
              reopen();
              return false;
            }
          }

          textInputLayout.setError(error);
          textInputLayout.setErrorEnabled(true);
        }

        return false;
      }
    });

    // The next button repeats the Done validation for when the keyboard is hidden.
    final FloatingActionButton nextButton = view.findViewById(R.id.next);
    nextButton.setColorFilter(Color.WHITE);
    KeyboardVisibilityEvent.setEventListener(activity, new KeyboardVisibilityEventListener() {
      @Override
      public void onVisibilityChanged(boolean isShowing) {
        nextButton.setVisibility(isShowing ? View.GONE : View.VISIBLE);
      }
    });

    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Editable editable = editTextQuantity.getText();
        if (editable != null && editable.length() != 0) {
          int quantity = Integer.parseInt(editable.toString());
          if (quantity >= voucher.getMinQuantity() && quantity <= voucher.getMaxQuantity()) {
            // quantity is valid
            OrderDialog.this.quantity = quantity;
            reopen();
            return;
          }
        }

        textInputLayout.setError(error);
        textInputLayout.setErrorEnabled(true);
      }
    });

    // Keeps the keyboard up and resizes the window, as in the phone step.
    if (this.getWindow() != null) {
      this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    super.setContentView(view);
    super.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
      }
    });
  }

  /**
   * Lists every saved shipping address, newest id first; choosing one fetches courier costs for
   * it.
   */
  private void showShippingList() {
    final View view = View.inflate(getContext(), R.layout.order_shipping_dialog, null);

    final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
    final ArrayList<ShippingAddress> addresses = new ArrayList<>();
    Cursor cursor = database.rawQuery("select * from shipping_address order by id desc", null);
    int rowCount = cursor.getCount();

    // Iterates exactly getCount() rows; with zero rows the loop body never runs.
    cursor.moveToFirst();
    for (int i = 0; i < rowCount; i++) {
      ShippingAddress address = new ShippingAddress();
      address.setId(cursor.getInt(cursor.getColumnIndex("id")));
      address.setName(cursor.getString(cursor.getColumnIndex("name")));
      address.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
      address.setProvinceId(cursor.getInt(cursor.getColumnIndex("province_id")));
      address.setProvince(cursor.getString(cursor.getColumnIndex("province")));
      address.setCityId(cursor.getInt(cursor.getColumnIndex("city_id")));
      address.setCity(cursor.getString(cursor.getColumnIndex("city")));
      address.setPostalCode(cursor.getString(cursor.getColumnIndex("postal_code")));
      address.setAddress(cursor.getString(cursor.getColumnIndex("address")));
      addresses.add(address);
      cursor.moveToNext();
    }

    // The cursor is closed before the adapter is built, since the addresses are already copied
    // into the list.
    cursor.close();
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(new RecyclerView.Adapter<ShippingViewHolder>() {
      @Override
      public ShippingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent, false);
        return new ShippingViewHolder(itemView);
      }

      @Override
      public void onBindViewHolder(@NonNull ShippingViewHolder holder, int position) {
        final ShippingAddress item = addresses.get(position);
        holder.divider.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.receiver.setText(item.getName());
        holder.phone.setText(item.getPhone());
        String address = item.getAddress() + ", " + item.getCity() + ", " + item.getProvince() + " " + item.getPostalCode();
        holder.address.setText(address);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Stores the address, dismisses this sheet (closing its connection), then requests
            // costs, which leads to the courier picker.
            shippingAddress = item;
            dismiss();
            loadShippingCosts();
          }
        });
      }

      @Override
      public int getItemCount() {
        return addresses.size();
      }
    });

    // Closing just dismisses; no step is saved and no new sheet opens.
    view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });

    // Opens the address screen in add mode; this sheet is dismissed first.
    view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        activity.startActivity(new Intent(activity, ShippingAddressActivity.class).putExtra("add", true));
      }
    });

    super.setContentView(view);
    super.setOnShowListener(new DialogInterface.OnShowListener() {
      @Override
      public void onShow(DialogInterface dialog) {
        BottomSheetDialog d = (BottomSheetDialog) dialog;
        FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
        if (bottomSheet != null) {
          BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
        }
      }
    });
  }

  /**
   * Picks the first unmet step from the current state and shows it; steps that need no input are
   * skipped.
   */
  @Override
  public void show() {
    // The flow continues unless the voucher needs shipping and no address is saved, in which case
    // the empty-shipping prompt is shown.
    if (voucher.getShippingType() == 0 || DatabaseUtils.queryNumEntries(database, "shipping_address") != 0) {
      // An out-of-range quantity is asked for only when the maximum exceeds 1. Example: quantity 0
      // with min 1 and max 1 skips the step and later sends "1".
      if (voucher.getMinQuantity() > quantity || quantity > voucher.getMaxQuantity()) {
        if (voucher.getMaxQuantity() > 1) {
          showQuantityDialog();
          super.show();
          return;
        }
      }

      // A missing required phone or customer ID triggers the phone step, but only for shipping
      // type 0.
      if ((phone.isEmpty() && product.isPhoneRequired())
              || (product.getCustomerIdLabel() != null && customerId.isEmpty())) {
        if (voucher.getShippingType() == 0) {
          showPhoneDialog();
          super.show();
          return;
        }
      }

      // Shipping vouchers without a chosen address go to the address list.
      if (voucher.getShippingType() != 0 && shippingAddress == null) {
        showShippingList();
        super.show();
        return;
      }

      // A direct order skips the details sheet and never shows this dialog, so it never stops:
      // its connection is closed here. Only the loading dialog and any error appear.
      if (directOrder) {
        // The connection is closed here because onStop will not run for a sheet that is never
        // shown.
        database.close();
        submitOrder();
        return;
      } else {
        showOrderDetails();
      }

      super.show();
    } else {
      showEmptyShipping();
      super.show();
    }
  }

  /**
   * A dismissed sheet is not shown again (reopen() builds a new one), so its database connection
   * is closed here. A direct order, never shown, closes it in show().
   */
  @Override
  protected void onStop() {
    // Runs when the sheet leaves the screen, including the dismissal inside reopen().
    super.onStop();
    database.close();
  }

  /**
   * Holds one shipping address row's views for the address list.
   */
  static class ShippingViewHolder extends RecyclerView.ViewHolder {
    private final View divider;
    private final TextView receiver;
    private final TextView phone;
    private final TextView address;

    ShippingViewHolder(View view) {
      super(view);
      divider = view.findViewById(R.id.divider);
      receiver = view.findViewById(R.id.shippingReceiver);
      phone = view.findViewById(R.id.shippingPhone);
      address = view.findViewById(R.id.shippingAddress);
    }
  }

  /**
   * Holds one courier row's views for the courier picker.
   */
  static class CourierViewHolder extends RecyclerView.ViewHolder {
    final View divider;
    final TextView name;
    final TextView estimation;
    final TextView cost;

    CourierViewHolder(View view) {
      super(view);
      divider = view.findViewById(R.id.divider);
      name = view.findViewById(R.id.name);
      estimation = view.findViewById(R.id.estimation);
      cost = view.findViewById(R.id.cost);
    }
  }

  /**
   * Callback for hosts that handle results themselves: icon clicks receive the input field,
   * onOrderCreated gets the new transaction id, and onMessage gets every error text.
   */
  public interface OrderListener {
    void onCustomerIdIconClick(TextInputEditText editTextCustomerId);
    void onPhoneIconClick(TextInputEditText phoneNumber);
    void onOrderCreated(int transactionId);
    void onMessage(String message);
  }

  /**
   * A standalone choice sheet for an existing transaction, built from a JSON object with title,
   * items, button labels and a url; it shares no state with OrderDialog.
   */
  public static class ProductChoices {
    /**
     * Created by showDialog; submitChoice dismisses it on completion, so showDialog must run
     * first.
     */
    BottomSheetDialog dialog;
    /**
     * Created on the first submit; dismissLoading nulls it, which stops a pending poll at its next
     * response.
     */
    LoadingDialog loadingDialog;

    final Activity activity;
    private final String phone;
    private final int transactionId;
    private final JSONObject data;

    public ProductChoices(Activity activity, int transactionId, String phone, JSONObject data) {
      this.activity = activity;
      this.transactionId = transactionId;
      this.phone = phone;
      this.data = data;
    }

    /**
     * Posts the transaction id and the chosen item's id to the url, then handles the reply in
     * order: a transaction id, then a redirect, then polling, then a message.
     */
    final void submitChoice(final String url, ChoiceAdapter.ChoiceItem item) {
      if (loadingDialog == null) {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.processing));
        builder.setCancelable(false);
        loadingDialog = builder.create();
      }

      if (!loadingDialog.isShowing()) loadingDialog.show();

      final DataStore store = DataStore.getInstance(activity);
      // The auth parameters are fetched fresh on each poll, with the same two fields added.
      final Map<String, String> params = store.getAuthParams();
      params.put("transaction_id", String.valueOf(transactionId));
      params.put("id", item.getId());

      ApiClient client = new ApiClient(activity);
      client.request(url, params, new ApiClient.ResponseCallback() {
        @Override
        public void onError(String message) {
          loadingDialog.dismiss();
          CustomToast.makeToast(activity, message, Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
        }

        @Override
        public void onSuccess(String response) {
          try {
            JSONObject json = new JSONObject(response);
            Toast toast;
            if (json.getBoolean("success")) {
              // Missing keys fall back to "", null and 0, which the checks below treat as absent.
              final String redirectUrl = json.has("redirect_url") ? json.getString("redirect_url") : "";
              final JSONArray message = json.has("message") ? json.getJSONArray("message") : null;
              final int transactionId = json.has("transaction_id") ? json.getInt("transaction_id") : 0;

              // Stops silently if dismissLoading ran while the request was pending, which cancels
              // further polling.
              if (loadingDialog == null) return;
              // A non-zero transaction id closes both dialogs and opens its details.
              if (transactionId != 0) {
                loadingDialog.dismiss();
                dialog.dismiss();

                Intent intent = new Intent(activity, TransactionDetailsActivity.class);
                intent.putExtra("id", transactionId);
                activity.startActivity(intent);

                return;
              }

              // A redirect closes both dialogs and opens the url through the data store.
              if (!redirectUrl.isEmpty()) {
                loadingDialog.dismiss();
                dialog.dismiss();

                store.openUrl(redirectUrl);
                return;
              }

              // no result yet: poll again after five seconds
              if (message == null) {
                // Repeats the identical request with the same url and item five seconds later,
                // keeping the spinner up.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    activity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                        submitChoice(url, item);
                      }
                    });
                  }
                }, 5000);

                return;
              }

              loadingDialog.dismiss();
              dialog.dismiss();

              // The message array holds the text at index 0 and the toast type at index 1.
              toast = CustomToast.makeToast(activity, message.getString(0), Toast.LENGTH_SHORT, message.getInt(1));
            } else {
              // On failure only the spinner closes; the choice sheet stays open for another
              // attempt.
              loadingDialog.dismiss();
              toast = CustomToast.makeToast(activity, json.getString("message"), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR);
            }

            toast.show();
          } catch (JSONException e) {
            loadingDialog.dismiss();
            CustomToast.makeToast(activity, e.getMessage(), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
          }
        }
      });
    }

    /**
     * Adapter for the choice list; the selection state lives in each ChoiceItem, not in the
     * adapter.
     */
    static class ChoiceAdapter extends RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder> {
      interface ChoiceSelectListener {
        void onSelect(int position);
      }

      /**
       * Plain holder for one item's id, name, price, description and selected flag.
       */
      static class ChoiceItem {
        private String id;
        private String name;
        private String price;
        private String description;
        private boolean selected;

        public void setId(String id) {
          this.id = id;
        }

        public void setName(String name) {
          this.name = name;
        }

        public void setDescription(String description) {
          this.description = description;
        }

        public void setPrice(String price) {
          this.price = price;
        }

        public void setSelected(boolean selected) {
          this.selected = selected;
        }

        public String getDescription() {
          return description;
        }

        public String getId() {
          return id;
        }

        public String getName() {
          return name;
        }

        public String getPrice() {
          return price;
        }

        public boolean isSelected() {
          return selected;
        }
      }

      static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final TextView price;
        private final TextView description;
        private final LinearLayout body;
        private final View divider;
        private final ImageView icon;

        ChoiceViewHolder(View view) {
          super(view);
          name = view.findViewById(R.id.name);
          price = view.findViewById(R.id.price);
          icon = view.findViewById(R.id.icon);
          body = view.findViewById(R.id.body);
          divider = view.findViewById(R.id.divider);
          description = view.findViewById(R.id.description);
        }
      }

      /**
       * Backing list; items are only appended, through addItem.
       */
      ArrayList<ChoiceItem> items = new ArrayList<>();
      ChoiceSelectListener listener;

      /**
       * Notifies only the inserted position so the list animates the new row.
       */
      public void addItem(ChoiceItem item) {
        items.add(item);
        notifyItemInserted(items.size() - 1);
      }

      /**
       * Returns the first selected item, or null when nothing is selected.
       */
      public ChoiceItem getSelectedItem() {
        for (int i = 0; i < items.size(); i++) {
          ChoiceItem item = items.get(i);
          if (item.isSelected()) {
            return item;
          }
        }

        return null;
      }

      @NonNull
      @Override
      public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.product_choices_list_item, parent, false);
        return new ChoiceViewHolder(view);
      }

      @Override
      public void onBindViewHolder(@NonNull ChoiceViewHolder holder, final int position) {
        ChoiceItem item = items.get(position);
        holder.name.setText(item.getName());
        holder.price.setText(item.getPrice());

        // One color per state is chosen and then reused for the card stroke, the icon tint and the
        // divider.
        int colorCode;
        MaterialCardView materialCardView = (MaterialCardView) holder.itemView;
        // A selected card gets a 3-unit primary-colored stroke and a tinted background; its
        // description shows only if it is non-empty.
        if (item.isSelected()) {
          materialCardView.setStrokeColor(colorCode = holder.itemView.getContext().getResources().getColor(R.color.colorPrimary));
          materialCardView.setStrokeWidth(3);
          materialCardView.setCardBackgroundColor(Color.parseColor("#e5f5fc"));

          // show/hide description
          if (item.getDescription() != null && !item.getDescription().isEmpty()) {
            holder.description.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(item.getDescription(), Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(item.getDescription()));
            holder.body.setVisibility(View.VISIBLE);
          } else {
            holder.description.setText("");
            holder.body.setVisibility(View.GONE);
          }
        } else {
          materialCardView.setStrokeColor(colorCode = holder.itemView.getContext().getResources().getColor(R.color.strokeColor));
          materialCardView.setStrokeWidth(0);
          materialCardView.setCardBackgroundColor(Color.WHITE);

          // hide description
          holder.description.setText("");
          holder.body.setVisibility(View.GONE);
        }

        holder.icon.setImageTintList(ColorStateList.valueOf(colorCode));
        holder.divider.setBackgroundColor(colorCode);

        // The click uses the position captured at bind time; selectItem refreshes the affected
        // rows, so their bindings are redone.
        if (listener != null) {
          holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              listener.onSelect(position);
            }
          });
        }
      }

      @Override
      public int getItemCount() {
        return items.size();
      }

      public void setSelectListener(ChoiceSelectListener listener) {
        this.listener = listener;
      }

      /**
       * Clears every selected item, then selects the new position unless it was the one just
       * cleared, so tapping a selected item toggles it off.
       */
      public void selectItem(int position) {
        // Integer.MAX_VALUE marks "nothing was selected" and never equals a valid position.
        // Example: item 2 selected, tapping 4 clears 2 and selects 4; tapping 2 only clears it.
        int oldPosition = Integer.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
          ChoiceItem item = items.get(i);
          if (item.isSelected()) {
            oldPosition = i;
            item.setSelected(false);
            items.set(i, item);
            notifyItemChanged(i);
          }
        }

        // selecting the already selected item only clears it
        if (oldPosition != position) {
          ChoiceItem item = items.get(position);
          item.setSelected(true);
          items.set(position, item);
          notifyItemChanged(position);
        }
      }
    }

    /**
     * Returns button.show_list from the data, or the fixed fallback label when that key or object
     * is missing.
     */
    public String getShowListLabel() {
      try {
        return data.getJSONObject("button")
                .getString("show_list");
      } catch (JSONException e) {
        return "TAMPILKAN DAFTAR";
      }
    }

    /**
     * True from the first submit until dismissLoading resets the spinner.
     */
    public boolean isLoading() {
      return loadingDialog != null;
    }

    /**
     * Builds the item list from data.items; each item needs string id, name, description and
     * price, or a JSONException is thrown before the sheet appears.
     */
    public OrderDialog.ProductChoices showDialog() throws JSONException {
      final View view = View.inflate(activity, R.layout.product_choices_dialog, null);
      final RecyclerView recyclerView = view.findViewById(R.id.recyclerView);

      final ChoiceAdapter adapter = new ChoiceAdapter();
      recyclerView.setLayoutManager(new LinearLayoutManager(activity));
      recyclerView.setItemAnimator(new DefaultItemAnimator());
      recyclerView.setAdapter(adapter);
      adapter.setSelectListener(new ChoiceAdapter.ChoiceSelectListener() {
        @Override
        public void onSelect(int position) {
          adapter.selectItem(position);
        }
      });

      // Items start unselected, so the buy button rejects clicks until one is tapped.
      JSONArray items = data.getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject itemData = items.getJSONObject(i);
        ChoiceAdapter.ChoiceItem item = new ChoiceAdapter.ChoiceItem();

        item.setId(itemData.getString("id"));
        item.setName(itemData.getString("name"));
        item.setDescription(itemData.getString("description"));
        item.setPrice(itemData.getString("price"));

        adapter.addItem(item);
      }

      ((TextView) view.findViewById(R.id.title)).setText(data.getString("title"));
      ((TextView) view.findViewById(R.id.phone)).setText(phone);

      // A non-empty message replaces the title text and makes that view visible.
      if (data.has("message")) {
        String message = data.getString("message");
        if (!message.isEmpty()) {
          TextView title = view.findViewById(R.id.title);
          title.setText(message);
          title.setVisibility(View.VISIBLE);
        }
      }

      // The button text comes from button.order_positive in the data.
      final MaterialButton button = view.findViewById(R.id.sButton1);
      button.setText(data.getJSONObject("button").getString("order_positive"));

      dialog = new BottomSheetDialog(activity);
      dialog.setContentView(view);
      // The url is read and the click handler attached only once the sheet is shown; a missing url
      // leaves the button without a handler and only prints the stack trace.
      dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          // As with the order sheets, peek height matches the content so the whole list opens
          // visible.
          FrameLayout bottomSheet = ((BottomSheetDialog) dialog).findViewById(R.id.design_bottom_sheet);
          if (bottomSheet != null) {
            BottomSheetBehavior.from(bottomSheet).setPeekHeight(view.getHeight());
          }

          try {
            final String url = data.getString("url");
            button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                ChoiceAdapter.ChoiceItem item = adapter.getSelectedItem();
                // Clicking with nothing selected shows an error toast instead of submitting.
                if (item == null) {
                  CustomToast.makeToast(activity, "Silakan pilih item terlebih dahulu!", Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
                } else {
                  submitChoice(url, item);
                }
              }
            });
          } catch (JSONException ex) {
            ex.printStackTrace();
          }
        }
      });

      dialog.show();
      // Returns this so callers can keep the instance for isLoading and dismissLoading.
      return this;
    }

    /**
     * Dismisses and forgets the spinner; a later submit creates a new one.
     */
    public void dismissLoading() {
      if (loadingDialog != null) {
        loadingDialog.dismiss();
        loadingDialog = null;
      }
    }
  }
}
