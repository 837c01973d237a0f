/*
 * Defines the KYC request that Simple XML writes as an ECSRDKycRequest element. Almost every value
 * is an attribute, and the PID data is a child element. A caller fills it through the setters and
 * then serializes it, for example with XMLUtilities.getXML. The required values are uid, consent,
 * usesOtp and usesBio. The boolean fields are primitives, so they always hold a value, which is
 * false unless set.
 */
package com.torletec.cdslxsds;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ECSRDKycRequest")
public class ECSRDKycRequest {

    @Attribute(name = "esignXML", required = false)
    protected String esignXML;
    @Attribute(name = "uid", required = true)
    protected String uid;
    @Attribute(name = "consent", required = true)
    protected String consent;
    /**
     * Unlike the fields around it, this one is private, so outside the class it can be reached
     * only through getOtpTxn and setOtpTxn.
     */
    @Attribute(name = "otpTxn", required = false)
    private String otpTxn;


    @Attribute(name = "usesOtp", required = true)
    public boolean usesOtp;


    /**
     * Held as a String, unlike the boolean usesOtp and usesBio flags beside it.
     */
    @Attribute(name = "usesBt", required = false)
    public String usesBt;
    @Attribute(name = "usesBio", required = true)
    public boolean usesBio;

    @Attribute(name = "pfr", required = false)
    protected boolean pfr;
    @Attribute(name = "udf1", required = false)
    protected String udf1;
    /**
     * udf2 through udf10 have no setters here, so only code in this package or a subclass can fill
     * them; udf1 alone has a setter and a getter.
     */
    @Attribute(name = "udf2", required = false)
    protected String udf2;
    @Attribute(name = "udf3", required = false)
    protected String udf3;
    @Attribute(name = "udf4", required = false)
    protected String udf4;
    @Attribute(name = "udf5", required = false)
    protected String udf5;
    @Attribute(name = "udf6", required = false)
    protected String udf6;
    @Attribute(name = "udf7", required = false)
    protected String udf7;
    @Attribute(name = "udf8", required = false)
    protected String udf8;
    @Attribute(name = "udf9", required = false)
    protected String udf9;
    @Attribute(name = "udf10", required = false)
    protected String udf10;
    @Attribute(name = "lr", required = false)
    protected boolean lr;

    /**
     * A plain String mapped as an element, so whatever is set here is written as the text of a
     * PIDData child.
     */
    @Element(name = "PIDData", required = false)
    protected String pidData;

    public void setEsignXML(String esignXML) {
        this.esignXML = esignXML;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setConsent(String consent) {
        this.consent = consent;
    }

    public String getOtpTxn() {
        return otpTxn;
    }

    public void setOtpTxn(String otpTxn) {
        this.otpTxn = otpTxn;
    }

    public void setUsesOtp(boolean usesOtp) {
        this.usesOtp = usesOtp;
    }

    public void setUsesBt(String usesBt) {
        this.usesBt = usesBt;
    }

    public void setUsesBio(boolean usesBio) {
        this.usesBio = usesBio;
    }

    public void setPfr(boolean pfr) {
        this.pfr = pfr;
    }

    public void setUdf1(String udf1) {
        this.udf1 = udf1;
    }

    public void setLr(boolean lr) {
        this.lr = lr;
    }

    public String getUdf1() {
        return udf1;
    }

    public void setPidData(String pidData) {
        this.pidData = pidData;
    }
}
