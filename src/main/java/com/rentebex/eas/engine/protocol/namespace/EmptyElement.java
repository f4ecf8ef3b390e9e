package com.rentebex.eas.engine.protocol.namespace;

import com.rentebex.eas.engine.protocol.EASVersion;

/**
 * An element whose presence is its value; written as an empty tag.
 */
public abstract class EmptyElement extends BaseElement {
    protected EmptyElement() {
    }

    /** Present means true. */
    @Override
    public String value() {
        return "true";
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer sb, Namespace defaultNamespace,
            Namespace[] declaredNamespaces, EASVersion version, BaseElement parent) {
        startTag(sb, defaultNamespace, declaredNamespaces);
        return sb.insert(sb.length() - 1, '/');
    }
}
