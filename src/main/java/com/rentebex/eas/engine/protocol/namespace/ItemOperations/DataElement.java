package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Data element carries the fetched item content as text.
 */

public final class DataElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Data";
	
	public DataElement(String data) { super(data); }
	
	public static DataElement createInstance(Element element) {
		// A Data element with no text gives an empty string, never null. A first child that is not
		// text fails the String cast.
		return new DataElement(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
	/**
	 * The actual data (which can be several pages long) is not printed in verbose log mode.
	 */
	
	@Override
	public String outline() { return (Eas.VERBOSE_LOG) ? " ... (omitted) ... " : null; }
}
