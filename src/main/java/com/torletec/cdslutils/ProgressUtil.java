/*
 * One process-wide instance holds at most one dialog, so showing a new one replaces whatever is
 * showing.
 */
package com.torletec.cdslutils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

public class ProgressUtil {

    private static final ProgressUtil INSTANCE = new ProgressUtil();

    private ProgressDialog dialog;

    private ProgressUtil() {
    }

    public static ProgressUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Shows a modal progress dialog with the message. Called on the UI thread.
     */
    public void showProgressDialog(Activity activity, String message) {
        destroyProgressDialog();
        // Cancelable is false, so back cannot close the dialog; only destroyProgressDialog does.
        dialog = ProgressDialog.show(activity, null, message, true, false);
    }

    /**
     * Dismisses the dialog that is showing, if any. From a worker thread the dismissal is posted
     * to the UI thread.
     */
    public void destroyProgressDialog() {
        // Off the UI thread the call re-posts itself and returns at once. The dismissal therefore
        // happens later, and the field is only touched on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::destroyProgressDialog);
            return;
        }
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
