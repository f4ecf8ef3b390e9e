/*
 * Holds whether the MIME data was cut short, built from a boolean, from a string or from the first
 * child of a kdom element.
 */
package com.rentebex.eas.engine.protocol.namespace.Email;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;

import org.kxml2.kdom.Element;

/**
 * Whether MIMEData was truncated.
 */
public final class MIMETruncatedElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MIMETruncated";

    public MIMETruncatedElement(boolean value) {
        super(value);
    }

    public static MIMETruncatedElement createInstance(boolean value) {
        return new MIMETruncatedElement(value);
    }

    /** "1" or "true" is true; null gives null. */
    public static MIMETruncatedElement createInstance(String value) {
        // The text is not trimmed, and anything other than the two accepted forms counts as false.
        // So "TRUE" is true, while "0", "yes" and " 1" are false.
        return (value != null) ? new MIMETruncatedElement(value.equals("1") || value.equalsIgnoreCase("true")) : null;
    }

    public static MIMETruncatedElement createInstance(Element e) {
        // An element with no children passes the empty string, so it yields a false element rather
        // than null.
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
