/*
 * A base listener for the controller's callbacks. Every method has an empty body, so a subclass
 * overrides only the events it cares about and ignores the rest. Most operations report a started,
 * finished (or completed) and failed event, covering folder listing, mailbox sync, loading a
 * message for view, checking mail, sending pending messages and loading attachments.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;

import java.util.ArrayList;

/** Callbacks of MessagingController; each does nothing unless overridden. */
public class MessagingListener {
    public void listFoldersStarted(long accountId) { }
    public void listFoldersFailed(long accountId, Exception message) { }
    public void listFoldersFinished(long accountId) { }
    public void synchronizeMailboxStarted(long accountId, long mailboxId) { }
    /**
     * On success the listener gets the mailbox's message total, the count of new messages and the
     * ids of the added messages.
     */
    public void synchronizeMailboxFinished(long accountId, long mailboxId,
            int totalMessagesInMailbox, int numNewMessages, ArrayList<Long> addedMessages) { }
    public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) { }
    public void loadMessageForViewStarted(long messageId) { }
    public void loadMessageForViewFinished(long messageId) { }
    public void loadMessageForViewFailed(long messageId, String message) { }
    /**
     * The three checkMail callbacks all take the same tag argument, so a listener can match a
     * finish or failure with its start.
     */
    public void checkMailStarted(Context context, long accountId, long tag) { }
    public void checkMailFinished(Context context, long accountId, long inboxId, long tag) { }
    public void checkMailFailed(long accountId, Exception e, long tag) { }
    public void sendPendingMessagesStarted(long accountId, long messageId) { }
    public void sendPendingMessagesCompleted(long accountId) { }
    public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) { }
    /**
     * The requiresDownload flag tells whether the attachment must still be fetched.
     */
    public void loadAttachmentStarted(long accountId, long messageId, long attachmentId,
            boolean requiresDownload) { }
    public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) { }
    /**
     * The background flag is passed through unchanged, so a listener can tell a background load's
     * failure from one it started itself.
     */
    public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
            MessagingException me, boolean background) { }
}
