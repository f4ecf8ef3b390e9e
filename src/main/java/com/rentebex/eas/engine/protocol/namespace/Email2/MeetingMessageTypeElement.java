/*
 * Holds an integer MeetingMessageType value in the Email2 namespace, read from a kXML node's text
 * and written into request XML only when the server is at EAS 14.1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MeetingMessageTypeElement extends IntegerElement implements TargetNamespace {
    // Constants

    public static final String ELEMENT_TAG = "MeetingMessageType";

    // Public methods
    public MeetingMessageTypeElement(int value) {
        super(value);
    }

    /**
     * Accepts only what Integer.parseInt accepts, such as "2" or "-1"; anything else, including
     * "", is reported on standard error and yields null.
     */
    private static MeetingMessageTypeElement createInstance(String valueString) {
        if (valueString != null) {
            try {
                return new MeetingMessageTypeElement(Integer.parseInt(valueString));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + valueString);
            }
        }
        return null;
    }

    public static MeetingMessageTypeElement createInstance(Element rootNode) {
        // Callers get null for an empty node, so they must check before use.
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.1 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        // A 14.0 server compares below EAS_14_1 here, so the buffer is returned unchanged and the
        // element is omitted.
        if (serverVersion.compareTo(EASVersion.EAS_14_1) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }
    
    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
