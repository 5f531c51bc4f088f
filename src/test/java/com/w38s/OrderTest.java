/*
 * Exercises the order screen end to end against the stub server: choosing vouchers by typed
 * number, picking a payment, confirming in a bottom sheet, then checking the stored transaction
 * and the user's balance. The static helpers are shared with other test classes. startApp signs in
 * and runs the startup screen so products, payments and regions are cached before openOrder
 * launches OrderActivity. latestDialog, dialogWith and tap find views by text inside whichever
 * dialog is showing and click them. Most purchases end by starting TransactionDetailsActivity,
 * whose id extra is compared with the last transaction the server recorded.
 */
package com.w38s;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.StubServer;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.ui.ChipAdapter;
import com.travel.app.ui.VoucherAdapter;
import com.google.firebase.messaging.RemoteMessage;
import com.w38s.services.W38sMessagingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import id.traveldata.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends StubTest {

    /** Signs budi in and runs the startup screen, which caches products, payments and regions. */
    static void startApp(StubTest test) throws Exception {
        test.signIn("budi");
        // Waiting for the home screen to start ensures the startup caching is done before an order
        // screen reads it.
        nextStarted(launch(StartupActivity.class, new Intent()), HomeActivity.class);
    }

    static void idle(long millis) {
        // Moves the main looper's clock forward, so posts delayed by up to millis run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static View latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so isShowing filters it out and stale
        // views are never matched.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }

    /** Waits for a showing dialog with the text and returns its root. */
    static View dialogWith(String text) {
        waitFor(() -> latestDialog() != null && withText(latestDialog(), text) != null);
        return latestDialog();
    }

    /** Clicks the nearest view that handles clicks around the text (a row, a card header). */
    static void tap(View root, String text) {
        View view = withText(root, text);
        assertNotNull("no view with text " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String toast() {
        // Toasts here carry a custom view, and the latest toast's text is read from its toast_text
        // field.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** Opens the order screen of a category, with extras given as name, value pairs; its inputs come 200 ms later. */
    static OrderActivity openOrder(String key, String... extras) {
        Intent intent = new Intent().putExtra("key", key);
        // The extras are name and value pairs; an odd count indexes past the end of the array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        OrderActivity order = launch(OrderActivity.class, intent);
        // The screen builds its inputs 200 ms after launch, so the clock is advanced by that much
        // before any typing.
        idle(200);
        return order;
    }

    JSONObject lastTransaction() throws Exception {
        JSONArray list = server.list("transactions");
        // The newest transaction is the last element. With an empty list, getJSONObject(-1) throws
        // a JSONException.
        return list.getJSONObject(list.length() - 1);
    }

    @Test
    public void ordersTheChosenVoucherForTheTypedNumberWithTheChosenPayment() throws Exception {
        startApp(this);
        OrderActivity order = openOrder("pulsa");
        View screen = order.getWindow().getDecorView();
        type(screen, R.id.phoneNumber, "085712345678");
        // The voucher list follows the number's prefix. A 0857 number lists one operator's
        // vouchers, and replacing it with a 0812 number swaps in the other operator's list,
        // leaving none of the first.
        waitFor(() -> withText(screen, "Indosat 10.000") != null);
        type(screen, R.id.phoneNumber, "081234567890");
        waitFor(() -> withText(screen, "Telkomsel 10.000") != null);
        assertNull(withText(screen, "Indosat 10.000"));

        // Searching "25" filters out the 10.000 voucher and keeps the 25.000 one.
        type(screen, R.id.search, "25");
        waitFor(() -> withText(screen, "Telkomsel 10.000") == null);
        tap(screen, "Telkomsel 25.000");
        waitFor(() -> order.findViewById(R.id.footer).getVisibility() == View.VISIBLE);
        // The footer appears only after a voucher is picked. The price it shows, Rp25.200, is
        // above the 25.000 face value.
        assertEquals("Rp25.200", order.priceText.getText().toString());

        screen.findViewById(R.id.selectedPaymentLayout).performClick();
        // The payment picker opens as a dialog. The tapped row sets the payment label on the
        // screen, and the confirmation sheet repeats it.
        tap(dialogWith("QRIS"), "QRIS");
        assertEquals("QRIS", order.paymentText.getText().toString());

        order.checkButton.performClick();
        View sheet = dialogWith("Telkomsel 25.000");
        assertEquals("QRIS", text(sheet, R.id.selectedPaymentName));
        sheet.findViewById(R.id.buttonBuy).performClick();

        Intent details = nextStarted(order, TransactionDetailsActivity.class);
        JSONObject trx = lastTransaction();
        assertEquals(trx.getInt("id"), details.getIntExtra("id", 0));
        // The stored transaction carries voucher 12, the lowercase payment key and the number
        // typed second.
        assertEquals(12, trx.getInt("voucher_id"));
        assertEquals("qris", trx.getString("payment"));
        assertEquals("081234567890", trx.getString("phone"));
    }

    @Test
    public void addedChipsAndVouchersAreReportedAtTheirRows() throws Exception {
        startApp(this);
        OrderActivity order = openOrder("pulsa");
        View screen = order.getWindow().getDecorView();
        RecyclerView phones = order.findViewById(R.id.phoneChip);
        ChipAdapter chips = (ChipAdapter) phones.getAdapter();
        int chipCount = chips.getItemCount();
        // Appending a chip reports it at the old count, which is the last position.
        assertEquals(chipCount, insertedAt(chips, () -> chips.addChip(chips.getChip(0))));
        // Rebinding position 0 into an existing holder must reset its background to chipColor.
        Chip recycled = (Chip) bindAt(phones, 0, 1).itemView;
        assertEquals(order.getColor(R.color.chipColor), recycled.getChipBackgroundColor().getDefaultColor());

        type(screen, R.id.phoneNumber, "081234567890");
        waitFor(() -> withText(screen, "Telkomsel 10.000") != null);
        View list = withText(screen, "Telkomsel 10.000");
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        VoucherAdapter vouchers = (VoucherAdapter) ((RecyclerView) list).getAdapter();
        int shown = vouchers.getItemCount();
        type(screen, R.id.search, "25");
        // The filter shrinks the adapter's count and clearing the search restores it, so the
        // insertion below is measured against the full list.
        waitFor(() -> vouchers.getItemCount() < shown);
        type(screen, R.id.search, "");
        waitFor(() -> vouchers.getItemCount() == shown);
        // Appending to the full list reports the new item at index shown and grows the count by
        // one.
        assertEquals(shown, insertedAt(vouchers, () -> vouchers.addItem(vouchers.getItem(0))));
        assertEquals(shown + 1, vouchers.getItemCount());
    }

    @Test
    public void providerTabsComeBackWhenTheScreenIsRecreated() throws Exception {
        startApp(this);
        ActivityController<OrderActivity> order = Robolectric.buildActivity(OrderActivity.class, new Intent().putExtra("key", "game")).setup();
        waitFor(() -> withText(order.get().getWindow().getDecorView(), "86 Diamonds") != null);
        type(order.get().getWindow().getDecorView(), R.id.search, "86");
        // Recreating after a search must bring back the provider tabs and the game list, so the
        // item shows again.
        order.recreate();
        waitFor(() -> withText(order.get().getWindow().getDecorView(), "86 Diamonds") != null);
    }

    @Test
    public void quantityStaysWithinItsBoundsAndTheOrderWaitsForTheToken() throws Exception {
        startApp(this);
        OrderActivity order = openOrder("game");
        View screen = order.getWindow().getDecorView();
        waitFor(() -> withText(screen, "86 Diamonds") != null);
        tap(screen, "86 Diamonds");
        screen.findViewById(R.id.selectedPaymentLayout).performClick();
        tap(dialogWith("QRIS"), "QRIS");
        order.checkButton.performClick();
        // Checking with an empty customer ID puts an error on the field instead of going on.
        assertEquals("ID Pemain tidak valid", String.valueOf(order.customerIdLayout.getError()));
        type(screen, R.id.customerID, "12345678");
        order.checkButton.performClick();

        waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.quantity) != null);
        View quantity = latestDialog();
        // The quantity dialog accepts 1 to 5. Entering 6 is refused with an error on the
        // TextInputLayout two levels above the EditText.
        type(quantity, R.id.quantity, "6");
        quantity.findViewById(R.id.next).performClick();
        assertEquals("Jumlah minimal 1 dan maksimal 5", String.valueOf(((TextInputLayout) quantity.findViewById(R.id.quantity).getParent().getParent()).getError()));
        type(quantity, R.id.quantity, "5");
        quantity.findViewById(R.id.next).performClick();
        View sheet = dialogWith("86 Diamonds");
        // The sheet's price reads as the unit price times 5.
        assertTrue(text(sheet, R.id.price).contains(" x 5 = "));
        assertEquals("QRIS", text(sheet, R.id.selectedPaymentName));
        sheet.findViewById(R.id.buttonBuy).performClick();

        // After buying, the server records a push instead of answering at once. The order only
        // completes once that push's token reaches the app.
        waitFor(() -> server.db.has("pushes"));
        W38sMessagingService fcm = Robolectric.buildService(W38sMessagingService.class).create().get();
        // The service rebroadcasts the token, and the waiting order screen then opens the details
        // of the new transaction with quantity 5.
        fcm.onMessageReceived(new RemoteMessage.Builder("fcm").addData("token", server.list("pushes").getJSONObject(0).getString("token")).build());
        Intent details = nextStarted(order, TransactionDetailsActivity.class);
        assertEquals(lastTransaction().getInt("id"), details.getIntExtra("id", 0));
        assertEquals(5, lastTransaction().getInt("quantity"));
        assertEquals("qris", lastTransaction().getString("payment"));
    }

    @Test
    public void unavailableNumberAndServerRefusalAreShown() throws Exception {
        startApp(this);
        int recorded = server.list("transactions").length();
        OrderActivity order = openOrder("pulsa");
        View screen = order.getWindow().getDecorView();
        // A 0899 number yields two provider tabs, and the chosen voucher is refused with a toast
        // that names the number.
        type(screen, R.id.phoneNumber, "0899123456");
        waitFor(() -> order.tabLayout.getTabCount() == 2 && withText(screen, "Telkomsel 10.000") != null);
        tap(screen, "Telkomsel 10.000");
        order.checkButton.performClick();
        assertEquals("Produk Pulsa tidak tersedia untuk Nomor HP 0899123456.\nSilakan masukan Nomor HP lainnya.", toast());

        // With the balance cut to 1000, the server refuses the purchase and shows the
        // insufficient-balance message. No transaction is stored, so the count stays at recorded.
        server.findUser("budi").put("balance", 1000);
        type(screen, R.id.phoneNumber, "081234567890");
        waitFor(() -> order.tabLayout.getTabCount() == 1);
        tap(screen, "Telkomsel 10.000");
        order.checkButton.performClick();
        dialogWith("Telkomsel 10.000").findViewById(R.id.buttonBuy).performClick();
        dialogWith("Saldo tidak mencukupi");
        assertEquals(recorded, server.list("transactions").length());
    }

    @Test
    public void physicalVoucherShipsToASavedAddressWithTheChosenCourier() throws Exception {
        startApp(this);
        OrderActivity order = openOrder("pulsa");
        View screen = order.getWindow().getDecorView();
        type(screen, R.id.phoneNumber, "081234567890");
        waitFor(() -> withText(screen, "Kartu Perdana Telkomsel") != null);
        tap(screen, "Kartu Perdana Telkomsel");
        order.checkButton.performClick();
        // A physical voucher needs a shipping address. With none saved, the sheet offers to add
        // one, which starts ShippingAddressActivity.
        click(dialogWith("Tambah Alamat"), "Tambah Alamat");

        // The started intent is launched by hand, since Robolectric records started activities
        // without creating them.
        ShippingAddressActivity address = launch(ShippingAddressActivity.class, nextStarted(order, ShippingAddressActivity.class));
        View form = address.getWindow().getDecorView();
        type(form, R.id.name, "Budi");
        type(form, R.id.phoneNumber, "081234567890");
        type(form, R.id.address, "Jl. Ijen 10");
        ((Spinner) form.findViewById(R.id.provinsi)).setSelection(1);
        waitFor(() -> "Surabaya".equals(((Spinner) form.findViewById(R.id.kota)).getItemAtPosition(0)));
        ((Spinner) form.findViewById(R.id.kota)).setSelection(1);
        waitFor(() -> text(form, R.id.postalCode).equals("65111"));
        click(form, "Simpan");
        // Saving finishes the address screen, returning control to the order.
        assertTrue(address.isFinishing());

        order.checkButton.performClick();
        // The second check lists the saved address. Tapping it opens the courier choice with each
        // courier's cost.
        tap(dialogWith("Jl. Ijen 10, Malang, Jawa Timur 65111"), "Budi");
        View couriers = dialogWith("JNE Reguler");
        assertNotNull(withText(couriers, "Rp18.000"));
        tap(couriers, "JNE Reguler");
        View sheet = dialogWith("Kartu Perdana Telkomsel");
        assertEquals("2-3 hari", text(sheet, R.id.etd));
        // The sheet charges Rp33.000, and the balance check below confirms the deduction: 500000 -
        // 33000 = 467000.
        assertEquals("Rp33.000", text(sheet, R.id.paymentAmount));
        sheet.findViewById(R.id.buttonBuy).performClick();

        nextStarted(order, TransactionDetailsActivity.class);
        assertEquals("Malang", lastTransaction().getJSONObject("shipping").getJSONObject("to").getString("city"));
        assertEquals(500000 - 33000, server.findUser("budi").getInt("balance"));
    }

    /** Checks the customer's bill from the order screen and opens the check's details. */
    TransactionDetailsActivity checkBill(String customerId) throws Exception {
        startApp(this);
        // The extras preselect the postpaid provider tab and prefill the customer ID, so the check
        // needs no typing.
        OrderActivity order = openOrder("pln", "provider_slug", "pln-pascabayar", "customer_id", customerId);
        View screen = order.getWindow().getDecorView();
        waitFor(() -> withText(screen, "Cek Tagihan PLN") != null);
        // The tab selection settles a moment after the list appears, so the clock moves another
        // 100 ms before it is read.
        idle(100);
        assertEquals("PLN Pascabayar", order.tabLayout.getTabAt(order.tabLayout.getSelectedTabPosition()).getText());
        tap(screen, "Cek Tagihan PLN");
        order.checkButton.performClick();
        // Confirming the check opens its details screen. The two customer IDs used below give
        // either a single bill or a choice of bills.
        click(dialogWith("Cek Sekarang"), "Cek Sekarang");
        return launch(TransactionDetailsActivity.class, nextStarted(order, TransactionDetailsActivity.class));
    }

    @Test
    public void checkedBillIsPaidFromItsDetails() throws Exception {
        TransactionDetailsActivity check = checkBill("530000000001");
        View sheet = dialogWith("Rincian Tagihan");
        // A single bill goes straight to a details sheet showing Rp85.500.
        assertEquals("Rp85.500", text(sheet, R.id.paymentAmount));
        click(sheet, "Bayar Sekarang");

        Intent paid = nextStarted(check, TransactionDetailsActivity.class);
        assertEquals(lastTransaction().getInt("id"), paid.getIntExtra("id", 0));
        // Payment is recorded against voucher 52, and taking 85500 leaves the balance at 414500.
        assertEquals(52, lastTransaction().getInt("voucher_id"));
        assertEquals(500000 - 85500, server.findUser("budi").getInt("balance"));
    }

    @Test
    public void billOptionIsChosenFromTheDetailsAndPaid() throws Exception {
        TransactionDetailsActivity check = checkBill("530000000002");
        View sheet = dialogWith("Tagihan November 2025");
        click(sheet, "Bayar");
        // Paying before choosing an option is refused with a toast.
        assertEquals("Silakan pilih item terlebih dahulu!", toast());
        tap(sheet, "Tagihan November dan Desember 2025");
        click(sheet, "Bayar");

        Intent paid = nextStarted(check, TransactionDetailsActivity.class);
        assertEquals(lastTransaction().getInt("id"), paid.getIntExtra("id", 0));
        // The combined option charges 201000, leaving 500000 - 201000 = 299000.
        assertEquals(500000 - 201000, server.findUser("budi").getInt("balance"));
    }
}
