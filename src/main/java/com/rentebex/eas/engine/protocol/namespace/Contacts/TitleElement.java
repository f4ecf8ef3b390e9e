/*
 * Wraps a Title contact value as a string element; the element factory extracts the text and
 * delegates to the string factory.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the Title element. */
public final class TitleElement extends StringElement implements TargetNamespace {
    private TitleElement(String value) {
        super(value);
    }

    public static TitleElement createInstance(String value) {
        // A null title yields no element at all, while an empty title yields an element holding
        // "".
        return (value != null) ? new TitleElement(value) : null;
    }

    public static TitleElement createInstance(Element element) {
        // Only the first child is read, and an empty element gives "".
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "Title";
    }
}
