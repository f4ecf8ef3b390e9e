/*
 * Wraps the RecurrenceUntil time value, kept as the raw string handed to the FileTimeElement
 * constructor.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.FileTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceUntilElement extends FileTimeElement implements TargetNamespace {

	public final static String ELEMENT_TAG = "RecurrenceUntil";
	
	private RecurrenceUntilElement(String value) {
		super(value);
	}
	
	public static RecurrenceUntilElement createInstance (String str) {
		// No parsing happens here. Any non-null string, even an empty one, gives an instance,
		// which RecurrenceElement counts as an end date being given.
		return ((str != null) ? new RecurrenceUntilElement(str) : null);	
	}
	
	public static RecurrenceUntilElement createInstance (Element element) {
		// An empty element therefore still yields an instance, with "" as its value.
		return createInstance((element.getChildCount() > 0) ?  (String) element.getChild(0) : "");
	}
	
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
