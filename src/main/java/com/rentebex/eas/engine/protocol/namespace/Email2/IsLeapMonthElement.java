/*
 * Holds the IsLeapMonth value of an Email2 element as an int, read from a kXML node and included
 * in request XML only when the server is at EAS 14.0 or newer.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class IsLeapMonthElement extends IntegerElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "IsLeapMonth";

    // Public methods
    public IsLeapMonthElement(int value) {
        // The constructor itself checks no range; the value goes straight to IntegerElement.
        super(value);
    }

    /**
     * Null or unparsable text, for example " 1" with a leading space, gives null, the unparsable
     * case after printing to standard error.
     */
    private static IsLeapMonthElement createInstance(String valueString) {
        if (valueString != null) {
            try {
                return new IsLeapMonthElement(Integer.parseInt(valueString));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + valueString);
            }
        }
        return null;
    }

    public static IsLeapMonthElement createInstance(Element rootNode) {
        // The cast needs the first child to be text; an empty node gives "" and thus null.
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
