/*
 * Static helpers that convert between Simple XML-annotated objects and strings, plus a text scan
 * that pulls one attribute value out of raw XML without parsing it.
 */
package com.torletec.cdslxsds;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class XMLUtilities {

	// Private constructor
	private XMLUtilities() {

	}

	/**
	 * Parses an XML string into an object of the given class.
	 * 
	 * @param c
	 *            Class representing the XML Object.
	 * @param xml
	 *            XML string to parse.
	 * @return Object read from the XML.
	 * @throws Exception
	 */
	public static Object parseXML(Class c, String xml) throws Exception {

		// Non-strict read: elements and attributes the class does not map are skipped instead of
		// failing the parse, but required fields must still be present.
		return new Persister().read(c, new StringReader(xml), false);

	}

	/**
	 * Gets XML for a object
	 * 
	 * @param xmlObj
	 *            Object to serialize.
	 * @return String containing the XML.
	 * @throws Exception
	 */
	public static String getXML(Object xmlObj) throws Exception {

		StringWriter writer = new StringWriter();
		Format format = new Format();
		Persister persister = new Persister(format);
		try {
			persister.write(xmlObj, writer);
		} catch (Exception exp) {
			exp.printStackTrace();
			// Rethrown after printing, so callers still see the failure.
			throw exp;
		}
		return writer.toString();

	}

	/**
	 * Extracts the value of an attribute from given string.
	 * 
	 * @param xmlStr
	 *            String
	 * @param toFind
	 *            String that contains the attribute name to find.
	 * @return String which is the attribute value, or an empty string if not found.
	 */
	public static String getXMLValue(String xmlStr, String toFind) {

		// declare array of strings which will hold all extracted subStrings
		String[] values = null;

		String value = "";

		if (xmlStr.contains(toFind)) {
			// The lookbehind rejects a match preceded by a word character, dot, colon or hyphen.
			// The limit of 2 splits only at the first match. Given <r otpTxn="A1" txn="B2"/>,
			// looking for txn leaves B2"/> as the remainder. Looking for Txn passes the contains
			// check but matches nowhere, because p comes before it.
			values = xmlStr.split("(?<![\\w.:-])" + Pattern.quote(toFind) + "=\"", 2);
		} else
			return value;
		if (values.length < 2)
			return value;
		// The value runs up to the next double quote, so B2"/> gives B2.
		String[] quoteValues = values[1].split("\"");
		System.out.println(quoteValues[0]);
		value = quoteValues[0];

		return value;

	}

}
