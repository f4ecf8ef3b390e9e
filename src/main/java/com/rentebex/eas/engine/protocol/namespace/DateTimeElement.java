package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding a date-time in ISO text form, as sent; may hold null.
 */
public abstract class DateTimeElement extends BaseElement {
    protected final String mValue;

    protected DateTimeElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }
}
