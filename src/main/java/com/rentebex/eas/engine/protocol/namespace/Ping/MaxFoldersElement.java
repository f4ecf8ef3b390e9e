/*
 * Carries the folder limit from a Ping element as an integer, parsed the same way as the heartbeat
 * interval.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Ping max folders.
 */
public final class MaxFoldersElement extends IntegerElement implements TargetNamespace {
    /**
     * Non-numeric text is logged to standard error and null is returned, so "12" gives an element
     * holding 12, while "x" or an empty element gives null.
     */
    private static MaxFoldersElement createInstance(final String value) {
        MaxFoldersElement element;

        element = null;

        if (value != null) {
            try {
                element = new MaxFoldersElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid MaxFolders: " + value);
            }
        }

        return element;
    }

    /**
     * No children means an empty string, which the parse step above turns into null.
     */
    public static MaxFoldersElement createInstance(final Element element) {
        return MaxFoldersElement.createInstance((element.getChildCount() > 0) ? ((String) element.getChild(0)) : "");
    }

    public MaxFoldersElement(final int value) {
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

    public static final String ELEMENT_TAG = "MaxFolders";
}
