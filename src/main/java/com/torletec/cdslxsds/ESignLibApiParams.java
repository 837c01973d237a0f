/*
 * Serializable carrier that pairs a request XML string with an environment name, both set and read
 * only through plain accessors.
 */
package com.torletec.cdslxsds;

import java.io.Serializable;

public class ESignLibApiParams implements Serializable {

	private String RequestXML;
	private String environment;

	public String getRequestXML() {
		return RequestXML;
	}

	public void setRequestXML(String requestXML) {
		RequestXML = requestXML;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}
}
