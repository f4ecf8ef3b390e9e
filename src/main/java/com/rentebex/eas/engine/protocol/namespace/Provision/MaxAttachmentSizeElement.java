/*
 * Holds the integer value of a MaxAttachmentSize element, parsed from the element's text, with its
 * tag name and namespace.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxAttachmentSizeElement extends IntegerElement implements TargetNamespace {

    private MaxAttachmentSizeElement(int pValue) {
        super(pValue);
    }

    private static MaxAttachmentSizeElement createInstance(String pText) {
        // Null text returns null; text that Integer.parseInt rejects, such as "12k", is logged to
        // standard error and also yields null.
        if (pText != null) try {
            return new MaxAttachmentSizeElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MaxAttachmentSize: " + pText);
        }
        return null;
    }

    public static MaxAttachmentSizeElement createInstance(Element pElement) {
        // An element with no children is parsed as "-1", so it yields an element with value -1
        // instead of null.
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "-1");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MaxAttachmentSize";
    }

}
