package com.motorola.android.encryption;

/**
 * Stand-in for the device platform's app-encryption error (not available off the device).
 */
public class EncryptionException extends Exception {
    private final int mCode;

    public EncryptionException(String message, int code) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
