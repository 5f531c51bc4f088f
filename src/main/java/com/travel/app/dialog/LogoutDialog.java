/*
 * Shows a yes/no confirmation. Yes clears the stored token and app PIN and starts the login screen
 * as the root of a new task; no only closes the dialog.
 */
package com.travel.app.dialog;

import android.content.Context;
import android.content.Intent;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.w38s.LoginActivity;
import com.w38s.data.DataStore;

import id.traveldata.android.R;

/**
 * Asks before logging out; logging out forgets the session and goes back to the login screen.
 */
public class LogoutDialog {

    public static void showLogoutConfirm(final Context context) {
        new MaterialAlertDialogBuilder(context)
                .setMessage(R.string.logout_confirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    DataStore preferences = DataStore.getInstance(context);
                    preferences.setToken("");
                    preferences.setPinApp("");
                    // NEW_TASK together with CLEAR_TASK drops every activity on the back stack, so
                    // back cannot return to the logged-in screens.
                    context.startActivity(new Intent(context, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
