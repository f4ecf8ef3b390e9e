/*
 * Runnable that moves every id in messageIds to newMailboxId by updating mailboxKey through the
 * synced message URI. For legacy accounts it then starts MessagingController's pending actions.
 */
package com.android.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Message;

/*package*/ class MessageMoveTask implements Runnable {
    Controller controller;
    long[] messageIds;
    long newMailboxId;
    
    /**
     * The account comes only from messageIds[0], so an empty array throws
     * ArrayIndexOutOfBoundsException, and a null account moves nothing.
     */
    @Override
    public void run() {
        // 0. Get a reference to the Account.
        Account account = Account.getAccountForMessageId(controller.mProviderContext, messageIds[0]);

        // 1. Move to new mailbox
        if (account != null) {
            // A single ContentValues serves every update, since only mailboxKey changes.
            ContentValues cv = new ContentValues();
            cv.put("mailboxKey", newMailboxId);
            ContentResolver resolver = controller.mProviderContext.getContentResolver();
            for (long messageId : messageIds) {
                Uri uri = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI,
                        messageId);
                resolver.update(uri, cv, null, null);                    
            }

            // 2. Service runs automatically, MessagingController needs a kick
            if (controller.isMessagingController(account)) {
                // Only pop3, imap and hux_imap accounts, as isMessagingController reports, get
                // this call to processPendingActions.
                controller.mLegacyController.processPendingActions(account.mId);
            }
        }
    }
}
