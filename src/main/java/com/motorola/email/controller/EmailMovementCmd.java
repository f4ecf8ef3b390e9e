/*
 * Moves messages to a chosen mailbox in two phases with undo. execute first checks that the target
 * mailbox exists, then records its id in each message's motorola_deferredMailboxKey column; commit
 * copies that key into mailboxKey and clears the marker, and rollback clears only the marker.
 * MovedMessageInfo carries each row's current and pending mailbox between these phases and is also
 * the base of the deletion command's info. restore rebuilds a command from rows whose pending key
 * is neither -1 nor a type-6 mailbox.
 */
package com.motorola.email.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.android.email.FolderProperties;
import com.motorola.email.R;
import com.motorola.email.command.ReversibleCommand;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.EmailStats;

import java.util.ArrayList;

class EmailMovementCmd extends AbstractReversibleEmailCmd<EmailMovementCmd.MovedMessageInfo> {
    
    private static final String TAG = EmailMovementCmd.class.getSimpleName();
    
    static class MovedMessageInfo extends MessageInfo {
        /**
         * Two slots longer than the base projection; the static block copies the base columns and
         * then writes indexes 2 and 3, which the constructor reads by those same positions.
         */
        protected static final String[] PROJECTION_MOVED_MSG_ITEM =
                new String[PROJECTION_MSG_ITEM.length + 2];
        
        static {
            System.arraycopy(PROJECTION_MSG_ITEM, 0,
                    PROJECTION_MOVED_MSG_ITEM, 0, PROJECTION_MSG_ITEM.length);
            PROJECTION_MOVED_MSG_ITEM[2] = "mailboxKey";
            PROJECTION_MOVED_MSG_ITEM[3] = 
                "motorola_deferredMailboxKey";
        }
        
        static MessageInfoInstantiator<MovedMessageInfo> INSTANTIATOR =
                new MessageInfoInstantiator<EmailMovementCmd.MovedMessageInfo>() {
            @Override
            public MovedMessageInfo newInstance(Cursor c) {
                return new MovedMessageInfo(c);
            }

            @Override
            public String[] getMessageProjection() {
                return PROJECTION_MOVED_MSG_ITEM;
            }

            @Override
            public String[] getLatestMsgInConversationProjection() {
                return null;
            }
        };
        
        public MovedMessageInfo(Cursor c) {
            super(c);
            // Columns 2 and 3 match the slots filled in PROJECTION_MOVED_MSG_ITEM; a null pending
            // key leaves mDeferredMailboxKey at 0.
            mMailboxKey = c.getLong(2);
            if (!c.isNull(3)) {
                mDeferredMailboxKey = c.getLong(3);
            }
        }
        final long mMailboxKey;
        /**
         * Not final because execute overwrites it and commit reads it back, so the same instance
         * has to reach both phases.
         */
        long mDeferredMailboxKey;
    }
    
    /**
     * Target mailbox id; restore passes 0 here, and commit then relies on each row's stored
     * pending key, which the constructor reads in.
     */
    private final long mNewMaiboxKey;
    private int mNumMessages;
    
    private EmailMovementCmd(Context context, long newMailboxKey, 
            EmailIterable<MovedMessageInfo> msgInfo) {
        super(context, msgInfo);
        mNewMaiboxKey = newMailboxKey;
    }

    @Override
    public String execute() {
        String message = null;
        // Checking the mailbox first means an unknown id only logs and returns null, without
        // marking any message.
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mNewMaiboxKey);
        
        if (mailbox == null) {
            Log.e(TAG, "Invalid mailbox ID: " + mNewMaiboxKey);
        } else {
            super.execute();
            
            if (mNumMessages == 0) {
                Log.e(TAG, "No messages to move");
            } else {
                FolderProperties folderProperties = FolderProperties.getInstance(mContext);
                String mailboxName = folderProperties.getDisplayName(mailbox);
                // Example: moving 4 messages gives the plural moved text with 4 and the
                // FolderProperties display name of the target.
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
    protected void executeCommandForMessage(MovedMessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        Uri msgUri;
        mNumMessages++;
        msgUri = ContentUris.withAppendedId(Message.CONTENT_URI, mInfo.mId);
        // Kept on the info as well as written to the row, so commit can use it without querying
        // again.
        mInfo.mDeferredMailboxKey = mNewMaiboxKey;
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(msgUri);
        builder.withValue("motorola_deferredMailboxKey",
                mInfo.mDeferredMailboxKey);
        ops.add(builder.build());
    }

    @Override
    protected void commitCommandForMessage(MovedMessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        // Commit writes through the synced URI and clears the marker in the same update, so
        // restore no longer finds the row.
        Uri syncedMsgUri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, mInfo.mId);
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(syncedMsgUri);
        builder.withValue("motorola_deferredMailboxKey", null);
        builder.withValue("mailboxKey", mInfo.mDeferredMailboxKey);
        ops.add(builder.build());
    }

    @Override
    public void rollback() {
        super.rollback();
        EmailStats.getInstance(mContext).addUndoAction(2);
    }
    
    /* Clears the deferred mailbox so that the pending action is not carried out.
     */
    @Override
    protected void rollbackCommandForMessage(MovedMessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        // Same URI as execute; mailboxKey was never changed, so clearing the marker alone undoes
        // the move.
        Uri msgUri = ContentUris.withAppendedId(Message.CONTENT_URI, mInfo.mId);
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(msgUri);
        builder.withValue("motorola_deferredMailboxKey", null);
        ops.add(builder.build());
    }
    
    @Override
    public boolean hasLongExecution() {
        return (mMessageInfo.getNumberOfItems() >=
                (mMessageInfo.isHandlingConversations() ?
                        10 :
                        20));
    }

    @Override
    public boolean hasLongCommit() {
        // Based on the messages actually marked, or the restored row count; for example, 25 moved
        // messages counts as a long commit but not as a long rollback.
        return (mNumMessages >= 20);
    }

    @Override
    public boolean hasLongRollback() {
        return (mNumMessages >= 30);
    }
    
    static EmailMovementCmd getInstanceForMessages(Context context, long newMailboxKey, long[] messageIds) {
        // cached is true so the info objects carrying pending keys are reused by later iterations.
        EmailIterable<MovedMessageInfo> msgInfo = new MessageListIterable<MovedMessageInfo>(
                context, MovedMessageInfo.INSTANTIATOR, messageIds, true);
        
        return new EmailMovementCmd(context, newMailboxKey, msgInfo);
    }
    
    static EmailMovementCmd getInstanceForConversations(Context context, long newMailboxKey, long[] messageIds) {
        EmailIterable<MovedMessageInfo> msgInfo = new ConversationListIterable<MovedMessageInfo>(
                context, MovedMessageInfo.INSTANTIATOR, messageIds, false, false, null, true);
        
        return new EmailMovementCmd(context, newMailboxKey, msgInfo);
    }
    
    static ReversibleCommand restore(Context context) {
        ReversibleCommand cmd = null;
        
        // In SQL a null marker fails both comparisons, so only pending moves outside type-6
        // mailboxes are picked; pending deletions go to EmailDeletionCmd.restore.
        long[] movedMessages = MotorolaController.getInstance(context).getMessageIds(
                "motorola_deferredMailboxKey != -1 AND " +
                    "motorola_deferredMailboxKey NOT IN " +
                    "(SELECT _id FROM Mailbox WHERE type = 6)", null);
        
        if (movedMessages != null) {
            // 0 is passed as the target, while each row's own pending key is read into its info;
            // the count is then set from the array length.
            cmd = EmailMovementCmd.getInstanceForMessages(context, 0, movedMessages);
            ((EmailMovementCmd) cmd).mNumMessages = movedMessages.length;
        }
        
        return cmd;
    }
}
