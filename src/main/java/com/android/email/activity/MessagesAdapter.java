/*
 * Binds each cursor row into a two-line view. newView builds a vertical layout holding two
 * TextViews. bindView fills the first with priority mark, sender, count, relative date and marks,
 * and the second with the subject. Columns are read by fixed index, so any projection given to it
 * must keep the order of the COLUMN_ constants. isRead and isFavorite read the same columns for
 * the list fragment's toggles.
 */
package com.android.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rows of the message list: sender (recipients in outgoing folders), subject, date, with unread
 * rows in bold and marks for starred, attachments and high priority. Conversation rows come in the
 * same column order (Conversation.LIST_PROJECTION) and show their message count.
 */
public class MessagesAdapter extends CursorAdapter {
    /**
     * Indexes into the projection. COLUMN_MESSAGE_ID repeats _id, and for plain messages
     * COLUMN_COUNT is the constant "1", so message rows never show a count.
     */
    public static final int COLUMN_ID = 0;
    public static final int COLUMN_MAILBOX_KEY = 1;
    public static final int COLUMN_ACCOUNT_KEY = 2;
    public static final int COLUMN_DISPLAY_NAME = 3;
    public static final int COLUMN_SUBJECT = 4;
    public static final int COLUMN_DATE = 5;
    public static final int COLUMN_READ = 6;
    public static final int COLUMN_FAVORITE = 7;
    public static final int COLUMN_ATTACHMENTS = 8;
    public static final int COLUMN_FLAGS = 9;
    public static final int COLUMN_SNIPPET = 10;
    public static final int COLUMN_PRIORITY = 11;
    public static final int COLUMN_MESSAGE_ID = 12;
    public static final int COLUMN_COUNT = 13;

    /**
     * bindView reads no column past COLUMN_COUNT.
     */
    public static final String[] MESSAGE_PROJECTION = { "_id", "mailboxKey", "accountKey",
            "displayName", "subject", "timeStamp", "flagRead", "flagFavorite", "flagAttachment",
            "flags", "snippet", "motorola_priority", "_id", "1", "fromList", "toList", "ccList",
            "motorola_flags" };

    public MessagesAdapter(Context context) {
        // Starts with no cursor; the list fragment's loader swaps one in.
        super(context, null, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // Padding is in pixels, not density-scaled.
        row.setPadding(16, 8, 16, 8);
        row.addView(new TextView(context));
        row.addView(new TextView(context));
        return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewGroup row = (ViewGroup) view;
        // Child order matches the order newView added them.
        final TextView from = (TextView) row.getChildAt(0);
        final TextView subject = (TextView) row.getChildAt(1);
        final int count = cursor.getInt(COLUMN_COUNT);
        final StringBuilder head = new StringBuilder();
        // Only priority value 1 gets the "! " prefix.
        if (cursor.getInt(COLUMN_PRIORITY) == 1) {
            head.append("! ");
        }
        head.append(cursor.getString(COLUMN_DISPLAY_NAME));
        // Only counts above 1 show, e.g. a conversation of 3 gets " (3)" after the name.
        if (count > 1) {
            head.append(" (").append(count).append(')');
        }
        head.append("  ").append(DateUtils.getRelativeTimeSpanString(context,
                cursor.getLong(COLUMN_DATE)));
        if (cursor.getInt(COLUMN_FAVORITE) != 0) {
            head.append(" \u2605");
        }
        if (cursor.getInt(COLUMN_ATTACHMENTS) != 0) {
            head.append(" @");
        }
        from.setText(head);
        subject.setText(cursor.getString(COLUMN_SUBJECT));
        // A zero read flag makes both lines bold; any other value leaves them normal.
        final boolean unread = cursor.getInt(COLUMN_READ) == 0;
        from.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
        subject.setTypeface(null, unread ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Any non-zero flag counts as set.
     */
    public static boolean isRead(Cursor c) {
        return c.getInt(COLUMN_READ) != 0;
    }

    public static boolean isFavorite(Cursor c) {
        return c.getInt(COLUMN_FAVORITE) != 0;
    }
}
