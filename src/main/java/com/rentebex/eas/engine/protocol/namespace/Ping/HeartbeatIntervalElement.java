/*
 * Carries the Ping heartbeat interval as an integer parsed from the element's text.
 */
package com.rentebex.eas.engine.protocol.namespace.Ping;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Ping heartbeat interval.
 */
public final class HeartbeatIntervalElement extends IntegerElement implements TargetNamespace {
    /**
     * Text that Integer.parseInt rejects is logged to standard error and yields null instead of an
     * exception. For example, "abc" and an empty element both return null, while "480" returns an
     * element holding 480.
     */
    private static HeartbeatIntervalElement createInstance(final String value) {
        HeartbeatIntervalElement element;

        element = null;

        if (value != null) {
            try {
                element = new HeartbeatIntervalElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid HeartbeatInterval: " + value);
            }
        }

        return element;
    }

    /**
     * An element with no children is passed on as the empty string, which the parse step above
     * turns into null.
     */
    public static HeartbeatIntervalElement createInstance(final Element element) {
        return HeartbeatIntervalElement.createInstance((element.getChildCount() > 0) ? ((String) element.getChild(0))
                : "");
    }

    public HeartbeatIntervalElement(final int value) {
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

    public static final String ELEMENT_TAG = "HeartbeatInterval";
}
