/*
 * Maps the numeric Status of an Autodiscover error to the two shared constants in ALL, so codes 1
 * and 2 compare with ==. Any other code, say 3, gets a new instance described as Unknown.
 */
package com.rentebex.eas.engine.protocol.namespace.AutoDiscover;

import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status of an Autodiscover error.
 */
public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public static final StatusElement SUCCESS = new StatusElement(1, "Success.");
    public static final StatusElement PROTOCOL_ERROR = new StatusElement(2, "Protocol error.");

    /**
     * A constant left out of this array is never returned by getInstance.
     */
    private static final StatusElement[] ALL = { SUCCESS, PROTOCOL_ERROR };

    private StatusElement(int code, String description) {
        super(code, description);
    }

    /** A code without a constant gets its own instance, never == to a constant. */
    public static StatusElement getInstance(int code) {
        for (StatusElement s : ALL) {
            if (s.enumValue() == code) return s;
        }
        return new StatusElement(code, "Unknown");
    }

    /** Non-numeric text gives null. */
    public static StatusElement createInstance(Element e) {
        try {
            // The first child is trimmed and parsed. Empty text, as from an element with no
            // children, or a non-numeric or out-of-range value throws and gives null.
            return getInstance(Integer.parseInt(((e.getChildCount() > 0) ? (String) e.getChild(0) : "").trim()));
        } catch (NumberFormatException ex) {
            return null;
        }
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
