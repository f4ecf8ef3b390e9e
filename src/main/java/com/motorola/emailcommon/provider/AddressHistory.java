package com.motorola.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

/**
 * Per-account record of an email address and how often it was used.
 */
public final class AddressHistory extends EmailContent implements
        MotorolaEmailContent.AddressHistoryColumns {

    public long mAccountId;

    public String mEmail;

    public String mName;

    public long mLastModified;

    public int mEmailsReceived;

    public int mEmailsSentTo;

    public int mEmailsSentCcBcc;

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
            + "/motorola_address_history");

    /**
     * _id is first so restore() reads it at index 0. The other names match the keys in
     * toContentValues().
     */
    public static final String[] CONTENT_PROJECTION = { "_id", "account_id", "email", "name",
            "last_modified", "emails_received", "emails_sent_to", "emails_sent_cc_bcc" };

    /**
     * mBaseUri points the base class's URI-based operations at the address history table.
     */
    public AddressHistory() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Place content into ContentValues object.
     */
    @Override
    public ContentValues toContentValues() {
        // _id is not written, so the provider assigns the row id on insert.
        final ContentValues values = new ContentValues();
        values.put("account_id", mAccountId);
        values.put("email", mEmail);
        values.put("name", mName);
        values.put("last_modified", mLastModified);
        values.put("emails_received", mEmailsReceived);
        values.put("emails_sent_to", mEmailsSentTo);
        values.put("emails_sent_cc_bcc", mEmailsSentCcBcc);
        return values;
    }

    /**
     * Restore this AddressHistory from the cursor's current row
     */
    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;

        // Set all fields from the cursor
        // Note that these must agree with AddressHistory.CONTENT_PROJECTION

        mId = cursor.getLong(0);
        mAccountId = cursor.getLong(1);
        mEmail = cursor.getString(2);
        mName = cursor.getString(3);
        mLastModified = cursor.getLong(4);
        mEmailsReceived = cursor.getInt(5);
        mEmailsSentTo = cursor.getInt(6);
        mEmailsSentCcBcc = cursor.getInt(7);
    }

    /**
     * Creates an AddressHistory from the database, given its account and email
     * 
     * @param context
     * @param accountId
     * @param email
     * @return the instantiated AddressHistory
     */
    public static AddressHistory restoreWithEmailAddress(final Context context,
            final long accountId, final String email) {
        // Exact match on account id and address. Only the first row is used, and null is returned
        // when nothing matches.
        Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                "account_id=? AND email=?",
                new String[] { Long.toString(accountId), email }, null);
        try {
            return c.moveToFirst() ? getContent(c, AddressHistory.class) : null;
        } finally {
            c.close();
        }
    }
}
