/*
 * Builds the error XML by string concatenation and passes it to ResponseHandler, which sets it as
 * the result and finishes the activity.
 */
package com.torletec.cdslutils;

import android.app.Activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ErrorHandler {

    /**
     * Returns an EsignResp error XML (status "0") through ResponseHandler.returnErrorResponse.
     */
    public void returnError(Activity activity, String aspTxn, String errCode, String errMsg) {
        String ts = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
        String xml = "<EsignResp status=\"0\" errCode=\"" + escape(errCode) + "\" errMsg=\"" + escape(errMsg)
                + "\" txn=\"" + escape(aspTxn) + "\" ts=\"" + ts + "\"/>";
        new ResponseHandler().returnErrorResponse(activity, xml);
    }

    /**
     * Null becomes an empty attribute. Ampersands are replaced first, because otherwise the & of
     * an entity added later would be doubled, turning < into &amp;lt;.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
