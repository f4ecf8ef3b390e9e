package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The {@code Part} element specifies the part number of a multipart response.
 *
 * <p> PartElement:</p>
 *      <ol>
 *          <li>DTD, s:Part {@code ItemOperations:Part = element Part { int_type }}
 *              <br/><ol>
 *                  <li/>In a {@code Fetch} response, the Part element specifies the part number of a multipart response.
 *              </ol>
 *          <li/>This element MUST NOT appear with {@link TotalElement}.
 *          <li/>This element MUST appear with {@link DataElement}.
 *      </ol>
 */
public final class PartElement extends IntegerElement implements TargetNamespace {

    public PartElement(int part) {
        super(part);
    }

    /**
     * Returns null for null or non-integer text, and logs the bad value to stderr. "2" gives part
     * 2, while "" or "2a" give null because parseInt rejects them.
     */
    private static PartElement createInstance(String part) {
        // This if has no braces, so it guards the whole try statement; null goes straight to
        // return null.
        if (part != null)
        try {
            return new PartElement(Integer.parseInt(part));
        } catch (NumberFormatException ignored) {
            System.err.println("Invalid Part: "+part);
        }
        return null;
    }

    public static PartElement createInstance(Element part) {
        // The first child must be the text node. A Part with no children becomes "" and so yields
        // null.
        return createInstance((part.getChildCount() > 0) ? (String) part.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Part";}
}
