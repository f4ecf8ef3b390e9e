/*
 * Holds the text of an Email2 AccountId element, built from a string or from a parsed kXML node,
 * and writes it into a request only for servers at EAS 14.1 or later; for older servers the
 * element is left out.
 */
package com.rentebex.eas.engine.protocol.namespace.Email2;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AccountIdElement extends StringElement implements TargetNamespace {
    // Constants

    // XML command tag name
    public static final String ELEMENT_TAG = "AccountId";

    // Constructors
    private AccountIdElement(String value) {
        super(value);
    }

    // Public methods
    public static AccountIdElement createInstance(String valueString) {
        // A null string gives null, not an element, so callers must check the result.
        return valueString != null ? new AccountIdElement(valueString) : null;
    }

    public static AccountIdElement createInstance(Element rootNode) {
        // The first child must be a text node for the String cast to succeed; with no children the
        // empty string is used, so this path returns an element holding "" rather than null.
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
