/*
 * Wraps a conversation id as a Base64 string element of the ItemOperations namespace; the
 * factories build it from a Java string or from a parsed XML node, and the writer emits it only
 * when the target protocol version is at least EAS_14_0.
 */
package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.Base64StringElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * ConversationId element of the ItemOperations namespace, written only for protocol version 14.0 and later.
 */

public final class ConversationIdElement extends Base64StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "ConversationId";
	
	private ConversationIdElement(String conversation_id) { super(conversation_id); }
	
	/**
	 * Returns null for a null id, so a missing id turns into a missing element rather than an
	 * element holding null.
	 */
	public static ConversationIdElement createInstance(String conversation_id) {
		return conversation_id != null ? new ConversationIdElement(conversation_id) : null;
	}
	
	public static ConversationIdElement createInstance(Element element) {
		// An element with no children yields "" rather than null, so a parsed node always produces
		// an instance; the first child must be a String or the cast throws.
		return createInstance(element.getChildCount() > 0 ? ((String) element.getChild(0)) : "");
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf, Namespace default_ns, Namespace[] ns_declaration, EASVersion eas_version, BaseElement parent) {
		// For a version ordered below EAS_14_0 the buffer comes back unchanged, so the element is
		// left out of the request.
		return (eas_version.compareTo(EASVersion.EAS_14_0) >= 0) ?
			super.makeupRequestXML(buf, default_ns, ns_declaration, eas_version, parent) :
			buf;
	}
	
	@Override
	public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	
	@Override
	public String tagName() { return ELEMENT_TAG; }
}
