package com.rentebex.eas.engine.protocol.namespace.ItemOperations;

import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <p> TotalElement:</p>
 *      <ol>
 *          <li>DTD, s:Total {@code ItemOperations:Total = element Total { int_type }}
 *              <br/><ol>
 *                  <li/>In a {@code Fetch} response, the total number of parts in the response is specified.
 *              </ol>
 *          <li/>This element MUST NOT appear with {@link PartElement}.
 *          <li/>This element MUST appear with {@link DataElement}.
 *      </ol>
 */
public final class TotalElement extends IntegerElement implements TargetNamespace {

    public TotalElement(int total) {
        super(total);
    }

    /**
     * Null or non-integer text logs to stderr and returns null. "3" gives a total of 3, while ""
     * or "3.0" give null.
     */
    private static TotalElement createInstance(String total) {
        if (total != null)
        try {
            return new TotalElement(Integer.parseInt(total));
        } catch (NumberFormatException ignored) {
            System.err.println("Invalid Total: "+total);
        }
        return null;
    }

    public static TotalElement createInstance(Element total) {
        // The first child must be the text node. A Total with no children becomes "" and so yields
        // null.
        return createInstance((total.getChildCount() > 0) ? (String) total.getChild(0) : "");
    }

    @Override
    public Namespace targetNamespace() {return TARGET_NAMESPACE;}
    @Override
    public String tagName() {return "Total";}
}
