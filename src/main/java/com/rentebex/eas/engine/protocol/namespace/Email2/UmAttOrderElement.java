/*
 * Holds the UmAttOrder value of an Email2 element as plain text, created from a string or from a
 * parsed kXML node, and written into request XML only when the server is at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UmAttOrderElement extends StringElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "UmAttOrder";

    // Constructors
    private UmAttOrderElement(String value) {
        super(value);
    }

    // Public methods
    public static UmAttOrderElement createInstance(String valueString) {
        // Only null is rejected, giving null; the string is not checked for being numeric.
        return valueString != null ? new UmAttOrderElement(valueString) : null;
    }

    public static UmAttOrderElement createInstance(Element rootNode) {
        // The first child is cast to String, so it must be a text node; a node with no children
        // gives an element holding "", not null.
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
