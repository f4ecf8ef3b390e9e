package com.rentebex.eas.engine.protocol.namespace;

import android.util.Base64;

/**
 * An element holding base64 text; WBXML sends it as the decoded bytes (OPAQUE) where the codec says so.
 */
public abstract class Base64StringElement extends BaseElement {
    protected final String mValue;

    protected Base64StringElement(String value) {
        mValue = value;
    }

    @Override
    public String value() {
        return mValue;
    }

    public static byte[] convertBase64ToByteArray(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }
}
