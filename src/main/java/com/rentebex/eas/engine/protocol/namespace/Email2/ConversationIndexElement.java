/*
 * Holds the ConversationIndex value of an Email2 message through Base64StringElement; it is built
 * from a string or from a parsed kXML node and written into request XML only when the server
 * version is EAS 14.0 or newer.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.Base64StringElement;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ConversationIndexElement extends Base64StringElement implements TargetNamespace {
    // Constants

    // XML command tag name
    public static final String ELEMENT_TAG = "ConversationIndex";

    // Constructors
    private ConversationIndexElement(String value) {
        super(value);
    }

    // Public methods
    public static ConversationIndexElement createInstance(String valueString) {
        // Returns null for null input and otherwise passes the string to the superclass
        // constructor.
        return valueString != null ? new ConversationIndexElement(valueString) : null;
    }

    public static ConversationIndexElement createInstance(Element rootNode) {
        String value = rootNode.getChildCount() > 0 ? (String)rootNode.getChild(0) : "";
        return createInstance(value);
    }

    // Written only for EAS version 14.0 and later
    @Override public StringBuffer makeupRequestXML(
        StringBuffer xmlBuffer, Namespace defaultNamespace, Namespace[] addedNamespaces,
        EASVersion serverVersion, BaseElement parentElement)
    {
        // A lower server version makes compareTo negative, so the buffer is returned with nothing
        // appended.
        if (serverVersion.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xmlBuffer, defaultNamespace, addedNamespaces, serverVersion, parentElement);
        return xmlBuffer;
    }

    @Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override public String tagName() { return ELEMENT_TAG; }

}
