/*
 * Holds the UmCallerID text of an Email2 element, built from a string or a kXML node, and emitted
 * into request XML only for servers at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UmCallerIDElement extends StringElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "UmCallerID";

    // Constructors
    private UmCallerIDElement(String value) {
        super(value);
    }

    // Public methods
    public static UmCallerIDElement createInstance(String valueString) {
        // Null input returns null; any other string, empty included, becomes an element.
        return valueString != null ? new UmCallerIDElement(valueString) : null;
    }

    public static UmCallerIDElement createInstance(Element rootNode) {
        // Childless nodes give "" rather than null, so this factory returns null only when the
        // first child is itself null.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.0 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        // A lower server version makes compareTo negative and the buffer is returned with nothing
        // added.
        if (serverVersion.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }
    
    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
