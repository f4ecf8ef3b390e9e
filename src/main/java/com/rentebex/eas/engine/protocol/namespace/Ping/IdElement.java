/*
 * Wraps a folder id string as the Id child of a Ping Folder; the public constructor hands the
 * value straight to StringElement with no checks, so any string is accepted, including an empty
 * one.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

/**
 * Ping folder id.
 */
public final class IdElement extends StringElement implements TargetNamespace {
    public IdElement(final String value) {
        super(value);
    }

    /**
     * TargetNamespace.
     */
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    /**
     * @see com.rentebex.eas.engine.protocol.namespace.BaseElement.
     */
    public String tagName() {
        return ELEMENT_TAG;
    }

    public static final String ELEMENT_TAG = "Id";
}
