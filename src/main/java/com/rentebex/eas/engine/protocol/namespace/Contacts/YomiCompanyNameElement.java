/*
 * Holds a YomiCompanyName contact value as a string element, created from a string or from the
 * text child of a parsed kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the YomiCompanyName element. */
public final class YomiCompanyNameElement extends StringElement
        implements TargetNamespace {
    private YomiCompanyNameElement(String value) {
        super(value);
    }

    public static YomiCompanyNameElement createInstance(String value) {
        // Null input returns null, so this factory is the only place that decides whether an
        // instance exists.
        return (value != null) ? new YomiCompanyNameElement(value) : null;
    }

    public static YomiCompanyNameElement createInstance(Element element) {
        // No children gives "", not null, so an instance is still created.
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "YomiCompanyName";
    }
}
