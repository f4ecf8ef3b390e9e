package com.motorola.emailcommon.mail;

import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.emailcommon.provider.Mailbox;

/**
 * Adds an account-aware form of getMessages and a sync key query to the base folder.
 */
public abstract class Folder extends com.android.emailcommon.mail.Folder {

    /**
     * Subclass implementation should support both get messages APIs.
     * The default implementation ignores the account and mailbox and delegates
     * to {@code getMessages(start, end, listener)}.
     *
     * @param start The starting position, indexed from 1 to messageCount
     * @param end The ending position, indexed from 1 to messageCount
     * @param listener An optional listener callback, to provide results with high latency
     * @param accountId The account the messages belong to
     * @param messageBox The mailbox the messages belong to
     * @return The fetched messages
     * @throws MessagingException
     */
    public Message[] getMessages(int start, int end,
            com.android.emailcommon.mail.Folder.MessageRetrievalListener listener, long accountId,
            Mailbox messageBox) throws MessagingException {
        // The account id and mailbox are dropped here. A subclass that needs them must override
        // this method.
        return getMessages(start, end, listener);
    }

    /**
     * Subclass implementation should give the Sync Key.
     * @return Sync Key
     * @throws MessagingException if not implemented
     */
    public String getSyncKey() throws MessagingException {
        // Subclasses that have no sync key inherit this failure, so callers must handle
        // MessagingException.
        throw new MessagingException("Not implemented");
    }
}
