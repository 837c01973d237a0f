/*
 * Static-only helper. show() must run on the UI thread, and because the dialog keeps the default
 * cancelable setting, back also closes it.
 */
package com.torletec.cdslutils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Shows the message with an OK button that closes the dialog; the screen stays.
     */
    public static void showErrorDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
