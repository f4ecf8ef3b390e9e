package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding a boolean, sent as 1 or 0.
 */
public abstract class BooleanElement extends BaseElement {
    protected final boolean mValue;

    protected BooleanElement(boolean value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue ? "1" : "0";
    }

    public int intValue() {
        return mValue ? 1 : 0;
    }
}
