/*
 * Wraps the UmUserNotes text value of the Email2 namespace, built either from a string or from a
 * parsed kXML element. It writes itself into request XML only when the negotiated protocol is new
 * enough, and reports its tag and namespace through tagName and targetNamespace for the inherited
 * serializer.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UmUserNotesElement
extends StringElement
implements TargetNamespace
{
	private UmUserNotesElement(
			final String u) {
		super(u);
	}

	public static UmUserNotesElement createInstance(
			final String u) {
		// A null string yields null instead of an element.
		return (u != null) ? new UmUserNotesElement(u) : null;
	}

	public static UmUserNotesElement createInstance(
			final Element element) {
		// Expects the first child to be text. An element with no children gives an empty-valued
		// element, never null.
		return UmUserNotesElement.createInstance(
					(element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}
	
	// Only serialized for protocol 14.0 and later.
	@Override
	public StringBuffer makeupRequestXML(
			final StringBuffer		stringBuf,
			final Namespace			defaultNs,
			final Namespace[]		declaredNss,
			final EASVersion		protocolVersion,
			final BaseElement		parentElement) {
		// For an older protocol the same buffer is returned untouched, so nothing is appended for
		// this element.
		return (protocolVersion.compareTo(EASVersion.EAS_14_0) >= 0)
					? super.makeupRequestXML(stringBuf, defaultNs, declaredNss, protocolVersion, parentElement)
					: stringBuf;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
	public static final String ELEMENT_TAG = "UmUserNotes";
}
