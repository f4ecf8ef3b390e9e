/*
 * Wraps the folder-hierarchy sync key as text, built either from a string or from the first child
 * of a parsed element.
 */
package com.rentebex.eas.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Folder hierarchy sync key; "0" asks for the whole hierarchy.
 */
public final class SyncKeyElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SyncKey";

    public SyncKeyElement(String value) {
        super(value);
    }

    public static SyncKeyElement createInstance(String value) {
        return (value != null) ? new SyncKeyElement(value) : null;
    }

    public static SyncKeyElement createInstance(Element e) {
        // An empty SyncKey element yields a key of "" rather than null; only a null string passed
        // to the other overload gives null.
        return createInstance((e.getChildCount() > 0) ? (String) e.getChild(0) : "");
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
