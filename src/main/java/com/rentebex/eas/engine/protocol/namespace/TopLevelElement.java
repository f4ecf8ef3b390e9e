package com.rentebex.eas.engine.protocol.namespace;

import com.rentebex.eas.engine.protocol.EASVersion;

/**
 * The root element of a request or response.
 */
public abstract class TopLevelElement extends ContainerElement {

    /** Namespaces declared with a prefix on the root tag; may be null. */
    public abstract Namespace[] declaredNamespaces();

    /** Writes the whole request, the root carrying the namespace declarations. */
    public StringBuffer makeupRequestXML(StringBuffer sb, EASVersion version) {
        Namespace ns = targetNamespace();
        Namespace[] declared = declaredNamespaces();
        StringBuffer root = new StringBuffer();
        root.append(" xmlns=\"").append(ns.uri()).append('"');
        if (declared != null) {
            for (Namespace d : declared) {
                root.append(" xmlns:").append(d.prefix()).append("=\"").append(d.uri()).append('"');
            }
        }
        int start = sb.length();
        StringBuffer out = makeupRequestXML(sb, ns, declared, version, null);
        if (out.length() > start) {
            out.insert(start + 1 + tagName().length(), root);
        }
        return out;
    }
}
