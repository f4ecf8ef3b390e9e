/*
 * Base for text elements: the value is stored as given, null included, and value() returns it.
 */
package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding text.
 */
public abstract class StringElement extends BaseElement {
    protected final String mValue;

    protected StringElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }
}
