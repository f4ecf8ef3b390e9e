/*
 * Wraps a document identifier for the Search LongId tag. It can be built from a plain string or
 * from a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The LongId element specifies the unique document identifier.
 * <p>
 * LongIdElement ::= StringElement.
 */
public final class LongIdElement extends StringElement implements TargetNamespace {
	private LongIdElement(String l) {
		super(l);
	}

	public static LongIdElement createInstance(String l) {
		// A null string gives null instead of an element, so callers must check the result.
		return (l != null) ? new LongIdElement(l) : null;
	}
	
	public static LongIdElement createInstance(Element element) {
		// The first child, cast to String, is the text. An element with no children becomes an
		// empty string, so this path never returns null.
		return createInstance((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return "LongId";
	}
}
