/*
 * A marker element with no content; its presence in an OofMessage selects known external senders,
 * and parsing ignores the element's content and returns a fresh instance.
 */
package com.rentebex.eas.engine.protocol.namespace.Settings;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.EmptyElement;

import org.kxml2.kdom.Element;

/**
 * The out-of-office message applies to known external senders.
 */
public final class AppliesToExternalKnownElement extends EmptyElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AppliesToExternalKnown";

    public AppliesToExternalKnownElement() {
    }

    public static AppliesToExternalKnownElement createInstance(Element e) {
        // Only the tag matters, so the parsed element itself is not read.
        return new AppliesToExternalKnownElement();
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
