/*
 * Filled only by XML parsing, since there are no setters. error is a required primitive, so a body
 * without it does not parse. The optional elements stay null when absent. Serializable lets a
 * parsed response travel in an Intent or Bundle.
 */
package com.torletec.cdslxsds;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ECSRDOtpResponse")
public class ECSRDOtpResponse implements Serializable {

    @Element(name = "error", required = true)
    private boolean error;
    @Element(name = "statusCode", required = false)
    private String statusCode;
    @Element(name = "statusDescription", required = false)
    private String statusDescription;
    @Element(name = "maskedMobile", required = false)
    private String maskedMobile;
    @Element(name = "transactionId", required = false)
    private String transactionId;

    public boolean isError() {
        return error;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getMaskedMobile() {
        return maskedMobile;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
