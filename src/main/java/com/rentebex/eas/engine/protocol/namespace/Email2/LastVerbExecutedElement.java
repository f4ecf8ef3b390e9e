/*
 * Holds the LastVerbExecuted integer of an Email2 element, parsed from a kXML node and written
 * into request XML only when the server is at EAS 14.0 or later; three named constants give the
 * codes for reply, reply all and forward.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LastVerbExecutedElement extends IntegerElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "LastVerbExecuted";

    /**
     * Codes the value may hold; neither the constructor nor the parser checks a number against
     * them.
     */
    public static final int LAST_VERB_REPLY      = 1;
    public static final int LAST_VERB_REPLY_ALL  = 2;
    public static final int LAST_VERB_FORWARD    = 3;

    // Public methods
    public LastVerbExecutedElement(int value) {
        super(value);
    }

    private static LastVerbExecutedElement createInstance(String valueString) {
        if (valueString != null) {
            try {
                // For text "3" this builds an element holding the value of LAST_VERB_FORWARD; "9"
                // is kept as 9, and "" or "x" prints an error and returns null.
                return new LastVerbExecutedElement(Integer.parseInt(valueString));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + valueString);
            }
        }
        return null;
    }

    public static LastVerbExecutedElement createInstance(Element rootNode) {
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
