/*
 * Wraps an integer WeightedRank value in the Contacts namespace. The value is built from text or
 * from a kXML element, and it is written into request XML only for protocol version 14.0 and
 * later.
 */
package com.rentebex.eas.engine.protocol.namespace.Contacts;

import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.namespace.BaseElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;

public final class WeightedRankElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "WeightedRank";

    public WeightedRankElement(int v) {
        super(v);
    }

    /**
     * Returns null silently for null input. For text that Integer.parseInt rejects, such as "abc"
     * or "", it prints the text to stderr and then returns null instead of throwing.
     */
    public static WeightedRankElement createInstance(String i) {
        if (i != null) {
            try {
                return new WeightedRankElement(Integer.parseInt(i));
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: " + i);
            }
        }
        return null;
    }

    public static WeightedRankElement createInstance(org.kxml2.kdom.Element element) {
        // An element with no children is passed on as "", which fails parsing, so the result is
        // null.
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace, Namespace[] supportedNamespace, EASVersion version, BaseElement parent) {
        // Below 14.0 the buffer is returned unchanged, so the element is left out of the request
        // entirely.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
            return super.makeupRequestXML(sb, defaultNamespace, supportedNamespace, version, parent);
        } else {
            return sb;
        }
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
