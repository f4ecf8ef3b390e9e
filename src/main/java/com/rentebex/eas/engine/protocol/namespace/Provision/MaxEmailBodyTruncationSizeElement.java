/*
 * Holds the integer value of a MaxEmailBodyTruncationSize element and gives the value a readable
 * description for its special cases.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxEmailBodyTruncationSizeElement extends IntegerElement implements TargetNamespace {

    MaxEmailBodyTruncationSizeElement(int pValue) {
        super(pValue);
    }

    private static MaxEmailBodyTruncationSizeElement createInstance(String pText) {
        // Null or non-numeric text returns null, logging the latter; an empty element lands here
        // as "" and so also returns null.
        if (pText != null) try {
            return new MaxEmailBodyTruncationSizeElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MaxEmailBodyTruncationSize: " + pText);
        }
        return null;
    }

    public static MaxEmailBodyTruncationSizeElement createInstance(Element pElement) {
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    protected String description() {
        // Chooses text by value: -1 reads as no truncation, 0 as header only, and any other value,
        // say 2048, as a byte limit.
        return mValue == -1 ? "no truncation" :
                mValue == 0 ? "truncate only the header" :
                    "maximum size, in bytes (the e-mail is truncated to this size)";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MaxEmailBodyTruncationSize";
    }

}
