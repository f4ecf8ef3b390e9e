/*
 * Holds a ConversationId value through Base64StringElement in the Email2 namespace, created from a
 * string or from a parsed kXML node, and emits it in request XML only for servers at EAS 14.0 or
 * later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.Base64StringElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ConversationIdElement extends Base64StringElement implements TargetNamespace {
    // Constants

    // XML command tag name
    public static final String ELEMENT_TAG = "ConversationId";

    // Constructors
    private ConversationIdElement(String value) {
        super(value);
    }

    // Public methods
    public static ConversationIdElement createInstance(String valueString) {
        // Null input returns null; any other string, including an empty one, is passed to the
        // Base64StringElement constructor.
        return valueString != null ? new ConversationIdElement(valueString) : null;
    }

    public static ConversationIdElement createInstance(Element rootNode) {
        // With no children the value is "", so this factory returns an element, not null; a
        // non-text first child makes the cast throw ClassCastException.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.0 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        if (serverVersion.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }

    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
