/*
 * Static-only holder; the private constructor blocks instances and encoding delegates to
 * android.util.Base64.
 */
package com.torletec.cdslutils;

public class Base64 {

    private Base64() {
    }

    /**
     * Standard Base64 text of the bytes, without line breaks.
     */
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
