/*
 * Maps the PidData root element, which nests DeviceInfo, Data, Skey, Hmac and Resp as child
 * elements. Each setter fills one of them, and because all five are required, every one must be
 * set before serializing.
 */
package com.torletec.rd.piddata.xsd;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "PidData")
public final class PidData {
	@Element(name = "DeviceInfo", required = true)
	private DeviceInfo deviceInfo;
	@Element(name = "Data", required = true)
	private DataBlock data;
	@Element(name = "Skey", required = true)
	private Skey skey;
	/**
	 * Hmac is a plain String, so it is written as an element holding only text.
	 */
	@Element(name = "Hmac", required = true)
	private String hmac;
	@Element(name = "Resp", required = true)
	private Resp resp;

	public final void setDeviceInfo(final DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public final void setData(final DataBlock data) {
		this.data = data;
	}

	public final void setSkey(final Skey skey) {
		this.skey = skey;
	}

	public final void setHmac(final String hmac) {
		this.hmac = hmac;
	}

	public final void setResp(final Resp resp) {
		this.resp = resp;
	}
}
