/*
 * Wraps the text of a Tasks UTCStartDate element as a date-time value; the Element overload
 * extracts the first child's text and hands it to the String overload.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.DateTimeElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class UtcStartDateElement extends DateTimeElement implements TargetNamespace {

    private UtcStartDateElement(String value) {
        super(value);
    }

    /**
     * Null input gives null; every other string, empty included, is wrapped unchecked.
     */
    public static UtcStartDateElement createInstance(String value) {
        return (value != null) ? new UtcStartDateElement(value) : null;
    }

    /**
     * A childless element yields an instance holding "".
     */
    public static UtcStartDateElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "UTCStartDate";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
