/*
 * Maps one row of the motorola_smartforwarding provider table to a Java object and back.
 * toContentValues writes every column except _id, and restore reads a cursor by fixed column
 * index. The indices in restore must therefore stay in step with CONTENT_PROJECTION.
 * restoreWithMessageKey queries by messageKey and builds the object from the first matching row
 * through EmailContent.getContent.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

public final class SmartForwarding extends EmailContent implements MotorolaEmailContent.SmartForwardingColumns {

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/motorola_smartforwarding");

    /**
     * Entry order here is the index order restore reads, so adding or reordering a column means
     * changing restore's indices too.
     */
    public static final String[] CONTENT_PROJECTION = {
            "_id",
            "messageKey",
            "sourceMessageKey",
            "messageFwdState",
            "syncServerId",
            "syncKey",
            "genurlAuthToken",
            "genurlAuthTokenExpiry"
    };

    public long mId;
    public long mMessageKey;
    public long mSourceMessageKey;
    public int mMessageFwdState;
    public long mSyncServerId;
    public String mSyncKey;
    public String mGenurlAuthToken;
    public String mGenurlAuthTokenExpiry;

    public SmartForwarding() {
        mBaseUri = CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        // _id is not put, so mId never reaches the provider through these values.
        ContentValues values = new ContentValues();
        values.put("messageKey", mMessageKey);
        values.put("sourceMessageKey", mSourceMessageKey);
        values.put("messageFwdState", mMessageFwdState);
        values.put("syncServerId", mSyncServerId);
        values.put("syncKey", mSyncKey);
        values.put("genurlAuthToken", mGenurlAuthToken);
        values.put("genurlAuthTokenExpiry", mGenurlAuthTokenExpiry);
        return values;
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mMessageKey = c.getLong(1);
        mSourceMessageKey = c.getLong(2);
        mMessageFwdState = c.getInt(3);
        mSyncServerId = c.getLong(4);
        mSyncKey = c.getString(5);
        mGenurlAuthToken = c.getString(6);
        mGenurlAuthTokenExpiry = c.getString(7);
    }

    public static SmartForwarding restoreWithMessageKey(Context context, long msgId) {
        Cursor cursor = context.getContentResolver().query(SmartForwarding.CONTENT_URI,
                SmartForwarding.CONTENT_PROJECTION, "messageKey=?",
                new String[] {
                    Long.toString(msgId)
                }, null);
        try {
            // Returns null when the query gives no cursor or no row has this messageKey. When
            // several rows match, only the first is used.
            if (cursor != null && cursor.moveToFirst()) {
                return EmailContent.getContent(cursor, SmartForwarding.class);
            } else {
                return null;
            }
        } finally {
            // Runs on every path, including after the return inside try, so the cursor is always
            // closed.
            if (cursor != null)
                cursor.close();
        }
    }

}
