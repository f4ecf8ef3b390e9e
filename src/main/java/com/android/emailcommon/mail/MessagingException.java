package com.android.emailcommon.mail;

/**
 * A failure of a mail operation. The type code tells callers (and the error strings) what went
 * wrong; codes reported by the Exchange engine are mapped to these types.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int UNSPECIFIED_EXCEPTION = 0;
    public static final int IOERROR = 1;
    public static final int TLS_REQUIRED = 2;
    public static final int AUTH_REQUIRED = 3;
    public static final int GENERAL_SECURITY = 4;
    public static final int AUTHENTICATION_FAILED = 5;
    public static final int SECURITY_POLICIES_REQUIRED = 7;
    public static final int PROTOCOL_VERSION_UNSUPPORTED = 9;
    public static final int ACCESS_DENIED = 14;
    public static final int ATTACHMENT_NOT_FOUND = 15;
    public static final int CLIENT_CERTIFICATE_ERROR = 17;
    public static final int MAILBOX_QUOTA_EXCEEDED = 50;
    public static final int REQUEST_ENTITY_TOO_LARGE = 51;

    protected int mExceptionType;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message, null);
    }

    public MessagingException(String message, Throwable throwable) {
        this(UNSPECIFIED_EXCEPTION, message, throwable);
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null, null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    /**
     * Maps a status of the Exchange engine (its negative client codes, HTTP statuses) to a type
     * code. 0 means the status has no direct mapping.
     */
    public static int convertRentebexToNativeCode(int statusCode) {
        switch (statusCode) {
            case -1: case -2: case -3: case -12: case -13: case -14: case -15: case -16:
                return IOERROR;
            case -4:
                return GENERAL_SECURITY;
            case -5:
                return PROTOCOL_VERSION_UNSUPPORTED;
            case -7: case -8: case 449:
                return SECURITY_POLICIES_REQUIRED;
            case 401:
                return AUTHENTICATION_FAILED;
            case 413:
                return REQUEST_ENTITY_TOO_LARGE;
            case 507:
                return MAILBOX_QUOTA_EXCEEDED;
            default:
                return UNSPECIFIED_EXCEPTION;
        }
    }

    /**
     * Builds the exception for an engine status reported for a command; the message keeps the
     * raw status and the command type.
     */
    public static MessagingException createRentebexStatusCode(int statusCode, int commandType) {
        return new MessagingException(convertRentebexToNativeCode(statusCode),
                "status " + statusCode + " for command " + commandType);
    }
}
