/*
 * Deletes messages in two phases with undo. execute only records a pending target in each
 * message's motorola_deferredMailboxKey column: the account's type-6 mailbox for most messages, or
 * -1 for messages already there or in a type-3 mailbox. commit then applies that target through
 * the synced message URI, deleting rows marked -1 and moving the rest, while rollback clears the
 * column so nothing is applied. Mailbox types and type-6 mailbox ids are cached for the life of
 * one command. restore rebuilds a command from rows still pending a real deletion or a move into a
 * type-6 mailbox.
 */
package com.motorola.email.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.motorola.email.R;
import com.motorola.email.command.ReversibleCommand;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.AttachmentUtilities;
import com.motorola.emailcommon.utility.EmailStats;

import java.util.ArrayList;
import java.util.HashMap;

class EmailDeletionCmd extends AbstractReversibleEmailCmd<EmailDeletionCmd.DeletedMessageInfo> {
    
    private static final String TAG = EmailDeletionCmd.class.getSimpleName();
    
    /**
     * Reuses the moved-message columns and constructor, so mMailboxKey and mDeferredMailboxKey are
     * read exactly as for a move; only its own factory is added.
     */
    protected static class DeletedMessageInfo extends EmailMovementCmd.MovedMessageInfo {
        protected static final String[] PROJECTION_DELETED_MSG_ITEM = PROJECTION_MOVED_MSG_ITEM;
        
        protected static MessageInfoInstantiator<DeletedMessageInfo> INSTANTIATOR =
                new MessageInfoInstantiator<DeletedMessageInfo>() {
            @Override
            public DeletedMessageInfo newInstance(Cursor c) {
                return new DeletedMessageInfo(c);
            }

            @Override
            public String[] getMessageProjection() {
                return PROJECTION_DELETED_MSG_ITEM;
            }

            @Override
            public String[] getLatestMsgInConversationProjection() {
                return null;
            }
        };

        public DeletedMessageInfo(Cursor c) {
            super(c);
        }
    }
    
    /**
     * Per-command caches keyed by mailbox id and account id; a lookup result of -1 is not stored,
     * so it is looked up again for the next message that needs it.
     */
    private final HashMap<Long, Integer> mMailboxTypesCache = new HashMap<Long, Integer>();
    private final HashMap<Long, Long> mTrashMailboxIdsCache = new HashMap<Long, Long>();
    /**
     * Set as soon as any one message is marked for real deletion, so a mixed batch gets the
     * "deleted" undo text with the full count.
     */
    private boolean mReallyDeleted;
    /**
     * Raised once per message in executeCommandForMessage; restore sets it directly from the
     * number of restored rows.
     */
    private int mNumMessages;
    
    private EmailDeletionCmd(Context context, EmailIterable<DeletedMessageInfo> msgInfo) {
        super(context, msgInfo);
    }

    @Override
    public String execute() {
        String message = null;
        super.execute();
        
        // Only executeCommandForMessage raises the count, so it is read after super.execute(); a
        // count of zero makes the method return null.
        if (mNumMessages == 0) {
            Log.e(TAG, "No messages to delete");
        } else {
            // Example: 3 messages with at least one really deleted give the plural deleted text
            // with 3; a single message that was moved gives the single moved text with the trash
            // display name.
            if (mReallyDeleted) {
                message = (mNumMessages == 1) ?
                        mContext.getString(R.string.motorola_undo_one_email_deleted) :
                        mContext.getString(R.string.motorola_undo_emails_deleted, mNumMessages);
            } else {
                String mailboxName = mContext.getString(R.string.mailbox_name_display_trash);
                message = (mNumMessages == 1) ?
                        mContext.getString(R.string.motorola_undo_one_email_moved,
                                mailboxName) :
                        mContext.getString(R.string.motorola_undo_emails_moved,
                                mNumMessages, mailboxName);
            }
        }
        return message;
    }
    
    @Override
    protected void executeCommandForMessage(DeletedMessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        Uri msgUri;
        mNumMessages++;
        msgUri = ContentUris.withAppendedId(Message.CONTENT_URI, mInfo.mId);
        // Looked up even for messages that end up really deleted, because the comparison below
        // needs the id.
        long trashMailboxId = getTrashMailboxId(mInfo.mAccountKey);
        // Messages already in the trash mailbox (or in a mailbox of type 3) are really
        // deleted; all others are moved to the trash mailbox
        if (mInfo.mMailboxKey != trashMailboxId && getMailboxType(mInfo.mMailboxKey) != 3) {
            // Example: a message in mailbox 12 of an account whose type-6 mailbox is 40 gets a
            // pending key of 40 and is moved there at commit.
            mInfo.mDeferredMailboxKey = trashMailboxId;
        } else {
            mReallyDeleted = true;
            mInfo.mDeferredMailboxKey = -1;  // Mark it to really be deleted
        }
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(msgUri);
        // Written through Message.CONTENT_URI rather than the synced URI, so only the pending
        // marker changes now and the message keeps its mailboxKey until commit.
        builder.withValue("motorola_deferredMailboxKey",
                mInfo.mDeferredMailboxKey);
        ops.add(builder.build());
    }
    
    @Override
    protected void commitCommandForMessage(DeletedMessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        // Commit for a Delete or Move command simply means updating the DB to reflect
        // the maibox deletion or move.
        Uri syncedMsgUri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, mInfo.mId);

        // Attachment files are removed for moved messages as well as deleted ones, and right away,
        // while the row changes only wait in ops.
        AttachmentUtilities.deleteAllAttachmentFiles(mContext, mInfo.mAccountKey, mInfo.mId);

        if (mInfo.mDeferredMailboxKey == -1) {  // This message should be deleted
            // Delete the message
            ops.add(ContentProviderOperation.newDelete(syncedMsgUri).build());
        } else {  // This should be moved to a folder
            // Update the message, but clear the deferred action
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newUpdate(syncedMsgUri);
            // Clearing the marker in the same update that sets mailboxKey keeps restore from
            // picking this message up again.
            builder.withValue("motorola_deferredMailboxKey", null);
            builder.withValue("mailboxKey", mInfo.mDeferredMailboxKey);
            ops.add(builder.build());            
        }
    }
    
    @Override
    public void rollback() {
        super.rollback();
        EmailStats.getInstance(mContext).addUndoAction(1);
    }
    
    /* Clears the deferred mailbox so that the pending action is not carried out.
     */
    @Override
    protected void rollbackCommandForMessage(DeletedMessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        // Same URI as execute; since mailboxKey was never changed, clearing the marker alone
        // undoes the deletion or move.
        Uri msgUri = ContentUris.withAppendedId(Message.CONTENT_URI, mInfo.mId);
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(msgUri);
        builder.withValue("motorola_deferredMailboxKey", null);
        ops.add(builder.build());
    }
    
    /**
     * The cached Integer is widened to long on return; a -1 from Mailbox.getMailboxType is
     * returned but not cached.
     */
    private long getMailboxType(long mailboxId) {
        Integer mailboxType = mMailboxTypesCache.get(mailboxId);
        if (mailboxType == null) {
            mailboxType = Mailbox.getMailboxType(mContext, mailboxId);
            if (mailboxType.intValue() != -1) {
                mMailboxTypesCache.put(mailboxId, mailboxType);
            }
        }
        return mailboxType;
    }
    
    /**
     * Finds or creates the account's type-6 mailbox on the first message of each account, then
     * reuses the cached id for that account.
     */
    private long getTrashMailboxId(long accountId) {
        Long trashMailboxId = mTrashMailboxIdsCache.get(accountId);
        if (trashMailboxId == null) {
            trashMailboxId = mGoogleEmailController.findOrCreateMailboxOfType(
                    accountId, 6);
            if (trashMailboxId.longValue() != -1L) {
                mTrashMailboxIdsCache.put(accountId, trashMailboxId);
            }
        }
        return trashMailboxId;
    }

    @Override
    public boolean hasLongExecution() {
        // Example: 15 messages counts as short (below 20), but 15 conversations counts as long (10
        // or more).
        return (mMessageInfo.getNumberOfItems() >= (mMessageInfo.isHandlingConversations() ? 10 : 20));
    }

    @Override
    public boolean hasLongCommit() {
        // Uses the number of messages actually marked rather than the requested ids, so ids with
        // no row do not count.
        return (mNumMessages >= 20);
    }

    @Override
    public boolean hasLongRollback() {
        return (mNumMessages >= 30);
    }
    
    static EmailDeletionCmd getInstanceForMessages(Context context, long[] messageIds) {
        // cached is true so the same info objects, with the pending keys set during execute, are
        // returned by any later iteration.
        EmailIterable<DeletedMessageInfo> msgInfo = new MessageListIterable<DeletedMessageInfo>(
                context, DeletedMessageInfo.INSTANTIATOR, messageIds, true);
        
        return new EmailDeletionCmd(context, msgInfo);
    }
    
    static EmailDeletionCmd getInstanceForConversations(Context context, long[] messageIds) {
        EmailIterable<DeletedMessageInfo> msgInfo = new ConversationListIterable<DeletedMessageInfo>(
                context, DeletedMessageInfo.INSTANTIATOR, messageIds, false, false, null, true);
        
        return new EmailDeletionCmd(context, msgInfo);
    }
    
    static ReversibleCommand restore(Context context) {
        ReversibleCommand cmd = null;
        
        // Selects rows pending real deletion (-1) or a move into any type-6 mailbox;
        // EmailMovementCmd.restore takes the other non-null markers, and rows with a null marker
        // match neither query.
        long[] deletedMessages = MotorolaController.getInstance(context).getMessageIds(
            "motorola_deferredMailboxKey == -1 OR " +
                    "motorola_deferredMailboxKey IN " +
                    "(SELECT _id FROM Mailbox WHERE type = 6)", null);
        
        // A null id array leaves cmd null; otherwise the count comes from the array length so the
        // commit and rollback thresholds reflect the restored rows.
        if (deletedMessages != null) {
            cmd = EmailDeletionCmd.getInstanceForMessages(context, deletedMessages);
            ((EmailDeletionCmd) cmd).mNumMessages = deletedMessages.length;
        }
        
        return cmd;
    }
}
