/*
 * Extends the mailbox list adapter so that each row of a folder-management list also shows that
 * mailbox's sync interval as a readable label. The static initializer assigns all four projections
 * so that every query and the matrix cursor carry a syncInterval column. The constructor loads two
 * parallel resource arrays of interval values and labels. bindListItem lets the parent bind the
 * row, then fills the summary line from the cursor's syncInterval, indents sub-mailbox rows, hides
 * the message count and paints a fixed background.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.activity.MailboxFragmentAdapter;

public class ManageFoldersAdapter extends MailboxFragmentAdapter {

    // Adds the sync interval column to the inherited projections
    static {
        // All four arrays hold the same ten columns in the same order and differ only in the
        // literal rowType (0 here, 3 for sub-mailboxes, 2 for the current mailbox), so rows from
        // each query line up column for column with MATRIX_PROJECTION.
        PROJECTION = new String[] {
            "_id",
            "_id AS orgMailboxId",
            "displayName",
            "type",
            "unreadCount",
            "messageCount",
            "0 AS rowType",
            "flags",
            "accountKey",
            "syncInterval"
        };

        SUBMAILBOX_PROJECTION = new String[] {
            "_id",
            "_id AS orgMailboxId",
            "displayName",
            "type",
            "unreadCount",
            "messageCount",
            "3 AS rowType",
            "flags",
            "accountKey",
            "syncInterval"
        };

        CURMAILBOX_PROJECTION = new String[] {
            "_id",
            "_id AS orgMailboxId",
            "displayName",
            "type",
            "unreadCount",
            "messageCount",
            "2 AS rowType",
            "flags",
            "accountKey",
            "syncInterval"
        };

        // Uses bare column names, matching the aliases orgMailboxId and rowType produced by the
        // three query projections.
        MATRIX_PROJECTION = new String[] {
            "_id",
            "orgMailboxId",
            "displayName",
            "type",
            "unreadCount",
            "messageCount",
            "rowType",
            "flags",
            "accountKey",
            "syncInterval"
        };
    }

    private Context mContext;
    /**
     * Parallel to mFrequencyEntries: the value at index i is the numeric interval whose label is
     * entry i.
     */
    private CharSequence[] mFrequencyValues;
    private CharSequence[] mFrequencyEntries;

    public ManageFoldersAdapter(Context context, MailboxFragmentAdapter.Callback callback) {
        super(context, callback);
        mContext = context;
        mFrequencyValues = mContext.getResources().getTextArray(
                R.array.account_settings_check_frequency_values);
        mFrequencyEntries = mContext.getResources().getTextArray(
                R.array.account_settings_check_frequency_entries);
    }

    // Display mailbox synchronization settings in the mailbox list of the account setting
    @Override
    protected void bindListItem(View listItem, Context context, Cursor cursor) {
        super.bindListItem(listItem, context, cursor);

        TextView summaryView = (TextView) listItem.findViewById(R.id.content_sub);

        // The label comes from the format string header_mailbox_sync_setting, filled with the
        // interval label chosen for this row.
        summaryView.setText(mContext.getString(R.string.header_mailbox_sync_setting, getDisplaySyncInterval(cursor)));

        summaryView.setVisibility(View.VISIBLE);

        // Row type 3 is a sub-mailbox row
        int rowType = cursor.getInt(cursor.getColumnIndex("rowType"));
        // The else branch resets padding as well, so an item view bound earlier as a sub-mailbox
        // row does not keep its 20-pixel indent when reused for another row type.
        if (rowType == 3) {
            summaryView.setPadding(20, 0, 0, 0);
        }
        else {
            summaryView.setPadding(0, 0, 0, 0);
        }

        final TextView messageCount = (TextView) listItem.findViewById(R.id.message_count);
        // Message counts are always hidden in this list, whatever the parent binding showed.
        messageCount.setVisibility(View.GONE);
        final int bgColor = mContext.getResources().getColor(R.color.row_bg_color);
        listItem.setBackgroundColor(bgColor);
    }

    /**
     * Scans the value array in order, parses each value as a long and returns the label at the
     * first index equal to the row's syncInterval. For example, if the value at index 2 equals the
     * cursor's interval, entry 2 is returned. With no match it falls back to entry 0. A value that
     * is not a number makes Long.valueOf throw NumberFormatException, and the loop is bounded by
     * the entries array, so the values array must be at least as long.
     */
    private CharSequence getDisplaySyncInterval(Cursor cursor) {
        int i = 0;
        for ( ; i < mFrequencyEntries.length; i++) {
            if (Long.valueOf((String) mFrequencyValues[i]).longValue() == getSyncInterval(cursor)) {
                return mFrequencyEntries[i];
            }
        }
        return mFrequencyEntries[0];
    }
    
    /**
     * getColumnIndex returns -1 when the column is absent, so the cursor must come from one of the
     * projections above that include syncInterval.
     */
    private static long getSyncInterval(Cursor cursor) {
        return cursor.getLong(cursor.getColumnIndex("syncInterval"));
    }
}
