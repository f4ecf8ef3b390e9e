/*
 * Base for commands that apply one change to a set of messages. executeButDontSync walks the
 * message iterable and lets the subclass add content provider operations for each message. It then
 * applies them as one batch to the email provider. triggerSync then asks the controller to process
 * pending actions once per account seen. The account set is filled only while iterating, so
 * triggerSync must run after executeButDontSync. MessageInfo holds a message id and account key
 * read from a cursor, and its instantiator tells iterables which columns to query.
 */
package com.motorola.email.controller;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.email.Controller;
import com.motorola.email.command.Command;

import java.util.ArrayList;
import java.util.HashSet;

abstract class AbstractEmailCmd<T extends AbstractEmailCmd.MessageInfo> implements Command {
    protected final Context mContext;
    protected final MotorolaController mController;
    protected final Controller mGoogleEmailController;
    protected final EmailIterable<T> mMessageInfo;
    /**
     * Distinct account keys of the processed messages; the set keeps each account once, so many
     * messages in one account cause a single pending-actions call.
     */
    protected final HashSet<Long> mAccounts = new HashSet<Long>();

    protected AbstractEmailCmd(Context context, EmailIterable<T> messageInfo) {
        mContext = context;
        mController = MotorolaController.getInstance(mContext);
        mGoogleEmailController = Controller.getInstance(context);
        mMessageInfo = messageInfo;
    }

    @Override
    public String execute() {
        executeButDontSync();
        triggerSync();
        // The command result is null even when the batch failed, because applyBatch only logs
        // errors.
        return null;
    }

    protected void executeButDontSync() {
       final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
       for (T info : mMessageInfo) {
           mAccounts.add(info.mAccountKey);
           executeCommandForMessage(info, ops);
       }
       applyBatch(ops);
    }

    /**
     * Subclasses add to ops rather than applying anything, so all messages reach the provider in
     * one applyBatch call.
     */
    protected abstract void executeCommandForMessage (T info, ArrayList<ContentProviderOperation> ops);

    protected void triggerSync() {
        for(long accountId : mAccounts) {
            mController.processPendingActions(accountId);
        }
    }

    protected void applyBatch(ArrayList<ContentProviderOperation> ops) {
        // An empty list skips the provider call; any exception from the batch is logged and
        // swallowed, not passed to the caller.
        if (ops.size() != 0) {
            try {
                mContext.getContentResolver().applyBatch("com.android.email.provider", ops);
            } catch (Exception e) {
                Log.e(MotorolaController.TAG, "Error while performing batch operation", e);
            }
        }
    }

    @Override
    public boolean hasLongExecution() {
        return false;
    }

    static class MessageInfo {
        /**
         * Both projections put the message identifier first and the account key second, matching
         * the indexes the constructor reads, so either one can back a MessageInfo.
         */
        protected static final String[] PROJECTION_MSG_ITEM = new String[] {
                "_id", "accountKey"};
        protected static final String[] PROJECTION_LATEST_CONVERSATION_MSG_ITEM = new String[] {
                "messageKey", "accountKey"};
        /**
         * Equals the account-key index, the last column the base constructor reads.
         */
        protected static final int COLUMN_INDEX_LAST_USED_INDEX = 1;
        private static final int COLUMN_INDEX_MESSAGE_ID = 0;
        private static final int COLUMN_INDEX_MESSAGE_ACCOUNT_KEY = 1;

        interface MessageInfoInstantiator<T extends MessageInfo> {
            public T newInstance(Cursor cursor);
            public String[] getMessageProjection();
            public String[] getLatestMsgInConversationProjection();
        }

        static MessageInfoInstantiator<MessageInfo> INSTANTIATOR = new MessageInfoInstantiator<MessageInfo>() {

            @Override public MessageInfo newInstance(Cursor cursor) {
                return new MessageInfo(cursor);
            }

            @Override public String[] getMessageProjection() {
                return PROJECTION_MSG_ITEM;
            }

            @Override public String[] getLatestMsgInConversationProjection() {
                return PROJECTION_LATEST_CONVERSATION_MSG_ITEM;
            }
        };

        final long mId;
        final long mAccountKey;
        protected MessageInfo(Cursor cursor) {
            mId = cursor.getLong(COLUMN_INDEX_MESSAGE_ID);
            mAccountKey = cursor.getLong(COLUMN_INDEX_MESSAGE_ACCOUNT_KEY);
        }
    }
}
