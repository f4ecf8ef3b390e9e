/*
 * Holds the ReceivedAsBcc value of an Email2 element as an int, parsed from a kXML node and added
 * to request XML only for servers at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReceivedAsBccElement extends IntegerElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "ReceivedAsBcc";

    // Public methods
    public ReceivedAsBccElement(int value) {
        super(value);
    }

    /**
     * Parsing is plain decimal: "1" gives 1 and "0" gives 0, while null, "" or "yes" give null,
     * the latter two after a message on standard error.
     */
    private static ReceivedAsBccElement createInstance(String valueString) {
        if (valueString != null) {
            try {
                return new ReceivedAsBccElement(Integer.parseInt(valueString));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + valueString);
            }
        }
        return null;
    }

    public static ReceivedAsBccElement createInstance(Element rootNode) {
        // The first child is cast to String, so a non-text child throws ClassCastException before
        // parsing.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.0 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        // At 14.0 or above the superclass writes the element and its result is returned.
        if (serverVersion.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }

    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
