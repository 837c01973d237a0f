/*
 * Write-only request with no getters. All three attributes are required, so each setter must be
 * called before the object is written as XML.
 */
package com.torletec.cdslxsds;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "ECSRDOtpRequest")
public class ECSRDOtpRequest {

    @Attribute(name = "uid", required = true)
    protected String uid;
    @Attribute(name = "channel", required = true)
    protected String channel;
    @Attribute(name = "consent", required = true)
    protected String consent;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setConsent(String consent) {
        this.consent = consent;
    }
}
