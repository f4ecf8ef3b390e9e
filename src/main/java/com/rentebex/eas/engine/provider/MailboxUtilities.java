/*
 * Repairs the parent links and flags of mailbox rows. startMailboxChanges sets a per-account
 * boolean in the private "mailbox_changes" preferences, keyed by the account id as text, and
 * endMailboxChanges removes it. checkMailboxConsistency does nothing unless that key is still set.
 * It then fills missing parent keys, passes each mailbox of the account through
 * setFlagsAndChildrensParentKey and clears the key. The two public repair methods can also be run
 * on their own for any selection.
 */
package com.rentebex.eas.engine.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.emailcommon.provider.Mailbox;

/**
 * Keeps the mailbox tree consistent: each mailbox's parentKey points at the row of its
 * parentServerId, and a parent's flags say whether it has children. A folder change runs
 * between startMailboxChanges and endMailboxChanges; if it was cut off, the next
 * checkMailboxConsistency repairs the account's tree.
 */
public class MailboxUtilities {
    private static final String PREFS = "mailbox_changes";
    private static final String[] PARENT_PROJECTION = {"_id", "parentServerId", "accountKey"};

    public static void startMailboxChanges(Context context, long accountId) {
        prefs(context).edit().putBoolean(Long.toString(accountId), true).apply();
    }

    public static void endMailboxChanges(Context context, long accountId) {
        prefs(context).edit().remove(Long.toString(accountId)).apply();
    }

    public static void checkMailboxConsistency(Context context, long accountId) {
        // No marker means the last change finished, so no repair is needed.
        if (!prefs(context).getBoolean(Long.toString(accountId), false)) {
            return;
        }
        String selection = "accountKey=" + accountId;
        // Runs first so that rows with no parentServerId, or whose parent cannot be found, end
        // with NO_MAILBOX rather than an unset key; the loop below then only rewrites the keys of
        // children whose parent row exists.
        fixupUninitializedParentKeys(context, selection);
        Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI,
                Mailbox.CONTENT_PROJECTION, selection, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    setFlagsAndChildrensParentKey(context, c, selection);
                }
            } finally {
                c.close();
            }
        }
        // Cleared only after the repair finished: if the repair throws, the marker stays and the
        // next check repeats the repair.
        endMailboxChanges(context, accountId);
    }

    /** Gives each mailbox of the selection whose parent key is not set yet its parent's id. */
    public static void fixupUninitializedParentKeys(Context context, String selection) {
        ContentResolver cr = context.getContentResolver();
        // Null and non-positive parent keys both count as unset; the caller's selection is wrapped
        // in parentheses so that its ORs stay inside.
        Cursor c = cr.query(Mailbox.CONTENT_URI, PARENT_PROJECTION,
                "(parentKey IS NULL OR parentKey<=0) AND (" + selection + ")", null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                long parentKey = Mailbox.NO_MAILBOX;
                String parentServerId = c.getString(1);
                // Matches the parent by serverId within the same account, read as text from the
                // accountKey column. If several rows match, the first one wins; if none match, the
                // key stays NO_MAILBOX.
                if (parentServerId != null) {
                    Cursor p = cr.query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                            "serverId=? AND accountKey=?",
                            new String[] {parentServerId, c.getString(2)}, null);
                    if (p != null) {
                        try {
                            if (p.moveToFirst()) {
                                parentKey = p.getLong(0);
                            }
                        } finally {
                            p.close();
                        }
                    }
                }
                // Each selected row gets an update, with NO_MAILBOX when the lookup failed.
                ContentValues cv = new ContentValues();
                cv.put("parentKey", parentKey);
                cr.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, c.getLong(0)), cv, null,
                        null);
            }
        } finally {
            c.close();
        }
    }

    /**
     * For the mailbox at the cursor (Mailbox.CONTENT_PROJECTION): its children within the
     * selection get its id as parent key, and its has-children and mail flags are set.
     */
    public static void setFlagsAndChildrensParentKey(Context context, Cursor parentCursor,
            String selection) {
        ContentResolver cr = context.getContentResolver();
        Mailbox parent = new Mailbox();
        parent.restore(parentCursor);
        int children = 0;
        // A mailbox with no serverId cannot be a parent and counts zero children. The row count
        // the update reports is the children count: two folders whose parentServerId equals this
        // serverId give 2 and turn the has-children flags on.
        if (parent.mServerId != null) {
            ContentValues cv = new ContentValues();
            cv.put("parentKey", parent.mId);
            children = cr.update(Mailbox.CONTENT_URI, cv, "parentServerId=? AND (" + selection + ")",
                    new String[] {parent.mServerId});
        }
        // The four managed bits are cleared and then rebuilt from the children and the type, so a
        // stale bit from an earlier state is dropped; every other bit is kept.
        int flags = parent.mFlags & ~(Mailbox.FLAG_HAS_CHILDREN | Mailbox.FLAG_CHILDREN_VISIBLE
                | Mailbox.FLAG_HOLDS_MAIL | Mailbox.FLAG_ACCEPTS_MOVED_MAIL);
        if (children > 0) {
            flags |= Mailbox.FLAG_HAS_CHILDREN | Mailbox.FLAG_CHILDREN_VISIBLE;
        }
        // Mail types sort below TYPE_NOT_EMAIL. Search mailboxes hold no mail, and drafts and
        // outbox hold mail but refuse moved mail.
        if (parent.mType < Mailbox.TYPE_NOT_EMAIL && parent.mType != Mailbox.TYPE_SEARCH) {
            flags |= Mailbox.FLAG_HOLDS_MAIL;
            if (parent.mType != Mailbox.TYPE_DRAFTS && parent.mType != Mailbox.TYPE_OUTBOX) {
                flags |= Mailbox.FLAG_ACCEPTS_MOVED_MAIL;
            }
        }
        // Writes only when the rebuilt flags differ, so a repeated run issues no update for an
        // unchanged mailbox.
        if (flags != parent.mFlags) {
            ContentValues cv = new ContentValues();
            cv.put("flags", flags);
            cr.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, parent.mId), cv, null, null);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
