/*
 * Wraps the text of a Provision Hash element as a string value and reports its tag name and
 * namespace for serialization.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class HashElement extends StringElement implements TargetNamespace {

    HashElement(String pValue) {
        super(pValue);
    }

    public static HashElement createInstance(Element pElement) {
        // The first child is taken as the text; an element with no children becomes an empty
        // string rather than null.
        return new HashElement(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "Hash";
    }

}
