/*
 * Reads rows of the provider's conversation table into Conversation objects and builds the WHERE
 * clauses for listing conversations. restoreConversationWithId passes CONTENT_URI and
 * CONTENT_PROJECTION to restoreContentWithId. restore then reads each column by a fixed index, so
 * the array order and those indices must stay in step. LIST_PROJECTION computes read, favorite,
 * attachment and priority values in SQL. buildConversationListSelection chooses rows by mailbox
 * id.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

/**
 * Class Conversation
 */
public final class Conversation extends EmailContent implements MotorolaEmailContent.ConversationColumns {

    /**
     * Columns 1 to 12 fill the conversation-wide fields, from mAccountKey through
     * mHighPriorityCount, in declaration order.
     */
    public long mAccountKey;

    public long mMailboxKey;

    public String mDisplayName;

    public int mIncomingCount;

    public int mOutgoingCount;

    public int mUnreadCount;

    public int mFavoriteCount;

    public int mAttachmentCount;

    public int mInviteCount;

    public int mLowPriorityCount;

    public int mNormalPriorityCount;

    public int mHighPriorityCount;

    /**
     * Fields from mMessageKey onward are filled from the message-prefixed columns, indices 13 to
     * 23 of the same row.
     */
    public long mMessageKey;

    public long mMessageMailboxKey;

    public String mMessageDisplayName;

    public long mMessageTimestamp;

    public int mMessageFlags;

    public int mMessageMotorolaFlags;

    public String mMessageFromList;

    public String mMessageToList;

    public String mMessageCcList;

    public String mMessageBccList;

    public String mMessageSnippet;

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
            + "/motorola_conversation");

    /**
     * Each name's position is the index that restore reads, from _id at 0 to messageSnippet at 23.
     * Inserting a column here shifts every later index in restore.
     */
    public static final String[] CONTENT_PROJECTION = { "_id", "accountKey", "mailboxKey",
            "displayName", "incomingCount", "outgoingCount", "unreadCount",
            "favoriteCount", "attachmentCount", "inviteCount", "lowPriorityCount",
            "normalPriorityCount", "highPriorityCount", "messageKey",
            "messageMailboxKey", "messageDisplayName",
            "messageTimeStamp", "messageFlags",
            "messageMotorolaFlags",
            "messageFromList", "messageToList",
            "messageCcList", "messageBccList",
            "messageSnippet" };

    // Columns for the conversation list. The priority column is 1 when there are
    // high priority messages, 3 when there are normal priority messages and 5 otherwise.
    public static final String[] LIST_PROJECTION = { "_id",
        "messageMailboxKey", "accountKey", "messageDisplayName",
        "displayName", "messageTimeStamp", "unreadCount == 0",
        "favoriteCount > 0", "attachmentCount > 0",
        "messageFlags", "messageSnippet",
        "case when highPriorityCount > 0 then 1 else case when normalPriorityCount > 0 then 3 else 5 end end",
        "messageKey", "incomingCount + outgoingCount", "messageFromList",
        "messageToList", "messageCcList",
        "messageMotorolaFlags"
    };

    /**
     * Sets the base URI that this record uses for the conversation table before any restore.
     */
    public Conversation() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Place content into ContentValues object.
     */
    @Override
    public ContentValues toContentValues() {
        return null;
    }

    /**
     * Restore this Conversation from the cursor's current row
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;

        // Set all fields from the cursor
        // Note that these must agree with Conversation.CONTENT_PROJECTION

        mId = cursor.getLong(0);
        mAccountKey = cursor.getLong(1);
        mMailboxKey = cursor.getLong(2);
        mDisplayName = cursor.getString(3);
        mIncomingCount = cursor.getInt(4);
        mOutgoingCount = cursor.getInt(5);
        mUnreadCount = cursor.getInt(6);
        mFavoriteCount = cursor.getInt(7);
        mAttachmentCount = cursor.getInt(8);
        mInviteCount = cursor.getInt(9);
        mLowPriorityCount = cursor.getInt(10);
        mNormalPriorityCount = cursor.getInt(11);
        mHighPriorityCount = cursor.getInt(12);

        mMessageKey = cursor.getLong(13);
        mMessageMailboxKey = cursor.getLong(14);
        mMessageDisplayName = cursor.getString(15);
        mMessageTimestamp = cursor.getLong(16);
        mMessageFlags = cursor.getInt(17);
        mMessageMotorolaFlags = cursor.getInt(18);
        mMessageFromList = cursor.getString(19);
        mMessageToList = cursor.getString(20);
        mMessageCcList = cursor.getString(21);
        mMessageBccList = cursor.getString(22);
        mMessageSnippet = cursor.getString(23);
    }

    /**
     * A value of -1 returns null without running a query. Any other value is looked up as the _id
     * of a row under CONTENT_URI.
     */
    public static Conversation restoreConversationWithId(Context context, long messageId) {
        if (messageId == -1) {
            return null;
        }
        return restoreContentWithId(context, Conversation.class, CONTENT_URI, CONTENT_PROJECTION,
                messageId);
    }

    /**
     * Builds a raw SQL WHERE clause. The long ids are concatenated into the text, so no selection
     * arguments are passed.
     */
    public static String buildConversationListSelection(long accountId, long mailboxId) {
        // A mailboxId of -2 matches any mailbox of type 0 in any account. A mailboxId of -4
        // matches conversations with favoriteCount > 0 outside type-6 mailboxes. For -4, an
        // accountId of 1152921504606846976L covers all accounts, while an accountId of 3, for
        // example, appends ' AND accountKey == 3'.
        if (mailboxId == -2L) {
            // All inboxes
            return "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND incomingCount > 0";
        } else if (mailboxId == -4L) {
            // All favorites, either across all accounts or for one account
            return accountId == 1152921504606846976L
                ? "favoriteCount > 0 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)"
                : "(favoriteCount > 0 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6)) AND accountKey == "
                    + accountId;
        }

        // Any other mailboxId, for example 7, yields 'mailboxKey == 7 AND incomingCount > 0'.
        // accountId is ignored here, as it is for -2.
        return "mailboxKey == " + mailboxId + " AND incomingCount > 0";
    }
}
