package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding a date-time in the compact form (yyyyMMddTHHmmssZ), as sent.
 */
public abstract class FileTimeElement extends BaseElement {
    protected final String mValue;

    protected FileTimeElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }
}
