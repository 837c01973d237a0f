/*
 * Maps the Simple XML Data element, holding its text content and a type attribute that
 * setDefaultType fills with X.
 */
package com.torletec.rd.piddata.xsd;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "Data")
public final class DataBlock {

	@Text
	protected String value;
	@Attribute(name = "type")
	protected String type;

	public final void setDefaultType() {
		type = "X";
	}

	public final void setValue(final String value) {
		this.value = value;
	}
	
}
