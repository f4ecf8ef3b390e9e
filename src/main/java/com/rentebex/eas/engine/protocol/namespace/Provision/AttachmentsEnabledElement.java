/*
 * Turns the integer text of an AttachmentsEnabled node into a boolean element tagged
 * AttachmentsEnabled. The node-based factory pulls out the text and hands it to the string-based
 * factory, which does all the parsing.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.BooleanElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <code>AttachmentsEnabled</code> element.
 */
public final class AttachmentsEnabledElement extends BooleanElement
    implements TargetNamespace {

    private AttachmentsEnabledElement(boolean value) {
        super(value);
    }

    /**
     * Any integer other than zero counts as true, so "0" gives false and "1" or "2" give true.
     * Null input gives null. Non-numeric text, or text beyond int range, prints a message and
     * gives null.
     */
    static AttachmentsEnabledElement createInstance(String value) {
        if (value != null) {
            try {
                return new AttachmentsEnabledElement
                    (Integer.parseInt(value) == 0 ? false : true);
            }
            catch (NumberFormatException e) {
                // DEBUG
                System.err.println("Invalid AttachmentsEnabled: " + value);
            }
        }
        return null;
    }

    /**
     * A node with no children passes an empty string, which fails to parse and so gives null.
     */
    public static AttachmentsEnabledElement createInstance(Element e) {
        return createInstance((e.getChildCount() > 0) ?
            (String)e.getChild(0) : "");
    }

    //
    // interface Element
    //
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "AttachmentsEnabled";
    }
}
