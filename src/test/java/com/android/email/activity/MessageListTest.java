/*
 * Robolectric tests of the message list activity, run against a real content provider. Helpers
 * save an account with an IMAP inbox and its messages, then start the activity on that mailbox.
 * settle drains the main looper until the background loaders deliver, and the list is read back as
 * a string of subjects. The tests change order and arrangement through the fragment and through
 * the list header, and switch to a subject-filtered search. They also swipe a row into Trash or
 * another mailbox and send a draft, each time checking the undo bar and that Undo puts the message
 * back.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.android.email.MailTestSupport;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.activity.ArrangedByView;
import com.motorola.email.activity.MessageArrangement;
import com.motorola.email.activity.MessageListGestureListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The inbox in two arrangements. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    /**
     * Saves an account whose receive host is the loopback IMAP port with a login, then an inbox
     * system mailbox under that account. The account is saved first so that its mId is filled in
     * for the mailbox.
     */
    static Mailbox inbox(Context context) {
        Account account = new Account();
        account.mEmailAddress = "me@example.com";
        account.mDisplayName = "Me";
        HostAuth ha = new HostAuth();
        ha.setConnection("imap", "127.0.0.1", 143, HostAuth.FLAG_NONE);
        ha.setLogin("me", "pw");
        account.mHostAuthRecv = ha;
        account.save(context);
        Mailbox inbox = Mailbox.newSystemMailbox(account.mId, Mailbox.TYPE_INBOX, "Inbox");
        inbox.save(context);
        return inbox;
    }

    /**
     * Saves one fully loaded message into the given mailbox under the mailbox's own account key.
     * from doubles as the display name and time is the sort timestamp. read and favorite set the
     * flags the list orders by, and the body text is derived from the subject.
     */
    static Message message(Context context, Mailbox box, String from, String subject, long time,
            boolean read, boolean favorite) {
        Message m = new Message();
        m.mAccountKey = box.mAccountKey;
        m.mMailboxKey = box.mId;
        m.mFrom = from;
        m.mDisplayName = from;
        m.mSubject = subject;
        m.mTimeStamp = time;
        m.mFlagRead = read;
        m.mFlagFavorite = favorite;
        m.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        m.mText = "text of " + subject;
        m.save(context);
        return m;
    }

    /** Runs the main looper until the loaders on background threads have delivered. */
    static void settle() {
        // Each of the 20 rounds moves the paused main looper's clock on by 100 ms, then sleeps 50
        // ms of real time, so work posted by loader threads during the sleep runs on the next
        // round. In all this is about 2 s of looper time and 1 s of wall time.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and skips the final idle.
                return;
            }
        }
        // Runs whatever was posted after the last round, without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's options menu as its window holds it. */
    static Menu optionsMenu(Activity activity) {
        // Invalidating makes the activity build its menu afresh, and settle lets that rebuild run
        // before the panel is read.
        activity.invalidateOptionsMenu();
        settle();
        // Reads the menu field of the panel state for feature 0, the options panel, by reflection
        // on the window's private getPanelState.
        return ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(activity.getWindow(),
                "getPanelState", ClassParameter.from(int.class, 0),
                ClassParameter.from(boolean.class, false)), "menu");
    }

    /**
     * Settles first so the list holds the loaders' latest rows, then finds it by the platform list
     * id.
     */
    static ListView list(EmailActivity activity) {
        settle();
        return (ListView) activity.findViewById(android.R.id.list);
    }

    static String subjects(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Starts after the header views and joins the subject column of each row, each item being
        // the adapter's cursor moved to that row. trim drops the trailing space, and an empty list
        // gives "".
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            sb.append(((Cursor) list.getItemAtPosition(i)).getString(MessagesAdapter.COLUMN_SUBJECT)).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Three messages at times 1000, 2000 and 3000 show newest first as "three two one". The
     * flagged order lifts the favorite "one" to the top and keeps date order below it.
     */
    @Test
    public void inboxShowsByDateThenFlaggedFirst() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = inbox(context);
        message(context, inbox, "ann@example.com", "one", 1000, true, true);
        message(context, inbox, "bob@example.com", "two", 2000, false, false);
        message(context, inbox, "cid@example.com", "three", 3000, true, false);
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createIntent(context, inbox.mAccountKey, inbox.mId)).setup().get();
        ListView list = list(activity);
        assertEquals("three two one", subjects(list));

        // The list fragment sits in the container with id android.R.id.content + 1, the same id
        // the replace below uses.
        MessageListFragment f = (MessageListFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content + 1);
        f.setArrangement(MessageArrangement.MESSAGES_FLAGGED);
        settle();
        assertEquals("one three two", subjects(list));

        // "Re: two" at time 4000 joins "two" as one conversation, which sorts first by its latest
        // time. The row at position 1, the first after the header, counts its 2 messages.
        message(context, inbox, "dan@example.com", "Re: two", 4000, false, false);
        f.setArrangement(MessageArrangement.CONVERSATIONS);
        settle();
        assertEquals("two three one", subjects(list));
        assertEquals(2, ((Cursor) list.getItemAtPosition(1)).getInt(MessagesAdapter.COLUMN_COUNT));
        // Set back to plain messages before the fragment is replaced, so the new list below shows
        // each of the four messages on its own row.
        f.setArrangement(MessageArrangement.MESSAGES);

        // The fourth argument "o" acts as a search term that all four messages match, since every
        // sender address contains an "o".
        activity.getFragmentManager().beginTransaction().replace(android.R.id.content + 1,
                MessageListFragment.newInstance(inbox.mAccountKey, inbox.mId, -1, "o")).commit();
        list = list(activity);
        assertEquals("Re: two three two one", subjects(list));
        // The subject filter keeps only subjects that contain "o", so "three" drops out.
        activity.findViewById(com.android.email.R.id.search_filter_subject).performClick();
        settle();
        assertEquals("Re: two two one", subjects(list));
    }

    /** Picks the entry at the position of the list's arrangement header. */
    static void arrange(ListView list, int position) {
        // The header is found through a tag on the list. Clicking its spinner opens the dropdown,
        // a ListPopupWindow read from a private field, and performItemClick picks the entry at
        // position as a tap would.
        ArrangedByView header = (ArrangedByView) list.getTag(
                com.android.email.R.id.conversation_last_refresh_timestamp_tag);
        header.findViewById(com.android.email.R.id.arranged_by_spinner).performClick();
        ((ListPopupWindow) ReflectionHelpers.getField(header, "mArrangementByDropdown"))
                .performItemClick(position);
        settle();
    }

    /** Conversations, then the unread order from the header: the list stays in conversations. */
    @Test
    public void orderChosenAfterConversationsKeepsThem() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = inbox(context);
        message(context, inbox, "ann@example.com", "one", 1000, true, false);
        message(context, inbox, "bob@example.com", "Re: one", 2000, false, false);
        ListView list = list(Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createIntent(context, inbox.mAccountKey, inbox.mId)).setup().get());
        arrange(list, 9); // arrangement: conversations
        arrange(list, 3); // order: unread
        // After the two picks the list holds the header plus one conversation row, 2 in all, and
        // that row counts both messages.
        assertEquals(2, list.getCount());
        assertEquals(2, ((Cursor) list.getItemAtPosition(1)).getInt(MessagesAdapter.COLUMN_COUNT));
        // Sets the saved arrangement preference back to plain messages, the arrangement the other
        // list tests expect.
        MotorolaPreferences.getPreferences(context).setMsgArrangementPreference(
                MessageArrangement.MESSAGES);
    }

    /** IMAP mail marked important comes first in the priority order. */
    @Test
    public void priorityOrderRanksImapMailByItsHeader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server is stopped in finally, even when an assertion fails.
        GreenMail server = MailTestSupport.startImapSmtp();
        try {
            GreenMailUser u = server.setUser("u@example.com", "u", "pw");
            // The first message carries an Importance: high header and a fixed Date header, and
            // the second has neither. Date order puts "later" first, so only the priority order
            // can lift "urgent" above it.
            u.deliver(GreenMailUtil.newMimeMessage("Subject: urgent\r\nImportance: high\r\n"
                    + "Date: Mon, 1 Jun 2020 10:00:00 +0000\r\n\r\nx\r\n"));
            u.deliver(GreenMailUtil.newMimeMessage("Subject: later\r\n\r\ny\r\n"));
            // The helper makes an IMAP account for the server's user and syncs it, so both
            // messages are in the provider before the list opens.
            com.motorola.emailcommon.provider.Account account = MailTestSupport.syncedImap(context,
                    server, new MailTestSupport.Recorder());
            ListView list = list(Robolectric.buildActivity(EmailActivity.class,
                    EmailActivity.createIntent(context, account.mId, -1)).setup().get());
            assertEquals("later urgent", subjects(list));
            arrange(list, 6); // order: priority
            assertEquals("urgent later", subjects(list));
        } finally {
            server.stop();
        }
    }

    /** Opens the inbox and swipes the message with the gesture set to the given action. */
    static EmailActivity swipe(Context context, Mailbox inbox, Message m, String action) {
        // The gesture preference is set before the activity is built, so the list fragment starts
        // with the given action bound to a left-to-right fling.
        MotorolaPreferences.getPreferences(context).setGesturesLeftToRight(action);
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createIntent(context, inbox.mAccountKey, inbox.mId)).setup().get();
        // onGesture is called straight on the fragment with child 1, the first row under the
        // header, and the message id.
        ListView list = list(activity);
        ((MessageListFragment) activity.getFragmentManager().findFragmentById(
                android.R.id.content + 1)).onGesture(MessageListGestureListener.Gesture
                .FLING_LEFT_TO_RIGHT, list.getChildAt(1), 0, m.mId);
        settle();
        return activity;
    }

    /** Checks the undo bar's text, then presses Undo. */
    static void undo(EmailActivity activity, String text) {
        // Settles first so the undo bar shows the text for the action just taken.
        settle();
        assertEquals(text, ((TextView) activity.findViewById(com.android.email.R.id.undo_bar_text))
                .getText().toString());
        // After Undo, a second settle lets the reverting write and the list reload finish before
        // the caller checks.
        activity.findViewById(com.android.email.R.id.undo_button).performClick();
        settle();
    }

    @Test
    public void swipeDeletesAndUndoRestores() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = inbox(context);
        Message m = message(context, inbox, "ann@example.com", "one", 1000, true, false);
        // The delete swipe moves the message into the account's Trash mailbox, so one is saved
        // before the swipe.
        Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_TRASH, "Trash").save(context);
        EmailActivity activity = swipe(context, inbox, m, "DELETE");
        ListView list = list(activity);
        // Right after the swipe the inbox is empty. Undo must then restore both the message's
        // inbox mailbox key and its row in the list.
        assertEquals("", subjects(list));
        undo(activity, "Email moved to Trash");
        assertEquals(inbox.mId, Message.restoreMessageWithId(context, m.mId).mMailboxKey);
        assertEquals("one", subjects(list));
    }

    @Test
    public void swipeMovesAndUndoRestores() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = inbox(context);
        Message m = message(context, inbox, "ann@example.com", "one", 1000, true, false);
        Mailbox work = Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_MAIL, "Work");
        work.save(context);
        EmailActivity activity = swipe(context, inbox, m, "MOVE");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ListView list = list(activity);
        assertEquals("", subjects(list));
        undo(activity, "Email moved to Work");
        assertEquals("one", subjects(list));
    }

    @Test
    public void sendShowsUndoAndUndoKeepsDraft() {
        Context context = RuntimeEnvironment.getApplication();
        Mailbox inbox = inbox(context);
        Mailbox drafts = Mailbox.newSystemMailbox(inbox.mAccountKey, Mailbox.TYPE_DRAFTS, "Drafts");
        drafts.save(context);
        // The draft is saved in Drafts and then given a recipient through update, so the compose
        // screen loads it with an address to send to.
        Message m = message(context, drafts, "me@example.com", "hi", 1000, true, false);
        m.mTo = "bob@example.com";
        m.update(context, m.toContentValues());
        // The list activity is started first, since the undo bar checked after the send is the one
        // in this activity.
        EmailActivity activity = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createIntent(context, inbox.mAccountKey, inbox.mId)).setup().get();
        settle();
        // MessageCompose opens the saved draft from its message_id extra, and onSend is called on
        // it directly rather than through a button.
        Robolectric.buildActivity(MessageCompose.class, new Intent(context, MessageCompose.class)
                .putExtra("message_id", m.mId)).setup().get().onSend();
        settle();
        // After the send the message's mailbox has type 10000. Undo on the list's bar, which reads
        // "Sending email", returns it to the Drafts mailbox's id.
        assertEquals(10000, Mailbox.getMailboxType(context,
                Message.restoreMessageWithId(context, m.mId).mMailboxKey));
        undo(activity, "Sending email");
        assertEquals(drafts.mId, Message.restoreMessageWithId(context, m.mId).mMailboxKey);
    }
}
