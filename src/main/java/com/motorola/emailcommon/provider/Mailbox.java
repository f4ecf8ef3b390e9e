/*
 * Extends the base mailbox record with one extra string column, a highest modification sequence,
 * placed after the base projection's columns so base column indexes keep their meaning. Cursor
 * restore, ContentValues, hash arrays and parcels all handle the base fields first and this field
 * last, so parcel reads must stay in write order. Static lookups defer to the base class and pass
 * the result through fromSuper, which turns plain base instances into this subclass. Other helpers
 * ask the content resolver for mailbox ids by account and type, or for the mailboxes an account
 * syncs.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.utils.HuxUtils;
import com.motorola.emailcommon.utility.Utility;

public class Mailbox extends com.android.emailcommon.provider.Mailbox
        implements MotorolaEmailContent.MotorolaMailboxColumns {

    public String mHighestModSeq;
    private static final int MOTOROLA_FIRST_COLUMN;
    public static final int CONTENT_HIGHESTMODSEQ_COLUMN;
    public static final int CONTENT_PROJECTION_LENGTH;
    public static final String[] CONTENT_PROJECTION;
    public static final Uri MOTOROLA_CONTENT_URI;
    public static final int ID_AND_ACCOUNT_KEY_PROJECTION_ACCOUNT_KEY_COLUMN = 1;
    public static final int ID_AND_ACCOUNT_KEY_PROJECTION_ID_COLUMN = 0;
    public static final String[] ID_AND_ACCOUNT_KEY_PROJECTION;
    public static final int CHECK_INTERVAL_ACCOUNT_DEFAULT = -8;
    public static final String MAILBOXES_TO_SYNC_SELECTION = "accountKey =? AND syncInterval!=-1";

    public static final int TYPE_VIRTUAL_OUTBOX = 10000;
    private static final int[] MAILBOX_TYPES_WITH_DEFAULT_MSG_ARRANGEMENT = new int[]{
        3, 4, 5
    };

    static {
        // The extra column's index equals the base projection's length: with N base columns,
        // highestModSeq sits at index N and the full projection has N + 1 entries.
        MOTOROLA_FIRST_COLUMN = com.android.emailcommon.provider.Mailbox.CONTENT_PROJECTION.length;
        CONTENT_HIGHESTMODSEQ_COLUMN = MOTOROLA_FIRST_COLUMN + 0;
        CONTENT_PROJECTION_LENGTH = MOTOROLA_FIRST_COLUMN + 1;
        CONTENT_PROJECTION = new String[CONTENT_PROJECTION_LENGTH];
        System.arraycopy(com.android.emailcommon.provider.Mailbox.CONTENT_PROJECTION, 0,
                CONTENT_PROJECTION, 0,
                com.android.emailcommon.provider.Mailbox.CONTENT_PROJECTION.length);

        // This name must match the key that toContentValues writes, or the stored value and the
        // restored value use different columns.
        CONTENT_PROJECTION[CONTENT_HIGHESTMODSEQ_COLUMN] = "motorola_highestModSeq";
        // Only the fallback query in findMailboxOfType reads from this URI.
        MOTOROLA_CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/motorola_mailbox");
        ID_AND_ACCOUNT_KEY_PROJECTION =
                new String[]{EmailContent.RECORD_ID,
                             com.android.emailcommon.provider.Mailbox.ACCOUNT_KEY};
    }

    public Mailbox() {
    }

    /**
     * Reads the base fields through the superclass, then one trailing string, so it relies on
     * writeToParcel appending the field after the base fields.
     */
    public Mailbox(Parcel p) {
        super(p);
        mHighestModSeq = p.readString();
    }

    /**
     * Passing the full projection lets restore read the extra column, and the class argument makes
     * the result this subclass.
     */
    public static Mailbox restoreMailboxWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, Mailbox.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /**
     * Returns null for null input and returns an instance of this subclass unchanged, cast rather
     * than copied. Any other base instance is written to a parcel with an empty string appended
     * for the extra field. The parcel is then rewound to position zero so the Parcel constructor
     * reads it from the start, and it is recycled afterwards.
     */
    public static Mailbox fromSuper(com.android.emailcommon.provider.Mailbox mb){
        if (mb == null) {
            return null;
        } else {
            if (mb instanceof Mailbox) {
                return (Mailbox) mb;
            } else {
                // Copy the base fields through a parcel, leaving the extra field empty
                Parcel p = Parcel.obtain();
                mb.writeToParcel(p, 0);
                p.writeString("");
                p.setDataPosition(0);
                Mailbox moto = new Mailbox(p);
                p.recycle();
                return moto;
            }
        }
    }

    public static Mailbox newSystemMailbox(long accountId, int type, String name) {
        return fromSuper(com.android.emailcommon.provider.Mailbox.newSystemMailbox(accountId, type,
                name));
    }

    public static Mailbox restoreMailboxForPath(Context context, long accountId, String path) {
        return fromSuper(com.android.emailcommon.provider.Mailbox.restoreMailboxForPath(context,
                accountId, path));
    }

    public static Mailbox getMailboxForPath(Context context, long accountId, String path) {
        return fromSuper(com.android.emailcommon.provider.Mailbox.getMailboxForPath(context,
                accountId, path));
    }

    /**
     * Tries the account-and-type URI first and accepts its first row's id unless it is 0 or -1.
     * Otherwise it queries the mailbox table and returns -1 when no row matches.
     */
    public static long findMailboxOfType(Context context, long accountId, int type) {
        Uri uri = FROM_ACCOUNT_AND_TYPE_URI.buildUpon()
                .appendPath(Long.toString(accountId)).appendPath(Integer.toString(type)).build();
        Cursor c = context.getContentResolver().query(uri, ID_PROJECTION, null, null, null);
        if (c != null) {
            try {
                c.moveToFirst();
                Long id = c.getLong(0);
                if (id != null && id != 0L && id != -1L) {
                    return id;
                }
            } finally {
                c.close();
            }
        }
        // Not found through the cached lookup; query the mailbox table by type and account
        String[] bindArguments = new String[]{Long.toString(type), Long.toString(accountId)};
        return Utility.getFirstRowLong(context, MOTOROLA_CONTENT_URI, ID_PROJECTION,
                TYPE + "=? and " + ACCOUNT_KEY + "=?",
                bindArguments, null, 0,
                Long.valueOf(-1L));
    }

    /**
     * Hux accounts get an empty array without any query, and so does a null cursor. Otherwise the
     * array is sized by the cursor's row count and filled with ids in cursor order.
     */
    public static long[] getMailboxIdsMarkedToSync(long accountId, Context context) {
        long[] ids;
        if (HuxUtils.isHuxAccount(context, accountId)) {
            ids = new long[0];
        } else {
            Cursor c = context.getContentResolver().query(CONTENT_URI,
                    EmailContent.ID_PROJECTION, MAILBOXES_TO_SYNC_SELECTION,
                    new String[]{Long.toString(accountId)}, null);
            if (c == null) {
                ids = new long[0];
            } else {
                ids = new long[c.getCount()];
                int i = 0;
                try {
                    if (c.moveToFirst()) {
                        long thisId;
                        do {
                            thisId = c.getLong(0);
                            ids[i] = thisId;
                            i++;
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return ids;
    }

    /**
     * True only when the mailbox's sync interval equals the account-default constant -8.
     */
    public boolean isImapMailboxAutomaticSyncEnabled() {
        return mSyncInterval == CHECK_INTERVAL_ACCOUNT_DEFAULT;
    }

    public static Mailbox restoreMailboxOfType(Context context, long accountId, int type) {
        return fromSuper(com.android.emailcommon.provider.Mailbox.restoreMailboxOfType(context,
                accountId, type));
    }

    /**
     * Returns the first column of the first row of the summed message-count projection, or 0 when
     * there is no row.
     */
    public static int getMessageCountByAccountAndMailboxType(Context context, long accountId,
            int type) {
        return Utility.getFirstRowInt(context, CONTENT_URI, MAILBOX_SUM_OF_MESSAGE_COUNT_PROJECTION,
                ACCOUNT_KEY + " =? AND " + TYPE + " =?",
                new String[] {String.valueOf(accountId), String.valueOf(type)}, null, 0, 0);
    }

    public static Mailbox getMailboxForMessageId(Context context, long messageId) {
        return fromSuper(com.android.emailcommon.provider.Mailbox.getMailboxForMessageId(context,
                messageId));
    }

    /**
     * The accountId and mailboxId checks run before any query. Account -1 or mailbox ids -1, -5
     * and -6 give true, and mailbox ids -2, -3 and -4 give false. Any other id is compared with
     * the cached id of each type in MAILBOX_TYPES_WITH_DEFAULT_MSG_ARRANGEMENT. For example,
     * mailbox 42 gives true if the account's cached type-4 mailbox id is 42.
     */
    public static boolean shouldUseDefaultMsgArrangement(
            Context context, long accountId, long mailboxId) {
        if (accountId == -1L || mailboxId == -1L
                || mailboxId == -5L || mailboxId == -6L) {
            return true;
        }
        if (mailboxId == -2L || mailboxId == -4L || mailboxId == -3L) {
            return false;
        }
        for (int mailboxType : MAILBOX_TYPES_WITH_DEFAULT_MSG_ARRANGEMENT) {
            long id = findCachedMailboxOfType(context, accountId, mailboxType);
            if (mailboxId == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does the same cached lookup as the first step of findMailboxOfType, but has no table
     * fallback and returns -1 when nothing usable is found.
     */
    public static long findCachedMailboxOfType(Context context, long accountId, int type) {
        Uri uri = FROM_ACCOUNT_AND_TYPE_URI.buildUpon()
                .appendPath(Long.toString(accountId)).appendPath(Integer.toString(type)).build();
        Cursor c = context.getContentResolver().query(uri, EmailContent.ID_PROJECTION, null, null,
                null);
        if (c != null) {
            try {
                c.moveToFirst();
                Long id = c.getLong(0);
                if (id != null && id != 0L && id != -1L) {
                    return id;
                }
            } finally {
                c.close();
            }
        }
        return -1L;
    }

    @Override
    public boolean canHaveMessagesMoved() {
        // Type 5 mailboxes are allowed to have messages moved even when the base rule refuses.
        return super.canHaveMessagesMoved() || mType == 5;
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        // Depends on the cursor having been queried with this class's CONTENT_PROJECTION; a
        // base-only projection has no column at this index.
        mHighestModSeq = cursor.getString(CONTENT_HIGHESTMODSEQ_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("motorola_highestModSeq", mHighestModSeq);
        return values;
    }

    @Override
    public Object[] getHashes() {
        // Copies the base hash into an array sized to the full projection and then puts the extra
        // field at its own column, so entries line up with CONTENT_PROJECTION.
        Object[] hash = super.getHashes();
        Object[] new_hash = new Object[CONTENT_PROJECTION.length];
        System.arraycopy(hash, 0, new_hash, 0, hash.length);
        new_hash[CONTENT_HIGHESTMODSEQ_COLUMN] = mHighestModSeq;
        return new_hash;
    }

    public static final Parcelable.Creator<Mailbox> CREATOR
        = new Parcelable.Creator<Mailbox>() {
        @Override
        public Mailbox createFromParcel(Parcel in) {
            return new Mailbox(in);
        }

        @Override
        public Mailbox[] newArray(int size) {
            return new Mailbox[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after all base fields, to match the order in which the Parcel constructor
        // reads them.
        dest.writeString(mHighestModSeq);
    }
}
