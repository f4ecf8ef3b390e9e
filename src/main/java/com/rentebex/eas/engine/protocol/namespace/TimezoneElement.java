package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding a time zone as the base64 text of its binary structure.
 */
public abstract class TimezoneElement extends BaseElement {
    protected final String mValue;

    protected TimezoneElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }
}
