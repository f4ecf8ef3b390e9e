/*
 * Lets the launcher pick an account for a home screen shortcut. onCreate lists all accounts from a
 * cursor that the adapter holds. A tap builds a Welcome shortcut intent from the row's uuid and
 * returns it, with the display name, as the activity result. onDestroy closes the cursor.
 */
package com.android.email.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

/**
 * The home screen's shortcut chooser: lists the accounts; the one picked becomes a shortcut to
 * its inbox.
 */
public class ShortcutPicker extends ListActivity {
    private static final String[] PROJECTION = new String[] {EmailContent.RECORD_ID,
            EmailContent.AccountColumns.DISPLAY_NAME,
            EmailContent.AccountColumns.COMPATIBILITY_UUID};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts as cancelled so that backing out without a tap reports no shortcut.
        setResult(RESULT_CANCELED);
        Cursor c = getContentResolver().query(Account.CONTENT_URI, PROJECTION, null, null, null);
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, c,
                new String[] {EmailContent.AccountColumns.DISPLAY_NAME},
                new int[] {android.R.id.text1}, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Cursor c = (Cursor) getListAdapter().getItem(position);
        // Column 2 of PROJECTION is the compatibility uuid and column 1 the display name; mailbox
        // -1 makes the shortcut open the inbox.
        Intent shortcut = Welcome.createAccountShortcutIntent(this, c.getString(2), -1, null);
        Intent result = new Intent();
        result.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
        result.putExtra(Intent.EXTRA_SHORTCUT_NAME, c.getString(1));
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter holds the only reference to the query's cursor, so the cursor is closed here
        // when the screen goes away.
        Cursor c = ((SimpleCursorAdapter) getListAdapter()).getCursor();
        if (c != null) c.close();
    }
}
