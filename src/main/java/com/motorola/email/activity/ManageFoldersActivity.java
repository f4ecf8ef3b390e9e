/*
 * Screen for managing one account's folders. start passes the account id as an extra, and onCreate
 * hosts a MailboxListFragment for that account. The fragment's callback opens MailboxSettings for
 * a picked mailbox and records the current parent mailbox in mParentId. The "new folder" menu item
 * adds a CreateFolderDialog aimed at that parent, and onPause dismisses it again. onResume fills
 * the action bar with the title, the account's display name and its icon.
 */
package com.motorola.email.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.email.activity.ActivityHelper;
import com.android.email.activity.MailboxListFragment;
import com.android.email.activity.UiUtilities;
import com.android.email.activity.setup.MailboxSettings;
import com.motorola.email.R;
import com.motorola.email.utils.ThemeUtils;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;

public class ManageFoldersActivity extends Activity {
    /**
     * Parent mailbox for new folders; -1 until the list reports a parent change.
     */
    private long mParentId;

    private long mAccountId;

    public static final void start(Activity activity, long accountId) {
        Intent i = new Intent(activity, ManageFoldersActivity.class);
        i.putExtra("account_id", accountId);
        activity.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the window and inflated
        // views use it.
        ThemeUtils.enableCurrentAppTheme(this);
        super.onCreate(savedInstanceState);
        ActivityHelper.debugSetWindowFlags(this);
        setContentView(R.layout.manage_folders);
        // -1 when the launching intent carries no account id.
        mAccountId = getIntent().getLongExtra("account_id", -1);
        mParentId = -1;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        MailboxListFragment fragment = MailboxListFragment.newInstance(mAccountId, -1L, false);
        fragment.setCallback(new ManageFolderCallback());
        ft.replace(R.id.openable_mailbox_list_container, fragment);
        ft.commit();
        // Runs the commit at once so the list fragment exists before the action bar is set up.
        getFragmentManager().executePendingTransactions();
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(R.layout.actionbar_common_title_only_with_account);
        ViewGroup actionBarCustomView = (ViewGroup) actionBar.getCustomView();
        TextView title = (TextView) UiUtilities.getView(actionBarCustomView, R.id.title);
        TextView subTitle = (TextView) UiUtilities.getView(actionBarCustomView, R.id.account_description);
        title.setText(R.string.action_bar_manage_folders_title);
        subTitle.setText(Account.restoreAccountWithId(this, mAccountId).getDisplayName());
        // The account icon is set only when the subtitle line is visible.
        if (subTitle.getVisibility() == View.VISIBLE) {
            ImageView accountIcon = (ImageView) UiUtilities.getView(actionBarCustomView, R.id.account_icon);
            UiUtilities.setAccountIconResource(getBaseContext(), accountIcon, mAccountId);
        }
        UiUtilities.setSpinnerEnabled(false, actionBarCustomView, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.manage_folders_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // The home button behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.new_folder) {
            showCreateFolderDialog();
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    private void showCreateFolderDialog() {
        FragmentManager fm = getFragmentManager();
        DialogFragment dialog = getCreateFolderDialog();
        fm.beginTransaction().add(dialog, "CreateFolderDialog").commit();
    }

    @Override
    public void onPause() {
        // The create dialog is dismissed when the screen pauses; the tag matches the one used in
        // showCreateFolderDialog.
        DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("CreateFolderDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onPause();
    }

    private DialogFragment getCreateFolderDialog() {
        CreateFolderDialog.Callback callback = new CreateFolderDialog.Callback() {
            @Override
            public void onSuccess() {
            }
        }; 
        // The dialog is built with the account and the parent mailbox current at the moment it is
        // shown, so later navigation does not change its target.
        return new CreateFolderDialog(Account.restoreAccountWithId(this, mAccountId),
                Mailbox.restoreMailboxWithId(this, mParentId), callback);
    }

    /**
     * Forwards list events: a picked mailbox opens its settings, and parent changes update
     * mParentId.
     */
    private class ManageFolderCallback implements MailboxListFragment.Callback {

        @Override
        public void onMailboxSelected(long accountId, long mailboxId, boolean nestedNavigation) {
            MailboxSettings.start(ManageFoldersActivity.this, mailboxId);
        }

        @Override
        public void onAccountSelected(long accountId) {
        }

        @Override
        public void onParentMailboxChanged(long mailboxId) {
            mParentId = mailboxId;
        }
    }
}
