package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding binary data as the bytes of its base64 text.
 */
public abstract class BLOBElement extends BaseElement {
    protected final byte[] mValue;

    protected BLOBElement(byte[] value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue == null ? null : new String(mValue);
    }

    public byte[] bytes() {
        return mValue;
    }
}
