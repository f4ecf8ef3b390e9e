/*
 * Wraps body content as a CDATA element built from caller text or a parsed element's first child,
 * and keeps that content out of log outlines.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSyncBase;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.namespace.CDATAElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DataElement extends CDATAElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Data";

	
	private DataElement(String v) {
		super(v);
	}
	
	public static DataElement createInstance(String v) {
		// Null yields no element, which the body factories treat as missing data.
		return (v != null ? new DataElement(v) : null);
	}
	
	public static DataElement createInstance(Element elem) {
		
		String v = "";
		// An empty Data tag becomes "" and so still counts as present.
		if(elem.getChildCount() > 0) {
			v = (String)elem.getChild(0);
		}
		
		return createInstance(v);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "Data";
	}

	@Override
	public String outline() {
		// Under verbose logging a fixed placeholder stands in for the content.
		return (Eas.VERBOSE_LOG ? " ... (omitted) ... " : null);
	}
}
