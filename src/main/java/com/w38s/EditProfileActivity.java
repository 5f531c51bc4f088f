/*
 * Lets the user edit their name, gender and an address made of street, city, province, postal code
 * and country. The fields are prefilled by parsing the address string of the Account passed in the
 * intent, and sent back joined into one string to the update-profile endpoint. Province and city
 * suggestions come from the DataStore region list, held as the parallel lists regions and
 * provinceNames and indexed by selectedProvince. Edits to country and province are debounced
 * through the one shared timer, which both this class's country watcher and ProvinceWatcher cancel
 * and reschedule, so an edit in either field drops the pending work of the other. submit()
 * validates every field before making any request.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.travel.app.dialog.ErrorDialog;
import com.travel.app.util.ApiClient;
import com.travel.app.util.CustomToast;
import com.w38s.data.Account;
import com.w38s.data.City;
import com.w38s.data.DataStore;
import com.w38s.data.Province;
import com.w38s.dialog.LoadingDialog;

import id.traveldata.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileActivity extends BaseActivity {

    /**
     * Parallel to provinceNames: index i in both lists is the same province, which lets
     * selectedProvince pick that province's cities from here.
     */
    ArrayList<Province> regions;
    ArrayList<String> provinceNames;

    Account account;

    TextInputEditText
            fullNameInput,
            emailInput,
            phoneInput;
    AutoCompleteTextView
            genderInput,
            countryInput,
            provinceInput,
            cityInput;
    /**
     * Localized labels. The gender text must match one of them exactly in submit(), which sends
     * "male" for the first and "female" for the other.
     */
    private String[] genders;

    /**
     * Index into regions and provinceNames, or -1 when no listed province is chosen. While it is
     * negative, updateCityAdapter offers no cities.
     */
    int selectedProvince = -1;

    TextInputEditText
            postalCodeInput,
            addressInput;

    /**
     * A java.util.Timer runs its tasks on its own background thread, so any view change made from
     * a task has to be posted back to the UI thread.
     */
    Timer timer;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A task still pending from the country or province watcher must not outlive the screen.
        if (timer != null)
            timer.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an account there is nothing to prefill, so the screen closes before any layout
        // is set. Everything below assumes account is non-null.
        if (getIntent().getSerializableExtra("account") == null) {
            onBackPressed();
            return;
        }
        setContentView(R.layout.edit_profile_activity);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        account = (Account) getIntent().getSerializableExtra("account");

        preferences = DataStore.getInstance(this);

        regions = preferences.getRegionals();
        provinceNames = new ArrayList<>();

        genders = new String[] {
                getString(R.string.male), getString(R.string.female)};

        // Names are added in region order, so provinceNames.indexOf returns the matching regions
        // index.
        for (int i = 0; i < regions.size(); i++) {
            provinceNames.add(regions.get(i).getName());
        }

        fullNameInput = findViewById(R.id.namaLengkap);
        emailInput = findViewById(R.id.email);
        phoneInput = findViewById(R.id.nomorHP);
        genderInput = findViewById(R.id.jenisKelamin);
        countryInput = findViewById(R.id.negara);
        provinceInput = findViewById(R.id.provinsi);
        cityInput = findViewById(R.id.kota);
        postalCodeInput = findViewById(R.id.kodePos);
        addressInput = findViewById(R.id.alamat);

        fullNameInput.setText(account.getName());
        fullNameInput.setSelection(account.getName().length());
        emailInput.setText(account.getEmail());
        phoneInput.setText(account.getPhone());
        genderInput.setText(account.getGender());

        /*
        alamat, kota, provinsi - negara
         */
        String[] addressArray = account.getAddress().split(",");
        // Only the exact shape written by submit() is parsed. For "Jl. Mawar 5, Bandung, Jawa
        // Barat 40111 - Indonesia" that is three comma parts, and the last splits on "-" into "
        // Jawa Barat 40111 " and " Indonesia". Any other shape, or a part before "-" too short to
        // hold the postal code, leaves these fields empty.
        if (addressArray.length == 3) {
            addressInput.setText(addressArray[0].trim());
            cityInput.setText(addressArray[1].trim());
            String[] provinceAndCountry = addressArray[2].split("-");
            if (provinceAndCountry.length == 2 && provinceAndCountry[0].length() >= 6) {
                countryInput.setText(provinceAndCountry[1].trim());
                // The last 6 chars of provinceAndCountry[0] are the 5-digit postal code plus the space before "
                // - ". So the province is "Jawa Barat", and the postal field gets "40111 ", which
                // submit() trims. A province name not in the list gives selectedProvince -1.
                String region = provinceAndCountry[0].substring(0, provinceAndCountry[0].length() - 6).trim();
                selectedProvince = provinceNames.indexOf(region);
                provinceInput.setText(region);
                updateProvinceAdapter();
                postalCodeInput.setText(provinceAndCountry[0].substring(provinceAndCountry[0].length() - 6));
                // This runs after selectedProvince has been resolved, because the city list is
                // looked up by that index.
                updateCityAdapter();
            }
        }

        // Assumes each input's TextInputLayout is its grandparent, as in the Material text field
        // structure; otherwise the cast fails. A focus change either way hides that field's error,
        // and the email and phone fields get no such listener.
        View.OnFocusChangeListener listener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((TextInputLayout) v.getParent().getParent()).setErrorEnabled(false);
            }
        };
        fullNameInput.setOnFocusChangeListener(listener);
        genderInput.setOnFocusChangeListener(listener);
        countryInput.setOnFocusChangeListener(listener);
        provinceInput.setOnFocusChangeListener(listener);
        cityInput.setOnFocusChangeListener(listener);
        addressInput.setOnFocusChangeListener(listener);
        postalCodeInput.setOnFocusChangeListener(listener);
        // Watchers are attached only after the prefill above, so setting country and province from
        // the saved address does not start the debounce that would blank the province 500 ms
        // later.
        countryInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels the task pending from the previous keystroke, or from ProvinceWatcher,
                // since both use the same timer field.
                if (timer != null) {
                    timer.cancel();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // A cancelled Timer refuses new tasks, so every edit needs a fresh one.
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any country change empties the province, and that edit in turn
                                // fires ProvinceWatcher. Only the exact string "Indonesia" gets
                                // province suggestions; any other spelling gets none.
                                provinceInput.setText("");
                                if (s.toString().equals("Indonesia")) {
                                    updateProvinceAdapter();
                                } else {
                                    provinceInput.setAdapter(null);
                                }
                            }
                        });
                    }
                }, 500);
            }
        });
        provinceInput.addTextChangedListener(new ProvinceWatcher(this));
        // Suggestions offer only "Indonesia", but submit() accepts any country of valid length.
        countryInput.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, new String[] {"Indonesia"}));
        genderInput.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, genders));

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Package-private and final so ProvinceUpdateTask can call it. The city suggestions are always
     * cleared first, so a negative index leaves none rather than the previous province's list.
     */
    final void updateCityAdapter() {
        cityInput.setAdapter(null);
        if (selectedProvince < 0)
            return;

        String region = provinceNames.get(selectedProvince);
        if (region == null)
            return;

        // Relies on regions staying parallel to provinceNames.
        ArrayList<City> citiesArray = regions.get(selectedProvince).getCities();
        ArrayList<String> cityNames = new ArrayList<>();
        for (int i = 0; i < citiesArray.size(); i++) {
            cityNames.add(citiesArray.get(i).getName());
        }
        cityInput.setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_spinner_dropdown_item, cityNames));
    }

    private void updateProvinceAdapter() {
        provinceInput.setAdapter(new ArrayAdapter<>(
                activity,
                android.R.layout.simple_spinner_dropdown_item,
                provinceNames));
    }

    private void submit() {
        /*
         nama, nomor_hp, jenis_kelamin, alamat
         */

        String fullName = fullNameInput.getText().toString();
        // Every check runs without stopping at the first failure, so all errors show at once; the
        // request goes out only when none failed.
        boolean hasError = false;

        // The name is not trimmed, so surrounding spaces count toward the 3 to 32 range.
        if (fullName.length() < 3 || fullName.length() > 32) {
            ((TextInputLayout) fullNameInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) fullNameInput.getParent().getParent())
                    .setError(getString(R.string.error_full_name_length));
            hasError = true;
        }

        String gender = genderInput.getText().toString();
        if (!Arrays.asList(genders).contains(gender)) {
            ((TextInputLayout) genderInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) genderInput.getParent().getParent())
                    .setError(getString(R.string.error_gender));
            hasError = true;
        }

        String country = countryInput.getText().toString().trim();
        if (country.length() < 3 || country.length() > 32) {
            ((TextInputLayout) countryInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) countryInput.getParent().getParent())
                    .setError(getString(R.string.error_country_length));
            hasError = true;
        }

        // Commas become spaces in province, city, postal code and address, so the joined address
        // keeps exactly the three comma parts that onCreate parses.
        String province = provinceInput.getText().toString().trim().replace(",", " ");
        if (province.length() < 3 || province.length() > 32) {
            ((TextInputLayout) provinceInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) provinceInput.getParent().getParent())
                    .setError(getString(R.string.error_province_length));
            hasError = true;
        }

        String city = cityInput.getText().toString().trim().replace(",", " ");
        if (city.length() < 3 || city.length() > 32) {
            ((TextInputLayout) cityInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) cityInput.getParent().getParent())
                    .setError(getString(R.string.error_city_length));
            hasError = true;
        }

        String postalCode = postalCodeInput.getText().toString().trim().replace(",", " ");
        // Only the length is checked, so any five characters pass. The parsing in onCreate relies
        // on there being exactly five.
        if (postalCode.length() != 5) {
            ((TextInputLayout) postalCodeInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) postalCodeInput.getParent().getParent())
                    .setError(getString(R.string.error_postal_code_length));
            hasError = true;
        }

        String address = addressInput.getText().toString().trim().replace(",", " ");
        if (address.length() < 3 || address.length() > 32) {
            ((TextInputLayout) addressInput.getParent().getParent()).setErrorEnabled(true);
            ((TextInputLayout) addressInput.getParent().getParent())
                    .setError(getString(R.string.error_address_length));
            hasError = true;
        }

        if (!hasError) {
            Map<String, String> params = preferences.getAuthParams();
            params.put("nama", fullName);
            params.put("jenis_kelamin", gender.equals(getString(R.string.male)) ? "male" : "female");
            // Example: "Jl. Mawar 5", "Bandung", "Jawa Barat", "40111" and "Indonesia" join to
            // "Jl. Mawar 5, Bandung, Jawa Barat 40111 - Indonesia". Hyphens in province and
            // country become spaces, so the " - " added here is the only one in the last comma
            // part.
            params.put("alamat", (address + ", " + city + ", "
                    + province.replace("-", " ") + " " + postalCode
                    + " - " + country.replace("-", " ")).trim());
            // The phone number is sent as loaded from the account; the phone field is not read
            // here.
            params.put("nomor_hp", account.getPhone());

            // Non-cancellable, so the user cannot dismiss it while the request runs.
            LoadingDialog.Builder builder = new LoadingDialog.Builder(activity);
            builder.setMessage(getString(R.string.loading));
            builder.setCancelable(false);
            final LoadingDialog loading = builder.create();
            loading.show();

            new ApiClient(this).request(
                    preferences.buildApiUrl("update-profile"),
                    params,
                    new ApiClient.ResponseCallback() {
                @Override
                public void onError(String error) {
                    loading.dismiss();
                    // A null error just closes the loading dialog.
                    if (error != null)
                        ErrorDialog.showError(activity, error, false);
                }

                @Override
                public void onSuccess(String body) {
                    loading.dismiss();
                    try {
                        JSONObject response = new JSONObject(body);
                        if (response.getBoolean("success")) {
                            CustomToast.makeToast(
                                    activity, getString(R.string.edit_profile_success),
                                    Toast.LENGTH_SHORT, CustomToast.TYPE_SUCCESS).show();

                            Intent intent = new Intent(activity, AccountActivity.class);
                            // CLEAR_TOP removes the screens above an existing AccountActivity
                            // instead of stacking another one, and finish() closes this screen in
                            // either case.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            finish();
                        } else {
                            ErrorDialog.showError(activity, response.getString("message"), false);
                        }
                    } catch (JSONException e) {
                        ErrorDialog.showError(activity,e.getMessage(), false);
                    }
                }
            });
        }
    }
}
