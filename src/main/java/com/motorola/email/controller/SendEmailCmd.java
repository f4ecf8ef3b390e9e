/*
 * Implements an undoable send of a stored message. execute moves the message to its account's
 * outbox with motorola flag 8 marking it pending, commit clears that bit and requests sending, and
 * rollback returns it to drafts for editing. Reply/forward state moves both ways: execute copies
 * the referenced message's 0x40000/0x80000 bits into motorola bits 2/4 and sets one bit on the
 * reference, and cancelSendMessage restores them. Both messages are cached in fields after first
 * load, and a static weak reference lets cancelCommandForMessageId disable the last executed
 * command.
 */
package com.motorola.email.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.android.email.Controller;
import com.android.email.activity.MessageCompose;
import com.android.email.service.MailService;
import com.motorola.email.R;
import com.motorola.email.command.ReversibleCommand;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.EmailStats;

import java.lang.ref.WeakReference;

class SendEmailCmd implements ReversibleCommand {
    private final long mMessageId;
    private final Context mContext;
    private final MotorolaController mController;
    private final Controller mGoogleEmailController;
    /**
     * Cached by restoreMessage and changed in place by execute, commit and cancelSendMessage, so
     * each later update builds on the flag values written by the step before.
     */
    private Message mMessage;
    private Message mOriginalMsg;
    /**
     * Set through cancelCommandForMessageId, possibly from another thread; once true, commit and
     * rollback return without touching the database.
     */
    private volatile boolean mCanceled;

    // Keeps track of the last instance created. It is held through a weak reference so that
    // it can still be released from memory; the GC may already have collected it by the time
    // it is looked up.
    private static volatile WeakReference<SendEmailCmd> sLastInstance =
            new WeakReference<SendEmailCmd>(null);

    SendEmailCmd(Context context, long messageId) {
        mContext = context;
        mMessageId = messageId;
        mController = MotorolaController.getInstance(context);
        mGoogleEmailController = Controller.getInstance(context);
    }

    @Override
    public String execute() {
        // Recorded before the message is loaded, so even a command whose message is gone can still
        // be found by id and canceled.
        sLastInstance = new WeakReference<SendEmailCmd>(this);

        final Message message = restoreMessage();
        // Nothing is written and no undo text is returned when the message row no longer exists.
        if (message == null) return null;

        // 10000 is the outbox mailbox type
        long outboxId =
                mGoogleEmailController.findOrCreateMailboxOfType(message.mAccountKey,
                        10000);

        // Fetch the original message by the message reference
        Message originalMsg = restoreOriginalMessage();
        // If the original carries both 0x40000 and 0x80000, both bits are kept and the value is
        // 6.
        long replyFwdStatusFlags = 0;
        if (originalMsg != null) {
            if ((originalMsg.mFlags & 0x40000) != 0) {
                replyFwdStatusFlags |= 2L;
            }
            if ((originalMsg.mFlags & 0x80000) != 0) {
                replyFwdStatusFlags |= 4L;
            }
        }

        Uri uri = ContentUris.withAppendedId(Message.CONTENT_URI, mMessageId);
        ContentValues values = new ContentValues();
        // Changed in memory as well as written, so the cached message matches the row that commit
        // and rollback later filter on.
        message.mMailboxKey = outboxId;
        values.put("mailboxKey", message.mMailboxKey);
        // Bit 8 marks the message as pending; the where clauses in commit, rollback and restore
        // match only outbox rows that still have it.
        message.mMotorolaFlags |= 8;
        // The 0x6f8000 group and any old 2 and 4 bits are cleared first, so after the OR only the
        // bits just computed from the referenced message remain.
        message.mMotorolaFlags &= ~0x6f8000;
        message.mMotorolaFlags &= ~2;
        message.mMotorolaFlags &= ~4;
        message.mMotorolaFlags |= replyFwdStatusFlags;
        values.put("motorola_flags", message.mMotorolaFlags);
        ContentResolver resolver = mContext.getContentResolver();
        resolver.update(uri, values, null, null);
        // The referenced message gains 0x40000 when bit 1 of this message's flags is set,
        // otherwise 0x80000; its other flags are kept because the new bit is OR-ed into the value
        // read earlier.
        if (originalMsg != null) {
            boolean answered = (message.mFlags & 1) != 0;
            int flags = answered ? 0x40000 : 0x80000;
            uri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, originalMsg.mId);
            values.clear();
            values.put("flags", originalMsg.mFlags | flags);
            resolver.update(uri, values, null, null);
        }
        // Motorola bit 1, or no available connection, selects the text about the message moving to
        // the outbox; otherwise the text says it is being sent.
        boolean scheduledBeforeNetworkAvailable =
                (message.mMotorolaFlags & 1) != 0;
        int stringId =
                scheduledBeforeNetworkAvailable || !mController.isConnectionAvailable()
                        ? R.string.motorola_undo_email_moved_outbox
                        : R.string.motorola_undo_email_sending;
        return mContext.getString(stringId);
    }

    @Override
    public void commit() {
        if (mCanceled) return;
        Message message = restoreMessage();
        if (message == null) return;

        ContentResolver cr = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // Matches the row only while it is still in its account's outbox and still carries bit 8,
        // so a message already moved back by rollback is left alone.
        String where =
                "_id = ? AND mailboxKey IN (SELECT _id FROM Mailbox WHERE Message.accountKey = accountKey AND type = 10000) AND motorola_flags & 8";
        String[] args = {
                Long.toString(message.mId)
        };
        message.mMotorolaFlags &= ~8;
        values.put("motorola_flags", message.mMotorolaFlags);
        // Sending starts only when exactly one row changed, which keeps a second commit from
        // sending the message again.
        boolean flaged = cr.update(Message.CONTENT_URI, values, where, args) == 1;
        if (flaged) {
            Message originalMsg = restoreOriginalMessage();
            if (originalMsg != null) {
                // The account's pending actions are processed only when the message references
                // another message.
                mController.processPendingActions(message.mAccountKey);
            }
            MailService.actionSendPendingMail(mContext, message.mAccountKey);
        }
    }

    @Override
    public void rollback() {
        if (mCanceled) return;
        Message message = restoreMessage();
        if (message == null) return;

        String where =
                "_id = ? AND mailboxKey IN (SELECT _id FROM Mailbox WHERE Message.accountKey = accountKey AND type = 10000) AND motorola_flags & 8";

        String[] args = {
                Long.toString(message.mId)
        };

        // Uses the same outbox-and-bit-8 filter as commit, so rollback only acts on a message that
        // has not yet been committed.
        boolean cancelled =
                cancelSendMessage(mContext, message, restoreOriginalMessage(),
                        where, args);
        if (cancelled) {
            // The undo is recorded and the composer reopened only after the move back to drafts
            // actually changed one row.
            EmailStats.getInstance(mContext).addUndoAction(0);
            MessageCompose.actionEditDraft(mContext, message.mId);
        }
    }

    /**
     * Moves the message matched by the caller's where/args to drafts and clears bit 8 in one
     * update, returning false unless exactly one row changed, in which case the reference is
     * untouched. On success the reference's 0x40000 and 0x80000 bits are rebuilt from motorola
     * bits 2 and 4 saved by execute: a value of 6 sets both, 0 clears both.
     */
    static boolean cancelSendMessage(Context context, Message message,
            Message originalMsg, String where, String[] args) {
        MotorolaController motorolaController = MotorolaController.getInstance(context);
        Controller controller = Controller.getInstance(context);

        // 3 is the drafts mailbox type
        long drafts = controller.findOrCreateMailboxOfType(message.mAccountKey,
                3);

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        message.mMotorolaFlags &=
                ~8;
        values.put("motorola_flags", message.mMotorolaFlags);
        values.put("mailboxKey", drafts);
        boolean updated = cr.update(Message.CONTENT_URI, values, where, args) == 1;
        if (!updated) {
            return false;
        }
        if (originalMsg != null) {
            Uri uri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, originalMsg.mId);
            originalMsg.mFlags &= ~0x40000;
            originalMsg.mFlags &= ~0x80000;
            if ((message.mMotorolaFlags & 2) != 0) {
                originalMsg.mFlags |= 0x40000;
            }
            if ((message.mMotorolaFlags & 4) != 0) {
                originalMsg.mFlags |= 0x80000;
            }
            values.clear();
            values.put("flags", originalMsg.mFlags);
            cr.update(uri, values, null, null);
            motorolaController.processPendingActions(message.mAccountKey);
        }
        return true;
    }

    @Override
    public boolean hasLongExecution() {
        return false;
    }

    @Override
    public boolean hasLongCommit() {
        return false;
    }

    @Override
    public boolean hasLongRollback() {
        return false;
    }

    /**
     * Only a non-null result is cached, so a missing message is queried again on the next call.
     */
    private Message restoreMessage() {
        if (mMessage == null) {
            mMessage = Message.restoreMessageWithId(mContext, mMessageId);
        }
        return mMessage;
    }

    /**
     * Like restoreMessage, a null original is not stored and is looked up again on each call.
     */
    private Message restoreOriginalMessage() {
        return mOriginalMsg != null ? mOriginalMsg : (mOriginalMsg =
                Message.restoreOriginalMessage(mContext, mMessageId));
    }

    /**
     * Only the most recently executed command can be canceled; null comes back if it was
     * collected, belongs to another message or is already canceled.
     */
    static SendEmailCmd cancelCommandForMessageId(long messageId) {
        final SendEmailCmd sendCmd = sLastInstance.get();
        if (sendCmd == null || sendCmd.mMessageId != messageId || sendCmd.mCanceled) {
            return null;
        }
        sendCmd.mCanceled = true;
        return sendCmd;
    }

    /**
     * Restore a SendEmailCmd for a message still pending in the outbox. If there is more
     * than one message like that, there is no guarantee which one is going to be restored.
     */
    static ReversibleCommand restore(Context context) {
        MotorolaController mController = MotorolaController.getInstance(context);
        long[] ids =
                mController
                        .getMessageIds(
                                "mailboxKey IN (SELECT _id FROM Mailbox WHERE Message.accountKey = accountKey AND type = 10000) AND motorola_flags & 8",
                                null);
        // The new command has not executed, so its messages are loaded on first use by commit or
        // rollback.
        return ids != null ? new SendEmailCmd(context, ids[0]) : null;
    }
}
