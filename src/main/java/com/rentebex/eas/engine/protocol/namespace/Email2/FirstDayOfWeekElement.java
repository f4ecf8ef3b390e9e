/*
 * Holds an integer FirstDayOfWeek value in the Email2 namespace, parsed from the text of a kXML
 * node and written into a request only for servers at EAS 14.1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FirstDayOfWeekElement extends IntegerElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "FirstDayOfWeek";

    // Public methods
    public FirstDayOfWeekElement(int value) {
        super(value);
    }

    /**
     * Private, so parsing happens only through the node factory; a non-numeric string prints
     * "Invalid value: " with the text to standard error and returns null.
     */
    private static FirstDayOfWeekElement createInstance(String valueString) {
        if (valueString != null) {
            try {
                return new FirstDayOfWeekElement(Integer.parseInt(valueString));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + valueString);
            }
        }
        return null;
    }

    public static FirstDayOfWeekElement createInstance(Element rootNode) {
        // An element with no children yields "", which Integer.parseInt rejects, so an empty node
        // produces null; for text "1" the result holds 1.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.1 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        if (serverVersion.compareTo(EASVersion.EAS_14_1) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }
    
    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
