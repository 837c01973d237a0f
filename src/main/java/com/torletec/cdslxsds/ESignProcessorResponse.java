/*
 * Parsed from the server's answer. err is the only required element; errCode and errMsg stay null
 * when the server omits them, as in a plain false answer.
 */
package com.torletec.cdslxsds;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ESignProcessorResponse")
public class ESignProcessorResponse implements Serializable {

    @Element(name = "err", required = true)
    private boolean err;
    @Element(name = "errCode", required = false)
    private String errCode;
    @Element(name = "errMsg", required = false)
    private String errMsg;

    public boolean isErr() {
        return err;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
