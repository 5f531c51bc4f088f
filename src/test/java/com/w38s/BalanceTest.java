/*
 * Robolectric tests for deposits, balance history and balance transfers, run against the stub
 * server from StubTest. They cover the top-up sheet's amount checks and the deposit it records,
 * and paged history lists that recover after a failed page load. They also cover the hand-off from
 * deposit details to the web view, and transfers between two fixture users along with their
 * errors. The helpers read the latest toast and error dialog, and one opens the top-up sheet once
 * DepositActivity has its terms.
 */
package com.w38s;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.ui.DepositAdapter;
import com.w38s.data.Deposit;

import id.traveldata.android.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class BalanceTest extends StubTest {

    /**
     * Returns null when no toast has been shown since the last reset, which lets submit wait for a
     * new one.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static int rows(Activity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The message of the error dialog on screen, or null. */
    private static String error() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a showing dialog with a footer view counts, so other dialogs and dismissed ones
        // read as null.
        return d == null || !d.isShowing() || d.findViewById(R.id.footer) == null ? null
                : ((TextView) d.findViewById(R.id.message)).getText().toString();
    }

    /** Opens the top-up sheet once the terms are in. */
    private static Dialog openSheet(Activity deposit) {
        // The button gets its listener only once the terms have loaded, so a click before that
        // would open nothing.
        waitFor(() -> deposit.findViewById(R.id.topup).hasOnClickListeners());
        // Keeping the current dialog lets the wait below tell the new sheet apart from one left
        // over by an earlier call.
        Dialog before = ShadowDialog.getLatestDialog();
        deposit.findViewById(R.id.topup).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String submit(Dialog dialog, String amount) {
        View sheet = dialog.findViewById(R.id.button).getRootView();
        // Clearing toasts first makes the wait below end on this submission's message, not on an
        // earlier one.
        ShadowToast.reset();
        type(sheet, R.id.amount, amount);
        sheet.findViewById(R.id.button).performClick();
        waitFor(() -> toast() != null);
        return toast();
    }

    @Test
    public void topUpRecordsDepositAndOpensItsDetails() throws Exception {
        signIn("budi");
        Activity deposit = launch(DepositActivity.class, new Intent());
        Dialog dialog = openSheet(deposit);
        View sheet = dialog.findViewById(R.id.button).getRootView();
        type(sheet, R.id.amount, "150000");
        // The amount field groups thousands with dots as it is typed, so 150000 shows as 150.000.
        assertEquals("150.000", ((TextView) sheet.findViewById(R.id.amount)).getText().toString());
        sheet.findViewById(R.id.button).performClick();
        Intent details = nextStarted(deposit, DepositDetailsActivity.class);
        JSONArray deposits = server.list("deposits");
        JSONObject made = deposits.getJSONObject(deposits.length() - 1);
        assertEquals(made.getInt("id"), details.getIntExtra("id", 0));
        assertEquals(150000, made.getLong("amount"));
        assertEquals("bca", made.getString("payment"));
        assertFalse(dialog.isShowing());
        Activity again = launch(DepositActivity.class, new Intent());
        // A fresh DepositActivity lists the new deposit under a code built from its id.
        waitFor(() -> withText(again.findViewById(R.id.recyclerView), "#TD-SAL000" + details.getIntExtra("id", 0)) != null);
    }

    @Test
    public void topUpChecksInOrder() throws Exception {
        signIn("budi");
        Dialog sheet = openSheet(launch(DepositActivity.class, new Intent()));
        // An empty amount, one above the maximum and an eleven-digit one all fail the range check.
        assertEquals("Jumlah deposit minimal Rp10.000 dan maksimal Rp5.000.000", submit(sheet, ""));
        assertEquals("Jumlah deposit minimal Rp10.000 dan maksimal Rp5.000.000", submit(sheet, "6000000"));
        assertEquals("Jumlah deposit minimal Rp10.000 dan maksimal Rp5.000.000", submit(sheet, "12345678901"));
        // 60500 is within range but is not a multiple of 1000, so the multiple check is the one
        // that rejects it.
        assertEquals("Jumlah deposit harus kelipatan Rp1.000", submit(sheet, "60500"));
        // 20000 passes both the range and multiple checks, so only the payment method's own higher
        // minimum is left to reject it.
        assertEquals("Deposit via Transfer BCA minimal Rp50.000", submit(sheet, "20000"));
        // None of the rejected submissions added a deposit; six is the number of deposits in the
        // fixture.
        assertEquals(6, server.list("deposits").length());

        // Each change to the terms needs a new DepositActivity, because the screen reads the terms
        // when it loads.
        server.db.getJSONObject("deposit_terms").put("payments", new JSONArray());
        assertEquals("Pilih metode pembayaran", submit(openSheet(launch(DepositActivity.class, new Intent())), "100000"));
        server.db.getJSONObject("deposit_terms").put("allow_deposit", false);
        // With deposits disallowed and no payment methods, the "unavailable" message is shown, so
        // availability is checked before the payment method.
        assertEquals("Deposit sedang tidak tersedia", submit(openSheet(launch(DepositActivity.class, new Intent())), "100000"));
    }

    @Test
    public void depositHistoryPagesAsItScrolls() throws Exception {
        signIn("budi");
        Activity deposit = launch(DepositActivity.class, new Intent());
        waitFor(() -> rows(deposit) > 0);
        assertEquals("Rp 500.000", ((TextView) deposit.findViewById(R.id.balance)).getText().toString());
        NestedScrollView scroll = deposit.findViewById(R.id.nestedScrollView);
        int port = server.port();
        // With the server stopped, the next-page load triggered by the scroll must fail and show
        // an error dialog.
        server.stop();
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        waitFor(() -> error() != null);
        ShadowDialog.getLatestDialog().dismiss();
        // Restarting on the same port keeps the base URL the app already holds valid.
        server = backend.StubServer.start(port);
        // Scrolling back to the top and then down again starts a new load after the failed one.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // Six rows is the full history, so the page that failed was loaded on the retry.
        waitFor(() -> rows(deposit) == 6);
        RecyclerView list = deposit.findViewById(R.id.recyclerView);
        assertNotNull(withText(list, "#TD-SAL0006"));
        assertNotNull(withText(list, "Deposit Transfer BCA"));
        list.findContainingItemView(withText(list, "#TD-SAL0001")).performClick();
        assertEquals(1, nextStarted(deposit, DepositDetailsActivity.class).getIntExtra("id", 0));

        DepositAdapter adapter = new DepositAdapter(deposit);
        // addDeposit appends, so the first deposit lands at position 0 and the second at position
        // 1.
        assertEquals(0, insertedAt(adapter, () -> adapter.addDeposit(new Deposit())));
        assertEquals(1, insertedAt(adapter, () -> adapter.addDeposit(new Deposit())));
    }

    @Test
    public void depositDetailsOpensItsPageInWebView() throws Exception {
        signIn("budi");
        Activity details = launch(DepositDetailsActivity.class, new Intent().putExtra("id", 6));
        // The details screen starts WebViewActivity with the deposit's page URL, built from the
        // id.
        String url = nextStarted(details, WebViewActivity.class).getStringExtra("url");
        assertEquals(server.baseUrl() + "/akun/deposit/view/6", url);
        // The page is fetched directly from the stub server to check that it describes deposit 6.
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(page, page.contains("Rp 200.000 via Transfer BCA") && page.contains("Menunggu Pembayaran"));
        }
    }

    @Test
    public void balanceHistoryShowsEntriesPaged() throws Exception {
        signIn("budi");
        Activity balance = launch(BalanceActivity.class, new Intent());
        waitFor(() -> rows(balance) > 0);
        int port = server.port();
        server.stop();
        ((RecyclerView) balance.findViewById(R.id.recyclerView)).scrollBy(0, 10000);
        waitFor(() -> error() != null);
        ShadowDialog.getLatestDialog().dismiss();
        server = backend.StubServer.start(port);
        ((RecyclerView) balance.findViewById(R.id.recyclerView)).scrollBy(0, -10000);
        ((RecyclerView) balance.findViewById(R.id.recyclerView)).scrollBy(0, 10000);
        waitFor(() -> rows(balance) == 7);
        assertEquals("Rp 500.000", ((TextView) balance.findViewById(R.id.balance)).getText().toString());
        RecyclerView list = balance.findViewById(R.id.recyclerView);
        // Scrolling back to the top binds the first entry, so its texts can be found.
        list.scrollToPosition(0);
        waitFor(() -> withText(list, "Pembelian Telkomsel 20.000 (081234567890)") != null);
        assertNotNull(withText(list, "-Rp 20.000"));
        assertNotNull(withText(list, "Saldo: Rp 500.000"));
    }

    @Test
    public void sendBalanceMovesAmountToReceiver() throws Exception {
        signIn("budi");
        Activity send = launch(SendBalanceActivity.class, new Intent());
        View root = send.getWindow().getDecorView();
        type(root, R.id.user, "sari");
        type(root, R.id.amount, "50000");
        type(root, R.id.message, "patungan");
        type(root, R.id.password, "rahasia1");
        send.findViewById(R.id.button).performClick();
        Intent next = nextStarted(send, BalanceActivity.class);
        assertEquals("Transfer Rp 50.000 ke sari berhasil", toast());
        // The sender goes from 500000 to 450000, and the receiver gains the same 50000.
        assertEquals(450000, server.findUser("budi").getLong("balance"));
        assertEquals(75000, server.findUser("sari").getLong("balance"));

        Activity balance = launch(BalanceActivity.class, next);
        waitFor(() -> rows(balance) > 0);
        assertEquals("Rp 450.000", ((TextView) balance.findViewById(R.id.balance)).getText().toString());
        assertNotNull(withText(balance.findViewById(R.id.recyclerView), "Transfer saldo ke sari (patungan)"));
        assertNotNull(withText(balance.findViewById(R.id.recyclerView), "-Rp 50.000"));
    }

    @Test
    public void sendBalanceErrors() throws Exception {
        signIn("budi");
        Activity send = launch(SendBalanceActivity.class, new Intent());
        View root = send.getWindow().getDecorView();
        View button = send.findViewById(R.id.button);
        type(root, R.id.user, "sar");
        type(root, R.id.amount, "50");
        // The button is disabled until a password has been typed.
        assertFalse(button.isEnabled());
        type(root, R.id.password, "rahasi");
        button.performClick();
        // A single tap reports both field errors: a three-letter username and an amount of 50.
        assertEquals("Username 4 sampai 16 karakter", ((TextInputLayout) send.findViewById(R.id.user).getParent().getParent()).getError());
        assertEquals("Jumlah transfer tidak valid", ((TextInputLayout) send.findViewById(R.id.amount).getParent().getParent()).getError());

        type(root, R.id.user, "sari");
        type(root, R.id.amount, "900000");
        button.performClick();
        waitFor(() -> error() != null);
        // 900000 is more than the balance, yet the wrong password is reported first, so the
        // password is checked before the balance.
        assertEquals("Password salah", error());

        ShadowDialog.getLatestDialog().dismiss();
        type(root, R.id.password, "rahasia1");
        button.performClick();
        waitFor(() -> error() != null);
        assertEquals("Saldo tidak mencukupi", error());
        assertEquals(500000, server.findUser("budi").getLong("balance"));
    }
}
