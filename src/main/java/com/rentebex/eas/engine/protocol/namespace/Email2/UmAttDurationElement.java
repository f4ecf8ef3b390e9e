/*
 * Holds the UmAttDuration value of an Email2 element as a string, with no numeric parsing, created
 * from a string or a kXML node and written into requests only for servers at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UmAttDurationElement extends StringElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "UmAttDuration";

    // Constructors
    private UmAttDurationElement(String value) {
        super(value);
    }

    // Public methods
    public static UmAttDurationElement createInstance(String valueString) {
        // No format check happens here, so "abc" is accepted as readily as "30"; only null is
        // turned away, giving null.
        return valueString != null ? new UmAttDurationElement(valueString) : null;
    }

    public static UmAttDurationElement createInstance(Element rootNode) {
        // A childless node yields an element holding "", not null.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.0 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        // Below 14.0 the buffer comes back untouched.
        if (serverVersion.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }
    
    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
