/*
 * Holds the text of an Email2 Sender element, built from a string or from a parsed kXML node, and
 * included in request XML only when the server is at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SenderElement extends StringElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "Sender";

    // Constructors
    private SenderElement(String value) {
        super(value);
    }

    // Public methods
    public static SenderElement createInstance(String valueString) {
        // Null input gives null, so callers must check the result.
        return valueString != null ? new SenderElement(valueString) : null;
    }

    public static SenderElement createInstance(Element rootNode) {
        // An empty node gives "" and so an element with empty text rather than null; the first
        // child must be a text node.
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
