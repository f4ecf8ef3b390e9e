/*
 * Turns the decimal text of an AllDayEvent element into a boolean element, where any nonzero
 * integer means true and zero means false. Parsed XML is routed through the string factory, which
 * returns null for null or non-numeric text.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllDayEventElement extends BooleanElement implements TargetNamespace {

    static public final String ELEMENT_TAG = "AllDayEvent";

    static public AllDayEventElement createInstance(String value) {
        if (value != null) {
            try {
                // For example, "1" or "-3" gives true and "0" gives false. "yes", or the empty
                // string from a childless element, throws NumberFormatException, which is logged
                // to standard error and yields null.
                int value0 = Integer.valueOf(value).intValue();
                return new AllDayEventElement(value0!=0);
            } catch (NumberFormatException _ex) {
                System.err.println("Invalid AllDayEvent: " + value);
            }
        }
        return null;
    }

    static public AllDayEventElement createInstance(Element e) {
        String value = "";
        if (e.getChildCount() > 0) {
            value = (String)e.getChild(0);
        }
        return createInstance(value);
    }

    private AllDayEventElement(boolean value) {
        super(value);
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
