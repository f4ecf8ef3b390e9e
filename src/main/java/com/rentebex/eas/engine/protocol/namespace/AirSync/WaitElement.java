/*
 * Holds the Wait integer of a Sync request, built from text or from a parsed element. When a
 * request is written it is emitted only for protocol version 12.1 or later.
 */
package com.rentebex.eas.engine.protocol.namespace.AirSync;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implements the Wait element.
 */
public final class WaitElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Wait";

    /**
     * For example, "5" gives Wait 5. Null returns null without logging. "x" is logged and returns
     * null.
     */
    public static WaitElement createInstance(String value) {
        WaitElement ret = null;
        if (value != null)
            try {
                ret = new WaitElement(Integer.parseInt(value));
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid Wait: " + value);
            }
        return ret;
    }

    public static WaitElement createInstance(Element e) {
        // An element with no children passes "". Integer.parseInt rejects "", so the result is
        // logged as invalid and null is returned.
        String value = (e.getChildCount() > 0) ? (String)e.getChild(0) : "";
        return WaitElement.createInstance(value);
    }

    private WaitElement(final int value) {
        super(value);
    }

    /**
     * EAS_12_1 compares equal and is written; any earlier version leaves the buffer untouched.
     */
    @Override public StringBuffer makeupRequestXML(
        final StringBuffer out, final Namespace defaultNamespace,
        final Namespace[] declaredNamespace, final EASVersion protocolVersion,
        final BaseElement parent
    ) {
        // 12.1 and later: Optional
        if (protocolVersion.compareTo(EASVersion.EAS_12_1) >= 0)
            return super.makeupRequestXML(out, defaultNamespace, declaredNamespace, protocolVersion, parent);
        else
            return out;
    }

    @Override public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return ELEMENT_TAG;
    }
}
