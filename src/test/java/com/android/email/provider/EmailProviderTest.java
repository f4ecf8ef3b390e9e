/*
 * Exercises the email provider under Robolectric. Accounts, mailboxes and messages are saved
 * through the provider classes, then read back through the content resolver and, for the stored
 * password, straight from the SQLite file. The second test follows the counts the provider keeps
 * in mailbox and conversation rows as messages are added, marked read, moved and deleted.
 */
package com.android.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.motorola.emailcommon.SimpleEncryptUtil;
import com.motorola.emailcommon.provider.Conversation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class EmailProviderTest {
    private Context mContext;

    @Before
    public void setUp() {
        // Set before each test, so every helper uses the Robolectric application.
        mContext = RuntimeEnvironment.getApplication();
    }

    /**
     * The port is left as PORT_UNKNOWN with SSL on. The restore in the first test sees 993 for an
     * imap host auth, so the port is derived from protocol and SSL flag.
     */
    private static HostAuth hostAuth(String protocol, String password) {
        HostAuth ha = new HostAuth();
        ha.setConnection(protocol, "mail.example.com", HostAuth.PORT_UNKNOWN, HostAuth.FLAG_SSL);
        ha.setLogin("user", password);
        return ha;
    }

    /**
     * Opens the database file read-only by path and runs the query there, so values are seen as
     * stored and the provider is bypassed. The SQL must have exactly one ? for id; the first
     * column of the first row is returned.
     */
    private String one(String sql, long id) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath(
                EmailProvider.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, new String[] {"" + id});
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            // Cursor and database are closed even when getString throws, for example on an empty
            // result.
            c.close();
            db.close();
        }
    }

    @Test
    public void accountWithHostAuthsAndPolicyIsSavedAndRestored() {
        Account account = new Account();
        account.mEmailAddress = "user@example.com";
        account.mHostAuthRecv = hostAuth("imap", "secret");
        account.mHostAuthSend = hostAuth("smtp", "secret2");
        Policy policy = new Policy();
        policy.mPasswordMode = Policy.PASSWORD_MODE_STRONG;
        policy.mDontAllowCamera = true;
        policy.mApprovedInRomApplicationList = "app";
        account.mPolicy = policy;
        // Saving the account also stores both host auths and the policy, which gives
        // mHostAuthKeyRecv and mPolicyKey the values the restore uses below.
        account.save(mContext);

        Account restored = Account.restoreAccountWithId(mContext, account.mId);
        assertEquals("user@example.com", restored.mEmailAddress);
        HostAuth recv = restored.getOrCreateHostAuthRecv(mContext);
        assertEquals("secret", recv.mPassword);
        // 993 follows from imap with the SSL flag and PORT_UNKNOWN.
        assertEquals(993, recv.mPort);
        assertEquals("secret2", restored.getOrCreateHostAuthSend(mContext).mPassword);
        // Compares the restored policy with the one built above through Policy.equals.
        assertEquals(policy, Policy.restorePolicyWithId(mContext, restored.mPolicyKey));

        String stored = one("select password from HostAuth where _id=?", restored.mHostAuthKeyRecv);
        // The column does not hold the plain password, yet decryptBasedOnPolicy on it gives back
        // "secret".
        assertNotEquals("secret", stored);
        assertEquals("secret", SimpleEncryptUtil.decryptBasedOnPolicy(-1, stored, null));
    }

    /**
     * Marks the message fully loaded and gives it body text that can be checked through Body.
     */
    private static Message message(Mailbox mailbox, String subject, long time) {
        Message m = new Message();
        m.mAccountKey = mailbox.mAccountKey;
        m.mMailboxKey = mailbox.mId;
        m.mSubject = subject;
        m.mTimeStamp = time;
        m.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        m.mText = "text of " + subject;
        return m;
    }

    /**
     * Reads only the first row and returns the named columns as ints in the order given. Every
     * name must be a column the URI's query returns.
     */
    private int[] counts(Uri uri, String... columns) {
        Cursor c = mContext.getContentResolver().query(uri, columns, null, null, null);
        try {
            c.moveToFirst();
            int[] result = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                result[i] = c.getInt(i);
            }
            return result;
        } finally {
            c.close();
        }
    }

    @Test
    public void mailboxesAndMessagesWithTriggers() {
        ContentResolver resolver = mContext.getContentResolver();
        // Account key 1 is used without an account row.
        Mailbox inbox = Mailbox.newSystemMailbox(1, Mailbox.TYPE_INBOX, "INBOX");
        inbox.save(mContext);
        Mailbox failed = Mailbox.newSystemMailbox(1,
                com.motorola.emailcommon.provider.Mailbox.TYPE_VIRTUAL_OUTBOX, "Failed");
        failed.save(mContext);
        // No outbox is saved in this test; its id is looked up by type and used later for the
        // counts of the message moved into the virtual outbox.
        long outboxId = Mailbox.findMailboxOfType(mContext, 1, Mailbox.TYPE_OUTBOX);
        // The virtual outbox is left out of mailbox lists
        assertEquals(0, EmailContent.count(mContext, Mailbox.CONTENT_URI, "type=10000", null));

        Message first = message(inbox, "Hello", 1000);
        first.mAttachments = new ArrayList<Attachment>();
        for (String name : new String[] {"a.txt", "b.txt"}) {
            Attachment att = new Attachment();
            att.mFileName = name;
            att.mSize = 10;
            first.mAttachments.add(att);
        }
        // Only the first message is flagged as having attachments.
        first.mFlagAttachment = true;
        first.save(mContext);
        Message reply = message(inbox, "Re: Hello", 2000);
        reply.save(mContext);

        Cursor list = resolver.query(Message.CONTENT_URI, Message.LIST_PROJECTION,
                "mailboxKey=?", new String[] {"" + inbox.mId}, null);
        assertEquals(2, list.getCount());
        list.close();
        assertEquals(2, Attachment.restoreAttachmentsWithMessageId(mContext, first.mId).length);
        assertEquals("text of Hello", Body.restoreBodyTextWithMessageId(mContext, first.mId));
        Uri conversations = Conversation.CONTENT_URI;
        String[] conv = {"incomingCount", "unreadCount", "attachmentCount", "messageKey"};
        // Both messages fall into one conversation: incomingCount 2, unreadCount 2 since neither
        // is read, attachmentCount 1 for the one flagged message, and messageKey the reply, the
        // newer of the two at time 2000.
        assertEquals("[2, 2, 1, " + reply.mId + "]", java.util.Arrays.toString(
                counts(conversations, conv)));
        Uri inboxUri = inbox.getUri();
        // Both saved messages count in the inbox row, and both are unread.
        assertEquals("[2, 2]", java.util.Arrays.toString(
                counts(inboxUri, "messageCount", "unreadCount")));

        ContentValues cv = new ContentValues();
        cv.put("flagRead", 1);
        // User commands write through the synced URI, which records the change for the sync
        Uri synced = ContentUris.withAppendedId(Message.SYNCED_CONTENT_URI, first.mId);
        resolver.update(synced, cv, null, null);
        // The write through the synced URI leaves one row in the updated table.
        assertEquals(1, EmailContent.count(mContext, Message.UPDATED_CONTENT_URI, null, null));
        // Marking one message read drops the unread count from 2 to 1 in both the mailbox and the
        // conversation.
        assertEquals(1, counts(inboxUri, "unreadCount")[0]);
        assertEquals(1, counts(conversations, "unreadCount")[0]);

        cv.clear();
        cv.put("mailboxKey", failed.mId);
        // The reply still unread is moved through the plain URI into the virtual outbox.
        reply.update(mContext, cv);
        Uri outbox = Uri.withAppendedPath(Mailbox.CONTENT_URI, "" + outboxId);
        // The moved message shows up as 1 message and 1 unread on the outbox row.
        assertEquals("[1, 1]", java.util.Arrays.toString(
                counts(outbox, "messageCount", "unreadCount")));

        // Deleting through the synced URI removes the attachments and body, drops the inbox count
        // to 0, since the reply has already left, and leaves one deleted row. It also removes the
        // pending updated row and the inbox's conversation rows.
        resolver.delete(synced, null, null);
        assertEquals(0, Attachment.restoreAttachmentsWithMessageId(mContext, first.mId).length);
        assertEquals(null, Body.restoreBodyWithMessageId(mContext, first.mId));
        assertEquals(0, counts(inboxUri, "messageCount")[0]);
        assertEquals(1, EmailContent.count(mContext, Message.DELETED_CONTENT_URI, null, null));
        assertEquals(0, EmailContent.count(mContext, Message.UPDATED_CONTENT_URI, null, null));
        assertEquals(0, EmailContent.count(mContext, conversations, "mailboxKey=?",
                new String[] {"" + inbox.mId}));
    }
}
