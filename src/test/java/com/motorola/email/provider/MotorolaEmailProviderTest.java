/*
 * Saves messages to an outgoing and an inbox mailbox and checks the address history that the
 * provider builds from them, queried by a filter appended to the history URI. Each history row is
 * flattened by names into an "email/name/sent/received" string, joined by spaces, so one assertion
 * covers which addresses matched and their counts.
 */
package com.motorola.email.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.AddressHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MotorolaEmailProviderTest {

    /**
     * Builds a fully loaded message in the mailbox's account; from and to are packed address
     * lists, and either may be null.
     */
    private static void send(Context context, Mailbox mailbox, String from, String to, long time) {
        Message m = new Message();
        m.mAccountKey = mailbox.mAccountKey;
        m.mMailboxKey = mailbox.mId;
        m.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        m.mTimeStamp = time;
        m.mFrom = from;
        m.mTo = to;
        m.save(context);
    }

    /**
     * The filter travels as a path segment of the history URI; sorting by email keeps the output
     * order stable, and a missing name prints as null.
     */
    private static String names(Context context, String filter) {
        Cursor c = context.getContentResolver().query(
                Uri.withAppendedPath(AddressHistory.CONTENT_URI, filter),
                AddressHistory.CONTENT_PROJECTION, null, null, "email");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) {
            AddressHistory h = EmailContent.getContent(c, AddressHistory.class);
            sb.append(h.mEmail).append('/').append(h.mName).append('/').append(h.mEmailsSentTo)
                    .append('/').append(h.mEmailsReceived).append(' ');
        }
        c.close();
        // trim drops the trailing space, and with no rows the result is the empty string.
        return sb.toString().trim();
    }

    @Test
    public void addressHistoryIsFilledFromMessagesAndFiltered() {
        Context context = RuntimeEnvironment.getApplication();
        // Both mailboxes belong to account 1; the message saved in the virtual outbox counts as
        // sent in the history.
        Mailbox inbox = Mailbox.newSystemMailbox(1, Mailbox.TYPE_INBOX, "INBOX");
        inbox.save(context);
        Mailbox outgoing = Mailbox.newSystemMailbox(1,
                com.motorola.emailcommon.provider.Mailbox.TYPE_VIRTUAL_OUTBOX, "Failed");
        outgoing.save(context);

        send(context, outgoing, null, Address.pack(new Address[] {
            new Address("ann@one.org", "Ann"), new Address("bob@two.org", null)}), 10);
        // Incoming mail counts only for addresses already known
        send(context, inbox, Address.pack(new Address[] {new Address("ann@one.org", "Ann")}),
                null, 20);
        send(context, inbox, Address.pack(new Address[] {new Address("eve@two.org", "Eve")}),
                null, 30);

        // The filter matches the start of the address or of a word of the name
        assertEquals("ann@one.org/Ann/1/1", names(context, "an"));
        // bob was only sent to, so received is 0, and with no display name his name column reads
        // null.
        assertEquals("bob@two.org/null/1/0", names(context, "b"));
        // eve only wrote in and was never sent to, so she has no history row to match.
        assertEquals("", names(context, "eve"));
    }
}
