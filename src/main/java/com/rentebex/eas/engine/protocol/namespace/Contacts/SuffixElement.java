/*
 * Holds a Suffix contact value as a string element built either from a string or from a parsed
 * kxml2 element.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/** AirSync Contacts Namespace: the Suffix element. */
public final class SuffixElement extends StringElement implements TargetNamespace {
    private SuffixElement(String value) {
        super(value);
    }

    public static SuffixElement createInstance(String value) {
        return (value != null) ? new SuffixElement(value) : null;
    }

    public static SuffixElement createInstance(Element element) {
        // Child 0 is assumed to be a String text node, and the cast fails otherwise; a childless
        // element gives "".
        final String value =
                (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        return createInstance(value);
    }

    @Override public Namespace targetNamespace() {
        // Returns the inherited TARGET_NAMESPACE constant; nothing is computed per instance.
        return TARGET_NAMESPACE;
    }

    @Override public String tagName() {
        return "Suffix";
    }
}
