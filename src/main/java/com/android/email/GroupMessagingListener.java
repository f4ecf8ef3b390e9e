/*
 * Fans each messaging callback out to every registered listener, so the controller can hold one
 * listener object while any number of screens listen. Listeners sit in a copy-on-write set: each
 * dispatch loop walks a snapshot taken when it begins, in the order listeners were added, and
 * adding or removing a listener mid-dispatch does not disturb it. Every override forwards its
 * arguments unchanged. None catches exceptions, so a listener that throws stops delivery to the
 * listeners after it and the exception reaches the caller of the callback.
 */
package com.android.email;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/** Passes each callback on to every listener added. */
public class GroupMessagingListener extends MessagingListener {
    /**
     * Each add or remove copies the backing array, while iteration needs no lock. A listener equal
     * to one already present is held only once.
     */
    private final CopyOnWriteArraySet<MessagingListener> mListeners =
            new CopyOnWriteArraySet<MessagingListener>();

    /**
     * Adding a listener that is already present leaves the set unchanged, so it is still called
     * once per event.
     */
    public void addListener(MessagingListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void listFoldersStarted(long accountId) {
        // A listener added while this loop runs gets no call from it. A listener removed mid-loop
        // may still get this call, because the loop iterates the snapshot taken when it started.
        for (MessagingListener l : mListeners) l.listFoldersStarted(accountId);
    }

    @Override
    public void listFoldersFailed(long accountId, Exception message) {
        for (MessagingListener l : mListeners) l.listFoldersFailed(accountId, message);
    }

    @Override
    public void listFoldersFinished(long accountId) {
        for (MessagingListener l : mListeners) l.listFoldersFinished(accountId);
    }

    @Override
    public void synchronizeMailboxStarted(long accountId, long mailboxId) {
        for (MessagingListener l : mListeners) l.synchronizeMailboxStarted(accountId, mailboxId);
    }

    @Override
    public void synchronizeMailboxFinished(long accountId, long mailboxId,
            int totalMessagesInMailbox, int numNewMessages, ArrayList<Long> addedMessages) {
        for (MessagingListener l : mListeners) {
            // The same addedMessages list object is handed to each listener in turn, so a listener
            // that modifies it changes what the later listeners see.
            l.synchronizeMailboxFinished(accountId, mailboxId, totalMessagesInMailbox,
                    numNewMessages, addedMessages);
        }
    }

    @Override
    public void synchronizeMailboxFailed(long accountId, long mailboxId, Exception e) {
        for (MessagingListener l : mListeners) l.synchronizeMailboxFailed(accountId, mailboxId, e);
    }

    @Override
    public void loadMessageForViewStarted(long messageId) {
        for (MessagingListener l : mListeners) l.loadMessageForViewStarted(messageId);
    }

    @Override
    public void loadMessageForViewFinished(long messageId) {
        for (MessagingListener l : mListeners) l.loadMessageForViewFinished(messageId);
    }

    @Override
    public void loadMessageForViewFailed(long messageId, String message) {
        for (MessagingListener l : mListeners) l.loadMessageForViewFailed(messageId, message);
    }

    @Override
    public void checkMailStarted(Context context, long accountId, long tag) {
        for (MessagingListener l : mListeners) l.checkMailStarted(context, accountId, tag);
    }

    @Override
    public void checkMailFinished(Context context, long accountId, long inboxId, long tag) {
        // The context is forwarded as given; this class keeps no context of its own.
        for (MessagingListener l : mListeners) l.checkMailFinished(context, accountId, inboxId, tag);
    }

    @Override
    public void checkMailFailed(long accountId, Exception e, long tag) {
        // The tag passes through unchanged, so listeners can match this failure with the
        // checkMailStarted call that carried the same tag.
        for (MessagingListener l : mListeners) l.checkMailFailed(accountId, e, tag);
    }

    @Override
    public void sendPendingMessagesStarted(long accountId, long messageId) {
        for (MessagingListener l : mListeners) l.sendPendingMessagesStarted(accountId, messageId);
    }

    @Override
    public void sendPendingMessagesCompleted(long accountId) {
        for (MessagingListener l : mListeners) l.sendPendingMessagesCompleted(accountId);
    }

    @Override
    public void sendPendingMessagesFailed(long accountId, long messageId, Exception reason) {
        for (MessagingListener l : mListeners) {
            l.sendPendingMessagesFailed(accountId, messageId, reason);
        }
    }

    @Override
    public void loadAttachmentStarted(long accountId, long messageId, long attachmentId,
            boolean requiresDownload) {
        for (MessagingListener l : mListeners) {
            l.loadAttachmentStarted(accountId, messageId, attachmentId, requiresDownload);
        }
    }

    @Override
    public void loadAttachmentFinished(long accountId, long messageId, long attachmentId) {
        for (MessagingListener l : mListeners) {
            l.loadAttachmentFinished(accountId, messageId, attachmentId);
        }
    }

    @Override
    public void loadAttachmentFailed(long accountId, long messageId, long attachmentId,
            MessagingException me, boolean background) {
        for (MessagingListener l : mListeners) {
            // The background flag is only forwarded; each listener decides what it means for
            // reporting.
            l.loadAttachmentFailed(accountId, messageId, attachmentId, me, background);
        }
    }
}
