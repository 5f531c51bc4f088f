/*
 * Covers order-screen inputs that are filled from outside a text field: the contact picker, the
 * contact sync at startup, the barcode scanner and the date picker. A fake contacts provider is
 * registered before every test under the contacts authority, so the picker and the background sync
 * read the same three entries. Categories added through addCategory pick their input type through
 * the customer-id label. The tests reuse OrderTest's static helpers to open the order screen and
 * drive its dialogs.
 */
package com.w38s;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.CalendarView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.w38s.data.DataStore;
import com.w38s.services.W38sService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

import id.traveldata.android.R;

import static com.w38s.OrderTest.dialogWith;
import static com.w38s.OrderTest.latestDialog;
import static com.w38s.OrderTest.openOrder;
import static com.w38s.OrderTest.tap;
import static com.w38s.OrderTest.toast;
import static com.w38s.OrderTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NumberFieldTest extends StubTest {

    /** The phone's contacts as ContactsContract serves them: two people with numbers, one without. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Each row is an id, a display name, then zero or more numbers. The first person has two
         * spellings of one number and the third has none.
         */
        static final String[][] PEOPLE = {{"1", "Sari Dewi", "+62 857-1111-2222", "0857 1111 2222"}, {"2", "Adi", "081298765432"}, {"3", "Tanpa Nomor"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the contacts URI itself is answered with people; any other URI is treated as a
            // phone lookup.
            if (uri.equals(Contacts.CONTENT_URI)) {
                MatrixCursor people = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI, Contacts.HAS_PHONE_NUMBER});
                // HAS_PHONE_NUMBER is 1 when the row holds at least one entry beyond id and name,
                // so the third person gets 0.
                for (String[] p : PEOPLE) people.addRow(new Object[]{p[0], p[1], null, p.length > 2 ? 1 : 0});
                return people;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{Phone.NUMBER});
            for (String[] p : PEOPLE) {
                // The contact id must arrive as the first selection argument. The id check sits in
                // the loop condition, so other people add no rows, while the first person yields
                // two number rows.
                for (int i = 2; i < p.length && p[0].equals(args[0]); i++) phones.addRow(new Object[]{p[i]});
            }
            return phones;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void registerContacts() {
        // Registered before each test, so any ContactsContract query the app makes reaches
        // PhoneContacts.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    /** A category whose customer-id label asks for the given input (the code reads "barcode" or "tanggal" in it). */
    void addCategory(String key, String label) throws Exception {
        // The category is appended to the stub server's products, so it must be added before
        // startApp caches the products.
        server.list("products").put(new JSONObject().put("id", key).put("name", key).put("image", "/images/" + key + ".png")
                .put("labels", new JSONObject().put("provider", "Layanan").put("voucher", "Produk").put("customer_id", label))
                .put("use_phone_number", false));
    }

    @Test
    public void contactPickerAsksPermissionThenFillsThePickedNumber() throws Exception {
        OrderTest.startApp(this);
        OrderActivity order = openOrder("pulsa");
        View screen = order.getWindow().getDecorView();
        String[] permission = {Manifest.permission.READ_CONTACTS};
        tap(screen, "Kontak");
        // Request code 1 is the contact-permission request. A denial only shows a toast and opens
        // no picker.
        order.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Izin akses kontak ditolak", toast());

        tap(screen, "Kontak");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // On the second try the permission is granted both in the shadow application and through
        // the callback, and the picker sheet opens with the contacts.
        order.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        View sheet = dialogWith("Adi");
        type(sheet, R.id.search, "dew");
        // Searching "dew" drops the contact that doesn't match and keeps the first person.
        waitFor(() -> withText(sheet, "Adi") == null);
        tap(sheet, "Sari Dewi");
        // The picked number is normalised: "+62 857-1111-2222" loses its separators and its +62
        // prefix becomes a leading 0, giving 085711112222. The other spelling gives the same
        // result.
        assertEquals("085711112222", order.phoneInput.getText().toString());
    }

    @Test
    public void startupSyncsTheContactsIntoTheCacheThePickerReads() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        OrderTest.startApp(this);
        // Startup starts W38sService for the sync once contacts may be read. Robolectric only
        // records started services, so the test creates and runs it by hand.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(W38sService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildService(W38sService.class, sync).create().startCommand(0, 1);
        waitFor(() -> DataStore.getInstance(RuntimeEnvironment.getApplication()).getStorage().get("contact_list", null) != null);

        JSONArray cached = new JSONArray(DataStore.getInstance(RuntimeEnvironment.getApplication()).getStorage().get("contact_list", null));
        // Only the two people with numbers are cached, and the first person's two spellings
        // collapse into one entry. Adi, second in the provider, comes first in the cache.
        assertEquals(2, cached.length());
        assertEquals("Adi", cached.getJSONObject(0).getString("name"));
        assertEquals("085711112222", cached.getJSONObject(1).getString("phone"));
    }

    @Test
    public void scannedCodeLandsInTheCustomerIdField() throws Exception {
        addCategory("emoney", "Nomor Kartu (Barcode)");
        OrderTest.startApp(this);
        OrderActivity order = openOrder("emoney");
        tap(order.getWindow().getDecorView(), "Scan");
        String[] permission = {Manifest.permission.CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // 101 is the camera request code. Once it is granted, the scanner dialog opens and
        // scannerView is set.
        order.onRequestPermissionsResult(101, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> latestDialog() != null && order.scannerView != null);
        // Calling decode hands the screen a scan result without a camera frame. The text lands in
        // the customer-id field, and closing the scanner clears scannerView.
        order.scannerView.decode(new Result("6032984412345678", null, null, BarcodeFormat.CODE_128));
        assertEquals("6032984412345678", order.customerIdInput.getText().toString());
        waitFor(() -> order.scannerView == null);
    }

    @Test
    public void pickedDateLandsInTheCustomerIdField() throws Exception {
        addCategory("tiket", "Tanggal Kunjungan");
        OrderTest.startApp(this);
        OrderActivity order = openOrder("tiket");
        tap(order.getWindow().getDecorView(), "Pilih Tanggal");
        // The date dialog is ready once its month view exists. The CalendarView's date then gives
        // the month and year on show.
        waitFor(() -> latestDialog() != null && find(latestDialog(), "SimpleMonthView") != null);
        CalendarView calendar = (CalendarView) find(latestDialog(), "CalendarView");
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(calendar.getDate());
        // a tap on day 7 of the month shown, as accessibility services click it
        find(latestDialog(), "SimpleMonthView").getAccessibilityNodeProvider().performAction(7, AccessibilityNodeInfo.ACTION_CLICK, null);
        // The expected text is day/month/year with a two-digit day and month. Calendar.MONTH is
        // zero-based, so 1 is added: with MONTH 0 the text begins "07/01/".
        assertEquals(String.format(Locale.ROOT, "07/%02d/%d", shown.get(Calendar.MONTH) + 1, shown.get(Calendar.YEAR)), order.customerIdInput.getText().toString());
    }

    /** The first view under root whose class has the simple name. */
    static View find(View root, String simpleName) {
        // Searches depth-first, checking each view before its children, and compares the exact
        // simple name, so a subclass with a different name does not match. Returns null when
        // nothing matches.
        if (root.getClass().getSimpleName().equals(simpleName)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), simpleName);
                if (found != null) return found;
            }
        }
        return null;
    }
}
