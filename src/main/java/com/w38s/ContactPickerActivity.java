/*
 * Lets a subclass fill a phone field from the device contacts, either through the system phone
 * picker or through an in-app bottom sheet list, chosen by the custom_contact_list config flag.
 * showContactPicker asks for READ_CONTACTS first and resumes in onRequestPermissionsResult; the
 * system picker's answer comes back through onActivityResult. The in-app list comes from a JSON
 * cache in storage under contact_list, or, when that leaves it empty, from a background
 * ContactLoader whose sorted result is written back to the cache. The shared contacts list is
 * created in onCreate and refilled from the cache on resume and restart.
 */
package com.w38s;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.w38s.data.Contact;
import com.travel.app.ui.ContactAdapter;
import com.travel.app.util.CustomToast;
import com.travel.app.util.RequestParams;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContactPickerActivity extends BaseActivity {

    private BottomSheetDialog contactDialog;
    /**
     * When set, it takes precedence over targetInput in the in-app list; the system picker path
     * ignores it and writes only to targetInput.
     */
    private ContactSelectionListener selectionListener;

    protected ArrayList<Contact> contacts;
    /**
     * Used both as the permission request code and as the startActivityForResult code, so both
     * callbacks match on the same value.
     */
    protected int contactRequestCode = 1;
    protected TextInputEditText targetInput;

    private void setupContactSearch(EditText search, RecyclerView recyclerView, ArrayList<Contact> contacts) {
        // A tap either hands name and phone to the listener or writes the phone into targetInput,
        // then closes the sheet.
        ContactAdapter adapter = new ContactAdapter(contacts, new ContactAdapter.OnContactClickListener() {
            @Override
            public void onContactClick(int position, Contact contact) {
                if (selectionListener != null) {
                    selectionListener.onContactSelected(contact.getName(), contact.getPhone());
                } else if (targetInput != null) {
                    targetInput.setText(contact.getPhone());
                    if (targetInput.isFocused()) {
                        targetInput.setSelection(contact.getPhone().length());
                    }
                }
                if (contactDialog != null) {
                    contactDialog.dismiss();
                }
            }
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit passes the full current query to the adapter's filter.
                adapter.getFilter().filter(s.toString());
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    private void showContactPickerDialog() {
        View contactsView = View.inflate(activity, R.layout.contact_list_dialog, null);

        Toolbar toolbar = contactsView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_baseline_arrow_back_24);
        toolbar.getNavigationIcon().setTint(getResources().getColor(R.color.black));

        EditText search = contactsView.findViewById(R.id.search);
        LinearLayout progress = contactsView.findViewById(R.id.progressLayout);
        // Search stays disabled until setupContactSearch attaches the adapter and the text
        // watcher, so no query can be typed before there is a list to filter.
        search.setEnabled(false);

        RecyclerView recyclerView = contactsView.findViewById(R.id.recyclerView);
        // The stored cache is tried first; the device is queried only when that leaves the list
        // empty.
        loadSavedContacts();
        if (contacts == null || contacts.isEmpty()) {
            progress.setVisibility(View.VISIBLE);
            (new ContactLoader(activity, new ContactLoader.ContactsLoadedListener() {
                @Override
                public void onContactsLoaded(ArrayList<Contact> results) {
                    progress.setVisibility(View.GONE);
                    try {
                        // Caching the result lets later openings skip the device query; a JSON
                        // failure only skips the cache, and the list is still shown.
                        saveContacts(results);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    contacts = results;
                    search.setEnabled(true);
                    setupContactSearch(search, recyclerView, contacts);
                }
            })).execute();
        } else {
            search.setEnabled(true);
            setupContactSearch(search, recyclerView, contacts);
        }

        contactDialog = new BottomSheetDialog(activity);
        contactDialog.setContentView(contactsView);
        contactDialog.setCancelable(true);
        contactDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                    // The peek height equals the inflated view's height, so the sheet opens
                    // showing its whole content instead of a partial peek.
                    behavior.setPeekHeight(contactsView.getHeight());
                }
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        });
        contactDialog.show();
    }

    private void pickContact() {
        // The flag defaults to false, so without that config the system phone picker is used.
        boolean customContactList = (boolean) preferences.getConfig("custom_contact_list", false);
        if (customContactList) {
            showContactPickerDialog();
        } else {
            // Picking from the Phone content URI returns a single phone row, whose ID
            // onActivityResult reads from the result URI.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), contactRequestCode);
        }
    }

    private void loadSavedContacts() {
        // The cache is read only with contact permission, which needs no runtime check below
        // Android M; otherwise control falls to the clearing code so no stored contacts remain
        // without permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            String contactList = preferences.getStorage().get("contact_list", null);
            // With no cache yet, nothing is cleared and the list keeps its current contents.
            if (contactList == null) {
                return;
            }
            // Skipping a non-empty list keeps repeated calls from onResume and onRestart from
            // appending the same contacts twice.
            if (contacts != null && !contacts.isEmpty()) {
                return;
            }
            try {
                JSONArray json = new JSONArray(contactList);
                for (int i = 0; i < json.length(); i++) {
                    JSONObject object = json.getJSONObject(i);
                    Contact contact = new Contact();
                    contact.setName(object.getString("name"));
                    contact.setPhone(object.getString("phone"));
                    // Each field is read with getString, which throws on a missing key, so one
                    // malformed entry sends the whole list to the clearing code; saveContacts
                    // always writes all three keys.
                    contact.setPhoto(object.getString("photo"));
                    contacts.add(contact);
                }
                return;
            } catch (JSONException ex) {
                // A broken stored list is dropped below
            }
        }
        // Reached without contact permission or with an unreadable stored list
        contacts.clear();
        // After the list is cleared, the cached JSON is removed too, so the next in-app pick
        // rebuilds it from the device.
        RequestParams storage = preferences.getStorage();
        storage.self();
        storage.remove("contact_list");
        storage.reset();
    }

    protected interface ContactSelectionListener {
        void onContactSelected(String name, String phone);
    }

    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {

        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final ContactsLoadedListener listener;

        public ContactLoader(Context context, ContactsLoadedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected ArrayList<Contact> doInBackground(Void... voids) {
            // Runs off the main thread: each contact with a phone number yields one Contact per
            // distinct normalized number, sharing its name and photo URI.
            ArrayList<Contact> contacts = new ArrayList<>();
            ContentResolver cr = context.getContentResolver();
            Cursor contactsCursor = cr.query(
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    null
            );
            // A null or empty cursor skips the loop and gives an empty list.
            if ((contactsCursor != null ? contactsCursor.getCount() : 0) > 0) {
                while (contactsCursor.moveToNext()) {
                    String id = contactsCursor.getString(contactsCursor
                            .getColumnIndex(ContactsContract.Contacts._ID));
                    String name = contactsCursor.getString(contactsCursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String photo = contactsCursor.getString(contactsCursor
                            .getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    // Contacts without any phone number are skipped without a second query.
                    if (contactsCursor.getInt(contactsCursor.getColumnIndex(
                            ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor phoneCursor = cr.query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                new String[]{id},
                                null
                        );
                        // Duplicates are checked per contact only, after normalization; for
                        // example +62 812 3456 789 and 0812 3456 789 on one contact both become
                        // 08123456789 and give one entry, while the same number on two contacts
                        // gives two.
                        List<String> phones = new ArrayList<>();
                        while (phoneCursor.moveToNext()) {
                            String phoneNumber = normalizePhoneNumber(
                                    phoneCursor.getString(phoneCursor.getColumnIndex(
                                            ContactsContract.CommonDataKinds.Phone.NUMBER)));

                            if (!phones.contains(phoneNumber)) {
                                phones.add(phoneNumber);

                                Contact contact = new Contact();
                                contact.setName(name);
                                contact.setPhone(phoneNumber);
                                contact.setPhoto(photo);
                                contacts.add(contact);
                            }
                        }
                        phoneCursor.close();
                    }
                }
            }
            if (contactsCursor != null) {
                contactsCursor.close();
            }
            return contacts;
        }

        @Override
        protected void onPostExecute(ArrayList<Contact> data) {
            super.onPostExecute(data);
            // Sorting happens on the main thread before the callback; String.compareTo is
            // case-sensitive, so a name starting with a lowercase letter sorts after all names
            // with uppercase initials.
            Collections.sort(data, new Comparator<Contact>() {
                @Override
                public int compare(Contact first, Contact second) {
                    return first.getName().compareTo(second.getName());
                }
            });
            listener.onContactsLoaded(data);
        }

        public interface ContactsLoadedListener {
            void onContactsLoaded(ArrayList<Contact> results);
        }
    }

    // Strips everything but digits and dots and turns a 62 country prefix into the local 0 prefix
    public static String normalizePhoneNumber(String phone) {
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            // Only numbers of 10 to 14 digits are rewritten, keeping the 8 after the prefix:
            // 6281234567 (10 digits) becomes 081234567, while 62812 stays as it is; an empty input
            // is returned unchanged.
            if (phone.length() >= 10 && phone.length() <= 14 && phone.startsWith("628")) {
                phone = "08" + phone.substring(3);
            }
        }
        return phone;
    }

    private void saveContacts(ArrayList<Contact> contacts) throws JSONException {
        JSONArray contactList = new JSONArray();
        for (int i = 0; i < contacts.size(); i++) {
            JSONObject object = new JSONObject()
                    .put("name", contacts.get(i).getName())
                    .put("phone", contacts.get(i).getPhone())
                    .put("photo", contacts.get(i).getPhoto() != null ? contacts.get(i).getPhoto() : "");
            contactList.put(object);
        }
        RequestParams storage = preferences.getStorage();
        storage.put("contact_list", contactList.toString());
        storage.reset();
    }

    public void showContactPicker(TextInputEditText target) {
        // The target is stored before any permission prompt so the later pick, on either path,
        // still knows which field to fill.
        this.targetInput = target;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // The pick resumes in onRequestPermissionsResult once the user answers.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, contactRequestCode);
                return;
            }
        }
        pickContact();
    }

    public String formatPhoneNumber(String phone) {
        return normalizePhoneNumber(phone);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only the system picker reaches here; the in-app sheet writes its result directly.
            if (requestCode == contactRequestCode) {
                if (targetInput != null) {
                    final Uri uri = data.getData();
                    if (uri != null) {
                        // The last path segment of the returned URI is the picked phone row's ID,
                        // used to look up its number.
                        final String phoneId = uri.getLastPathSegment();
                        final Cursor cursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                                ContactsContract.CommonDataKinds.Phone._ID + "=?",
                                new String[]{phoneId},
                                null
                        );
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                String phone = cursor.getString(cursor.getColumnIndex(
                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // The number is normalized the same way as in the in-app list, so
                                // both paths put the same format in the field.
                                phone = formatPhoneNumber(phone);
                                targetInput.setText(phone);
                                if (targetInput.isFocused()) {
                                    targetInput.setSelection(phone.length());
                                }
                            }
                            cursor.close();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before loadSavedContacts, which adds to it or clears it.
        contacts = new ArrayList<>();
        loadSavedContacts();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults means the request was interrupted, so nothing is done.
        if (requestCode == contactRequestCode && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickContact();
            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // Denial shows an error toast and leaves the field as it is.
                CustomToast.makeToast(activity, getString(R.string.request_contact_message_rejected), Toast.LENGTH_SHORT, CustomToast.TYPE_ERROR).show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart and resume refills the list from the cache, or clears both the list
        // and the cache if permission was revoked in the meantime.
        loadSavedContacts();
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadSavedContacts();
    }
}
