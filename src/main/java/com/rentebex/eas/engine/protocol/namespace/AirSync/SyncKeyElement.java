/*
 * Wraps a sync key string as the AirSync SyncKey element, built either from a plain string or from
 * the first child of a parsed element. The shared INITIAL_SYNC_KEY instance holds "0".
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Implements the SyncKey element.
 */
public final class SyncKeyElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SyncKey";

    /** The special key to perform initial-sync */
    public static final SyncKeyElement INITIAL_SYNC_KEY = new SyncKeyElement("0");

    public static SyncKeyElement createInstance(String value) {
        // Null input gives null rather than an element.
        return (value != null) ? new SyncKeyElement(value) : null;
    }

    public static SyncKeyElement createInstance(Element e) {
        // An element with no children gives "", so an element is still created, holding an empty
        // key. Otherwise the first child is cast to String.
        String value = (e.getChildCount() > 0) ? (String)e.getChild(0) : "";
        return SyncKeyElement.createInstance(value);
    }

    private SyncKeyElement(final String value) {
        super(value);
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return ELEMENT_TAG;
    }
}
