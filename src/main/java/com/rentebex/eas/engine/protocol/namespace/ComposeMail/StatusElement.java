/*
 * Wraps the integer ComposeMail Status value, parsed from the first child of a kXML node and
 * written through IntegerElement only for EAS 14.0 and newer.
 */
package com.rentebex.eas.engine.protocol.namespace.ComposeMail;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Status.
 */
public final class StatusElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public StatusElement(int status) {
        super(status);
    }

    /**
     * Turns text into a status or null. For example, "3" gives StatusElement(3) and null gives
     * null, while text that is not an int, such as "abc", is reported on standard error before
     * null is returned.
     */
    private static StatusElement createInstance(String number) {
        if (number != null) {
            try {
                return new StatusElement(Integer.parseInt(number));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + number);
            }
        }
        return null;
    }

    public static StatusElement createInstance(Element element) {
        // A node with no children is given "", which Integer.parseInt rejects, so it ends in the
        // error message and a null result.
        String value = element.getChildCount() > 0 ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace ns_default,
                                         Namespace[] ns_declared, EASVersion version, BaseElement parent) {
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            return super.makeupRequestXML(buffer, ns_default, ns_declared, version, parent);
        } else {
            // Below EAS 14.0 the status is left out and the buffer is returned unchanged.
            return buffer;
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
