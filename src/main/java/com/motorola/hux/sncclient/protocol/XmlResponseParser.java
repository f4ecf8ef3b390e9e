/*
 * Contract for turning an XML response string into a list of parsed SncResponse results.
 */
package com.motorola.hux.sncclient.protocol;

import java.util.List;

public interface XmlResponseParser {
	String TAG = "XmlResponseParser";
	public List<? extends SncResponse> parseXmlResponse(String response);
}
