/*
 * A contentless marker element; its presence in an OofMessage selects internal senders, and
 * parsing returns a fresh instance without reading the element.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;

import org.kxml2.kdom.Element;

/**
 * The out-of-office message applies to internal senders.
 */
public final class AppliesToInternalElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AppliesToInternal";

    public AppliesToInternalElement() {
    }

    public static AppliesToInternalElement createInstance(Element e) {
        // Only the tag matters, so the parsed element is not read.
        return new AppliesToInternalElement();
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
