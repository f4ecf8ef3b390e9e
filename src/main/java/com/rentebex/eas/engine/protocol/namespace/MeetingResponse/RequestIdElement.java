/*
 * Carries a request id as the ReqId tag of the MeetingResponse namespace. It is used both when a
 * Request is built from a string and when a Result is read from a parsed element, where a tag
 * without content gives an empty id.
 */
package com.rentebex.eas.engine.protocol.namespace.MeetingResponse;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class RequestIdElement extends StringElement implements
		TargetNamespace {

	public RequestIdElement(String id) {
		super(id);
	}

	static public RequestIdElement createInstance(Element root) {
		// check if the value node exists
		String id = root.getChildCount() > 0 ? (String) root.getChild(0) : "";
		return new RequestIdElement(id);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "ReqId";
	}

}
