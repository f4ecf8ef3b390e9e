package com.android.email;

import android.content.Context;

import com.android.common.R;
import com.android.emailcommon.provider.Mailbox;

/**
 * Display names of mailboxes: system mailboxes get a localized name, others keep the server's.
 */
public class FolderProperties {
    private static FolderProperties sInstance;
    private final Context mContext;

    private FolderProperties(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized FolderProperties getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FolderProperties(context);
        }
        return sInstance;
    }

    public String getDisplayName(Mailbox mailbox) {
        return getDisplayName(mailbox.mType, mailbox.mId, mailbox.mDisplayName);
    }

    /**
     * The name of a mailbox of the given type; the stored name for folders that are not system
     * mailboxes.
     */
    public String getDisplayName(int type, long mailboxId, String mailboxDisplayName) {
        int id;
        switch (type) {
            case Mailbox.TYPE_INBOX: id = R.string.mailbox_name_server_inbox; break;
            case Mailbox.TYPE_DRAFTS: id = R.string.mailbox_name_server_drafts; break;
            case Mailbox.TYPE_OUTBOX: id = R.string.mailbox_name_server_outbox; break;
            case Mailbox.TYPE_SENT: id = R.string.mailbox_name_server_sent; break;
            case Mailbox.TYPE_TRASH: id = R.string.mailbox_name_display_trash; break;
            case Mailbox.TYPE_JUNK: id = R.string.mailbox_name_server_junk; break;
            default: return mailboxDisplayName;
        }
        return mContext.getString(id);
    }

    /**
     * The name of a combined mailbox (-2: the inboxes of all accounts).
     */
    public String getCombinedMailboxName(long mailboxId) {
        return mailboxId == -2L ? getDisplayName(Mailbox.TYPE_INBOX, mailboxId, null) : null;
    }
}
