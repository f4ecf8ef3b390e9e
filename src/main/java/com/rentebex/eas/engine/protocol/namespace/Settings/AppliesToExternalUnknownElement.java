/*
 * A contentless marker element; its presence in an OofMessage selects unknown external senders,
 * and parsing returns a fresh instance without reading the element.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;

import org.kxml2.kdom.Element;

/**
 * The out-of-office message applies to unknown external senders.
 */
public final class AppliesToExternalUnknownElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AppliesToExternalUnknown";

    public AppliesToExternalUnknownElement() {
    }

    public static AppliesToExternalUnknownElement createInstance(Element e) {
        // Only the tag matters, so the element passed in is not read.
        return new AppliesToExternalUnknownElement();
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
