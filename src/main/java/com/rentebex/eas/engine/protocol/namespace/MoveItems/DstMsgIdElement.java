/*
 * Holds the DstMsgId text of a MoveItems reply. createInstance reads the parsed element's first
 * child as text and falls back to an empty string when the tag has no content.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DstMsgIdElement extends StringElement implements
		TargetNamespace {

	public DstMsgIdElement(String id) {
		super(id);
	}

	static public DstMsgIdElement createInstance(Element root) {
		String itemId = root.getChildCount() > 0 ? (String) root.getChild(0)
				: "";
		return new DstMsgIdElement(itemId);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "DstMsgId";
	}

}
