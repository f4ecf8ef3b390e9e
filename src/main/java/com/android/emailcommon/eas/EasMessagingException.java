package com.android.emailcommon.eas;

import com.android.emailcommon.mail.MessagingException;

/**
 * Exception carrying an Exchange status code and the type of the command that failed.
 */
public final class EasMessagingException extends MessagingException {
    /**
     * Changing this value stops instances serialized with the current value from deserializing.
     */
    private static final long serialVersionUID = -1959530591555351821L;
    private final int mStatusCode;
    private final int mCommandType;

    /**
     * Creates an EasMessagingException.
     * @param message Exception Message
     * @param statusCode status code of the failure
     * @param commandType type of the failed command
     */
    public EasMessagingException(final String message, final int statusCode, final int commandType) {
        // Only the message goes to the superclass; the status code and command type are kept only
        // in this class.
        super (message);
        mCommandType = commandType;
        mStatusCode = statusCode;
    }
}
