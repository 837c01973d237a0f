/*
 * Both outcomes go through finishWith and differ only in the ERROR flag and the key of the XML
 * extra.
 */
package com.torletec.cdslutils;

import android.app.Activity;
import android.content.Intent;

/**
 * Ends an activity with its outcome: ERROR false and ESIGN_RESPONSE_XML, or ERROR true and
 * ESIGN_ERROR_XML. Safe to call from a worker thread: the work runs on the UI thread.
 */
public class ResponseHandler {

    public void returnSuccessResponse(Activity activity, String xml) {
        finishWith(activity, false, "ESIGN_RESPONSE_XML", xml);
    }

    public void returnErrorResponse(Activity activity, String xml) {
        finishWith(activity, true, "ESIGN_ERROR_XML", xml);
    }

    private void finishWith(Activity activity, boolean error, String key, String xml) {
        activity.runOnUiThread(() -> {
            // Any progress dialog is closed first so it is not left over the finishing screen.
            ProgressUtil.getInstance().destroyProgressDialog();
            Intent intent = new Intent();
            intent.putExtra("ERROR", error);
            intent.putExtra(key, xml);
            // The result code is RESULT_OK for errors too, so a host can tell the outcomes apart
            // only by ERROR.
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        });
    }
}
