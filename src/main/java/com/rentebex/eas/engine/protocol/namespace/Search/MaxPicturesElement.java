/*
 * Holds the Search MaxPictures count as an int, built from a string or from the text of a parsed
 * element.
 */
package com.rentebex.eas.engine.protocol.namespace.Search;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;

import org.kxml2.kdom.Element;

/**
 * Most pictures wanted.
 */
public final class MaxPicturesElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MaxPictures";

    public MaxPicturesElement(int value) {
        super(value);
    }

    /** Null or non-numeric text gives null. */
    public static MaxPicturesElement createInstance(String value) {
        try {
            // The string is trimmed before parsing, so " 5 " gives 5. An empty string, a decimal
            // such as "2.5", or a number past int range throws, and the exception is turned into
            // null.
            return (value != null) ? new MaxPicturesElement(Integer.parseInt(value.trim())) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static MaxPicturesElement createInstance(Element e) {
        // An element with no children passes "" and so yields null.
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
