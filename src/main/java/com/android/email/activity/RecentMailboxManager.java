/*
 * Records when each mailbox was last opened by writing a lastTouchedTime column through the
 * content resolver, and seeds that record for an account that has none. One shared instance is
 * built from the application context. touch updates a single mailbox row by id.
 * ensureDefaultsInitialized first asks whether any mailbox of the account has been touched, and
 * only if none has does it touch the drafts and sent mailboxes.
 */
package com.android.email.activity;

import android.content.ContentValues;
import android.content.Context;

import com.android.emailcommon.provider.Mailbox;

/**
 * The folders a user opened last (the account selector lists them): opening a folder stamps its
 * last-touched time; an account that has none yet gets its drafts and sent folders.
 */
public class RecentMailboxManager {
    private static final int[] DEFAULT_RECENT_TYPES = { Mailbox.TYPE_DRAFTS, Mailbox.TYPE_SENT };
    private static RecentMailboxManager sInstance;

    private final Context mContext;

    private RecentMailboxManager(Context context) {
        // The application context outlives any activity, so the process-wide instance does not
        // keep a screen alive.
        mContext = context.getApplicationContext();
    }

    public static synchronized RecentMailboxManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RecentMailboxManager(context);
        }
        return sInstance;
    }

    public void touch(long mailboxId, long time) {
        final ContentValues cv = new ContentValues();
        cv.put("lastTouchedTime", time);
        mContext.getContentResolver().update(Mailbox.CONTENT_URI, cv, "_id=?",
                new String[] { Long.toString(mailboxId) });
    }

    public void ensureDefaultsInitialized(long accountId, long time) {
        final String[] args = { Long.toString(accountId) };
        final android.database.Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                Mailbox.ID_PROJECTION, "accountKey=? AND lastTouchedTime>0", args, null);
        try {
            // Any mailbox with a time above zero means the account already has a history, so the
            // defaults are not applied again.
            if (c.getCount() > 0) {
                return;
            }
        } finally {
            c.close();
        }
        for (int type : DEFAULT_RECENT_TYPES) {
            final long id = Mailbox.findMailboxOfType(mContext, accountId, type);
            // findMailboxOfType yields -1 when the account lacks that type, and that type is then
            // skipped.
            if (id != -1L) {
                touch(id, time);
            }
        }
    }
}
