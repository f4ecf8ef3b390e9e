/*
 * Carries the SrcMsgId tag, used both when building a Move request and when reading a MoveItems
 * Response. Parsing takes the element's first child as text, or an empty string if there is none.
 */
package com.rentebex.eas.engine.protocol.namespace.MoveItems;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SrcMsgIdElement extends StringElement implements
		TargetNamespace {

	public SrcMsgIdElement(String id) {
		super(id);
	}

	static public SrcMsgIdElement createInstance(Element root) {
		String itemId = root.getChildCount() > 0 ? (String) root.getChild(0)
				: "";
		return new SrcMsgIdElement(itemId);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "SrcMsgId";
	}

}
