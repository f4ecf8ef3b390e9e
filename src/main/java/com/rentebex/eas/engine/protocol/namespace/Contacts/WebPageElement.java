/*
 * Stores a contact web page value as a string element tagged Webpage, with a lowercase p unlike
 * the class name.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the Webpage element. */
public final class WebPageElement extends StringElement implements TargetNamespace {
    private WebPageElement(String value) {
        super(value);
    }

    public static WebPageElement createInstance(String value) {
        // Null maps to null; no URL check is made here before the string reaches StringElement.
        return (value != null) ? new WebPageElement(value) : null;
    }

    public static WebPageElement createInstance(Element element) {
        // An empty element yields "" rather than null.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "Webpage";
    }
}
