/*
 * Parsed AutoDiscover Error holding optional Status, ErrorCode, Message and DebugData children.
 * The factory scans a DOM node and delegates each known tag to that type's own factory. The
 * private constructor stores the results and registers them as children.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.ContainerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ErrorElement extends ContainerElement implements
		TargetNamespace {

	public final StatusElement mStatus;

	public final ErrorCodeElement mErrorCode;

	public final MessageElement mMessage;

	public final DebugDataElement mDebugData;

	/**
	 * addChild runs in the fixed order status, error code, message, debug data, regardless of
	 * source order, and any argument may be null.
	 */
	private ErrorElement(StatusElement status, ErrorCodeElement errorCode,
			MessageElement message, DebugDataElement debugData) {
		mStatus = status;
		addChild(mStatus);
		mErrorCode = errorCode;
		addChild(mErrorCode);
		mMessage = message;
		addChild(mMessage);
		mDebugData = debugData;
		addChild(mDebugData);
	}

	public static ErrorElement createInstance(Element element) {
		StatusElement status = null;
		ErrorCodeElement errorCode = null;
		MessageElement message = null;
		DebugDataElement debugData = null;
		// Only element nodes are checked, and unknown tags are ignored. A repeated tag keeps its
		// last occurrence. Absent tags leave their field null, so for example an Error holding
		// only a Message has null status, code and debug data.
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			if (element.getType(i) == Element.ELEMENT) {
				Element child = (Element) element.getChild(i);
				String child_tag = child.getName();
				if (child_tag.equals("Status")) {
					status = StatusElement.createInstance(child);
				} else if (child_tag.equals("ErrorCode")) {
					errorCode = ErrorCodeElement.createInstance(child);
				} else if (child_tag.equals("Message")) {
					message = MessageElement.createInstance(child);
				} else if (child_tag.equals("DebugData")) {
					debugData = DebugDataElement.createInstance(child);
				}
			}
		}
		return new ErrorElement(status, errorCode, message, debugData);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return "Error";
	}
}
