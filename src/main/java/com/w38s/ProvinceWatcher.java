/*
 * Debounces typing in the province field. Each change cancels the activity's shared timer, which
 * also drops a pending country task, and every edit schedules a ProvinceTask with the field's
 * Editable on a fresh Timer 500 ms later.
 */
package com.w38s;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Timer;

class ProvinceWatcher implements TextWatcher {

    final EditProfileActivity activity;

    ProvinceWatcher(EditProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (activity.timer != null) {
            activity.timer.cancel();
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        activity.timer = new Timer();
        activity.timer.schedule(new ProvinceTask(this, s), 500);
    }

}
