/*
 * Further Exchange engine tests that reuse ExchangeServiceTest's setup through an instance held in
 * a field. Each test seeds the server's accounts, drives the engine by creating accounts, starting
 * the service or writing to providers, and then polls with the shared await until the server or a
 * content provider shows the result. sync and awaitRow cover the PIM authorities, running reads
 * live thread stacks to time a change against a request in flight, and flagOnServer edits items on
 * the server under the account's lock.
 */
package com.rentebex.eas.engine;

import static com.rentebex.eas.stub.EasStubServer.el;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.rentebex.eas.engine.job.adapter.PimJobSyncAdapterTest;
import com.rentebex.eas.stub.EasStubAccount;
import com.rentebex.eas.stub.EasStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** More jobs of the engine through ExchangeService against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeServiceMoreTest {
    /**
     * A plain instance that JUnit does not run itself: its setUp and tearDown are called from this
     * class's, and its package-private fields and helpers are used directly.
     */
    private final ExchangeServiceTest mBase = new ExchangeServiceTest();
    private EasStubAccount mAlice;
    private EasStubServer mServer;

    @Before
    public void setUp() throws Exception {
        mBase.setUp();
        mAlice = mBase.mAlice;
        mServer = mBase.mServer;
    }

    @After
    public void tearDown() throws Exception {
        mBase.tearDown();
    }

    /** Lets the account sync these authorities, adds the items on the server, syncs the account. */
    private Account sync(String[] authorities, Object[][] items) throws Exception {
        // Sync switches are keyed by the system account with the same type that
        // ExchangeServiceTest.account uses, and the address is the one of the account
        // syncedAccount creates below.
        for (String authority : authorities) {
            ContentResolver.setSyncAutomatically(new android.accounts.Account("alice@example.com",
                    "com.android.exchange"), authority, true);
        }
        for (Object[] item : items) {
            // Each row is a folder type followed by the item's properties; copyOfRange with an
            // Element[] type turns that tail into a typed array, so a row such as {7, subject,
            // complete} adds one item with two properties to the folder of type 7.
            mAlice.addItem(mAlice.folderOfType((Integer) item[0]),
                    Arrays.asList(Arrays.copyOfRange(item, 1, item.length, org.kxml2.kdom.Element[].class)),
                    null);
        }
        // The items are on the server before the account exists on the device, so each folder's
        // first sync brings them down; this returns once the folder list has synced.
        return mBase.syncedAccount();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        mBase.await(condition);
    }

    /** Waits until the provider holds a row where column=value. */
    private void awaitRow(Uri uri, String column, String value) throws Exception {
        // The whole table is queried again on each poll; an empty table, or one that lacks the
        // column so far, just yields false and the polling goes on.
        await(() -> {
            // the stand-in platform providers add a column at its first write
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null,
                    null, null, null)) {
                while (c.moveToNext()) {
                    if (c.getColumnIndex(column) >= 0 && value.equals(c.getString(c.getColumnIndex(column)))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void mailQueuedBeforeTheFirstFolderSyncIsSent() throws Exception {
        EasStubAccount bob = mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        Account a = mBase.account();
        EmailContent.Message m = new EmailContent.Message();
        m.mSubject = "early";
        m.mFrom = "alice@example.com";
        m.mTo = "bob@example.com";
        m.mTimeStamp = System.currentTimeMillis();
        EasOutboxService.sendMessage(RuntimeEnvironment.getApplication(), a.mId, m);
        // The engine starts only now, so the message was queued while no folder had synced yet;
        // passing means it still went out, seen as one item in the recipient's folder of type 2.
        mBase.mController.startCommand(0, 1);
        await(() -> bob.folderOfType(2).items().size() == 1);
    }

    @Test
    public void tasksAndNotesLandInTheirProviders() throws Exception {
        Robolectric.setupContentProvider(com.motorola.blur.tasks.TasksProvider.class,
                "com.motorola.blur.tasks.provider");
        Robolectric.setupContentProvider(com.rentebex.eas.providers.NotesProvider.class,
                android.provider.EasNotes.AUTHORITY);
        // Offers 14.0 besides 12.1 in this test only; the notes-mailbox test further down leaves
        // the server's setting alone.
        mServer.versions = "12.1,14.0";
        sync(new String[] {"com.motorola.blur.tasks.provider", android.provider.EasNotes.AUTHORITY},
                new Object[][] {{7, el("Tasks:", "Subject", "Buy milk"), el("Tasks:", "Complete", 0)},
                    {10, el("Notes:", "Subject", "Shopping"), el("AirSyncBase:", "Body",
                            el("AirSyncBase:", "Type", 1), el("AirSyncBase:", "Data", "Milk"))}});
        awaitRow(android.provider.VendorEasTasks.Events.CONTENT_URI, "title", "Buy milk");
        awaitRow(android.provider.EasNotes.Notes.CONTENT_URI, "body", "Milk");
    }

    @Test
    public void calendarAndContactsLandInThePlatformProviders() throws Exception {
        Robolectric.buildContentProvider(PimJobSyncAdapterTest.PimProvider.class)
                .create(CalendarContract.AUTHORITY);
        Robolectric.buildContentProvider(PimJobSyncAdapterTest.PimProvider.class)
                .create(ContactsContract.AUTHORITY);
        sync(new String[] {CalendarContract.AUTHORITY, ContactsContract.AUTHORITY},
                new Object[][] {{8, el("Calendar:", "Subject", "Review"),
                    el("Calendar:", "StartTime", "20300101T100000Z"),
                    el("Calendar:", "EndTime", "20300101T110000Z")},
                    {9, el("Contacts:", "FirstName", "Ann"), el("Contacts:", "LastName", "Lee")}});
        awaitRow(CalendarContract.Events.CONTENT_URI, "title", "Review");
        awaitRow(ContactsContract.Data.CONTENT_URI, "data2", "Ann");
    }

    /** How many threads of this name prefix run a line of this method. */
    private static long running(String thread, String method) {
        // Takes a snapshot of all live threads and counts those whose name starts with the prefix
        // and whose stack text contains the method string. An empty method string matches any
        // stack, so running("Inbox(", "") counts Inbox threads whatever they are doing. The count
        // may change right after it is taken.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getName()
                .startsWith(thread) && Arrays.toString(e.getValue()).contains(method)).count();
    }

    @Test
    public void aChangeMadeWhileTheLastOneIsSentGoesUpToo() throws Exception {
        EmailContent.Message m = mBase.syncedMessage();
        await(() -> running("Inbox(", "") == 0);
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = android.content.ContentUris.withAppendedId(EmailContent.Message.SYNCED_CONTENT_URI, m.mId);
        android.content.ContentValues cv = new android.content.ContentValues();
        cv.put("flagRead", true);
        // The lock is held across the wait, so the move is written only once the Inbox thread is
        // inside EASClient.execute with the read change, while that request is still open.
        synchronized (mAlice) {
            // the server holds the Sync that sends the read state while the message goes to the trash
            cr.update(uri, cv, null, null);
            await(() -> running("Inbox(", "EASClient.execute") > 0);
            cv.clear();
            cv.put("mailboxKey", com.android.emailcommon.provider.Mailbox.findMailboxOfType(
                    RuntimeEnvironment.getApplication(), m.mAccountKey,
                    com.android.emailcommon.provider.Mailbox.TYPE_TRASH));
            cr.update(uri, cv, null, null);
        }
        // Passes once the server's message has left folder type 2 for folder type 4, which needs
        // the change made during the open request to have been sent as well.
        await(() -> mAlice.folderOfType(2).items().isEmpty() && mAlice.folderOfType(4).items().size() == 1);
    }

    /** Replaces the item's flag on the server. */
    private void flagOnServer(EasStubAccount.Item item, org.kxml2.kdom.Element flag) {
        // The removal, the addition and changeItem run under the same lock as the other server
        // edits in this class, so those edits cannot interleave with them.
        synchronized (mAlice) {
            item.props.remove(EasStubServer.findProp(item, "Flag"));
            item.props.add(flag);
            mAlice.changeItem(item);
        }
    }

    @Test
    public void aFlagSetAndClearedOnTheServerReachesTheProvider() throws Exception {
        long id = mBase.syncedMessage().mId;
        EasStubAccount.Item item = mAlice.folderOfType(2).items().values().iterator().next();
        // A Flag with FlagStatus 2 is expected to set mFlagFavorite, and the empty Flag element at
        // the next step is expected to clear it; each poll reloads the row.
        flagOnServer(item, el("Email:", "Flag", el("Email:", "FlagStatus", 2)));
        await(() -> EmailContent.Message.restoreMessageWithId(RuntimeEnvironment.getApplication(), id)
                .mFlagFavorite);
        flagOnServer(item, el("Email:", "Flag"));
        await(() -> !EmailContent.Message.restoreMessageWithId(RuntimeEnvironment.getApplication(), id)
                .mFlagFavorite);
    }

    @Test
    public void aNotesMailboxOfAServerBelow14IsNotRestarted() throws Exception {
        // Written from the engine's threads through the callback and read by the polling test
        // thread, so a copy-on-write list is used.
        java.util.List<Long> ended = new java.util.concurrent.CopyOnWriteArrayList<>();
        // A dynamic proxy implements the callback interface: each syncMailboxStatus call records
        // its first argument, the mailbox id, asBinder returns a new Binder, and any other method
        // returns null.
        mBase.mService.setCallback((com.android.emailcommon.service.IEmailServiceCallback) java.lang.reflect.Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
                    com.android.emailcommon.service.IEmailServiceCallback.class}, (p, m, a) -> {
                        if (m.getName().equals("syncMailboxStatus")) ended.add((Long) a[0]);
                        return m.getName().equals("asBinder") ? new android.os.Binder() : null;
                    }));
        Robolectric.setupContentProvider(com.rentebex.eas.providers.NotesProvider.class,
                android.provider.EasNotes.AUTHORITY);
        long notes = com.android.emailcommon.provider.Mailbox.findMailboxOfType(RuntimeEnvironment
                .getApplication(), sync(new String[] {android.provider.EasNotes.AUTHORITY}, new Object[0][]).mId, 72);
        await(() -> ended.contains(notes));
        // After the first report the test waits one more second, so a restart of the mailbox would
        // have time to report again; exactly one report must be recorded.
        Thread.sleep(1000);
        assertEquals(1, ended.stream().filter(id -> id == notes).count());
    }

    @Test
    public void twoAccountsPushingToOneServerStillRunCommands() throws Exception {
        mServer.addAccount("bob@example.com", "bob", "pw", "Bob");
        mBase.account("bob");
        long alice = mBase.account().mId;
        mBase.mController.startCommand(0, 1);
        // Both accounts hold a ping open on the server once two threads are inside
        // EasStubServer.ping.
        await(() -> running("", "EasStubServer.ping") == 2);
        com.android.emailcommon.eas.ExchangeContent.OofSettings oof =
                new com.android.emailcommon.eas.ExchangeContent.OofSettings();
        oof.mOofState = 1;
        // Runs on its own thread, so get can give up after 20 seconds with a TimeoutException
        // instead of hanging the test while both pings are open.
        java.util.concurrent.FutureTask<Integer> set =
                new java.util.concurrent.FutureTask<>(() -> mBase.mService.mxSetOOF(alice, oof));
        new Thread(set).start();
        assertEquals(1, (int) set.get(20, java.util.concurrent.TimeUnit.SECONDS));
    }
}
