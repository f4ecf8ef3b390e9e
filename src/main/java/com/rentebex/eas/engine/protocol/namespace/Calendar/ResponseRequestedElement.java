/*
 * Holds a boolean element that can be built from a boolean, from numeric text or from an element's
 * first child. Serialization either defers to the superclass or skips the element, depending on
 * the protocol version.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * This element is only written into requests for EAS 14.0 and later.
 */
public final class ResponseRequestedElement extends BooleanElement implements TargetNamespace{
    private ResponseRequestedElement(boolean value) {
        super(value);
    }

    public static ResponseRequestedElement createInstance(boolean value) {
        return new ResponseRequestedElement(value);
    }

    /**
     * Any integer other than zero counts as true, so "1" and "2" both give true and "0" gives
     * false. Non-numeric text logs and returns null, and null input returns null without logging.
     */
    public static ResponseRequestedElement createInstance(String rawValue) {
        if (rawValue != null) {
            try {
                return createInstance(Integer.parseInt(rawValue) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + rawValue);
            }
        }

        return null;
    }
	public static final String ELEMENT_TAG = "ResponseRequested";

    public static ResponseRequestedElement createInstance(Element e) {
        final String childValue = (e.getChildCount() > 0) ? (String) e.getChild(0) : "";

        return createInstance(childValue);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace currentNamespace,
            Namespace[] namespaceDeclared, EASVersion version, BaseElement parentElement) {
        // For older versions the buffer is returned untouched, so the element and its tag are left
        // out entirely rather than written with a default.
        return (version.compareTo(EASVersion.EAS_14_0) >= 0) ? 
    		super.makeupRequestXML(sb, currentNamespace, namespaceDeclared, version, parentElement)
    		: sb;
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
