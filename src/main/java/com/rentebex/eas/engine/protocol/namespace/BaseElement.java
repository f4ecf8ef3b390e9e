package com.rentebex.eas.engine.protocol.namespace;

import com.rentebex.eas.engine.protocol.EASVersion;

/**
 * Root of all EAS elements. A request tree is written out as XML text by makeupRequestXML; a
 * response element is built by each subclass from a kdom element.
 */
public abstract class BaseElement {
    /** Nesting level in the tree, for toString indentation. */
    protected int mDepth;

    protected abstract Namespace targetNamespace();

    protected abstract String tagName();

    /** The text value of this element. */
    protected abstract String value();

    protected String description() {
        return null;
    }

    /** Text shown in logs instead of the value; null shows the value. */
    public String outline() {
        return null;
    }

    void setDepth(int depth) {
        mDepth = depth;
    }

    /** Tag name, prefixed unless the element is in the default namespace. */
    public String fullName(Namespace defaultNamespace) {
        Namespace ns = targetNamespace();
        return (ns == defaultNamespace || ns == null) ? tagName() : ns.prefix() + ":" + tagName();
    }

    /**
     * Writes the start tag. A namespace that is neither the default nor declared at the top is
     * declared on the tag itself.
     */
    protected StringBuffer startTag(StringBuffer sb, Namespace defaultNamespace, Namespace[] declared) {
        sb.append('<').append(fullName(defaultNamespace));
        Namespace ns = targetNamespace();
        if (ns != null && ns != defaultNamespace && !contains(declared, ns)) {
            sb.append(" xmlns:").append(ns.prefix()).append("=\"").append(ns.uri()).append('"');
        }
        return sb.append('>');
    }

    protected StringBuffer endTag(StringBuffer sb, Namespace defaultNamespace) {
        return sb.append("</").append(fullName(defaultNamespace)).append('>');
    }

    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        startTag(sb, defaultNamespace, declaredNamespaces);
        String v = value();
        if (v != null) sb.append(escape(v));
        return endTag(sb, defaultNamespace);
    }

    static boolean contains(Namespace[] list, Namespace ns) {
        if (list != null) {
            for (Namespace n : list) {
                if (n == ns) return true;
            }
        }
        return false;
    }

    protected static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    protected StringBuilder indent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mDepth; i++) sb.append("   ");
        return sb;
    }

    @Override
    public String toString() {
        String o = outline();
        return indent().append(tagName()).append(": ").append(o != null ? o : value()).toString();
    }
}
