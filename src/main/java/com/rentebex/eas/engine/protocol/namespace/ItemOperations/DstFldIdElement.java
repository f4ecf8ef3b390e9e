/*
 * Holds the destination collection id of a Move request as a plain string element; it is built
 * from a Java string or a parsed node, and the writer skips it entirely for versions below
 * EAS_14_0.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * DstFldId contains the id of the collection to which the message will be moved.
 * Written only for protocol version 14.0 and later.
 */

public final class DstFldIdElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "DstFldId";
	
	private DstFldIdElement(String folder_id) { super(folder_id); }
	
	/**
	 * A null folder id gives a null element, which a parent constructor can take as an absent
	 * child.
	 */
	public static DstFldIdElement createInstance(String folder_id) {
		return folder_id != null ? new DstFldIdElement(folder_id) : null;
	}
	
	public static DstFldIdElement createInstance(Element element) {
		// No children means "", so parsing always returns an instance; a non-String first child
		// makes the cast throw.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace default_ns, Namespace[] ns_declaration, EASVersion eas_version, BaseElement parent) {
		// Example: with a version ordered below EAS_14_0 the buffer is returned exactly as passed
		// in, so nothing for this tag is written.
		return (eas_version.compareTo(EASVersion.EAS_14_0) >= 0) ?
			super.makeupRequestXML(buf, default_ns, ns_declaration, eas_version, parent) :
			buf;
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
