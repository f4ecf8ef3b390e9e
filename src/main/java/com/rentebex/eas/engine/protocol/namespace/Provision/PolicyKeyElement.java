/*
 * Holds the text of a PolicyKey element as a string, built either from a parsed element or
 * directly from a string value.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class PolicyKeyElement extends StringElement implements TargetNamespace {

    PolicyKeyElement(String pValue) {
        super(pValue);
    }

    public static PolicyKeyElement createInstance(Element pElement) {
        // A childless element gives an empty key rather than null.
        return new PolicyKeyElement(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    public static PolicyKeyElement createInstance(String pValue) {
        return new PolicyKeyElement(pValue);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "PolicyKey";
    }

}
