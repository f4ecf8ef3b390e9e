package com.motorola.android.encryption;

/**
 * Stand-in for the device platform's app-encryption key error (not available off the device):
 * the app's key is not ready.
 */
public class EncryptionKeyException extends Exception {
    public EncryptionKeyException(String message) {
        super(message);
    }
}
