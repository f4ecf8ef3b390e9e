/*
 * A MessagingException that always carries the AUTHENTICATION_FAILED type code; the two
 * constructors differ only in whether a cause is kept.
 */
package com.android.emailcommon.mail;

public class AuthenticationFailedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    public AuthenticationFailedException(String message) {
        super(AUTHENTICATION_FAILED, message);
    }

    public AuthenticationFailedException(String message, Throwable throwable) {
        super(AUTHENTICATION_FAILED, message, throwable);
    }
}
