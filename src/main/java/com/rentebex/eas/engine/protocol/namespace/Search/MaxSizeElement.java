/*
 * Holds the Search MaxSize limit as an int, parsed from a string or from the first text child of
 * an element.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * Largest picture size wanted, in bytes.
 */
public final class MaxSizeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MaxSize";

    public MaxSizeElement(int value) {
        super(value);
    }

    /** Null or non-numeric text gives null. */
    public static MaxSizeElement createInstance(String value) {
        try {
            // Parsing trims first, so "1024\n" gives 1024. A value above 2147483647, such as
            // "3000000000", does not fit in an int and yields null, as does empty text.
            return (value != null) ? new MaxSizeElement(Integer.parseInt(value.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static MaxSizeElement createInstance(Element e) {
        // An element with no children yields null, since "" does not parse.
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
