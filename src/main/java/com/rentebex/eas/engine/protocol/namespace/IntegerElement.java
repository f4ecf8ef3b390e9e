/*
 * Base for elements that carry an int; value() renders it in decimal, so 0 gives "0" and -5 gives
 * "-5".
 */
package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding an integer.
 */
public abstract class IntegerElement extends BaseElement {
    protected final int mValue;

    protected IntegerElement(int value) {
        mValue = value;
    }

    @Override
    public String value() {
        return String.valueOf(mValue);
    }
}
