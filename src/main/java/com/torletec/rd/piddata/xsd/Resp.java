/*
 * Has no getter, so it is only ever written, as a Resp element with errCode.
 */
package com.torletec.rd.piddata.xsd;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "Resp")
public final class Resp {

	@Attribute(name = "errCode")
	protected String errCode;

	public final void setErrCode(final String errCode) {
		this.errCode = errCode;
	}
}
