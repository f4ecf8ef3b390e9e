package com.rentebex.eas.engine;

/**
 * Moves a message to another mailbox on the server.
 */
public class MessageMoveRequest extends Request {
    public final long mMailboxId;

    public MessageMoveRequest(long messageId, long mailboxId) {
        super(messageId);
        mMailboxId = mailboxId;
    }

}
