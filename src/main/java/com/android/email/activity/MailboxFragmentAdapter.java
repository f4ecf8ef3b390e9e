/*
 * Binds one row of the folder list from a cursor whose columns follow MATRIX_PROJECTION: column 1
 * is the folder id used for callbacks and clicks, 2 the name, 3 the type, 4 and 5 the unread and
 * total counts. The three query projections differ only in the constant they put in rowType, which
 * marks a row as a folder (0), the open parent (2) or a sub-folder (3).
 */
package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.android.email.R;
import com.android.emailcommon.provider.Mailbox;

/**
 * Rows of the folder list: name and count. The loader fills a cursor in MATRIX_PROJECTION from
 * queries in PROJECTION (folders), SUBMAILBOX_PROJECTION (their sub-folders) and
 * CURMAILBOX_PROJECTION (the open parent folder); subclasses may swap in wider projections that
 * start with the same columns.
 */
public class MailboxFragmentAdapter extends CursorAdapter {
    /**
     * Values of the rowType column, matching the constants that PROJECTION, CURMAILBOX_PROJECTION
     * and SUBMAILBOX_PROJECTION write into it.
     */
    public static final int ROW_TYPE_MAILBOX = 0;
    public static final int ROW_TYPE_CURMAILBOX = 2;
    public static final int ROW_TYPE_SUBMAILBOX = 3;

    public static String[] PROJECTION = { "_id", "_id AS orgMailboxId", "displayName", "type",
            "unreadCount", "messageCount", "0 AS rowType" };
    public static String[] SUBMAILBOX_PROJECTION = { "_id", "_id AS orgMailboxId", "displayName",
            "type", "unreadCount", "messageCount", "3 AS rowType" };
    public static String[] CURMAILBOX_PROJECTION = { "_id", "_id AS orgMailboxId", "displayName",
            "type", "unreadCount", "messageCount", "2 AS rowType" };
    public static String[] MATRIX_PROJECTION = { "_id", "orgMailboxId", "displayName", "type",
            "unreadCount", "messageCount", "rowType" };

    public interface Callback {
        void onBind(long mailboxId, View listItem);
    }

    private final LayoutInflater mInflater;
    private final Callback mCallback;

    public MailboxFragmentAdapter(Context context, Callback callback) {
        // No cursor and no flags, so the adapter never requeries on its own and gets every cursor
        // through swapCursor.
        super(context, null, 0);
        mInflater = LayoutInflater.from(context);
        mCallback = callback;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.mailbox_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        bindListItem(view, context, cursor);
    }

    /** Name, and the unread count (all messages for drafts and outbox); none when zero. */
    protected void bindListItem(View listItem, Context context, Cursor cursor) {
        // Columns are read by position, so any projection used must keep this order. For a Drafts
        // folder with 0 unread and 4 messages the row shows 4.
        final int type = cursor.getInt(3);
        final int count = (type == Mailbox.TYPE_DRAFTS || type == Mailbox.TYPE_OUTBOX)
                ? cursor.getInt(5) : cursor.getInt(4);
        ((TextView) listItem.findViewById(R.id.mailbox_name)).setText(cursor.getString(2));
        final TextView countView = (TextView) listItem.findViewById(R.id.message_count);
        countView.setText(count > 0 ? Integer.toString(count) : "");
        // A zero count hides the view instead of showing 0.
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        listItem.findViewById(R.id.content_sub).setVisibility(View.GONE);
        if (mCallback != null) {
            // Receives orgMailboxId, the same value getId returns.
            mCallback.onBind(cursor.getLong(1), listItem);
        }
    }

    public static long getId(Cursor cursor) {
        // Column 1, orgMailboxId, not column 0.
        return cursor.getLong(1);
    }
}
