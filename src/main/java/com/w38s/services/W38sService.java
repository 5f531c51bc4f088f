/*
 * Background service that, when the custom_contact_list config flag is on and the contacts
 * permission is held, reads every device contact that has a phone number. It normalizes and sorts
 * the contacts, saves them as JSON in DataStore storage and then stops itself. onStartCommand
 * picks the path, ContactLoader runs the query off the main thread and calls back on it, and
 * saveContacts serializes the sorted list. When the flag is off or the permission is missing, the
 * service stops itself after a two-second delay.
 */
package com.w38s.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.w38s.data.Contact;
import com.w38s.data.DataStore;
import com.travel.app.util.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class W38sService extends Service {
    /**
     * Clear phone number format.
     */
    public static String normalizePhone (String phone) {
        // Every character other than digits and dots is stripped. Then a number of 10 to 14
        // characters that starts with 628 has that prefix replaced by 08. Example: "+62
        // 812-3456-7890" becomes "6281234567890" (13 characters), then "081234567890". An empty
        // string is returned unchanged.
        if (!phone.isEmpty()) {
            phone = phone.replaceAll("[^\\d.]", "");
            if (phone.length() >= 10 && phone.length() <= 14 && phone.startsWith("628")) phone = "08" + phone.substring(3);
        }
        return phone;
    }

    /**
     * Save contacts to storage.
     */
    private void saveContacts (ArrayList<Contact> list) throws JSONException {
        final JSONArray data = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
             // Writes one object per contact with name, phone and photo, storing a null photo as
             // an empty string; the list order, already sorted, is kept.
             data.put(new JSONObject().put("name", list.get(i).getName()).put("phone", list.get(i).getPhone()).put("photo", list.get(i).getPhoto() != null ? list.get(i).getPhoto() : ""));
        }
        // The JSON text goes under the contact_list key of DataStore's storage object.
        RequestParams storage = DataStore.getInstance(getApplicationContext()).getStorage();
        storage.put("contact_list", data.toString());
        storage.reset();
    }

    /**
     * Load contacts with async task.
     */
    public void loadContacts () {
        // The loader queries in the background, and this callback then runs on the main thread: it
        // saves the result and stops the service, even when saving threw.
        new ContactLoader(getApplicationContext(), new ContactLoader.ContactLoadCallback() {
            @Override
            public void onContactsLoaded(ArrayList<Contact> contactList) {
                try {
                    saveContacts(contactList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        }).execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getConfig returns an Object, which is cast to Boolean; false is passed as the default
        // for an unset flag.
        if ((Boolean) DataStore.getInstance(getApplicationContext()).getConfig("custom_contact_list", false)) {
            // The runtime permission check does not exist below API 23, so on those versions this
            // returns without loading contacts or scheduling a stop.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return START_STICKY;
            if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                loadContacts();
            } else {
                // Without the permission, the service stops after two seconds through a handler on
                // the main looper, since onStartCommand runs on the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 2000);
            }
        } else {
            // The flag is off: the same delayed stop, without touching contacts.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, 2000);
        }
        return START_STICKY;
    }
    
    /**
     * Load Contacts with Async Task.
     */
    private static class ContactLoader extends AsyncTask<Void, Void, ArrayList<Contact>> {
        public interface ContactLoadCallback {
            void onContactsLoaded(ArrayList<Contact> contactList);
        }

        @SuppressLint("StaticFieldLeak")
        private final Context context;
        private final ContactLoadCallback callback;

        public ContactLoader (Context context, ContactLoadCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected ArrayList<Contact> doInBackground (Void... voids) {
            ArrayList<Contact> contacts = new ArrayList<>();
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            // A null cursor or zero rows skips the loop and yields an empty list.
            if ((cursor != null ? cursor.getCount() : 0) > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String photoUri = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
                    // Only contacts flagged as having a phone number get a second query, which
                    // fetches their numbers by contact id.
                    if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                        Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{ id }, null);
                        List<String> phones = new ArrayList<>();
                        while (phoneCursor.moveToNext()) {
                            String phone = normalizePhone(phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                            // Duplicates are judged after normalization and only within one
                            // contact. So +62 812-3456-7890 and 0812-3456-7890 on one contact
                            // produce a single entry, while two contacts that share a number each
                            // keep it. Each distinct number becomes its own Contact.
                            if (!phones.contains(phone)) {
                                phones.add(phone);
                                Contact contact = new Contact();
                                contact.setName(name);
                                contact.setPhone(phone);
                                contact.setPhoto(photoUri);
                                contacts.add(contact);
                            }
                        }
                        phoneCursor.close();
                    }
                }
            }
            if (cursor != null) cursor.close();
            return contacts;
        }

        @Override
        protected void onPostExecute (ArrayList<Contact> result) {
            super.onPostExecute(result);
            // Sorting runs on the main thread with String.compareTo, which is case-sensitive, so
            // "Zed" sorts before "adam".
            Collections.sort(result, new Comparator<Contact>() {
                @Override
                public int compare(Contact first, Contact second) {
                    return first.getName().compareTo(second.getName());
                }
            });
            callback.onContactsLoaded(result);
        }
    }
}
