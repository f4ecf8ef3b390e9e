package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.email.FolderProperties;
import com.android.email.data.ThrottlingCursorLoader;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;

/**
 * The account selector of the message list: a header, the accounts (and the combined view), then
 * the account's recent folders and an "all folders" row.
 */
public class AccountSelectorAdapter extends CursorAdapter {
    public static final int ROW_TYPE_HEADER = -1;
    public static final int ROW_TYPE_MAILBOX = 0;
    public static final int ROW_TYPE_ACCOUNT = 1;

    public static final String[] ADAPTER_PROJECTION = { "rowType", "_id", "displayName",
            "emailAddress", "unreadCount", "position", "accountId" };

    private final LayoutInflater mInflater;

    public AccountSelectorAdapter(Context context) {
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final int unread = cursor.getInt(4);
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(2)
                + (unread > 0 ? " (" + unread + ")" : ""));
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(3));
    }

    @Override
    public boolean isEnabled(int position) {
        final Cursor c = (Cursor) getItem(position);
        return c != null && c.getInt(0) != ROW_TYPE_HEADER;
    }

    /** The rows of the selector, with what the action bar shows about the open account and folder. */
    public static class CursorWithExtras extends MatrixCursor {
        private final Cursor mInner;
        public long mAccountId;
        public long mMailboxId;
        public int mAccountCount;
        public int mRecentCount;
        public boolean mAccountExists;
        public String mAccountDisplayName;
        public String mMailboxDisplayName;
        public int mMailboxMessageCount;
        public boolean mHasShowAllFolders;

        public CursorWithExtras(String[] columnNames, Cursor innerCursor) {
            super(columnNames);
            mInner = innerCursor;
        }

        /** Name and count of a combined folder (all inboxes, unread, starred, drafts, outbox). */
        public void setCombinedMailboxInfo(Context context, long mailboxId) {
            mMailboxDisplayName = FolderProperties.getInstance(context).getCombinedMailboxName(mailboxId);
            final String selection = mailboxId == -2L || mailboxId == -3L ? Message.ALL_UNREAD_SELECTION
                    : mailboxId == -4L ? Message.ALL_FAVORITE_SELECTION
                    : mailboxId == -5L ? Message.ALL_DRAFT_SELECTION : Message.ALL_OUTBOX_SELECTION;
            mMailboxMessageCount = EmailContent.count(context, Message.CONTENT_URI, selection, null);
        }

        /** Name and count of the open folder of the account. */
        public void fetchMailboxInfo(Context context) {
            final Mailbox mailbox = Mailbox.restoreMailboxWithId(context, mMailboxId);
            if (mailbox == null) {
                return;
            }
            mMailboxDisplayName = FolderProperties.getInstance(context).getDisplayName(
                    mailbox.mType, mailbox.mId, mailbox.mDisplayName);
            final String column = mailbox.mType == Mailbox.TYPE_DRAFTS
                    || mailbox.mType == Mailbox.TYPE_OUTBOX ? "messageCount" : "unreadCount";
            final Cursor c = context.getContentResolver().query(Mailbox.CONTENT_URI,
                    new String[] { column }, "_id=?", new String[] { Long.toString(mMailboxId) }, null);
            try {
                mMailboxMessageCount = c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }

        @Override
        public void close() {
            super.close();
            if (mInner != null) {
                mInner.close();
            }
        }
    }

    /** Loads the accounts and hands them to prepareCursor, which builds the selector rows. */
    public static class AccountsLoader extends ThrottlingCursorLoader {
        private final Context mContext;
        private final long mAccountId;
        private final long mMailboxId;

        public AccountsLoader(Context context, long accountId, long mailboxId, boolean useTwoPane) {
            super(context, Account.CONTENT_URI, new String[] { "_id", "displayName", "emailAddress" },
                    null, null, "isDefault DESC, _id");
            mContext = context;
            mAccountId = accountId;
            mMailboxId = mailboxId;
        }

        @Override
        public Cursor loadInBackground() {
            final Cursor accounts = super.loadInBackground();
            return accounts == null ? null : prepareCursor(accounts);
        }

        protected CursorWithExtras prepareCursor(Cursor accounts) {
            final CursorWithExtras cursor = new CursorWithExtras(ADAPTER_PROJECTION, accounts);
            while (accounts.moveToNext()) {
                final long id = accounts.getLong(0);
                cursor.mAccountCount++;
                if (id == mAccountId) {
                    cursor.mAccountExists = true;
                    cursor.mAccountDisplayName = accounts.getString(1);
                }
                addRow(cursor, ROW_TYPE_ACCOUNT, id, accounts.getString(1), accounts.getString(2),
                        0, -1, id);
            }
            cursor.mAccountId = mAccountId;
            cursor.mMailboxId = mMailboxId;
            cursor.fetchMailboxInfo(mContext);
            return cursor;
        }

        protected void addHeaderRow(CursorWithExtras cursor, String name) {
            cursor.addRow(new Object[] { ROW_TYPE_HEADER, -1L, name, null, 0, -1, -1L });
        }

        protected void addRow(CursorWithExtras cursor, int rowType, long id, String displayName,
                String emailAddress, int unreadCount, int position, long accountId) {
            cursor.addRow(new Object[] { rowType, id, displayName, emailAddress, unreadCount,
                    position, accountId });
        }

        /** The row that opens the whole folder list of the account. */
        protected void addShowAllFoldersRow(CursorWithExtras cursor, int position) {
            cursor.mHasShowAllFolders = true;
            addRow(cursor, ROW_TYPE_MAILBOX, -1L, mContext.getString(
                    com.android.email.R.string.mailbox_list_account_selector_show_all_folders),
                    null, 0, position, mAccountId);
        }
    }
}
