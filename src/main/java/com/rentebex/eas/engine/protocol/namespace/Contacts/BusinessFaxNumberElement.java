/*
 * Wraps a contact's business fax number as plain text under the BusinessFaxNumber tag, built from
 * a string or from the first child of a parsed kXML element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BusinessFaxNumberElement extends StringElement
    implements TargetNamespace {

    private BusinessFaxNumberElement(String number) {
        super(number);
    }

    public static BusinessFaxNumberElement createInstance(String number) {
        // Null gives null; any other text is kept as is, with no check on its format.
        return (number != null) ? new BusinessFaxNumberElement(number)
                : null;
    }

    public static BusinessFaxNumberElement createInstance(Element element) {
        // A childless element gives "", which still produces an instance.
        String number = (element.getChildCount() > 0)
                ? (String) element.getChild(0) : "";
        return createInstance(number);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "BusinessFaxNumber";
    }
}
