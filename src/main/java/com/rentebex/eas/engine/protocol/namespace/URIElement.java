/*
 * Base for URI elements: the text is stored unchecked, null included, and value() returns it.
 */
package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding a URI.
 */
public abstract class URIElement extends BaseElement {
    protected final String mValue;

    protected URIElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }
}
