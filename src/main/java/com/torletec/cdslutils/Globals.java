package com.torletec.cdslutils;

/**
 * Addresses of the eSign server. They all derive from one setting, the system property
 * "esign.server.url" (the server's base address), which a host app sets before starting
 * ESignActivity. By default it points at the stand-in server of stubs/ on this machine.
 */
public class Globals {

    private Globals() {
    }

    private static String baseUrl() {
        return System.getProperty("esign.server.url", "http://localhost:8085");
    }

    /** Takes the raw eSign request XML. */
    public static String getProdBioUrl() {
        return baseUrl() + "/prod/bio";
    }

    public static String getUatBioUrl() {
        return baseUrl() + "/uat/bio";
    }

    /** Takes the OTP and KYC requests. */
    public static String getProdEsignUrl() {
        return baseUrl() + "/prod/esign";
    }

    public static String getUatEsignUrl() {
        return baseUrl() + "/uat/esign";
    }
}
