package com.rentebex.eas.engine.protocol.namespace;

/**
 * An element holding one of a fixed set of codes; subclasses keep one instance per code, so
 * instances compare with ==.
 */
public abstract class EnumerationElement extends BaseElement {
    private final int mCode;
    private final String mDescription;

    protected EnumerationElement(int code, String description) {
        mCode = code;
        mDescription = description;
    }

    public int enumValue() {
        return mCode;
    }

    @Override
    public String description() {
        return mDescription;
    }

    @Override
    public String value() {
        return String.valueOf(mCode);
    }

    @Override
    public String outline() {
        return mDescription == null ? null : mCode + " (" + mDescription + ")";
    }
}
