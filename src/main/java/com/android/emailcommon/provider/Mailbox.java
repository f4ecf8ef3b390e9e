/*
 * Holds one folder record of an account and converts it between a provider row, ContentValues and
 * a Parcel, each in the same field order as CONTENT_PROJECTION. Static lookups query the content
 * resolver by id, by server path and account, or by account and type. The shared restoreWhere
 * helper returns the first matching row or null, and it throws ProviderUnavailableException when
 * the resolver returns no cursor. getMailboxForPath and newSystemMailbox may return objects that
 * this code has not saved to the provider. getHashes exposes the same fields as an array so that
 * two states can be compared.
 */
package com.android.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A folder of an account. Types below 64 hold mail.
 */
public class Mailbox extends EmailContent implements EmailContent.MailboxColumns, Parcelable {
    public static final String TABLE_NAME = "Mailbox";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/mailbox");
    public static final Uri ADD_TO_FIELD_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/mailboxIdAddToField");
    public static final Uri FROM_ACCOUNT_AND_TYPE_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/mailboxIdFromAccountAndType");
    public static final Uri QUICK_DELETE_URI =
            Uri.parse(EmailContent.CONTENT_URI + "/motorola_mailbox_quick_delete");

    /**
     * Returned by findMailboxOfType when nothing matches, and used as mParentKey for a mailbox
     * with no parent.
     */
    public static final long NO_MAILBOX = -1;
    public static final int TYPE_INBOX = 0;
    public static final int TYPE_MAIL = 1;
    public static final int TYPE_PARENT = 2;
    public static final int TYPE_DRAFTS = 3;
    public static final int TYPE_OUTBOX = 4;
    public static final int TYPE_SENT = 5;
    public static final int TYPE_TRASH = 6;
    public static final int TYPE_JUNK = 7;
    public static final int TYPE_SEARCH = 8;
    /**
     * Types from this value up are not mail folders; the mail types 0 to 8 all lie below it.
     */
    public static final int TYPE_NOT_EMAIL = 0x40;
    public static final int TYPE_CALENDAR = 0x41;
    public static final int TYPE_CONTACTS = 0x42;
    public static final int TYPE_TASKS = 0x43;
    public static final int TYPE_EAS_ACCOUNT_MAILBOX = 0x44;
    /**
     * Special values of mSyncInterval; newSystemMailbox sets CHECK_INTERVAL_NEVER.
     */
    public static final int CHECK_INTERVAL_NEVER = -1;
    public static final int CHECK_INTERVAL_PUSH = -2;
    /**
     * Bit values combined in mFlags; newSystemMailbox sets only FLAG_HOLDS_MAIL.
     */
    public static final int FLAG_HAS_CHILDREN = 1 << 0;
    public static final int FLAG_CHILDREN_VISIBLE = 1 << 1;
    public static final int FLAG_HOLDS_MAIL = 1 << 3;
    public static final int FLAG_ACCEPTS_MOVED_MAIL = 1 << 4;

    /**
     * restore, toContentValues, the Parcel methods and getHashes all follow this column order, and
     * restore reads it by index 0 to 17.
     */
    public static final String[] CONTENT_PROJECTION = new String[] {
        RECORD_ID, DISPLAY_NAME, SERVER_ID, PARENT_SERVER_ID, ACCOUNT_KEY, TYPE, DELIMITER,
        SYNC_KEY, SYNC_LOOKBACK, SYNC_INTERVAL, SYNC_TIME, FLAG_VISIBLE, FLAGS, VISIBLE_LIMIT,
        SYNC_STATUS, PARENT_KEY, LAST_TOUCHED_TIME, SCHEDULED_METHOD
    };
    public static final String[] ID_PROJECTION = new String[] {RECORD_ID};
    /**
     * A single aggregate column that sums MESSAGE_COUNT over the rows a query selects.
     */
    public static final String[] MAILBOX_SUM_OF_MESSAGE_COUNT_PROJECTION =
            new String[] {"sum(" + MESSAGE_COUNT + ")"};

    public String mDisplayName;
    public String mServerId;
    public String mParentServerId;
    public long mAccountKey;
    public int mType;
    public int mDelimiter;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mSyncTime;
    /**
     * New mailboxes start as visible and with no parent key.
     */
    public boolean mFlagVisible = true;
    public int mFlags;
    public int mVisibleLimit;
    public String mSyncStatus;
    public long mParentKey = NO_MAILBOX;
    public long mLastTouchedTime;
    public int mScheduledMethod;

    public Mailbox() {
        mBaseUri = CONTENT_URI;
    }

    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return restoreContentWithId(context, Mailbox.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Only the first row is used if the selection matches several, and the cursor is closed in
     * every case, including when getContent throws.
     */
    private static Mailbox restoreWhere(Context context, String selection, String[] args) {
        Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection,
                args, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() ? getContent(c, Mailbox.class) : null;
        } finally {
            c.close();
        }
    }

    /** The mailbox of the account whose server id is path, or null. */
    public static Mailbox restoreMailboxForPath(Context context, long accountId, String path) {
        // Both values are bound as selection arguments, so the path needs no quoting or escaping.
        return restoreWhere(context, SERVER_ID + "=? AND " + ACCOUNT_KEY + "=?",
                new String[] {path, Long.toString(accountId)});
    }

    /** The mailbox for path, or a new unsaved one for it. */
    public static Mailbox getMailboxForPath(Context context, long accountId, String path) {
        Mailbox mailbox = restoreMailboxForPath(context, accountId, path);
        if (mailbox == null) {
            // Nothing is written to the provider here, and mType keeps its default 0, which equals
            // TYPE_INBOX, unless the caller changes it.
            mailbox = new Mailbox();
            mailbox.mAccountKey = accountId;
            mailbox.mServerId = path;
            mailbox.mDisplayName = path;
        }
        return mailbox;
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        return restoreWhere(context, ACCOUNT_KEY + "=? AND " + TYPE + "=?",
                new String[] {Long.toString(accountId), Integer.toString(type)});
    }

    public static long findMailboxOfType(Context context, long accountId, int type) {
        Mailbox mailbox = restoreMailboxOfType(context, accountId, type);
        // E.g. an account with no mailbox of the given type yields NO_MAILBOX (-1) instead of
        // null.
        return mailbox == null ? NO_MAILBOX : mailbox.mId;
    }

    public static Mailbox getMailboxForMessageId(Context context, long messageId) {
        // This takes two lookups: the message is read for its mailbox key, then that mailbox is
        // read; a missing message gives null.
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(context, messageId);
        return msg == null ? null : restoreMailboxWithId(context, msg.mMailboxKey);
    }

    /** The type of the mailbox, or -1 when it does not exist. */
    public static int getMailboxType(Context context, long mailboxId) {
        // Queries only the TYPE column of the row at CONTENT_URI/mailboxId instead of restoring
        // the whole mailbox.
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(CONTENT_URI, mailboxId), new String[] {TYPE}, null,
                null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** A new, unsaved system mailbox of the account, named name. */
    public static Mailbox newSystemMailbox(long accountId, int type, String name) {
        Mailbox mailbox = new Mailbox();
        mailbox.mAccountKey = accountId;
        mailbox.mType = type;
        mailbox.mSyncInterval = CHECK_INTERVAL_NEVER;
        mailbox.mFlagVisible = true;
        // The same name serves as both the server id and the display name.
        mailbox.mServerId = mailbox.mDisplayName = name;
        mailbox.mParentKey = NO_MAILBOX;
        mailbox.mFlags = FLAG_HOLDS_MAIL;
        return mailbox;
    }

    /** Only user mail folders and the inbox take moved messages. */
    public boolean canHaveMessagesMoved() {
        // Trash and junk return true along with inbox and mail; drafts, outbox, sent, search,
        // parent and every non-mail type return false.
        switch (mType) {
            case TYPE_INBOX:
            case TYPE_MAIL:
            case TYPE_TRASH:
            case TYPE_JUNK:
                return true;
            default:
                return false;
        }
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mDisplayName = cursor.getString(1);
        mServerId = cursor.getString(2);
        mParentServerId = cursor.getString(3);
        mAccountKey = cursor.getLong(4);
        mType = cursor.getInt(5);
        mDelimiter = cursor.getInt(6);
        mSyncKey = cursor.getString(7);
        mSyncLookback = cursor.getInt(8);
        mSyncInterval = cursor.getInt(9);
        mSyncTime = cursor.getLong(10);
        // Visibility is stored as an integer, and only the value 1 reads as true.
        mFlagVisible = cursor.getInt(11) == 1;
        mFlags = cursor.getInt(12);
        mVisibleLimit = cursor.getInt(13);
        mSyncStatus = cursor.getString(14);
        mParentKey = cursor.getLong(15);
        mLastTouchedTime = cursor.getLong(16);
        mScheduledMethod = cursor.getInt(17);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(DISPLAY_NAME, mDisplayName);
        values.put(SERVER_ID, mServerId);
        values.put(PARENT_SERVER_ID, mParentServerId);
        values.put(ACCOUNT_KEY, mAccountKey);
        values.put(TYPE, mType);
        values.put(DELIMITER, mDelimiter);
        values.put(SYNC_KEY, mSyncKey);
        values.put(SYNC_LOOKBACK, mSyncLookback);
        values.put(SYNC_INTERVAL, mSyncInterval);
        values.put(SYNC_TIME, mSyncTime);
        // The boolean is put into ContentValues as is, and restore reads it back by comparing the
        // integer with 1.
        values.put(FLAG_VISIBLE, mFlagVisible);
        values.put(FLAGS, mFlags);
        values.put(VISIBLE_LIMIT, mVisibleLimit);
        values.put(SYNC_STATUS, mSyncStatus);
        values.put(PARENT_KEY, mParentKey);
        values.put(LAST_TOUCHED_TIME, mLastTouchedTime);
        values.put(SCHEDULED_METHOD, mScheduledMethod);
        return values;
    }

    /** The field values in CONTENT_PROJECTION order, to tell whether a mailbox changed. */
    public Object[] getHashes() {
        // The fields are in the same order as CONTENT_PROJECTION, with primitives boxed, so two
        // arrays can be compared element by element.
        return new Object[] {mId, mDisplayName, mServerId, mParentServerId, mAccountKey, mType,
            mDelimiter, mSyncKey, mSyncLookback, mSyncInterval, mSyncTime, mFlagVisible, mFlags,
            mVisibleLimit, mSyncStatus, mParentKey, mLastTouchedTime, mScheduledMethod};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, and the visibility boolean is written as 1
        // or 0 because it is read back with readInt.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mServerId);
        dest.writeString(mParentServerId);
        dest.writeLong(mAccountKey);
        dest.writeInt(mType);
        dest.writeInt(mDelimiter);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeInt(mSyncInterval);
        dest.writeLong(mSyncTime);
        dest.writeInt(mFlagVisible ? 1 : 0);
        dest.writeInt(mFlags);
        dest.writeInt(mVisibleLimit);
        dest.writeString(mSyncStatus);
        dest.writeLong(mParentKey);
        dest.writeLong(mLastTouchedTime);
        dest.writeInt(mScheduledMethod);
    }

    public Mailbox(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mDisplayName = in.readString();
        mServerId = in.readString();
        mParentServerId = in.readString();
        mAccountKey = in.readLong();
        mType = in.readInt();
        mDelimiter = in.readInt();
        mSyncKey = in.readString();
        mSyncLookback = in.readInt();
        mSyncInterval = in.readInt();
        mSyncTime = in.readLong();
        mFlagVisible = in.readInt() == 1;
        mFlags = in.readInt();
        mVisibleLimit = in.readInt();
        mSyncStatus = in.readString();
        mParentKey = in.readLong();
        mLastTouchedTime = in.readLong();
        mScheduledMethod = in.readInt();
    }

    public static final Parcelable.Creator<Mailbox> CREATOR = new Parcelable.Creator<Mailbox>() {
        @Override
        public Mailbox createFromParcel(Parcel in) {
            return new Mailbox(in);
        }

        @Override
        public Mailbox[] newArray(int size) {
            return new Mailbox[size];
        }
    };
}
