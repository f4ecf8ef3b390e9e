package com.android.emailcommon.provider;

/**
 * Thrown when the email provider gives no cursor, as when it is being replaced or has failed.
 */
public class ProviderUnavailableException extends RuntimeException {
    public ProviderUnavailableException() {
        super();
    }

    public ProviderUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
