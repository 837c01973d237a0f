/*
 * Maps the DeviceInfo element, whose fields are all XML attributes, five of them required. The
 * clear methods blank fields: required attributes get an empty string so they can still be
 * written, while the optional mc and srno get null.
 */
package com.torletec.rd.piddata.xsd;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "DeviceInfo")
public final class DeviceInfo {

	@Attribute(name = "dpId", required = true)
	private String dpId;
	@Attribute(name = "rdsId", required = true)
	private String rdsId;
	@Attribute(name = "rdsVer", required = true)
	private String rdsVer;
	@Attribute(name = "mi", required = true)
	private String mi;
	@Attribute(name = "mc", required = false)
	private String mc;
	@Attribute(name = "dc", required = true)
	private String dc;
	@Attribute(name = "srno", required = false)
	private String srno;
	@Attribute(name = "USBID", required = false)
	private String usbId;

	public final void clearDc() {
		dc = "";
	}

	public final void clearDpId() {
		dpId = "";
	}

	/**
	 * Null rather than empty, since mc is optional and Simple XML leaves a null optional attribute
	 * out.
	 */
	public final void clearMc() {
		mc = null;
	}

	public final void clearMi() {
		mi = "";
	}

	public final void clearRdsId() {
		rdsId = "";
	}

	public final void clearRdsVer() {
		rdsVer = "";
	}

	public final void clearSrno() {
		srno = null;
	}
}
