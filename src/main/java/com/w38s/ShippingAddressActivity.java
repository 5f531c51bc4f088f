/*
 * Lists the rows of the local shipping_address table, newest first, and offers a form whose
 * province and city spinners come from the regions stored in preferences. onCreate opens the
 * database and wires the spinners so that picking a province fills the city list and picking a
 * city fills the postal code. With the "add" extra it shows the form at once. save checks every
 * text field and inserts one row holding both the ids and the names of the chosen province and
 * city. It then either finishes or hides the form and calls loadAddresses to rebuild the list.
 */
package com.w38s;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.util.DatabaseHelper;
import com.w38s.data.City;
import com.w38s.data.Province;

import id.traveldata.android.R;

import java.util.ArrayList;

/**
 * The saved shipping addresses and a form to add one. With the extra "add" the form opens at once
 * and the screen closes after saving, back to the order that asked for an address.
 */
public class ShippingAddressActivity extends BaseActivity {

    /**
     * Opened writable in onCreate and used by both loadAddresses and save.
     */
    SQLiteDatabase database;
    /**
     * Indexed in step with the province spinner: spinner position i is regions.get(i), and a city
     * spinner position indexes that province's getCities().
     */
    ArrayList<Province> regions;
    Spinner provinceSpinner, citySpinner;
    TextInputEditText nameInput, phoneInput, postalCodeInput, addressInput;

    private void loadAddresses() {
        final ArrayList<String[]> rows = new ArrayList<>();
        // Ordering by id desc puts the most recently inserted address first.
        Cursor cursor = database.rawQuery("select name, phone, address, city, province, postal_code from shipping_address order by id desc", null);
        while (cursor.moveToNext()) {
            // Each row becomes three strings: receiver, phone and one address line. For example,
            // address "Street 1", city "CityA", province "ProvA" and postal code "12345" give
            // "Street 1, CityA, ProvA 12345".
            rows.add(new String[]{cursor.getString(0), cursor.getString(1),
                    cursor.getString(2) + ", " + cursor.getString(3) + ", " + cursor.getString(4) + " " + cursor.getString(5)});
        }
        // The cursor is read fully and closed before the adapter exists, so the list holds only
        // plain strings.
        cursor.close();

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // A new adapter is set on every call, so calling this again after an insert shows the new
        // row.
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shipping_address_list, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Only the first row shows its divider.
                holder.itemView.findViewById(R.id.divider).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                ((TextView) holder.itemView.findViewById(R.id.shippingReceiver)).setText(rows.get(position)[0]);
                ((TextView) holder.itemView.findViewById(R.id.shippingPhone)).setText(rows.get(position)[1]);
                ((TextView) holder.itemView.findViewById(R.id.shippingAddress)).setText(rows.get(position)[2]);
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        });
    }

    private boolean isEmpty(TextInputEditText input) {
        // Reaches the TextInputLayout as the grandparent of the edit text; the cast fails unless
        // the field sits two levels under one.
        TextInputLayout layout = (TextInputLayout) input.getParent().getParent();
        // Text made only of whitespace counts as empty.
        if (input.getText() == null || input.getText().toString().trim().isEmpty()) {
            // The error names the field by the layout hint, put in place of {FIELD} in the string
            // resource.
            layout.setError(getString(R.string.error_field_empty).replace("{FIELD}", layout.getHint()));
            return true;
        }
        // Clears any error left by an earlier failed check.
        layout.setErrorEnabled(false);
        return false;
    }

    private void save() {
        // Each isEmpty call comes before the ||, so every field is checked and marks its own
        // error. Written as empty || isEmpty(...), checking would stop at the first empty field.
        boolean empty = isEmpty(nameInput);
        empty = isEmpty(phoneInput) || empty;
        empty = isEmpty(postalCodeInput) || empty;
        empty = isEmpty(addressInput) || empty;
        // A position below zero means the city spinner has no selected item.
        if (empty || citySpinner.getSelectedItemPosition() < 0) {
            return;
        }

        // Both positions index regions directly, relying on the spinner order set up in onCreate.
        Province province = regions.get(provinceSpinner.getSelectedItemPosition());
        City city = province.getCities().get(citySpinner.getSelectedItemPosition());
        ContentValues values = new ContentValues();
        values.put("name", nameInput.getText().toString().trim());
        values.put("phone", phoneInput.getText().toString().trim());
        // The ids and names are stored side by side; loadAddresses reads only the names.
        values.put("province_id", province.getId());
        values.put("province", province.getName());
        values.put("city_id", city.getId());
        values.put("city", city.getName());
        values.put("postal_code", postalCodeInput.getText().toString().trim());
        values.put("address", addressInput.getText().toString().trim());
        database.insert("shipping_address", null, values);

        // Launched with "add", the screen closes after one save and returns to its caller;
        // otherwise it stays, hides the form and shows the refreshed list.
        if (getIntent().getBooleanExtra("add", false)) {
            finish();
        } else {
            findViewById(R.id.form).setVisibility(View.GONE);
            loadAddresses();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shipping_address_activity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        database = new DatabaseHelper(activity).getWritableDatabase();
        // Must be loaded before the spinners get their adapters, because both listeners and save
        // read it.
        regions = preferences.getRegionals();
        nameInput = findViewById(R.id.name);
        phoneInput = findViewById(R.id.phoneNumber);
        postalCodeInput = findViewById(R.id.postalCode);
        addressInput = findViewById(R.id.address);
        provinceSpinner = findViewById(R.id.provinsi);
        citySpinner = findViewById(R.id.kota);

        ArrayList<String> provinceNames = new ArrayList<>();
        for (int i = 0; i < regions.size(); i++) {
            provinceNames.add(regions.get(i).getName());
        }
        // Names are added in regions order, which keeps spinner positions and list indexes equal.
        provinceSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, provinceNames));
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Rebuilds the whole city list for the province just picked.
                ArrayList<String> cityNames = new ArrayList<>();
                for (City city : regions.get(position).getCities()) {
                    cityNames.add(city.getName());
                }
                citySpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, cityNames));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Picking a city fills in its postal code, which stays editable.
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reads the province spinner's current position, so it relies on the city adapter
                // having been built for that same province.
                City city = regions.get(provinceSpinner.getSelectedItemPosition()).getCities().get(position);
                // For example, a city whose postal code is 12345 puts "12345" in the field.
                postalCodeInput.setText(String.valueOf(city.getPostalCode()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the form; it is hidden again only by a save made without "add".
                findViewById(R.id.form).setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // With "add" the form is open from the start; the list loads in both cases.
        if (getIntent().getBooleanExtra("add", false)) {
            findViewById(R.id.form).setVisibility(View.VISIBLE);
        }
        loadAddresses();
    }
}
