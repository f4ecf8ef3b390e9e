package com.rentebex.eas.engine;

import static com.rentebex.eas.stub.EasStubServer.el;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.android.emailcommon.provider.Account;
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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Tasks, notes, calendar and contacts folders of the stand-in server sync through the engine. */
@RunWith(RobolectricTestRunner.class)
public class PimSyncTest {
    private final ExchangeServiceTest mBase = new ExchangeServiceTest();
    private EasStubAccount mAlice;

    @Before
    public void setUp() throws Exception {
        mBase.setUp();
        mAlice = ReflectionHelpers.getField(mBase, "mAlice");
    }

    @After
    public void tearDown() throws Exception {
        mBase.tearDown();
    }

    /** Lets the account sync these authorities, adds the items on the server, syncs the account. */
    private void sync(String[] authorities, Object[][] items) {
        for (String authority : authorities) {
            ContentResolver.setSyncAutomatically(new android.accounts.Account("alice@example.com",
                    "com.android.exchange"), authority, true);
        }
        for (Object[] item : items) {
            mAlice.addItem(mAlice.folderOfType((Integer) item[0]),
                    Arrays.asList(Arrays.copyOfRange(item, 1, item.length, org.kxml2.kdom.Element[].class)),
                    null);
        }
        ReflectionHelpers.callInstanceMethod(mBase, "syncedAccount");
    }

    /** Waits until the provider holds one row where column=value. */
    private void awaitRow(Uri uri, String column, String value) {
        Callable<Boolean> found = () -> {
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
        };
        ReflectionHelpers.callInstanceMethod(mBase, "await", ClassParameter.from(Callable.class, found));
    }

    @Test
    public void tasksAndNotesLandInTheirProviders() {
        Robolectric.setupContentProvider(com.motorola.blur.tasks.TasksProvider.class,
                "com.motorola.blur.tasks.provider");
        Robolectric.setupContentProvider(com.rentebex.eas.providers.NotesProvider.class,
                android.provider.EasNotes.AUTHORITY);
        ((EasStubServer) ReflectionHelpers.getField(mBase, "mServer")).versions = "12.1,14.0";
        sync(new String[] {"com.motorola.blur.tasks.provider", android.provider.EasNotes.AUTHORITY},
                new Object[][] {{7, el("Tasks:", "Subject", "Buy milk"), el("Tasks:", "Complete", 0)},
                    {10, el("Notes:", "Subject", "Shopping"), el("AirSyncBase:", "Body",
                            el("AirSyncBase:", "Type", 1), el("AirSyncBase:", "Data", "Milk"))}});
        awaitRow(android.provider.VendorEasTasks.Events.CONTENT_URI, "title", "Buy milk");
        awaitRow(android.provider.EasNotes.Notes.CONTENT_URI, "body", "Milk");
    }

    @Test
    public void calendarAndContactsLandInThePlatformProviders() {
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
}
