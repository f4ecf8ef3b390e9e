/*
 * Runs the calendar, contacts, tasks and notes sync adapters against in-memory content providers
 * and checks what they write locally and what they send. Each test builds an EasSyncService whose
 * mailbox is saved through EmailProvider and hands it to an adapter. The test then either feeds
 * parse a Sync response built by response(), or calls onCommandPrepare to gather dirty rows as Add
 * or Change items. PimProvider is registered under both the calendar and contacts authorities and
 * keeps one SQLite table per first path segment, so the platform contract URIs read back exactly
 * what the adapters stored. The failure tests answer an upload with status 5 and require the row's
 * dirty flag to stay set.
 */
package com.rentebex.eas.engine.job.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.EasNotes;
import android.provider.VendorEasTasks;


import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.blur.tasks.TasksProvider;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.XmlHelper;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.Namespace;
import com.rentebex.eas.providers.NotesProvider;

import java.io.StringReader;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Sync responses land as CalendarContract / ContactsContract rows; local events go up as Sync adds. */
@RunWith(RobolectricTestRunner.class)
public class PimJobSyncAdapterTest {
    /**
     * Account address written into every EasSyncService; contact rows are expected to carry it as
     * their account name.
     */
    private static final String EMAIL = "user@example.com";
    // Eastern time: bias 300, daylight from the second Sunday of March to the first of November.
    private static final String EASTERN = "LAEAAEUAYQBzAHQAZQByAG4AIABTAHQAYQBuAGQAYQByAGQAIABUAGkAbQBlAAAAAAAAAAAA"
            + "AAAAAAAAAAAAAAAAAAAAAAsAAAABAAIAAAAAAAAAAAAAAEUAYQBzAHQAZQByAG4AIABEAGEAeQBsAGkAZwBoAHQAIABUAGkAbQ"
            + "BlAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAMAAAACAAIAAAAAAAAAxP///w==";

    /** A stand-in for the platform's calendar and contacts providers: one table per path. */
    public static class PimProvider extends ContentProvider {
        /**
         * One in-memory database per provider instance, so the calendar and contacts authorities
         * never share tables, and each setUp starts from empty ones.
         */
        private SQLiteDatabase mDb;

        /**
         * Opens the database and creates all seven tables before any query arrives; returning true
         * reports that the provider loaded.
         */
        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            // Columns read before any write names them; writes add the others.
            String[][] tables = {{"calendars", "_sync_id"}, {"events", "calendar_id,_sync_id,dirty,deleted,original_id"},
                {"attendees", "event_id,attendeeRelationship,attendeeName,attendeeEmail,attendeeType"},
                {"reminders", "event_id,minutes"},
                {"raw_contacts", "account_name,account_type,sourceid,sync1,dirty,deleted"},
                {"groups", "account_name,account_type,sourceid"},
                {"data", "raw_contact_id"}};
            // Numeric affinity, as the provider's typed columns: "1" finds 1.
            for (String[] t : tables) {
                // Each comma in the list becomes a typed column, so reminders gives "create table
                // reminders (_id integer primary key,event_id numeric,minutes numeric)".
                mDb.execSQL("create table " + t[0] + " (_id integer primary key,"
                        + t[1].replace(",", " numeric,") + " numeric)");
            }
            return true;
        }

        /**
         * A bare table path such as /events keeps the caller's selection, while /events/5 becomes
         * "_id=5" and the selection is replaced.
         */
        private String where(Uri uri, String selection) {
            return uri.getPathSegments().size() < 2 ? selection : "_id=" + uri.getPathSegments().get(1);
        }

        /** Adds the columns a write names that the table lacks. */
        private ContentValues columns(Uri uri, ContentValues cv) {
            // ALTER TABLE is tried for every key in the write; SQLite rejects a duplicate column
            // name with an SQLException, which is swallowed, so a column the table already has
            // costs one failed statement.
            for (String key : cv.keySet()) {
                try {
                    mDb.execSQL("alter table " + uri.getPathSegments().get(0) + " add " + key + " numeric");
                } catch (SQLException e) {
                    // it has it
                }
            }
            // Returns the same values so insert and update can pass the call inline.
            return cv;
        }

        /**
         * Projection, selection and args go straight to SQLite, but the caller's sort order is
         * replaced by _id, so row() sees the earliest inserted match first.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return mDb.query(uri.getPathSegments().get(0), projection, where(uri, selection), args, null, null, "_id");
        }

        /**
         * Returns the table URI with the new row id appended as its last segment, which the tests
         * read back with getLastPathSegment or ContentUris.parseId.
         */
        @Override
        public Uri insert(Uri uri, ContentValues cv) {
            return Uri.withAppendedPath(uri, "" + mDb.insert(uri.getPathSegments().get(0), null, columns(uri, cv)));
        }

        /**
         * Adds any missing columns before updating; with an id in the URI only that row is
         * touched.
         */
        @Override
        public int update(Uri uri, ContentValues cv, String selection, String[] args) {
            return mDb.update(uri.getPathSegments().get(0), columns(uri, cv), where(uri, selection), args);
        }

        /**
         * Deletes by id or by selection; the contact delete test counts the raw_contacts rows left
         * afterwards.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return mDb.delete(uri.getPathSegments().get(0), where(uri, selection), args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * Application context and its resolver, set in setUp and handed to every service and query.
     */
    private Context mContext;
    private ContentResolver mResolver;

    /**
     * Registers one PimProvider for each of the calendar and contacts authorities, plus the
     * EmailProvider that Mailbox.save writes into; the resolver fetched afterwards routes the
     * contract URIs to them.
     */
    @Before
    public void setUp() {
        Robolectric.buildContentProvider(PimProvider.class).create(CalendarContract.AUTHORITY);
        Robolectric.buildContentProvider(PimProvider.class).create(ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    /**
     * Sets the service's fields directly rather than going through a connection: protocol 14.0, an
     * account holding EMAIL, and a mailbox whose server id equals the collection id the test's
     * responses use, with sync key "1".
     */
    private EasSyncService service(String serverId, int type) {
        EasSyncService svc = new EasSyncService();
        svc.mContext = mContext;
        svc.mContentResolver = mResolver;
        svc.mProtocolVersionDouble = 14.0;
        svc.mAccount = new Account();
        svc.mAccount.mEmailAddress = EMAIL;
        svc.mMailbox = Mailbox.newSystemMailbox(1, type, serverId);
        svc.mMailbox.mServerId = serverId;
        svc.mMailbox.mSyncKey = "1";
        // Saving gives the mailbox its row in EmailProvider before any adapter runs.
        svc.mMailbox.save(mContext);
        return svc;
    }

    /** A Sync response for one collection, items given as XML without whitespace. */
    private static SyncElement response(String collectionId, String body, ClassElement klass) throws Exception {
        // Wraps the items in one Collection with SyncKey 2 and Status 1; the C, P and B prefixes
        // bind Calendar:, Contacts: and AirSyncBase:, so bodies can use C:Subject, P:FirstName or
        // B:Body.
        String xml = "<Sync xmlns=\"AirSync:\" xmlns:C=\"Calendar:\" xmlns:P=\"Contacts:\" xmlns:B=\"AirSyncBase:\">"
                + "<Collections><Collection><SyncKey>2</SyncKey><CollectionId>" + collectionId
                + "</CollectionId><Status>1</Status>" + body + "</Collection></Collections></Sync>";
        XmlPullParser p = XmlHelper.createParser(true);
        p.setInput(new StringReader(xml));
        Document d = new Document();
        d.parse(p);
        return SyncElement.createInstance(d.getRootElement(), klass);
    }

    /**
     * Queries and moves to the first row, failing with the URI and selection in the message when
     * nothing matches.
     */
    private Cursor row(Uri uri, String selection, String... args) {
        Cursor c = mResolver.query(uri, null, selection, args, null);
        assertTrue(uri + " " + selection, c.moveToFirst());
        return c;
    }

    /**
     * Reads a column as text; numeric columns come back as strings such as "1", which is why the
     * tests compare DIRTY with "1" and "0".
     */
    private static String get(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Creates the account's calendar through CalendarsFolderOperations before the service exists:
     * folder type 8, server id "cal", parent "0", colour 0xff00ff, and execute must report
     * success. When execute inserts one calendar row into the empty table, that row gets _id 1,
     * the value the local-event tests put in CALENDAR_ID.
     */
    private EasSyncService calendar() {
        CalendarJobSyncAdapter.CalendarsFolderOperations folders =
                new CalendarJobSyncAdapter.CalendarsFolderOperations(EMAIL, 0xff00ff);
        folders.setHasProvider(mResolver);
        folders.addFolder(8, "cal", "0", "Calendar");
        assertTrue(folders.execute(mContext));
        return service("cal", Mailbox.TYPE_CALENDAR);
    }

    /**
     * Feeds one Add carrying a time zone, weekly recurrence, a deleted exception, an attendee, a
     * reminder and a plain-text body, then finds each piece in its own table.
     */
    @Test
    public void calendarEventLandsAsRows() throws Exception {
        EasSyncService svc = calendar();
        CalendarJobSyncAdapter adapter = new CalendarJobSyncAdapter(svc);
        adapter.parse("cal", response("cal", "<Commands><Add><ServerId>cal:1</ServerId><ApplicationData>"
                + "<C:TimeZone>" + EASTERN + "</C:TimeZone><C:StartTime>20260715T140000Z</C:StartTime>"
                + "<C:EndTime>20260715T150000Z</C:EndTime><C:Subject>Review</C:Subject><C:Location>Room 4</C:Location>"
                + "<C:BusyStatus>2</C:BusyStatus><C:Sensitivity>0</C:Sensitivity><C:Reminder_MinsBefore>15"
                + "</C:Reminder_MinsBefore><C:Attendees><C:Attendee><C:Attendee_Email>bob@example.com"
                + "</C:Attendee_Email><C:Attendee_Name>Bob</C:Attendee_Name><C:Attendee_Type>2</C:Attendee_Type>"
                + "</C:Attendee></C:Attendees><C:Recurrence><C:Recurrence_Type>1</C:Recurrence_Type>"
                + "<C:Recurrence_Interval>1</C:Recurrence_Interval><C:Recurrence_DayOfWeek>8"
                + "</C:Recurrence_DayOfWeek><C:Recurrence_Occurrences>3</C:Recurrence_Occurrences></C:Recurrence>"
                + "<C:Exceptions><C:Exception><C:Exception_IsDeleted>1</C:Exception_IsDeleted>"
                + "<C:Exception_StartTime>20260722T140000Z</C:Exception_StartTime></C:Exception></C:Exceptions>"
                + "<B:Body><B:Type>1</B:Type><B:Data>Agenda</B:Data></B:Body></ApplicationData></Add></Commands>",
                ClassElement.CALENDAR));

        Cursor e = row(Events.CONTENT_URI, "_sync_id=?", "cal:1");
        assertEquals("Review", get(e, Events.TITLE));
        assertEquals("Room 4", get(e, Events.EVENT_LOCATION));
        assertEquals("Agenda", get(e, Events.DESCRIPTION));
        // DTSTART is the StartTime as UTC epoch milliseconds.
        assertEquals(1784124000000L, e.getLong(e.getColumnIndex(Events.DTSTART)));
        // One hour between StartTime and EndTime is stored as DURATION P3600S.
        assertEquals("P3600S", get(e, Events.DURATION));
        // Recurrence_Type 1 gives FREQ=WEEKLY and Occurrences 3 gives COUNT=3. DayOfWeek is a bit
        // mask (Sunday 1, Monday 2, Tuesday 4, Wednesday 8), so 8 gives BYDAY=WE.
        assertEquals("FREQ=WEEKLY;COUNT=3;BYDAY=WE", get(e, Events.RRULE));
        // BusyStatus 2 maps to AVAILABILITY_BUSY; the column reads back as text, hence the string
        // concatenation.
        assertEquals("" + Events.AVAILABILITY_BUSY, get(e, Events.AVAILABILITY));
        // The zone id written for the EASTERN blob must behave like that zone: a raw offset of
        // minus five hours, with daylight time in effect at the event's start.
        TimeZone tz = TimeZone.getTimeZone(get(e, Events.EVENT_TIMEZONE));
        assertEquals(-5 * 3600000, tz.getRawOffset());
        assertTrue(tz.inDaylightTime(new Date(1784124000000L)));
        // The event's _id links the attendee, reminder and exception rows checked below.
        String id = get(e, Events._ID);
        assertEquals("bob@example.com", get(row(CalendarContract.Attendees.CONTENT_URI, "event_id=?", id), "attendeeEmail"));
        assertEquals("15", get(row(CalendarContract.Reminders.CONTENT_URI, "event_id=?", id), "minutes"));
        // The deleted exception becomes its own event row pointing back to the series through
        // original_id.
        Cursor ex = row(Events.CONTENT_URI, "original_id=?", id);
        assertEquals("" + Events.STATUS_CANCELED, get(ex, Events.STATUS));
        // ORIGINAL_INSTANCE_TIME lies 604800000 ms, exactly one week, after DTSTART: the second
        // weekly occurrence, as named by Exception_StartTime.
        assertEquals(1784728800000L, ex.getLong(ex.getColumnIndex(Events.ORIGINAL_INSTANCE_TIME)));
    }

    /**
     * A dirty local event with no _sync_id goes up as an Add with its row id as ClientId; the
     * server's answer then writes the assigned ServerId onto the row and clears DIRTY.
     */
    @Test
    public void localEventGoesUpAndTakesServerId() throws Exception {
        EasSyncService svc = calendar();
        ContentValues cv = new ContentValues();
        // Calendar _id 1 is the calendar created by calendar().
        cv.put(Events.CALENDAR_ID, 1);
        cv.put(Events.TITLE, "Lunch");
        cv.put(Events.DTSTART, 1784124000000L);
        // DTEND is 3600000 ms after DTSTART, so the upload must carry a start and an end one hour
        // apart.
        cv.put(Events.DTEND, 1784127600000L);
        cv.put(Events.EVENT_TIMEZONE, "America/New_York");
        cv.put(Events.ALL_DAY, 0);
        cv.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
        cv.put(Events.ACCESS_LEVEL, 0);
        cv.put(Events.DIRTY, 1);
        cv.put(Events.DELETED, 0);
        // The provider's insert URI ends with the new row id.
        long id = Long.parseLong(mResolver.insert(Events.CONTENT_URI, cv).getLastPathSegment());

        CalendarJobSyncAdapter adapter = new CalendarJobSyncAdapter(svc);
        assertTrue(adapter.onCommandPrepare());
        AddElement add = adapter.getAddItemList().get(0);
        String xml = add.makeupRequestXML(new StringBuffer(), null, new Namespace[0], EASVersion.EAS_14_0, null)
                .toString();
        // The request XML must hold the row id as ClientId, both times in compact UTC form,
        // BusyStatus 0 for AVAILABILITY_FREE, and the same time zone blob that the incoming test
        // used for this zone.
        assertTrue(xml, xml.contains(">" + id + "</") && xml.contains("Lunch") && xml.contains("20260715T140000Z")
                && xml.contains("20260715T150000Z") && xml.contains(">0</cal:BusyStatus>") && xml.contains(EASTERN));
        // Answering that ClientId with ServerId cal:9 and Status 1 is what moves the server id
        // onto the row.
        adapter.parse("cal", response("cal", "<Responses><Add><ClientId>" + id + "</ClientId><ServerId>cal:9"
                + "</ServerId><Status>1</Status></Add></Responses>", ClassElement.CALENDAR));

        Cursor e = row(Events.CONTENT_URI, "_id=?", "" + id);
        assertEquals("cal:9", get(e, Events._SYNC_ID));
        assertEquals("0", get(e, Events.DIRTY));
    }

    /**
     * One contact Add must become a raw contact plus one data row per mimetype, each found by
     * raw_contact_id and mimetype.
     */
    @Test
    public void contactLandsAsRows() throws Exception {
        ContactsJobSyncAdapter adapter = new ContactsJobSyncAdapter(service("con", Mailbox.TYPE_CONTACTS));
        adapter.parse("con", response("con", "<Commands><Add><ServerId>con:1</ServerId><ApplicationData>"
                + "<P:FirstName>Ann</P:FirstName><P:LastName>Lee</P:LastName><P:Email1Address>ann@example.com"
                + "</P:Email1Address><P:MobileTelephoneNumber>555 0100</P:MobileTelephoneNumber>"
                + "<P:CompanyName>Acme</P:CompanyName><P:HomeAddressCity>Springfield</P:HomeAddressCity>"
                + "<P:Birthday>1980-04-02T00:00:00.000Z</P:Birthday></ApplicationData></Add></Commands>",
                ClassElement.CONTACTS));

        Cursor c = row(RawContacts.CONTENT_URI, "sourceid=?", "con:1");
        assertEquals(EMAIL, get(c, RawContacts.ACCOUNT_NAME));
        // SYNC1 holds the collection id, the same value that is later written as the group's
        // source id.
        assertEquals("con", get(c, RawContacts.SYNC1));
        String id = get(c, RawContacts._ID);
        String sel = "raw_contact_id=? AND mimetype=?";
        // The name row keeps the first name in data2.
        assertEquals("Ann", get(row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/name"), "data2"));
        assertEquals("ann@example.com", get(row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/email_v2"), "data1"));
        Cursor phone = row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/phone_v2");
        assertEquals("555 0100", get(phone, "data1"));
        // A mobile number is stored with phone type 2, the platform's mobile type.
        assertEquals("2", get(phone, "data2"));
        assertEquals("Acme", get(row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/organization"), "data1"));
        // The city goes to data7 of the postal address row.
        assertEquals("Springfield", get(row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/postal-address_v2"), "data7"));
        // Only the date part of the incoming Birthday timestamp is kept.
        assertEquals("1980-04-02", get(row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/contact_event"), "data1"));
        // The contact joins the group named by its collection id, through group_sourceid.
        assertEquals("con", get(row(Data.CONTENT_URI, sel, id, "vnd.android.cursor.item/group_membership"), "group_sourceid"));
    }

    /**
     * An Add and then a Change of the same ServerId must update the one raw contact in place,
     * leaving a single phone row that holds the new number; a Delete then removes the raw contact.
     */
    @Test
    public void changedContactKeepsItsRowAndDeletedGoes() throws Exception {
        ContactsJobSyncAdapter adapter = new ContactsJobSyncAdapter(service("con", Mailbox.TYPE_CONTACTS));
        String add = "<ServerId>con:1</ServerId><ApplicationData><P:FirstName>Ann</P:FirstName>"
                + "<P:MobileTelephoneNumber>%s</P:MobileTelephoneNumber></ApplicationData>";
        // The %s in the template is filled with 111 here and with 222 in the Change below.
        adapter.parse("con", response("con", "<Commands><Add>" + String.format(add, "111") + "</Add></Commands>",
                ClassElement.CONTACTS));
        adapter.parse("con", response("con", "<Commands><Change>" + String.format(add, "222") + "</Change></Commands>",
                ClassElement.CONTACTS));
        String id = get(row(RawContacts.CONTENT_URI, "sourceid=?", "con:1"), RawContacts._ID);
        // Counts phone rows across all contacts, so a Change that added a second phone row instead
        // of replacing the first would give 2.
        Cursor phones = mResolver.query(Data.CONTENT_URI, null, "mimetype='vnd.android.cursor.item/phone_v2'", null, null);
        assertEquals(1, phones.getCount());
        assertEquals("222", get(row(Data.CONTENT_URI, "raw_contact_id=? AND data1='222'", id), "data1"));
        adapter.parse("con", response("con", "<Commands><Delete><ServerId>con:1</ServerId></Delete></Commands>",
                ClassElement.CONTACTS));
        // No raw contact row may remain, not even one flagged as deleted.
        assertEquals(0, mResolver.query(RawContacts.CONTENT_URI, null, null, null, null).getCount());
    }

    /** The server's answer to an uploaded add of this client id: a server error, to be sent again. */
    private static String addFailed(long id) {
        return "<Add><ClientId>" + id + "</ClientId><Status>5</Status></Add>";
    }

    /**
     * The same server-error answer for an uploaded Change, keyed by ServerId because a change is
     * sent under the server's id rather than a client id.
     */
    private static String changeFailed(String serverId) {
        return "<Change><ServerId>" + serverId + "</ServerId><Status>5</Status></Change>";
    }

    /**
     * The tasks provider must be registered first. A folder row whose _sync_id matches the
     * mailbox's server id holds one task with no sync id, and that task becomes the single Add.
     */
    @Test
    public void taskTheServerCouldNotTakeStaysDirtyForTheNextSync() throws Exception {
        Robolectric.setupContentProvider(TasksProvider.class, "com.motorola.blur.tasks.provider");
        ContentValues cv = new ContentValues();
        cv.put("account_name", EMAIL);
        cv.put("account_type", "com.android.exchange");
        cv.put("_sync_id", "tasks");
        long folder = ContentUris.parseId(mResolver.insert(VendorEasTasks.Folders.CONTENT_URI, cv));
        cv.clear();
        cv.put("folder_id", folder);
        cv.put("title", "Call Bob");
        cv.put("timezone", "UTC");
        long id = ContentUris.parseId(mResolver.insert(VendorEasTasks.Events.CONTENT_URI, cv));
        TasksJobSyncAdapter adapter = new TasksJobSyncAdapter(service("tasks", Mailbox.TYPE_TASKS));
        assertTrue(adapter.onCommandPrepare());
        assertEquals(1, adapter.getAddItemList().size());
        // The upload is answered with a status 5 failure for the task's row id.
        adapter.parse("tasks", response("tasks", "<Responses>" + addFailed(id) + "</Responses>",
                ClassElement.TASKS));

        // _sync_dirty still at 1 leaves the task to be picked up by a later onCommandPrepare.
        assertEquals("1", get(row(VendorEasTasks.Events.CONTENT_URI, "_id=?", "" + id), "_sync_dirty"));
        // no further round of this sync sends it again at once
        assertFalse(adapter.hasMoreItemToSync());
    }

    /**
     * Two notes in folder "notes": the first has no item_id and goes up as an Add; the second has
     * item_id notes:1 and goes up as a Change. Both answers fail with status 5, and both rows must
     * keep sync_dirty at 1.
     */
    @Test
    public void noteTheServerCouldNotTakeStaysDirty() throws Exception {
        Robolectric.setupContentProvider(NotesProvider.class, EasNotes.AUTHORITY);
        ContentValues cv = new ContentValues();
        cv.put("folder_id", "notes");
        cv.put("subject", "Shopping");
        long added = ContentUris.parseId(mResolver.insert(EasNotes.Notes.CONTENT_URI, cv));
        // cv still holds folder_id and subject, so the second note differs from the first only by
        // its server item id.
        cv.put("item_id", "notes:1");
        long changed = ContentUris.parseId(mResolver.insert(EasNotes.Notes.CONTENT_URI, cv));
        NotesJobSyncAdapter adapter = new NotesJobSyncAdapter(service("notes", 72 /* notes */));
        assertTrue(adapter.onCommandPrepare());
        assertEquals(1, adapter.getAddItemList().size());
        assertEquals(1, adapter.getChangeItemList().size());
        adapter.parse("notes", response("notes", "<Responses>" + addFailed(added) + changeFailed("notes:1")
                + "</Responses>", ClassElement.NOTES));

        assertEquals("1", get(row(EasNotes.Notes.CONTENT_URI, "_id=?", "" + added), "sync_dirty"));
        assertEquals("1", get(row(EasNotes.Notes.CONTENT_URI, "_id=?", "" + changed), "sync_dirty"));
    }

    /**
     * A dirty event that already has a _sync_id goes up as a Change rather than an Add, and a
     * status 5 answer must leave DIRTY at 1.
     */
    @Test
    public void eventChangeTheServerCouldNotTakeStaysDirty() throws Exception {
        EasSyncService svc = calendar();
        ContentValues cv = new ContentValues();
        cv.put(Events.CALENDAR_ID, 1);
        cv.put(Events._SYNC_ID, "cal:1");
        cv.put(Events.TITLE, "Lunch");
        cv.put(Events.DTSTART, 1784124000000L);
        cv.put(Events.DTEND, 1784127600000L);
        cv.put(Events.EVENT_TIMEZONE, "UTC");
        cv.put(Events.ALL_DAY, 0);
        cv.put(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
        cv.put(Events.ACCESS_LEVEL, 0);
        cv.put(Events.DIRTY, 1);
        cv.put(Events.DELETED, 0);
        long id = ContentUris.parseId(mResolver.insert(Events.CONTENT_URI, cv));
        CalendarJobSyncAdapter adapter = new CalendarJobSyncAdapter(svc);
        assertTrue(adapter.onCommandPrepare());
        assertEquals(1, adapter.getChangeItemList().size());
        adapter.parse("cal", response("cal", "<Responses>" + changeFailed("cal:1") + "</Responses>",
                ClassElement.CALENDAR));

        assertEquals("1", get(row(Events.CONTENT_URI, "_id=?", "" + id), Events.DIRTY));
    }

    /**
     * The same rule for a raw contact of account type com.android.exchange whose SYNC1 names the
     * collection: one Change, answered with a failure, DIRTY left at 1.
     */
    @Test
    public void contactChangeTheServerCouldNotTakeStaysDirty() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put(RawContacts.ACCOUNT_NAME, EMAIL);
        cv.put(RawContacts.ACCOUNT_TYPE, "com.android.exchange");
        cv.put(RawContacts.SOURCE_ID, "con:1");
        cv.put(RawContacts.SYNC1, "con");
        cv.put(RawContacts.DIRTY, 1);
        cv.put(RawContacts.DELETED, 0);
        long id = ContentUris.parseId(mResolver.insert(RawContacts.CONTENT_URI, cv));
        ContactsJobSyncAdapter adapter = new ContactsJobSyncAdapter(service("con", Mailbox.TYPE_CONTACTS));
        assertTrue(adapter.onCommandPrepare());
        assertEquals(1, adapter.getChangeItemList().size());
        adapter.parse("con", response("con", "<Responses>" + changeFailed("con:1") + "</Responses>",
                ClassElement.CONTACTS));

        assertEquals("1", get(row(RawContacts.CONTENT_URI, "_id=?", "" + id), RawContacts.DIRTY));
    }
}
