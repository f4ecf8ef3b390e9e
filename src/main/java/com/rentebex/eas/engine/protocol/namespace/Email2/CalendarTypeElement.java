/*
 * Holds an integer CalendarType value in the Email2 namespace, parsed from a kXML node's text, and
 * writes it into a request only when the server is at EAS 14.0 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CalendarTypeElement extends IntegerElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "CalendarType";

    // Public methods
    public CalendarTypeElement(int value) {
        super(value);
    }

    /**
     * Parses the text as a decimal int; text that is not a number, such as "" or "abc", is
     * reported on standard error and gives null, as does null input.
     */
    private static CalendarTypeElement createInstance(String valueString) {
        if (valueString != null) {
            try {
                return new CalendarTypeElement(Integer.parseInt(valueString));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + valueString);
            }
        }
        return null;
    }

    public static CalendarTypeElement createInstance(Element rootNode) {
        // The first child is cast to String, so it must be a text node; an empty node passes "",
        // which fails to parse and so returns null.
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
