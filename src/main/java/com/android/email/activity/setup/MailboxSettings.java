/*
 * Shows the settings of one mailbox, with views built in code rather than from a layout. start()
 * passes the mailbox id as an intent extra, and onCreate loads the Mailbox and its Account from
 * the provider, closing the screen at once when the mailbox is not found. The sync-interval
 * spinner writes a changed interval straight to the mailbox row. Mail folders also get a name
 * field with rename and delete buttons, which hand the work to folder tasks run through the
 * fragment manager.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.android.email.R;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.email.activity.DeleteFolderConfirmationDialog;
import com.motorola.email.activity.FolderActionsTask;

/**
 * Settings of one folder: how often it syncs, its name (renamed on the server) and deleting it.
 */
public class MailboxSettings extends Activity {
    /**
     * Intent extra key under which start() stores the mailbox id and onCreate reads it back.
     */
    private static final String EXTRA_MAILBOX_ID = "MAILBOX_ID";

    private Mailbox mMailbox;
    private Account mAccount;
    private EditText mName;

    public static void start(Activity parent, long mailboxId) {
        parent.startActivity(new Intent(parent, MailboxSettings.class)
                .putExtra(EXTRA_MAILBOX_ID, mailboxId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra falls back to -1; whenever the lookup yields null, the activity finishes
        // before building any view.
        mMailbox = Mailbox.restoreMailboxWithId(this,
                getIntent().getLongExtra(EXTRA_MAILBOX_ID, -1));
        if (mMailbox == null) {
            finish();
            return;
        }
        // The account is used only by the rename and delete tasks below.
        mAccount = Account.restoreAccountWithId(this, mMailbox.mAccountKey);
        setTitle(mMailbox.mDisplayName);
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // The values and entries arrays are used in parallel: spinner position i shows entry i and
        // stands for interval values[i], so both arrays must have the same length and order.
        final String[] values = getResources().getStringArray(
                R.array.account_settings_check_frequency_values);
        final Spinner frequency = new Spinner(this);
        frequency.setAdapter(new ArrayAdapter<CharSequence>(this,
                android.R.layout.simple_spinner_item, getResources().getTextArray(
                        R.array.account_settings_check_frequency_entries)));
        // Selects the entry whose value equals the stored interval; with duplicate values the last
        // match wins, and with no match the spinner keeps its default first position. Every value
        // must parse as an int or parseInt throws.
        for (int i = 0; i < values.length; i++) {
            if (Integer.parseInt(values[i]) == mMailbox.mSyncInterval) {
                frequency.setSelection(i);
            }
        }
        // A Spinner also reports its initial selection to this listener after layout; the
        // comparison with mSyncInterval keeps that report from writing an unchanged value back.
        frequency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final int interval = Integer.parseInt(values[position]);
                // Updates the in-memory copy first so later selections compare against the new
                // value, then writes only the syncInterval column.
                if (interval != mMailbox.mSyncInterval) {
                    mMailbox.mSyncInterval = interval;
                    final ContentValues cv = new ContentValues();
                    cv.put("syncInterval", interval);
                    mMailbox.update(MailboxSettings.this, cv);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        root.addView(frequency);

        // Rename and delete are offered only for mailboxes of TYPE_MAIL; other types get just the
        // frequency spinner.
        if (mMailbox.mType == Mailbox.TYPE_MAIL) {
            mName = new EditText(this);
            mName.setText(mMailbox.mDisplayName);
            root.addView(mName);
            final Button rename = new Button(this);
            rename.setText(R.string.folder_rename_action);
            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed; an empty name, or one equal to the current display name, sends
                    // nothing to the server.
                    final String name = mName.getText().toString().trim();
                    if (name.length() > 0 && !name.equals(mMailbox.mDisplayName)) {
                        // mMailbox.mDisplayName is not changed here, so the title and the
                        // comparison above keep the old name.
                        new FolderActionsTask.RenameFolder(mAccount, mMailbox)
                                .execute(getFragmentManager(), name);
                    }
                }
            });
            root.addView(rename);
            final Button delete = new Button(this);
            delete.setText(R.string.folder_delete_action);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The delete task is handed to a confirmation dialog rather than started here;
                    // the string is the fragment tag.
                    new DeleteFolderConfirmationDialog(new FolderActionsTask.DeleteFolder(
                            MailboxSettings.this, mAccount, mMailbox))
                            .show(getFragmentManager(), "DeleteFolderConfirmationDialog");
                }
            });
            root.addView(delete);
        }
        // Views sit top to bottom in the vertical layout: spinner, then name field, rename and
        // delete.
        setContentView(root);
    }
}
