/*
 * Maps an email account between its provider row, ContentValues, a Parcel and plain fields, and
 * offers static lookups over accounts and mailboxes. restore reads cursor columns by their
 * position in CONTENT_PROJECTION, toContentValues writes them by column name, and writeToParcel
 * and the Parcel constructor must keep one shared field order. The receive and send HostAuth
 * objects and the policy sit in transient fields: they are loaded lazily from their key columns,
 * or inserted together with the account in one provider batch by save. Several static helpers
 * share firstLong, which reads one long from the first row of a query or returns a default.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;

/**
 * An email account: its settings, the keys of its receive and send HostAuth rows and of its
 * policy.
 */
public class Account extends EmailContent implements EmailContent.AccountColumns, Parcelable {
    public static final String TABLE_NAME = "Account";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");

    /**
     * The constructor's default sync interval of -1 equals CHECK_INTERVAL_NEVER.
     */
    public static final int CHECK_INTERVAL_NEVER = -1;
    public static final int CHECK_INTERVAL_PUSH = -2;
    /**
     * Each flag is its own bit of mFlags, except the delete policy, which takes the two bits of
     * value 4 and 8. That gives policies 0 to 3 stored at shift 2.
     */
    public static final int FLAGS_NOTIFY_NEW_MAIL = 1;
    public static final int FLAGS_VIBRATE_ALWAYS = 2;
    public static final int FLAGS_DELETE_POLICY_MASK = 4 | 8;
    public static final int FLAGS_DELETE_POLICY_SHIFT = 2;
    public static final int FLAGS_INCOMPLETE = 16;
    public static final int FLAGS_SECURITY_HOLD = 32;
    public static final int FLAGS_VIBRATE_WHEN_SILENT = 64;

    /** ExchangeBroadcastProcessorService reads the SMS sync flag at column 29. */
    public static final String[] CONTENT_PROJECTION = new String[] {
        RECORD_ID, DISPLAY_NAME, EMAIL_ADDRESS, SYNC_KEY, SYNC_LOOKBACK, SYNC_INTERVAL,
        HOST_AUTH_KEY_RECV, HOST_AUTH_KEY_SEND, FLAGS, IS_DEFAULT, COMPATIBILITY_UUID,
        SENDER_NAME, RINGTONE_URI, PROTOCOL_VERSION, NEW_MESSAGE_COUNT, SECURITY_SYNC_KEY,
        SIGNATURE, POLICY_KEY, MESSAGE_FORMAT, BODY_TRUNCATION_SIZE, AUTO_SYNC_ENABLED,
        CERT_ALIAS, CAC_USAGE, ENCRYPTED_ALGORITHM, SIGNED_ALGORITHM, MAX_PING_FOLDER,
        CALENDAR_INTERVAL, USER_ALLOW_HTML_EMAIL, "securityFlags", SYNC_SMS
    };
    /**
     * restore reads columns by index, so a cursor from ID_PROJECTION or ACCOUNT_FLAGS_PROJECTION
     * suits direct column reads only, not restore.
     */
    public static final String[] ID_PROJECTION = new String[] {RECORD_ID};
    public static final String[] ACCOUNT_FLAGS_PROJECTION = new String[] {RECORD_ID, FLAGS};

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    public int mFlags;
    public boolean mIsDefault;
    public String mCompatibilityUuid;
    public String mSenderName;
    public String mRingtoneUri;
    public String mProtocolVersion;
    public int mNewMessageCount;
    public String mSecuritySyncKey;
    public String mSignature;
    public long mPolicyKey;
    public int mMessageFormat;
    public int mBodyTruncationSize;
    public boolean mAutoSyncEnabled = true;
    public String mCertAlias;
    public boolean mCACUsage;
    public int mEncryptedAlgorithm;
    public int mSignedAlgorithm;
    public int mMaxPingFolder;
    public int mCalendarInterval;
    public boolean mSyncSMS;
    public boolean mUserAllowHtmlEmail = true;

    /**
     * These objects are not written by toContentValues; the row links to them only through
     * mHostAuthKeyRecv, mHostAuthKeySend and mPolicyKey.
     */
    public transient HostAuth mHostAuthRecv;
    public transient HostAuth mHostAuthSend;
    public transient Policy mPolicy;

    public Account() {
        mBaseUri = CONTENT_URI;
        // Defaults for a new, unsaved account: lookback and interval -1, only new-mail
        // notification on, and a fresh random UUID. restore overwrites all of these when a row is
        // loaded.
        mRingtoneUri = "content://settings/system/notification_sound";
        mSyncInterval = -1;
        mSyncLookback = -1;
        mFlags = FLAGS_NOTIFY_NEW_MAIL;
        mCompatibilityUuid = java.util.UUID.randomUUID().toString();
    }

    public static Account restoreAccountWithId(Context context, long id) {
        return restoreContentWithId(context, Account.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /** Reloads this account from its row. */
    public void refresh(Context context) {
        // If the query finds no row, moveToFirst fails and every field keeps its current value
        // rather than being cleared.
        Cursor c = context.getContentResolver().query(getUri(), CONTENT_PROJECTION, null, null,
                null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            if (c.moveToFirst()) {
                restore(c);
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void restore(Cursor cursor) {
        // mBaseUri is set here as well, so getUri and save resolve against the account table for
        // any instance filled from a cursor.
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(0);
        mDisplayName = cursor.getString(1);
        mEmailAddress = cursor.getString(2);
        mSyncKey = cursor.getString(3);
        mSyncLookback = cursor.getInt(4);
        mSyncInterval = cursor.getInt(5);
        mHostAuthKeyRecv = cursor.getLong(6);
        mHostAuthKeySend = cursor.getLong(7);
        mFlags = cursor.getInt(8);
        // Booleans are stored as integers; only exactly 1 reads as true, so any other stored value
        // gives false.
        mIsDefault = cursor.getInt(9) == 1;
        mCompatibilityUuid = cursor.getString(10);
        mSenderName = cursor.getString(11);
        mRingtoneUri = cursor.getString(12);
        mProtocolVersion = cursor.getString(13);
        mNewMessageCount = cursor.getInt(14);
        mSecuritySyncKey = cursor.getString(15);
        mSignature = cursor.getString(16);
        mPolicyKey = cursor.getLong(17);
        mMessageFormat = cursor.getInt(18);
        mBodyTruncationSize = cursor.getInt(19);
        mAutoSyncEnabled = cursor.getInt(20) == 1;
        mCertAlias = cursor.getString(21);
        mCACUsage = cursor.getInt(22) == 1;
        mEncryptedAlgorithm = cursor.getInt(23);
        mSignedAlgorithm = cursor.getInt(24);
        mMaxPingFolder = cursor.getInt(25);
        mCalendarInterval = cursor.getInt(26);
        mUserAllowHtmlEmail = cursor.getInt(27) == 1;
        // Index 29 is the SYNC_SMS position in CONTENT_PROJECTION; index 28 is not read into any
        // field here.
        mSyncSMS = cursor.getInt(29) == 1;
    }

    @Override
    public ContentValues toContentValues() {
        // mId is not put here, so the provider assigns the row id on insert.
        ContentValues values = new ContentValues();
        values.put(DISPLAY_NAME, mDisplayName);
        values.put(EMAIL_ADDRESS, mEmailAddress);
        values.put(SYNC_KEY, mSyncKey);
        values.put(SYNC_LOOKBACK, mSyncLookback);
        values.put(SYNC_INTERVAL, mSyncInterval);
        values.put(HOST_AUTH_KEY_RECV, mHostAuthKeyRecv);
        values.put(HOST_AUTH_KEY_SEND, mHostAuthKeySend);
        values.put(FLAGS, mFlags);
        values.put(IS_DEFAULT, mIsDefault);
        values.put(COMPATIBILITY_UUID, mCompatibilityUuid);
        values.put(SENDER_NAME, mSenderName);
        values.put(RINGTONE_URI, mRingtoneUri);
        values.put(PROTOCOL_VERSION, mProtocolVersion);
        values.put(NEW_MESSAGE_COUNT, mNewMessageCount);
        values.put(SECURITY_SYNC_KEY, mSecuritySyncKey);
        values.put(SIGNATURE, mSignature);
        values.put(POLICY_KEY, mPolicyKey);
        values.put(MESSAGE_FORMAT, mMessageFormat);
        values.put(BODY_TRUNCATION_SIZE, mBodyTruncationSize);
        values.put(AUTO_SYNC_ENABLED, mAutoSyncEnabled);
        values.put(CERT_ALIAS, mCertAlias);
        values.put(CAC_USAGE, mCACUsage);
        values.put(ENCRYPTED_ALGORITHM, mEncryptedAlgorithm);
        values.put(SIGNED_ALGORITHM, mSignedAlgorithm);
        values.put(MAX_PING_FOLDER, mMaxPingFolder);
        values.put(CALENDAR_INTERVAL, mCalendarInterval);
        values.put(SYNC_SMS, mSyncSMS);
        values.put(USER_ALLOW_HTML_EMAIL, mUserAllowHtmlEmail);
        return values;
    }

    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
    public String getEmailAddress() { return mEmailAddress; }
    public void setEmailAddress(String emailAddress) { mEmailAddress = emailAddress; }
    public String getSenderName() { return mSenderName; }
    public void setSenderName(String name) { mSenderName = name; }
    public String getSignature() { return mSignature; }
    public void setSignature(String signature) { mSignature = signature; }
    public int getSyncInterval() { return mSyncInterval; }
    public void setSyncInterval(int minutes) { mSyncInterval = minutes; }
    public int getSyncLookback() { return mSyncLookback; }
    public void setSyncLookback(int value) { mSyncLookback = value; }
    public int getFlags() { return mFlags; }
    public void setFlags(int newFlags) { mFlags = newFlags; }
    public String getRingtone() { return mRingtoneUri; }
    public void setRingtone(String newUri) { mRingtoneUri = newUri; }
    public void setDefaultAccount(boolean newDefaultState) { mIsDefault = newDefaultState; }
    public boolean isDefault() { return mIsDefault; }

    /** 0 never delete, 1 seven days (POP only), 2 when deleted from the inbox. */
    public int getDeletePolicy() {
        // Example: mFlags 9 (binary 1001) masked with 12 gives 8, and shifting right by 2 gives
        // policy 2.
        return (mFlags & FLAGS_DELETE_POLICY_MASK) >> FLAGS_DELETE_POLICY_SHIFT;
    }

    public void setDeletePolicy(int newPolicy) {
        // Clearing the two policy bits first keeps the old policy from mixing with the new one.
        // The mask on the next line drops bits a policy above 3 would set. For example, 5 shifted
        // left by 2 is 20, and 20 & 12 is 4, which stores policy 1.
        mFlags &= ~FLAGS_DELETE_POLICY_MASK;
        mFlags |= (newPolicy << FLAGS_DELETE_POLICY_SHIFT) & FLAGS_DELETE_POLICY_MASK;
    }

    public HostAuth getOrCreateHostAuthRecv(Context context) {
        // The object is cached after the first call. A key of 0 means no stored row, so a new
        // empty HostAuth is made but not saved.
        if (mHostAuthRecv == null) {
            mHostAuthRecv = mHostAuthKeyRecv != 0
                    ? HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv) : new HostAuth();
        }
        return mHostAuthRecv;
    }

    public HostAuth getOrCreateHostAuthSend(Context context) {
        if (mHostAuthSend == null) {
            mHostAuthSend = mHostAuthKeySend != 0
                    ? HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend) : new HostAuth();
        }
        return mHostAuthSend;
    }

    /** The receive protocol ("eas", "imap", "pop3", ...), or null. */
    public String getProtocol(Context context) {
        HostAuth hostAuth = getOrCreateHostAuthRecv(context);
        // Returns null when no HostAuth object was obtained for the receive side.
        return hostAuth == null ? null : hostAuth.mProtocol;
    }

    public static String getProtocol(Context context, long accountId) {
        Account account = restoreAccountWithId(context, accountId);
        // Returns null when no account is restored for the id.
        return account == null ? null : account.getProtocol(context);
    }

    public boolean isEasAccount(Context context) {
        return HostAuth.SCHEME_EAS.equals(getProtocol(context));
    }

    /** Saves a new server host name into this account's receive and send HostAuth rows. */
    public void updateHostAddress(Context context, String newHost) {
        ContentValues cv = new ContentValues();
        cv.put(HostAuthColumns.ADDRESS, newHost);
        ContentResolver resolver = context.getContentResolver();
        // A key of 0 has no row to update and is skipped.
        for (long key : new long[] {mHostAuthKeyRecv, mHostAuthKeySend}) {
            if (key != 0) {
                resolver.update(ContentUris.withAppendedId(HostAuth.CONTENT_URI, key), cv, null,
                        null);
            }
        }
        // The cached objects are updated too, so later getters see the new host without reloading
        // from the provider.
        if (mHostAuthRecv != null) mHostAuthRecv.mAddress = newHost;
        if (mHostAuthSend != null) mHostAuthSend.mAddress = newHost;
    }

    private static long firstLong(Context context, Uri uri, String column, String selection,
            String[] args, String order, long defaultValue) {
        // The query projects just the one requested column, so index 0 is always that column.
        Cursor c = context.getContentResolver().query(uri, new String[] {column}, selection,
                args, order);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            // When the query matches several rows, only the first one, in the given order or the
            // provider's own, is read; with no rows the caller's default is returned.
            return c.moveToFirst() ? c.getLong(0) : defaultValue;
        } finally {
            c.close();
        }
    }

    public static long getAccountIdForMessageId(Context context, long messageId) {
        // Reads the account key of one message row by its id, or returns -1 when the message row
        // is not found.
        return firstLong(context, ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                messageId), EmailContent.SyncColumns.ACCOUNT_KEY, null, null, null, -1);
    }

    /** The default account, else the first one, or -1 when there is no account. */
    public static long getDefaultAccountId(Context context) {
        // When several rows are marked default, no order is given, so whichever row comes first is
        // used. The fallback is the lowest account id.
        long id = firstLong(context, CONTENT_URI, RECORD_ID, IS_DEFAULT + "=1", null, null, -1);
        return id != -1 ? id : firstLong(context, CONTENT_URI, RECORD_ID, null, null,
                RECORD_ID + " ASC", -1);
    }

    public static long getInboxId(Context context, long accountId) {
        // Finds the first mailbox of the given account whose type is the inbox type, or returns -1
        // if there is none.
        return firstLong(context, Mailbox.CONTENT_URI, RECORD_ID,
                MailboxColumns.ACCOUNT_KEY + "=? AND " + MailboxColumns.TYPE + "=?",
                new String[] {Long.toString(accountId), Integer.toString(Mailbox.TYPE_INBOX)},
                null, -1);
    }

    public static boolean isValidId(Context context, long accountId) {
        // An id counts as valid only when an account row with that id is returned, since the
        // default -1 comes back otherwise.
        return firstLong(context, CONTENT_URI, RECORD_ID, RECORD_ID + "=?",
                new String[] {Long.toString(accountId)}, null, -1) != -1;
    }

    /** Clears the security hold flag of every account. */
    public static void clearSecurityHoldOnAllAccounts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // The selection applies the SQL bitwise AND, so only rows that have the hold bit set are
        // fetched and updated.
        Cursor c = resolver.query(CONTENT_URI, ACCOUNT_FLAGS_PROJECTION,
                "(" + FLAGS + "&" + FLAGS_SECURITY_HOLD + ")!=0", null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            while (c.moveToNext()) {
                ContentValues cv = new ContentValues();
                // Only the hold bit is cleared and the other bits are kept. For example, flags 33
                // (hold plus notify) becomes 1.
                cv.put(FLAGS, c.getInt(1) & ~FLAGS_SECURITY_HOLD);
                resolver.update(ContentUris.withAppendedId(CONTENT_URI, c.getLong(0)), cv, null,
                        null);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Saves a new account together with its unsaved HostAuths and policy in one batch, the
     * account row taking their new ids; a saved account is updated in place.
     */
    @Override
    public Uri save(Context context) {
        // An already saved account is refused here with UnsupportedOperationException; only
        // unsaved accounts go on to be inserted.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        // Fast path: when every attached object is absent or already has a row, its id is copied
        // into the key field and the account is inserted alone.
        if ((mHostAuthRecv == null || mHostAuthRecv.isSaved())
                && (mHostAuthSend == null || mHostAuthSend.isSaved())
                && (mPolicy == null || mPolicy.isSaved())) {
            if (mHostAuthRecv != null) mHostAuthKeyRecv = mHostAuthRecv.mId;
            if (mHostAuthSend != null) mHostAuthKeySend = mHostAuthSend.mId;
            if (mPolicy != null) mPolicyKey = mPolicy.mId;
            return super.save(context);
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The three arrays run in parallel. index[i] holds the batch position of the insert for
        // parts[i], or -1 when that part needs no insert.
        EmailContent[] parts = {mHostAuthRecv, mHostAuthSend, mPolicy};
        String[] keys = {HOST_AUTH_KEY_RECV, HOST_AUTH_KEY_SEND, POLICY_KEY};
        int[] index = {-1, -1, -1};
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null && !parts[i].isSaved()) {
                // ops.size() before the add is the position this insert takes, which the account
                // insert later refers back to.
                index[i] = ops.size();
                ops.add(ContentProviderOperation.newInsert(parts[i].mBaseUri)
                        .withValues(parts[i].toContentValues()).build());
            }
        }
        ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(mBaseUri)
                .withValues(toContentValues());
        for (int i = 0; i < parts.length; i++) {
            if (index[i] >= 0) {
                // The back reference fills this key column with the id from that earlier insert's
                // result when the batch runs. For example, with only the receive HostAuth unsaved,
                // ops[0] inserts it, this line links HOST_AUTH_KEY_RECV to result 0, and the
                // account becomes ops[1].
                b.withValueBackReference(keys[i], index[i]);
            } else if (parts[i] != null) {
                // A part that is already saved gives its existing id directly. A null part adds
                // nothing, leaving the key value from toContentValues.
                b.withValue(keys[i], parts[i].mId);
            }
        }
        // The account insert is always added last, after every part insert it may refer back to.
        int accountIndex = ops.size();
        ops.add(b.build());
        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(AUTHORITY,
                    ops);
            for (int i = 0; i < parts.length; i++) {
                if (index[i] >= 0) {
                    // Each new part takes the id parsed from its own insert result, so the
                    // in-memory objects match their rows.
                    parts[i].mId = ContentUris.parseId(results[index[i]].uri);
                }
            }
            // The key fields are copied after the ids are set, so they hold the new row ids and
            // not the values from before the save.
            if (mHostAuthRecv != null) mHostAuthKeyRecv = mHostAuthRecv.mId;
            if (mHostAuthSend != null) mHostAuthKeySend = mHostAuthSend.mId;
            if (mPolicy != null) mPolicyKey = mPolicy.mId;
            Uri u = results[accountIndex].uri;
            mId = ContentUris.parseId(u);
            return u;
        } catch (RemoteException e) {
            // On a failed batch, null is returned and no ids are assigned, so the account and any
            // unsaved parts stay unsaved.
            return null;
        } catch (OperationApplicationException e) {
            return null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field by field.
        // Adding, removing or reordering one side alone shifts every later value.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mEmailAddress);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeInt(mSyncInterval);
        dest.writeLong(mHostAuthKeyRecv);
        dest.writeLong(mHostAuthKeySend);
        dest.writeInt(mFlags);
        dest.writeByte(mIsDefault ? (byte) 1 : (byte) 0);
        dest.writeString(mCompatibilityUuid);
        dest.writeString(mSenderName);
        dest.writeString(mRingtoneUri);
        dest.writeString(mProtocolVersion);
        dest.writeInt(mNewMessageCount);
        dest.writeString(mSecuritySyncKey);
        dest.writeString(mSignature);
        dest.writeLong(mPolicyKey);
        dest.writeInt(mMessageFormat);
        dest.writeInt(mBodyTruncationSize);
        dest.writeByte(mAutoSyncEnabled ? (byte) 1 : (byte) 0);
        dest.writeString(mCertAlias);
        dest.writeByte(mCACUsage ? (byte) 1 : (byte) 0);
        dest.writeInt(mEncryptedAlgorithm);
        dest.writeInt(mSignedAlgorithm);
        dest.writeInt(mMaxPingFolder);
        dest.writeInt(mCalendarInterval);
        // These two booleans are written as ints, not bytes, and the constructor reads them with
        // readInt to match.
        dest.writeInt(mSyncSMS ? 1 : 0);
        dest.writeInt(mUserAllowHtmlEmail ? 1 : 0);
        // Each HostAuth is preceded by a presence byte, 0 for null and 1 for present, so the
        // reader knows whether to build one. mPolicy is not written.
        for (HostAuth hostAuth : new HostAuth[] {mHostAuthRecv, mHostAuthSend}) {
            if (hostAuth == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                hostAuth.writeToParcel(dest, flags);
            }
        }
    }

    /**
     * Rebuilds an account in writeToParcel order. mPolicy stays null because the parcel does not
     * carry it.
     */
    public Account(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mDisplayName = in.readString();
        mEmailAddress = in.readString();
        mSyncKey = in.readString();
        mSyncLookback = in.readInt();
        mSyncInterval = in.readInt();
        mHostAuthKeyRecv = in.readLong();
        mHostAuthKeySend = in.readLong();
        mFlags = in.readInt();
        mIsDefault = in.readByte() == 1;
        mCompatibilityUuid = in.readString();
        mSenderName = in.readString();
        mRingtoneUri = in.readString();
        mProtocolVersion = in.readString();
        mNewMessageCount = in.readInt();
        mSecuritySyncKey = in.readString();
        mSignature = in.readString();
        mPolicyKey = in.readLong();
        mMessageFormat = in.readInt();
        mBodyTruncationSize = in.readInt();
        mAutoSyncEnabled = in.readByte() == 1;
        mCertAlias = in.readString();
        mCACUsage = in.readByte() == 1;
        mEncryptedAlgorithm = in.readInt();
        mSignedAlgorithm = in.readInt();
        mMaxPingFolder = in.readInt();
        mCalendarInterval = in.readInt();
        mSyncSMS = in.readInt() == 1;
        mUserAllowHtmlEmail = in.readInt() == 1;
        // The presence bytes are read in the same order they were written, receive first and then
        // send.
        if (in.readByte() == 1) {
            mHostAuthRecv = new HostAuth(in);
        }
        if (in.readByte() == 1) {
            mHostAuthSend = new HostAuth(in);
        }
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            return new Account(in);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };
}
