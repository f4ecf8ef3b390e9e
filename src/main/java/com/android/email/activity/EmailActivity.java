/*
 * Shows one fragment at a time in a FrameLayout built in code: a message list for the current
 * account and folder, or a folder list to pick another. The account and folder ids come from
 * intent extras, then a URI parameter, then the default account and its inbox. When the account
 * has no inbox yet, a dialog tagged "sync" stays up while a Controller folder-list refresh runs;
 * mFirstSyncResult waits for its completion, shows the inbox and syncs it. Fragment callbacks send
 * message opens to the viewer or compose, and folder picks and searches to new lists on the back
 * stack.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.android.email.Controller;
import com.android.email.R;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.IntentUtilities;
import com.motorola.email.activity.ManageFoldersActivity;
import com.motorola.email.activity.MessageArrangement;
import com.motorola.email.activity.WaitingForSyncDialogFragment;

/**
 * The mail screen: the message list of a folder (the inbox by default), the folder list to pick
 * another one, and local search. Opening a message shows it, a draft opens in compose.
 */
public class EmailActivity extends Activity implements MessageListFragment.Callback,
        MailboxListFragment.Callback {
    /**
     * ACCOUNT_ID is also the query parameter name read from a view URI when the extra is absent.
     */
    private static final String EXTRA_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String EXTRA_MAILBOX_ID = "MAILBOX_ID";
    private static final String EXTRA_CONVERSATION_ID = "CONVERSATION_ID";
    private static final int MENU_COMPOSE = 1;
    private static final int MENU_FOLDERS = 2;
    private static final int MENU_MANAGE_FOLDERS = 3;
    private static final int MENU_SEARCH = 4;
    /**
     * Differs from the content view's own id; show() and onMessageArrangementChanged find the
     * current fragment by it.
     */
    private static final int CONTAINER = android.R.id.content + 1;

    private long mAccountId;
    /**
     * Can be Mailbox.NO_MAILBOX until the first folder load brings the inbox.
     */
    private long mMailboxId;

    /** Shows the inbox once the account's first folder load has brought it, and syncs it. */
    private final Controller.Result mFirstSyncResult = new Controller.Result() {
        @Override
        public void updateMailboxListCallback(MessagingException result, long accountId,
                int progress) {
            // Only a refresh of this activity's account that succeeded (null result) and finished
            // (progress 100) goes on; other accounts and partial progress reports are ignored.
            if (accountId != mAccountId || result != null || progress != 100) return;
            // Fragment and dialog changes must happen on the UI thread; runOnUiThread runs at once
            // when already there and posts otherwise.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Looked up again because only now can the loaded folder list hold the inbox.
                    long inbox = Mailbox.findMailboxOfType(EmailActivity.this, mAccountId,
                            Mailbox.TYPE_INBOX);
                    Fragment wait = getFragmentManager().findFragmentByTag("sync");
                    // A missing dialog means it was already handled or closed, so it also keeps a
                    // second finished refresh from replacing the list again.
                    if (inbox == Mailbox.NO_MAILBOX || wait == null || isFinishing()) return;
                    ((WaitingForSyncDialogFragment) wait).dismissAllowingStateLoss();
                    mMailboxId = inbox;
                    // Not added to the back stack, so Back leaves the activity instead of
                    // returning to the list without an inbox.
                    show(MessageListFragment.newInstance(mAccountId, inbox, -1, null), false);
                    Controller.getInstance(EmailActivity.this).updateMailbox(mAccountId, inbox,
                            true);
                }
            });
        }
    };

    public static Intent createIntent(Context context, long accountId, long mailboxId) {
        return new Intent(context, EmailActivity.class).putExtra(EXTRA_ACCOUNT_ID, accountId)
                .putExtra(EXTRA_MAILBOX_ID, mailboxId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.debugSetWindowFlags(this);
        // Example: no extra gives -1, then the URI parameter is tried, and if that is -1 too the
        // default account is used.
        mAccountId = getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        if (mAccountId == -1) {
            // content://ui.motoemail/view/mailbox?ACCOUNT_ID=n
            mAccountId = IntentUtilities.getLongFromIntent(getIntent(), EXTRA_ACCOUNT_ID);
        }
        if (mAccountId == -1) {
            mAccountId = Account.getDefaultAccountId(this);
        }
        mMailboxId = getIntent().getLongExtra(EXTRA_MAILBOX_ID, -1);
        if (mMailboxId == -1) {
            // Can still give NO_MAILBOX when the account's folders have not synced yet.
            mMailboxId = Mailbox.findMailboxOfType(this, mAccountId, Mailbox.TYPE_INBOX);
        }
        final FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        setContentView(container);
        // Only on a fresh start; after recreation the FragmentManager restores the shown fragment,
        // and replacing it would lose that state.
        if (savedInstanceState == null) {
            // Conversation id -1 when the extra is absent; a null query means no search.
            show(MessageListFragment.newInstance(mAccountId, mMailboxId,
                    getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1), null), false);
            if (mMailboxId == Mailbox.NO_MAILBOX) {
                // The account's folders (its inbox) have not come in with the first sync yet
                WaitingForSyncDialogFragment.newInstance().show(getFragmentManager(), "sync");
                Controller controller = Controller.getInstance(this);
                // Registered before the refresh starts, so its completion cannot be missed.
                controller.addResultCallback(mFirstSyncResult);
                controller.updateMailboxList(mAccountId);
            }
        } else if (getFragmentManager().findFragmentByTag("sync") != null) {
            // Still waiting for the first sync; listen again, it may have finished meanwhile
            Controller controller = Controller.getInstance(this);
            // onDestroy removed the callback, so it is added again, and the refresh is requested
            // again because it may have finished with no listener.
            controller.addResultCallback(mFirstSyncResult);
            controller.updateMailboxList(mAccountId);
        }
    }

    @Override
    protected void onDestroy() {
        // Without this the Controller keeps calling into a destroyed activity.
        Controller.getInstance(this).removeResultCallback(mFirstSyncResult);
        super.onDestroy();
    }

    private void show(Fragment f, boolean addToBackStack) {
        // Any fragment other than these two types fails the cast with ClassCastException.
        if (f instanceof MessageListFragment) {
            ((MessageListFragment) f).setCallback(this);
        } else {
            ((MailboxListFragment) f).setCallback(this);
        }
        final android.app.FragmentTransaction ft = getFragmentManager().beginTransaction()
                .replace(CONTAINER, f);
        // Only user navigation (folder pick, folder list, search) goes on the back stack, so Back
        // returns to the previous list.
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    @Override
    public void onMessageOpen(long messageId, long mailboxId) {
        // Drafts reopen in compose for editing; every other folder's message opens in the viewer.
        if (Mailbox.getMailboxType(this, mailboxId) == Mailbox.TYPE_DRAFTS) {
            MessageCompose.actionEditDraft(this, messageId);
        } else {
            MessageView.actionView(this, messageId);
        }
    }

    @Override
    public void onConversationOpen(long conversationId, long mailboxId) {
        // Starts a new instance on the same account and folder; its onCreate passes the
        // conversation id to the message list.
        startActivity(createIntent(this, mAccountId, mMailboxId)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId));
    }

    @Override
    public void onMessageArrangementChanged(MessageArrangement arrangement) {
        ((MessageListFragment) getFragmentManager().findFragmentById(CONTAINER))
                .setArrangement(arrangement);
    }

    @Override
    public void onMailboxSelected(long accountId, long mailboxId, boolean nestedNavigation) {
        // Kept so search and conversation opens use the picked folder.
        mMailboxId = mailboxId;
        RecentMailboxManager.getInstance(this).touch(mailboxId, System.currentTimeMillis());
        // Uses the activity's current account id, which onAccountSelected keeps, rather than the
        // accountId argument.
        show(MessageListFragment.newInstance(mAccountId, mailboxId, -1, null), true);
    }

    @Override
    public void onAccountSelected(long accountId) {
        // Only stores the id; the shown list changes when a folder is picked.
        mAccountId = accountId;
    }

    @Override
    public void onParentMailboxChanged(long mailboxId) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_COMPOSE, 0, R.string.compose_action);
        menu.add(0, MENU_SEARCH, 0, R.string.search_action);
        menu.add(0, MENU_FOLDERS, 0, R.string.folders_action);
        menu.add(0, MENU_MANAGE_FOLDERS, 0, R.string.action_bar_manage_folders_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COMPOSE:
                MessageCompose.actionCompose(this, mAccountId);
                return true;
            case MENU_FOLDERS:
                // The folder list for the current account, pushed on the back stack so Back
                // returns to the messages.
                show(MailboxListFragment.newInstance(mAccountId, -1, true), true);
                return true;
            case MENU_MANAGE_FOLDERS:
                ManageFoldersActivity.start(this, mAccountId);
                return true;
            case MENU_SEARCH:
                // A new query field for each tap, read when the search button is pressed.
                final EditText query = new EditText(this);
                new AlertDialog.Builder(this).setView(query)
                        .setPositiveButton(android.R.string.search_go,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Searches within the current folder with the typed text,
                                        // as a new list on the back stack.
                                        show(MessageListFragment.newInstance(mAccountId, mMailboxId,
                                                -1, query.getText().toString()), true);
                                    }
                                }).show();
                return true;
            default:
                // Ids not added here go to the framework.
                return super.onOptionsItemSelected(item);
        }
    }
}
