/*
 * Holds the text of a Tasks SubOrdinalDate element as a plain string; the Element overload
 * extracts the first child's text and delegates to the String overload, which builds the instance.
 */
package com.rentebex.eas.engine.protocol.namespace.Tasks;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class SubOrdinalDateElement extends StringElement implements TargetNamespace {

    private SubOrdinalDateElement(String value) {
        super(value);
    }

    /**
     * Null is the only input that yields null; the string is stored without validation.
     */
    public static SubOrdinalDateElement createInstance(String value) {
        return (value != null) ? new SubOrdinalDateElement(value) : null;
    }

    /**
     * A childless element becomes an instance holding "" rather than null.
     */
    public static SubOrdinalDateElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public String tagName() {
        return "SubOrdinalDate";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
