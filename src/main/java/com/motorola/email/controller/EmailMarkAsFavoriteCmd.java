/*
 * Sets or clears the favorite flag on each selected message with one update per message on the
 * synced message URI. For accounts where isMessagingController returns false, it also records the
 * change through FlagsHelper. It extends AbstractEmailCmd rather than the reversible base, so it
 * defines no commit or rollback steps. Its factories choose per-message or per-conversation
 * iteration, neither of them cached.
 */
package com.motorola.email.controller;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;

import com.android.email.activity.eas.FlagsHelper;
import com.motorola.emailcommon.provider.Message;

import java.util.ArrayList;

class EmailMarkAsFavoriteCmd extends AbstractEmailCmd<AbstractEmailCmd.MessageInfo> {
    
    private final boolean mFavorite;

    private EmailMarkAsFavoriteCmd(Context context, boolean favorite,
            EmailIterable<AbstractEmailCmd.MessageInfo> msgInfo) {
        super(context, msgInfo);
        mFavorite = favorite;
    }

    @Override
    protected void executeCommandForMessage(AbstractEmailCmd.MessageInfo mInfo,
            ArrayList<ContentProviderOperation> ops) {
        Uri syncedMsgUri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, mInfo.mId);
        ContentProviderOperation.Builder builder =
            ContentProviderOperation.newUpdate(syncedMsgUri);
        // The boolean is stored as the column value: true marks the message and false unmarks it.
        builder.withValue("flagFavorite", mFavorite);
        ops.add(builder.build());

        // An account key of -1 skips FlagsHelper, and so does an account for which
        // isMessagingController returns true; the column update above is added in every case.
        if ((mInfo.mAccountKey != -1) &&
                (!mGoogleEmailController.isMessagingController(mInfo.mAccountKey))) {
            if (mFavorite) {
                FlagsHelper.flagSet(mContext, mInfo.mId);
            } else {
                FlagsHelper.flagClear(mContext, mInfo.mId);
            }
        }
    }

    @Override
    public boolean hasLongExecution() {
        // Example: 12 conversations counts as long, while 12 messages does not, since the
        // threshold for messages is 20.
        return (mMessageInfo.getNumberOfItems() >=
                (mMessageInfo.isHandlingConversations() ?
                        10 :
                        20));
    }
    
    static EmailMarkAsFavoriteCmd getInstanceForMessages(Context context, boolean favorite, long[] messageIds) {
        // cached is false, so each call to iterator() queries the message rows again.
        EmailIterable<AbstractEmailCmd.MessageInfo> msgInfo = new MessageListIterable<AbstractEmailCmd.MessageInfo>(
                context, AbstractEmailCmd.MessageInfo.INSTANTIATOR, messageIds, false);
        
        return new EmailMarkAsFavoriteCmd(context, favorite, msgInfo);
    }
    
    static EmailMarkAsFavoriteCmd getInstanceForConversations(Context context, boolean favorite, long[] messageIds) {
        EmailIterable<AbstractEmailCmd.MessageInfo> msgInfo = new ConversationListIterable<AbstractEmailCmd.MessageInfo>(
                context, AbstractEmailCmd.MessageInfo.INSTANTIATOR, messageIds, favorite, true, 
                "flagFavorite != 0", false);
        
        return new EmailMarkAsFavoriteCmd(context, favorite, msgInfo);
    }
}
