/*
 * Wraps an integer response-type value, parsed from text or from an element's first child, and
 * writes it into request XML only for protocol version 14.0 and later.
 */
package com.rentebex.eas.engine.protocol.namespace.Calendar;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ResponseTypeElement extends IntegerElement implements TargetNamespace {
    /**
     * The constructor is public and does no checking, so any int, including a negative one, can be
     * wrapped directly.
     */
    public ResponseTypeElement(int value) {
        super(value);
    }

    /**
     * Unlike the recurrence factories, this keeps every integer parseInt accepts. Only null or
     * non-numeric text returns null, and only non-numeric text logs an error.
     */
    public static ResponseTypeElement createInstance(String rawValue) {
        if (rawValue != null) {
            try {
                return new ResponseTypeElement(Integer.parseInt(rawValue));
            } catch (NumberFormatException e) {
            	System.err.println("Invalid value: "+rawValue);
            }
        }

        return null;
    }

	public static final String ELEMENT_TAG = "ResponseType";

    public static ResponseTypeElement createInstance(Element e) {
        final String childValue = (e.getChildCount() > 0) ? (String) e.getChild(0) : "";

        return createInstance(childValue);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace currentNamespace,
            Namespace[] namespaceDeclared, EASVersion version, BaseElement parentElement) {
        // Below 14.0 the buffer comes back unchanged, which omits the element.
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
