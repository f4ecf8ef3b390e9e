/*
 * Robolectric tests of the launch activity Welcome, checking which screen it starts from what the
 * app's provider holds. The started() helper runs Welcome through its lifecycle and returns the
 * intent it launched. Tests either check that intent's target and extras, or hand it to
 * EmailActivity as the launch intent so the mail screen opens as it would from the launcher. The
 * tests cover: no account, then an account with an inbox; an account whose inbox is still missing;
 * a first sync against a local GreenMail IMAP server; and a launcher shortcut built through
 * ShortcutPicker.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;

import com.android.email.MailTestSupport;
import com.android.email.activity.setup.AccountSetupBasics;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.motorola.emailcommon.provider.Account;
import com.motorola.motoemail.Email;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /**
     * setup() drives create, start and resume, so whatever Welcome launches is already recorded.
     * Callers dereference the result, so it must have started something or they fail with a
     * NullPointerException.
     */
    private static Intent started() {
        Activity a = Robolectric.buildActivity(Welcome.class).setup().get();
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void opensSetupWithoutAccountAndTheInboxWithOne() {
        // Nothing is saved yet, so the first launch must route to account setup.
        assertEquals(AccountSetupBasics.class.getName(), started().getComponent().getClassName());

        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.save(context);
        // The mailbox is made from account.mId, so the account must be saved first to have a row
        // id to link to.
        Mailbox inbox = Mailbox.newSystemMailbox(account.mId, Mailbox.TYPE_INBOX, "INBOX");
        inbox.save(context);
        // A second Welcome launch in the same test reads the rows just saved and now targets the
        // mail screen.
        Intent intent = started();
        assertEquals(EmailActivity.class.getName(), intent.getComponent().getClassName());
        // A default of -1 means a missing extra yields a mismatch rather than an exception.
        assertEquals(account.mId, intent.getLongExtra("ACCOUNT_ID", -1));
        assertEquals(inbox.mId, intent.getLongExtra("MAILBOX_ID", -1));
    }

    /** An account whose inbox has not come with the first sync: the mail screen waits for it. */
    @Test
    public void inboxBeforeFirstSyncWaits() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.setEmailAddress("user@example.com");
        account.save(context);
        // The account has no inbox, so the intent Welcome produced opens a mail screen with
        // nothing to show yet.
        Activity activity = Robolectric.buildActivity(EmailActivity.class, started()).setup().get();
        MessageListTest.settle();
        AlertDialog wait = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("sync")).getDialog();
        assertEquals("Waiting for sync", shadowOf(wait).getTitle().toString());
        // Cancelling the dialog must close the screen, which is checked only after another settle
        // lets the cancel take effect.
        wait.cancel();
        MessageListTest.settle();
        assertTrue(activity.isFinishing());
    }

    /** The first folder load starts with the wait; the inbox then shows with its mail. */
    @Test
    public void firstSyncBringsTheInbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailTestSupport.setUpProviders();
        // The port actually bound is read back from the started server below instead of being
        // fixed here.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap"));
        server.start();
        try {
            // The one message, with subject "welcome", is on the server before the account exists,
            // so the first sync has it to fetch.
            server.setUser("u@example.com", "u", "pw").deliver(
                    GreenMailUtil.newMimeMessage("Subject: welcome\r\n\r\nhi\r\n"));
            MailTestSupport.account(context, "imap", server.getImap().getPort(), "smtp", 1,
                    "u", "pw");
            EmailActivity activity = Robolectric.buildActivity(EmailActivity.class, started())
                    .setup().get();
            String shown = "";
            // shown starts empty so the first check passes. The loop stops as soon as the list
            // shows "welcome", or after 20 reads.
            for (int i = 0; i < 20 && !shown.equals("welcome"); i++) {
                shown = MessageListTest.subjects(MessageListTest.list(activity));
            }
            assertEquals("welcome", shown);
            // Once the inbox has arrived, no "sync" wait fragment may remain.
            assertEquals(null, activity.getFragmentManager().findFragmentByTag("sync"));
        } finally {
            server.stop();
        }
    }

    /** A launcher's shortcut request lists the accounts; the picked one's inbox opens. */
    @Test
    public void shortcutOpensThePickedAccountsInbox() {
        Context context = RuntimeEnvironment.getApplication();
        // inbox is called twice and only the second result is kept. That is the one the second
        // list entry should open.
        MessageListTest.inbox(context);
        Mailbox inbox = MessageListTest.inbox(context);
        Email.setServicesEnabledSync(context); // as the app's start does
        Intent create = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        // The handler for ACTION_CREATE_SHORTCUT is resolved through the package manager, so the
        // test also checks the manifest routing, not just the class.
        String picker = context.getPackageManager().resolveActivity(create, 0).activityInfo.name;
        assertEquals(ShortcutPicker.class.getName(), picker);
        ShortcutPicker activity = Robolectric.buildActivity(ShortcutPicker.class,
                create.setClassName(context, picker)).setup().get();
        assertEquals(2, activity.getListView().getCount());
        // Position 1 is the second of the two entries.
        shadowOf(activity.getListView()).performItemClick(1);
        Intent shortcut = shadowOf(activity).getResultIntent()
                .getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut intent from the picker's result launches Welcome the way the launcher
        // would.
        Activity welcome = Robolectric.buildActivity(Welcome.class, shortcut).setup().get();
        assertEquals(inbox.mId, shadowOf(welcome).getNextStartedActivity()
                .getLongExtra("MAILBOX_ID", -1));
    }
}
