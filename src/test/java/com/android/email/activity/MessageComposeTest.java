/*
 * Robolectric tests that drive the compose screen the way a user would and then check what it
 * wrote to the email provider or to a local mail server. sentTo and compose seed the address
 * history and open the screen. MessageListTest.settle runs the queued work between steps. The IMAP
 * test goes through MailTestSupport and GreenMail. The Exchange tests use easAccount,
 * sendUntilDialog and okSendsWithout, bind the engine into a one-slot array, and shut it and the
 * server down in finally. Each test builds its own data in the application's provider, so results
 * depend on the order of inserts shown, such as the id of the sent message.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.email.MailTestSupport;
import com.android.email.R;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.ex.chips.RecipientEntry;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.ExchangeServiceTest;
import com.rentebex.eas.engine.smime.SmimeMailTest;
import com.rentebex.eas.stub.EasStubAccount;
import com.rentebex.eas.stub.EasStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A recipient picked from the address history becomes a chip, bold text goes out as HTML, the
 * sign choice is kept, and a message without a subject is sent only after the question.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {
    /** A message sent to these addresses, which puts them in the account's address history. */
    static Message sentTo(Context context, String to) {
        // The Sent mailbox is created under the same account as the inbox, so the message below
        // counts toward that account's address history.
        Mailbox inbox = MessageListTest.inbox(context);
        Mailbox sent = Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_SENT, "Sent");
        sent.save(context);
        Message old = new Message();
        old.mAccountKey = inbox.mAccountKey;
        old.mMailboxKey = sent.mId;
        // Address.parse accepts a comma-separated list, so one call can seed several recipients,
        // as typedPrefixSuggestsFromAddressHistory does with two.
        old.mTo = Address.pack(Address.parse(to));
        // Marked as fully loaded, so the message is a complete row and not a partial one.
        old.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        old.save(context);
        return old;
    }

    /**
     * The account is passed as the "account_id" extra. setup() runs the activity through create,
     * start and resume, so its views can be used right away.
     */
    static MessageCompose compose(Context context, long accountId) {
        return Robolectric.buildActivity(MessageCompose.class, new Intent(context,
                MessageCompose.class).putExtra("account_id", accountId)).setup().get();
    }

    @Test
    public void composeAndSendWithoutSubject() {
        // The flow is: pick a recipient, bold the body, choose signing, then send with no subject
        // and confirm.
        Context context = RuntimeEnvironment.getApplication();
        // The history holds one named address, so the suggestion list below has exactly one row.
        Message old = sentTo(context, "Carl <carl@example.com>");
        MessageCompose activity = compose(context, old.mAccountKey);
        ChipsAddressTextView to = (ChipsAddressTextView) activity.findViewById(R.id.to);
        // Showing the list with nothing typed lists the history. settle lets the adapter fill
        // before it is counted.
        to.showSuggestionsList();
        MessageListTest.settle();
        assertEquals(1, to.getAdapter().getCount());
        to.onItemClick(null, null, 0, 0);
        assertEquals("Carl <carl@example.com>, ", to.getText().toString());

        com.motorola.email.view.richtext.edit.RichText body =
                (com.motorola.email.view.richtext.edit.RichText) activity.findViewById(R.id.rich_text);
        body.requestFocus();
        body.getText().append("Hello");
        // 0 to 5 spans exactly the five characters of "Hello", so only that word is made bold.
        body.setSelection(0, 5);
        // This is the button the formatting test marks as bold. The assertion on the HTML below
        // depends on it.
        activity.findViewById(R.id.abwidgethelp).performClick();

        // This view opens the S/MIME choice dialog. The encryption test below uses it the same
        // way.
        activity.findViewById(R.id.quoted_text_row).performClick();
        AlertDialog smime = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Row 0 is the choice the sign-only icon check below expects. The signed-send test picks
        // the same row.
        smime.getListView().performItemClick(null, 0, 0);
        smime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessageListTest.settle();
        // The strip shows the sign-only icon: the drawable at the id the code names.
        assertEquals(R.drawable.list_arrow_activated_dark, shadowOf(((ImageButton) activity
                .findViewById(R.id.quoted_text_row)).getDrawable()).getCreatedFromResId());

        // Menu item 1 is the one sendUntilDialog uses to send. With an empty subject it raises a
        // new dialog in place of sending.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        MessageListTest.settle();
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog is checked to be a new one, not the S/MIME dialog still being the latest, and
        // to be showing.
        assertTrue(ask != smime && ask.isShowing());
        // Positive confirms sending without a subject. settle then lets the save and send work
        // run.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessageListTest.settle();

        // The sent message is taken to be the next row inserted after the history message. Any row
        // inserted between the two would make this lookup miss it.
        Message m = Message.restoreMessageWithId(context, old.mId + 1);
        assertEquals("carl@example.com", Address.unpackFirst(m.mTo).getAddress());
        // The low two bits hold exactly 1: the bit the signed test clears is set, and bit 2,
        // checked by the encryption test, is clear.
        assertEquals(1, m.mSMIMEFlags & 3);
        // Of the two flag bits 0x200000 and 0x400000, only 0x200000 may be set.
        assertEquals(0x200000, m.mFlags & 0x600000);
        assertEquals(10000, Mailbox.getMailboxType(context, m.mMailboxKey));
        String html = Body.restoreBodyHtmlWithMessageId(context, m.mId);
        // The HTML is passed as the assertion message, so a failure shows the body that was
        // actually stored.
        assertTrue(html, html.contains("<b>Hello</b>"));
    }

    /**
     * Back keeps the message in Drafts; opened from the Drafts list it goes on, with its whole
     * text, and it sends.
     */
    @Test
    public void backSavesDraftThatReopensAndSends() {
        // Unlike the first test, no history message is sent, so the recipient is typed in as plain
        // text.
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = MessageListTest.inbox(context);
        MessageCompose activity = compose(context, inbox.mAccountKey);
        ((ChipsAddressTextView) activity.findViewById(R.id.to)).setText("carl@example.com");
        ((EditText) activity.findViewById(R.id.subject)).setText("Plan");
        ((EditText) activity.findViewById(R.id.rich_text)).getText().append("Day one: museum.");
        // Back saves the message as a draft instead of discarding it. The toast checked next
        // confirms the save.
        activity.onBackPressed();
        assertEquals(context.getString(R.string.message_saved_toast),
                ShadowToast.getTextOfLatestToast());

        long drafts = Mailbox.findMailboxOfType(context, inbox.mAccountKey, Mailbox.TYPE_DRAFTS);
        // This opens the message list for the Drafts mailbox of the same account, as a user would
        // reach it.
        EmailActivity list = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createIntent(context, inbox.mAccountKey, drafts)).setup().get();
        ListView rows = MessageListTest.list(list);
        // The first message row comes after any header views. With no headers this is position 0.
        int row = rows.getHeaderViewsCount();
        rows.performItemClick(rows.getChildAt(row), row, rows.getItemIdAtPosition(row));
        // The list starts compose for the draft by intent. Building an activity from that intent
        // reopens it as the app would.
        MessageCompose draft = Robolectric.buildActivity(MessageCompose.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Plan", ((EditText) draft.findViewById(R.id.subject)).getText().toString());
        draft.onSend();
        MessageListTest.settle();
        // Finds the id of the message by subject. -1 is returned when no row matches, and the body
        // lookup then fails.
        long sent = com.motorola.emailcommon.utility.Utility.getFirstRowLong(context,
                Message.CONTENT_URI, EmailContent.ID_PROJECTION, "subject='Plan'", null, null, 0, -1L);
        // The whole body came through draft, reopen and send unchanged.
        assertEquals("Day one: museum.", Body.restoreBodyTextWithMessageId(context, sent));
        // One row with this subject means sending the reopened draft used its row and left no
        // second copy behind.
        assertEquals(1, EmailContent.count(context, Message.CONTENT_URI, "subject='Plan'", null));
    }

    /** A draft with a smiley character and a link with a query reopens with the same text. */
    @Test
    public void draftWithSmileyAndLinkReopensWithItsText() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = MessageListTest.inbox(context);
        MessageCompose activity = compose(context, inbox.mAccountKey);
        ((EditText) activity.findViewById(R.id.subject)).setText("Link");
        // The surrogate pair is a single character outside the Basic Multilingual Plane. The '&'
        // in the query must survive whatever escaping the draft goes through.
        String text = "See \uD83D\uDE00 http://example.com/?a=1&b=2";
        ((EditText) activity.findViewById(R.id.rich_text)).getText().append(text);
        // Back saves the draft, and the lookup below finds it by subject.
        activity.onBackPressed();
        long id = com.motorola.emailcommon.utility.Utility.getFirstRowLong(context,
                Message.CONTENT_URI, EmailContent.ID_PROJECTION, "subject='Link'", null, null, 0, -1L);
        // Reopening by "message_id" loads the saved draft, not a new message for an account.
        MessageCompose draft = Robolectric.buildActivity(MessageCompose.class,
                new Intent(context, MessageCompose.class).putExtra("message_id", id)).setup().get();
        // trim lets whitespace that the save or reload adds at the ends pass, while the inner text
        // must match exactly.
        assertEquals(text, ((EditText) draft.findViewById(R.id.rich_text)).getText().toString().trim());
    }

    /** A draft with bold text, a line break and a smiley reopens with its formatting and text. */
    @Test
    public void draftWithFormattingReopensUnchanged() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = MessageListTest.inbox(context);
        MessageCompose activity = compose(context, inbox.mAccountKey);
        ((EditText) activity.findViewById(R.id.subject)).setText("Bold");
        com.motorola.email.view.richtext.edit.RichText body =
                (com.motorola.email.view.richtext.edit.RichText) activity.findViewById(R.id.rich_text);
        body.requestFocus();
        // The body is two lines, "Hi" and "there ", with a trailing space where the smiley goes.
        body.getText().append("Hi\nthere ");
        // 0 to 2 selects just "Hi" on the first line, so the bold span ends before the line break.
        body.setSelection(0, 2);
        activity.findViewById(R.id.abwidgethelp).performClick();   // bold
        // Moving the cursor to the end of the plain text places the smiley after the trailing
        // space.
        body.setSelection(body.getPlainText().length());
        activity.findViewById(R.id.createNewButton).performClick();   // smiley picker
        // The picker opens as a popup window, found as the latest one the application made.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((AdapterView<?>) popup.getContentView().findViewById(android.R.id.list))
                .performItemClick(null, 1, 1);
        // Both forms are read before saving, so the comparison checks only that the save and
        // reload keep them as they were.
        String html = body.getHtmlText();
        String text = body.getPlainText();
        activity.onBackPressed();
        long id = com.motorola.emailcommon.utility.Utility.getFirstRowLong(context,
                Message.CONTENT_URI, EmailContent.ID_PROJECTION, "subject='Bold'", null, null, 0, -1L);
        com.motorola.email.view.richtext.edit.RichText reopened =
                (com.motorola.email.view.richtext.edit.RichText) Robolectric.buildActivity(
                        MessageCompose.class, new Intent(context, MessageCompose.class)
                                .putExtra("message_id", id)).setup().get().findViewById(R.id.rich_text);
        assertEquals(text, reopened.getPlainText());
        assertEquals(html, reopened.getHtmlText());
    }

    /** A message sent from an IMAP account is also put in the server's Sent folder. */
    @Test
    public void imapSendKeepsCopyInServerSentFolder() throws Exception {
        // GreenMail serves IMAP and SMTP on loopback, and finally stops it even when an assertion
        // fails.
        Context context = RuntimeEnvironment.getApplication();
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            // The login "u" and password "pw" must match the ones syncedImap gives the account.
            GreenMailUser u = server.setUser("u@example.com", "u", "pw");
            // The Sent folder exists on the server before the folder list is synced, so the
            // account can copy sent mail into it.
            server.getManagers().getImapHostManager().createMailbox(u, "Sent");
            MailTestSupport.Recorder rec = new MailTestSupport.Recorder();
            // The account comes back with its folders and inbox already synced, and rec is
            // attached to the controller for the send events.
            com.motorola.emailcommon.provider.Account account =
                    MailTestSupport.syncedImap(context, server, rec);
            // -1 gives no particular mailbox. The list is needed only for its Compose menu item.
            EmailActivity list = Robolectric.buildActivity(EmailActivity.class,
                    EmailActivity.createIntent(context, account.mId, -1)).setup().get();
            MessageListTest.optionsMenu(list).performIdentifierAction(1, 0); // Compose
            MessageCompose activity = Robolectric.buildActivity(MessageCompose.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            ((ChipsAddressTextView) activity.findViewById(R.id.to)).setText("carl@example.com");
            ((EditText) activity.findViewById(R.id.subject)).setText("Minutes");
            // send sets a connected network, commits the command and runs the mail service that
            // sends the outbox.
            MailTestSupport.send(activity);
            // Waits up to 20 seconds for the send to complete. Earlier events such as sync results
            // are skipped.
            rec.await("sendCompleted");
            List<StoredMessage> sent = server.getManagers().getImapHostManager()
                    .getFolder(u, "Sent").getMessages();
            // Exactly one message in the server's Sent folder: the copy was made once.
            assertEquals(1, sent.size());
            assertEquals("Minutes", sent.get(0).getMimeMessage().getSubject());
            // the local copy knows the server's, so the next sync of Sent brings no second one
            assertEquals(1, EmailContent.count(context, Message.CONTENT_URI, "syncServerId=?",
                    new String[] {Long.toString(sent.get(0).getUid())}));
        } finally {
            server.stop();
        }
    }

    /** Each button of the rich-text toolbar shows its image. */
    @Test
    public void toolbarButtonsShowTheirImages() {
        Context context = RuntimeEnvironment.getApplication();
        ViewGroup toolbar = (ViewGroup) compose(context, MessageListTest.inbox(context).mAccountKey)
                .findViewById(R.id.format_toolbar);
        // Each child of the toolbar is cast to ImageView, so each must be one, or the cast fails
        // the test.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            assertNotNull(((ImageView) toolbar.getChildAt(i)).getDrawable());
        }
    }

    /** Stand-in for the contacts provider: an empty address book. */
    public static class NoContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] args, String order) {
            // Returns an empty cursor with the columns asked for, so lookups in the address book
            // succeed with no rows.
            return new MatrixCursor(projection);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String s, String[] args) {
            return 0;
        }
    }

    @Test
    public void typedPrefixSuggestsFromAddressHistory() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered under the contacts authority, so recipient suggestions can come only from the
        // address history.
        Robolectric.setupContentProvider(NoContacts.class, ContactsContract.AUTHORITY);
        // Two addresses in the history. The prefix "ca" matches only the first.
        Message old = sentTo(context, "carl@example.com, dave@example.com");
        ChipsAddressTextView to = (ChipsAddressTextView) compose(context, old.mAccountKey)
                .findViewById(R.id.to);
        to.requestFocus();
        // Typing "ca" starts the filter. settle lets the results reach the adapter before they are
        // counted.
        to.append("ca");
        MessageListTest.settle();
        assertEquals(1, to.getAdapter().getCount());
        // The one suggestion is carl's address, taken from the history, since the address book is
        // empty.
        assertEquals("carl@example.com",
                ((RecipientEntry) to.getAdapter().getItem(0)).getDestination());
    }

    /** The engine bound for the app, and an Exchange account of alice on the stand-in server. */
    static Account easAccount(Context context, EasStubServer server, EasStubAccount alice,
            ServiceController<ExchangeService>[] engine) {
        // Set on the server-side account before the engine is bound.
        alice.requirePolicy = false;
        // The engine goes in the caller's one-slot array, so the caller's finally can shut it down
        // even if a later step throws.
        engine[0] = ExchangeServiceTest.bindEngine(context);
        org.robolectric.shadows.ShadowDevicePolicyManager dpm = shadowOf(
                context.getSystemService(android.app.admin.DevicePolicyManager.class));
        // An active device admin whose password counts as sufficient lets the account's security
        // checks pass without user steps.
        dpm.setActiveAdmin(new ComponentName(context,
                com.android.email.SecurityPolicy.PolicyAdmin.class));
        dpm.setActivePasswordSufficient(true);
        // The data directory reports 100000 total, free and available blocks, so storage checks
        // see free space.
        org.robolectric.shadows.ShadowStatFs.registerStats(
                android.os.Environment.getDataDirectory(), 100000, 100000, 100000);
        // The account is returned unsaved. Callers adjust it first, as the signed test sets the
        // certificate alias, and then save it.
        Account a = new Account();
        a.mEmailAddress = "alice@example.com";
        a.mProtocolVersion = "12.1";
        a.mHostAuthRecv = new HostAuth();
        a.mHostAuthRecv.setConnection("eas", "127.0.0.1", server.port(), HostAuth.FLAG_NONE);
        a.mHostAuthRecv.setLogin("alice", "pw");
        return a;
    }

    /** Send, the S/MIME choice made: the dialog that comes up in its place. */
    private static AlertDialog sendUntilDialog(MessageCompose activity, AlertDialog smime) {
        // Send, then settle up to 20 times until a dialog other than the S/MIME one is the latest.
        // After 20 tries the latest dialog is returned anyway, and the caller's checks fail.
        activity.onOptionsItemSelected(new RoboMenuItem(1));
        for (int n = 0; n < 20 && ShadowAlertDialog.getLatestDialog() == smime; n++) {
            MessageListTest.settle();
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** OK on the dialog sends 'Hi' without that S/MIME request bit, and compose closes. */
    private static void okSendsWithout(Context context, MessageCompose activity, AlertDialog d,
            int bit) {
        // Positive on the warning dialog sends anyway, with the failed S/MIME request dropped.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MessageListTest.settle();
        // The sent message is found by its subject "Hi". Only the first matching row is checked.
        try (Cursor c = context.getContentResolver().query(Message.CONTENT_URI,
                new String[] { "smimeFlags" }, "subject='Hi'", null, null)) {
            assertTrue(c.moveToFirst());
            // The bit given, 1 for signing or 2 for encryption in these tests, must be clear on
            // the stored row.
            assertEquals(0, c.getInt(0) & bit);
        }
        // Compose finishing shows that the send went ahead and did not stop at the dialog.
        assertTrue(activity.isFinishing());
    }

    /**
     * Sign chosen from the menu of an Exchange account, with an expired personal certificate:
     * the dialog says so, OK sends unsigned.
     */
    @Test
    @Config(shadows = SmimeMailTest.ShadowKeyChain.class)
    public void signedSendWithExpiredCertificateAsksFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasStubServer server = new EasStubServer();
        ServiceController<ExchangeService>[] engine = new ServiceController[1];
        try {
            Account a = easAccount(context, server, server.addAccount("alice@example.com", "alice",
                    "pw", "Alice"), engine);
            // Sets up alice's personal certificate in the shadowed key chain, the expired one this
            // test needs.
            SmimeMailTest.identity("alice@example.com", -1);
            // The alias is set before save, so compose reads it with the account.
            a.mCertAlias = "alice";
            a.save(context);
            MessageCompose activity = compose(context, a.mId);
            ((ChipsAddressTextView) activity.findViewById(R.id.to)).setText("bob@example.com");
            ((android.widget.EditText) activity.findViewById(R.id.subject)).setText("Hi");
            // Identifier 3 is the menu path to the S/MIME dialog. The other tests open the same
            // dialog from the strip view.
            MessageListTest.optionsMenu(activity).performIdentifierAction(3, 0); // Sign or encrypt
            AlertDialog smime = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Row 0 picks signing, so bit 1 is the one okSendsWithout checks below.
            smime.getListView().performItemClick(null, 0, 0);
            smime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MessageListTest.settle();
            AlertDialog d = sendUntilDialog(activity, smime);
            // The title alone identifies the expired-certificate dialog.
            assertEquals(context.getString(R.string.motorola_expired_certificate_error_title),
                    shadowOf(d).getTitle().toString());
            okSendsWithout(context, activity, d, 1);
        } finally {
            // Shuts the engine and the server down whether the test passed or failed.
            ExchangeServiceTest.shutDown(engine[0], server);
        }
    }

    /** Encrypt on, a recipient the server has no certificate for: the dialog lists it, OK sends plain. */
    @Test
    public void encryptedSendListsRecipientsWithoutCertificate() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasStubServer server = new EasStubServer();
        ServiceController<ExchangeService>[] engine = new ServiceController[1];
        try {
            Account a = easAccount(context, server, server.addAccount("alice@example.com", "alice",
                    "pw", "Alice"), engine);
            // No certificate alias is set. Only encryption is asked for, which depends on the
            // recipients' certificates.
            a.save(context);
            MessageCompose activity = compose(context, a.mId);
            ((ChipsAddressTextView) activity.findViewById(R.id.to)).setText("nobody@example.com");
            ((android.widget.EditText) activity.findViewById(R.id.subject)).setText("Hi");
            activity.findViewById(R.id.quoted_text_row).performClick();
            AlertDialog smime = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // Row 1 turns encryption on, so bit 2 is the one checked below.
            smime.getListView().performItemClick(null, 1, 1);
            smime.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MessageListTest.settle();
            AlertDialog d = sendUntilDialog(activity, smime);
            // The dialog's list holds exactly the recipient that no certificate was found for.
            assertEquals("nobody@example.com",
                    ((TextView) d.findViewById(R.id.email_list)).getText().toString());
            okSendsWithout(context, activity, d, 2);
        } finally {
            ExchangeServiceTest.shutDown(engine[0], server);
        }
    }

    /** Sent from compose on an Exchange account: once the undo time is over, the server has it. */
    @Test
    public void exchangeMailFromComposeReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EasStubServer server = new EasStubServer();
        ServiceController<ExchangeService>[] engine = new ServiceController[1];
        try {
            Account a = easAccount(context, server, server.addAccount("alice@example.com", "alice",
                    "pw", "Alice"), engine);
            a.save(context);
            // bob is a second account on the same server. His mailbox is where delivery is
            // checked.
            com.rentebex.eas.stub.EasStubAccount bob =
                    server.addAccount("bob@example.com", "bob", "pw", "Bob");
            // the engine's first folder sync (which replaces the mailboxes) is over
            for (int n = 0; n < 20 && (Mailbox.findMailboxOfType(context, a.mId,
                    Mailbox.TYPE_TRASH) == Mailbox.NO_MAILBOX
                    || "0".equals(Account.restoreAccountWithId(context, a.mId).mSyncKey)); n++) {
                MessageListTest.settle();
            }
            MessageCompose activity = compose(context, a.mId);
            ((ChipsAddressTextView) activity.findViewById(R.id.to)).setText("bob@example.com");
            ((android.widget.EditText) activity.findViewById(R.id.subject)).setText("lunch");
            // Menu item 1 sends. settle lets the send command be queued.
            activity.onOptionsItemSelected(new RoboMenuItem(1));
            MessageListTest.settle();
            // Services started earlier are cleared, so the next one found is the one started by
            // the flush below.
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            // flushCommands(false) commits the queued send, which leads to the mail service being
            // started.
            com.motorola.email.controller.MotorolaController.getInstance(context)
                    .flushCommands(false);
            Intent send = null;
            // Polls for up to 100 times 50 ms of real time. Sleeping, not settling, gives the
            // start time to happen.
            for (int n = 0; n < 100 && send == null; n++) {
                Thread.sleep(50);
                send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            }
            // Runs the mail service with the intent found, which sends the outbox to the server.
            // If no intent turned up, this is built with null.
            Robolectric.buildService(com.android.email.service.MailService.class, send).create()
                    .startCommand(0, 1);
            // Settles up to 20 times while bob's folder of type 2 is still empty.
            for (int n = 0; n < 20 && bob.folderOfType(2).items().isEmpty(); n++) {
                MessageListTest.settle();
            }
            // Exactly one item shows the message was delivered once.
            assertEquals(1, bob.folderOfType(2).items().size());
        } finally {
            ExchangeServiceTest.shutDown(engine[0], server);
        }
    }
}
