/*
 * Maps the Skey element: setValue supplies its text content and setCi its ci attribute, which
 * Simple XML treats as required by default.
 */
package com.torletec.rd.piddata.xsd;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Skey")
public final class Skey {

	@Text
	protected String value;
	@Attribute(name = "ci")
	protected String ci;

	public final void setValue(final String value) {
		this.value = value;
	}

	public final void setCi(final String certificateIdentifier) {
		this.ci = certificateIdentifier;
	}
}
