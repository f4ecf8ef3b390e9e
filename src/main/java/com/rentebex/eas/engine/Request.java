package com.rentebex.eas.engine;

/**
 * A request queued on a sync service for one message.
 */
public abstract class Request {
    public final long mMessageId;

    public Request(long messageId) {
        mMessageId = messageId;
    }
}
