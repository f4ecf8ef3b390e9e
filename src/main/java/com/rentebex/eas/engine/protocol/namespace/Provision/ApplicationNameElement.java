/*
 * Wraps the text of an ApplicationName node in a string element tagged ApplicationName in the
 * Provision target namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * <code>ApplicationName</code> element.
 */
public final class ApplicationNameElement extends StringElement
    implements TargetNamespace {

    ApplicationNameElement(String value) {
        super(value);
    }

    /**
     * Takes the node's first child as its text; a node with no children gives an empty string
     * rather than null.
     */
    public static ApplicationNameElement createInstance(Element e) {
        return new ApplicationNameElement((e.getChildCount() > 0) ?
            (String)e.getChild(0) : "");
    }

    //
    // interface Element
    //
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "ApplicationName";
    }
}
