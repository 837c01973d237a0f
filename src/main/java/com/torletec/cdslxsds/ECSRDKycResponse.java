/*
 * Holds a KYC or eSign reply that Simple XML parses from an ECSRDKycResponse document, with each
 * value read from the child element of the matching name. Every element is optional except error.
 * Only errXML, ESIGN_XML, name and error have accessors; the other fields are filled by parsing
 * but cannot be read back. The class is Serializable, so a parsed instance can be passed on in
 * Java-serialized form.
 */
package com.torletec.cdslxsds;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ECSRDKycResponse")
public class ECSRDKycResponse implements Serializable {

    /**
     * Both XML payloads are kept as raw strings, and this class does not parse them further.
     */
    @Element(name = "errXML", required = false)
    private String errXML;
    @Element(name = "ESIGN_XML", required = false)
    private String ESIGN_XML;

    public String getErrXML() {
        return errXML;
    }

    public String getESIGN_XML() {
        return ESIGN_XML;
    }

    @Element(name = "statusDescription", required = false)
    private String statusDescription;

    /**
     * Read from the resCode element, even though the field has a different name.
     */
    @Element(name = "resCode", required = false)
    private String responseCode;

    @Element(name = "cidrTs", required = false)
    private String cidrTs;
    @Element(name = "transactionId", required = false)
    private String transactionId;
    @Element(name = "statusCode", required = false)
    private String statusCode;
    @Element(name = "uidData", required = false)
    private String uidData;
    @Element(name = "name", required = false)
    private String name;
    @Element(name = "aadhaarNo", required = false)
    private String aadhaarNo;
    @Element(name = "photo", required = false)
    private String photo;
    @Element(name = "dob", required = false)
    private String dob;
    @Element(name = "gender", required = false)
    private String gender;
    @Element(name = "so", required = false)
    private String so;
    @Element(name = "house", required = false)
    private String house;
    @Element(name = "postOffice", required = false)
    private String postOffice;
    @Element(name = "landmark", required = false)
    private String landmark;
    @Element(name = "locality", required = false)
    private String locality;
    @Element(name = "dist", required = false)
    private String dist;
    @Element(name = "pincode", required = false)
    private String pincode;
    @Element(name = "auaRefNo", required = false)
    private String auaRefNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The only required element. Parsing a document without it throws, even through
     * XMLUtilities.parseXML, which tolerates unknown elements.
     */
    @Element(name = "error", required = true)
    private boolean error;

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }


}
