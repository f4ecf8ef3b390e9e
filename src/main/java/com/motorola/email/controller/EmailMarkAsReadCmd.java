/*
 * Sets flagRead to the given value on each selected message, adding one update per message on the
 * synced message URI. It has no reversible phases; its factories choose per-message iteration or
 * per-conversation iteration, the latter with a selection on unread rows.
 */
package com.motorola.email.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.motorola.emailcommon.provider.Message;

import java.util.ArrayList;

class EmailMarkAsReadCmd extends AbstractEmailCmd<AbstractEmailCmd.MessageInfo> {
    
    private final boolean mRead;

    private EmailMarkAsReadCmd(Context context, boolean read,
            EmailIterable<AbstractEmailCmd.MessageInfo> msgInfo) {
        super(context, msgInfo);
        mRead = read;
    }

    @Override
    protected void executeCommandForMessage(AbstractEmailCmd.MessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        Uri syncedMsgUri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, mInfo.mId);
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(syncedMsgUri);
        // Example: with read set to false, each message id gets an update setting flagRead to
        // false.
        builder.withValue("flagRead", mRead);
        ops.add(builder.build());
    }

    @Override
    public boolean hasLongExecution() {
        // Same thresholds as the other commands: 10 or more conversations, or 20 or more messages.
        return (mMessageInfo.getNumberOfItems() >=
                (mMessageInfo.isHandlingConversations() ?
                        10 :
                        20));
    }
    
    static EmailMarkAsReadCmd getInstanceForMessages(Context context, boolean read, long[] messageIds) {
        EmailIterable<AbstractEmailCmd.MessageInfo> msgInfo = new MessageListIterable<AbstractEmailCmd.MessageInfo>(
                context, AbstractEmailCmd.MessageInfo.INSTANTIATOR, messageIds, false);
        
        return new EmailMarkAsReadCmd(context, read, msgInfo);
    }
    
    static EmailMarkAsReadCmd getInstanceForConversations(Context context, boolean read, long[] messageIds) {
        // Passes !read where the favorite command passes its flag unchanged, together with the
        // "flagRead == 0" selection.
        EmailIterable<AbstractEmailCmd.MessageInfo> msgInfo = new ConversationListIterable<AbstractEmailCmd.MessageInfo>(
                context, AbstractEmailCmd.MessageInfo.INSTANTIATOR, messageIds, !read, true,
                "flagRead == 0", false);
        
        return new EmailMarkAsReadCmd(context, read, msgInfo);
    }
}
