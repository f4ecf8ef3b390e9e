/*
 * Holds the integer value of a MaxEmailHTMLBodyTruncationSize element, parsed from its text, and
 * describes the two special values.
 */
package com.rentebex.eas.engine.protocol.namespace.Provision;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxEmailHTMLBodyTruncationSizeElement extends IntegerElement implements TargetNamespace {

    MaxEmailHTMLBodyTruncationSizeElement(int pValue) {
        super(pValue);
    }

    private static MaxEmailHTMLBodyTruncationSizeElement createInstance(String pText) {
        // Returns null for null text, and logs and returns null when Integer.parseInt fails, which
        // includes the empty text of a childless element.
        if (pText != null) try {
            return new MaxEmailHTMLBodyTruncationSizeElement(Integer.parseInt(pText));
        } catch (NumberFormatException e) {
               System.err.println("Invalid MaxEmailHTMLBodyTruncationSize: " + pText);
        }
        return null;
    }

    public static MaxEmailHTMLBodyTruncationSizeElement createInstance(Element pElement) {
        return createInstance(pElement.getChildCount() > 0 ? (String)(pElement.getChild(0)) : "");
    }

    protected String description() {
        // Reads the parsed mValue: -1 means no truncation, 0 means only the header is kept, and
        // any other number, such as 500, is the size limit in bytes.
        return mValue == -1 ? "no truncation" :
            mValue == 0 ? "truncate only the header" :
                "maximum size, in bytes (the e-mail is truncated to this size)";
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return "MaxEmailHTMLBodyTruncationSize";
    }

}
