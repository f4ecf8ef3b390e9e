/*
 * Syncs one Exchange ActiveSync calendar folder both ways with its calendar in the platform's
 * CalendarContract provider, and creates, renames, removes and restores the account's calendars
 * from folder changes. On upload, onCommandPrepare clears the id lists, and the three item-list
 * getters turn added, dirty and deleted event rows into EAS elements and note their row ids.
 * localChange builds each uploaded item, time zone included. On download, parse hands the Sync
 * reply to EasCalendarSyncParser, whose command and response callbacks only queue provider
 * operations in mOps. Its commit then appends the dirty-flag clears and row deletes for the noted
 * ids and applies everything as one batch, so parsed changes reach the provider only at commit.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.AccountServiceProxy;
import com.rentebex.eas.Email;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.AttendeeElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.AttendeesElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.BusyStatusElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.ExceptionElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.LocationElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.RecurrenceElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.SensitivityElement;
import com.rentebex.eas.engine.protocol.namespace.Calendar.SubjectElement;
import com.rentebex.eas.engine.protocol.namespace.EnumerationElement;
import com.rentebex.eas.engine.protocol.namespace.IntegerElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.utility.CalendarUtilities;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Syncs one EAS calendar folder with its calendar (Calendars._SYNC_ID = the folder's server id) in
 * the platform's CalendarContract provider: events with their attendees, reminder and exceptions.
 */
public class CalendarJobSyncAdapter extends AbstractJobSyncAdapter {
    public static final String TAG = "CalendarJobSyncAdapter";
    /**
     * Account type every calendar of this adapter is stored under; the selections, the
     * sync-adapter URIs and CalendarSyncEnabler all use this same value.
     */
    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    private static final String SELECTION_ACCOUNT = "account_name=? AND account_type=?";
    /**
     * Binds account name, account type and folder server id, in that order; getCalendarId,
     * deleteFolder and updateFolder pass their arguments so.
     */
    private static final String SELECTION_CALENDAR = SELECTION_ACCOUNT + " AND _sync_id=?";
    // Only master events go up; exceptions of local edits stay on the device.
    private static final String SELECTION_EVENTS = "calendar_id=? AND original_id IS NULL AND ";
    /**
     * SELECTION_EVENTS ends in "AND ", so each of these appends one more condition, and only
     * calendar_id is bound. New rows are those never given a server id and not deleted.
     */
    private static final String SELECTION_ADD_ITEM = SELECTION_EVENTS + "_sync_id IS NULL AND deleted=0";
    /**
     * Rows the server already knows that changed locally since their last sync.
     */
    private static final String SELECTION_UPDATE_ITEM = SELECTION_EVENTS
            + "_sync_id IS NOT NULL AND dirty=1 AND deleted=0";
    /**
     * Deleted rows whether or not the server ever had them; getDeleteItemList sends only those
     * with a server id but has all of them removed at commit.
     */
    private static final String SELECTION_DELETE_ITEM = SELECTION_EVENTS + "deleted=1";
    /**
     * Shared by parseTime, utcMidnight and tziToTimeZone as the zone of UTC-based values.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Row _id of the folder's calendar, or -1 when the provider had none at construction;
     * isSyncable and onCommandPrepare both refuse to run on -1.
     */
    private final long mCalendarId;
    /**
     * Holds mCalendarId as text for the single placeholder of the event selections and of wipe;
     * filled once in the constructor.
     */
    private final String[] mBindCalendarIdArg = new String[1];
    /**
     * Local row ids of deleted events seen by getDeleteItemList; commit removes these rows after
     * the upload.
     */
    private final ArrayList<Long> mDeletedIdList = new ArrayList<Long>();
    /**
     * Row ids of added and changed events sent up; responseUpdates drops the ones the server wants
     * again, and commit clears DIRTY on the rest.
     */
    private final ArrayList<Long> mUploadedIdList = new ArrayList<Long>();

    public CalendarJobSyncAdapter(EasSyncService service) {
        super(service.mMailbox, service);
        // The lookup runs once, so a calendar created after this adapter is built stays unseen and
        // the adapter keeps -1; the bound argument is set even then, to "-1".
        mCalendarId = getCalendarId(mContext, mAccount.mEmailAddress, service.mMailbox.mServerId);
        mBindCalendarIdArg[0] = Long.toString(mCalendarId);
    }

    static Uri asSyncAdapter(Uri uri, String account) {
        // Marks the calls as coming from the sync adapter of this Exchange account; by the
        // provider's contract, deletes through such a URI remove rows instead of flagging them
        // deleted, and changes don't set DIRTY.
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, account)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE).build();
    }

    /**
     * Returns the _id of the first calendar matching account, Exchange type and folder server id.
     * A null cursor, no row or a query exception all give -1; the exception is only logged, and
     * the cursor is closed on every path.
     */
    private static long getCalendarId(Context context, String account, String serverId) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(Calendars.CONTENT_URI, new String[] {"_id"},
                    SELECTION_CALENDAR, new String[] {account, EXCHANGE_ACCOUNT_TYPE, serverId}, null);
            if (c != null && c.moveToFirst()) {
                return c.getLong(0);
            }
        } catch (Exception e) {
            Log.w(TAG, "no calendar for " + serverId + ": " + e);
        } finally {
            if (c != null) c.close();
        }
        return -1;
    }

    private Uri eventsUri() {
        return asSyncAdapter(Events.CONTENT_URI, mAccount.mEmailAddress);
    }

    @Override
    public boolean isSyncable() {
        // Syncable only with a calendar row and with automatic sync of the calendar authority
        // turned on for the account.
        return mCalendarId >= 0
                && ContentResolver.getSyncAutomatically(mAccountManagerAccount, CalendarContract.AUTHORITY);
    }

    @Override
    public String getCollectionName() {
        return "Calendar";
    }

    @Override
    public boolean onCommandPrepare() {
        // Both lists are filled by the item-list getters and read at commit, so they must start
        // empty each round; false stops the command when the folder has no calendar.
        mDeletedIdList.clear();
        mUploadedIdList.clear();
        return mCalendarId >= 0;
    }

    @Override
    public void onCommandExecuted() {
    }

    private Cursor query(String selection) {
        // A null projection returns every column, which localChange needs since it reads many of
        // them by name.
        return mContentResolver.query(eventsUri(), null, selection, mBindCalendarIdArg, null);
    }

    @Override
    public Vector<AddElement> getAddItemList() {
        Vector<AddElement> adds = new Vector<AddElement>();
        Cursor c = query(SELECTION_ADD_ITEM);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(Events._ID));
                    // The local _id is the client id; responseAdds stores the server id on that row.
                    adds.add(AddElement.createInstance(String.valueOf(id), localChange(c, id)));
                    // Noted so that commit clears DIRTY on this row as well.
                    mUploadedIdList.add(id);
                }
            } finally {
                c.close();
            }
        }
        return adds;
    }

    @Override
    public Vector<ChangeElement> getChangeItemList() {
        Vector<ChangeElement> changes = new Vector<ChangeElement>();
        Cursor c = query(SELECTION_UPDATE_ITEM);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndex(Events._ID));
                    // A change is keyed by the event's server id, which SELECTION_UPDATE_ITEM
                    // guarantees is present.
                    changes.add(ChangeElement.createInstance(
                            c.getString(c.getColumnIndex(Events._SYNC_ID)), localChange(c, id)));
                    mUploadedIdList.add(id);
                }
            } finally {
                c.close();
            }
        }
        return changes;
    }

    @Override
    public Vector<DeleteElement> getDeleteItemList() {
        Vector<DeleteElement> deletes = new Vector<DeleteElement>();
        Cursor c = query(SELECTION_DELETE_ITEM);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String serverId = c.getString(c.getColumnIndex(Events._SYNC_ID));
                    // An event deleted before it ever reached the server is only removed locally.
                    if (serverId != null) {
                        deletes.add(DeleteElement.createInstance(serverId));
                    }
                    // Every deleted row is noted, sent or not, so commit deletes the local copies
                    // in the same batch as the sync results.
                    mDeletedIdList.add(c.getLong(c.getColumnIndex(Events._ID)));
                }
            } finally {
                c.close();
            }
        }
        return deletes;
    }

    private static String getString(Cursor c, String column) {
        // Null both for a column the cursor lacks (index -1) and for an SQL NULL, so optional
        // columns read as absent rather than as 0 or an exception.
        int i = c.getColumnIndex(column);
        return (i < 0 || c.isNull(i)) ? null : c.getString(i);
    }

    /** The EAS calendar item of a local event row. */
    private ApplicationDataElement localChange(Cursor c, long id) {
        long start = c.getLong(c.getColumnIndex(Events.DTSTART));
        String dtEnd = getString(c, Events.DTEND);
        // Recurring rows keep DURATION instead of DTEND, so the end is rebuilt: DTSTART 1000000
        // with DURATION PT1H gives 1000000 + 3600000 = 4600000. A row with neither gets end equal
        // to start, since durationMillis(null) is 0.
        long end = dtEnd != null ? Long.parseLong(dtEnd) : start + durationMillis(getString(c, Events.DURATION));
        boolean allDay = "1".equals(getString(c, Events.ALL_DAY));
        String tzId = getString(c, Events.EVENT_TIMEZONE);
        // All-day rows and rows without a time zone use the device zone, which also picks the
        // TimeZone blob sent for them.
        TimeZone tz = allDay || tzId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tzId);
        if (allDay) {
            // All-day rows hold UTC midnights; EAS wants the local midnights of those days.
            start = CalendarUtilities.getLocalAllDayCalendarTime(start, tz);
            end = CalendarUtilities.getLocalAllDayCalendarTime(end, tz);
        }
        String busy;
        // Provider availability to the EAS busy value: free 0, tentative 1, anything else 2;
        // putCommon maps these back the same way.
        switch (c.getInt(c.getColumnIndex(Events.AVAILABILITY))) {
            case Events.AVAILABILITY_FREE: busy = "0"; break;
            case Events.AVAILABILITY_TENTATIVE: busy = "1"; break;
            default: busy = "2"; break;
        }
        String sensitivity;
        // Private goes as 2, confidential as 3, every other level as 0, the inverse of putCommon's
        // mapping.
        switch (c.getInt(c.getColumnIndex(Events.ACCESS_LEVEL))) {
            case Events.ACCESS_PRIVATE: sensitivity = "2"; break;
            case Events.ACCESS_CONFIDENTIAL: sensitivity = "3"; break;
            default: sensitivity = "0"; break;
        }

        String organizer = getString(c, Events.ORGANIZER);
        AttendeesElement attendees = getAttendees(id);
        // Worked cases: no attendees gives 0; attendees with no organizer or the account itself as
        // organizer gives 1; attendees with another organizer gives 3. The organizer is only sent
        // along when there are attendees.
        String meetingStatus = attendees == null ? "0"
                : (organizer == null || organizer.equalsIgnoreCase(mAccount.mEmailAddress)) ? "1" : "3";
        String reminder = null;
        // One reminder goes up, the minutes of the first row the cursor returns; reminder stays
        // null when the event has none.
        Cursor r = mContentResolver.query(asSyncAdapter(Reminders.CONTENT_URI, mAccount.mEmailAddress),
                new String[] {Reminders.MINUTES}, Reminders.EVENT_ID + "=?",
                new String[] {Long.toString(id)}, null);
        if (r != null) {
            try {
                if (r.moveToFirst()) reminder = r.getString(0);
            } finally {
                r.close();
            }
        }
        RecurrenceElement recurrence = null;
        String rrule = getString(c, Events.RRULE);
        if (rrule != null) {
            ContentValues rv = new ContentValues();
            // recurrenceFromRrule fills the EAS recurrence fields into rv under the keys read
            // below, given the rule and the start.
            CalendarUtilities.recurrenceFromRrule(rrule, start, rv);
            String interval = rv.getAsString("recurrence_interval");
            recurrence = RecurrenceElement.createInstance(rv.getAsString("recurrence_type"),
                    rv.getAsString("recurrence_occurrences"), interval == null ? "1" : interval,
                    rv.getAsString("recurrence_day_of_week"), rv.getAsString("recurrence_day_of_month"),
                    rv.getAsString("recurrence_week_of_month"), rv.getAsString("recurrence_month_of_year"),
                    rv.getAsString("recurrence_until"));
        }
        String body = getString(c, Events.DESCRIPTION);
        // Servers from 12.0 take the body as AirSyncBase Body, older ones as Calendar:Body.
        boolean newBody = mService.mProtocolVersionDouble >= 12.0;
        // Start, end and the current time are all formatted by millisToDateTimeOccurrenceHeader;
        // the time zone blob comes from timeZoneToTzi at the start, and SYNC_DATA2 holds the UID
        // that addEvent saved from the server.
        ApplicationDataElement.CalendarProperties props =
                ApplicationDataElement.CalendarProperties.createInstance(
                        allDay ? "1" : "0", attendees, newBody ? null : body, busy, null,
                        CalendarUtilities.millisToDateTimeOccurrenceHeader(System.currentTimeMillis()),
                        CalendarUtilities.millisToDateTimeOccurrenceHeader(end), null,
                        getString(c, Events.EVENT_LOCATION), meetingStatus,
                        attendees == null ? null : organizer, null, recurrence, reminder, sensitivity,
                        CalendarUtilities.millisToDateTimeOccurrenceHeader(start),
                        getString(c, Events.TITLE), timeZoneToTzi(tz, start),
                        getString(c, Events.SYNC_DATA2));
        // From 12.0 on the description rides on the outer element, with "1" passed beside it only
        // when a body exists; older servers get null there because the body already sits in the
        // calendar properties.
        return ApplicationDataElement.createInstance(props, newBody ? body : null,
                newBody && body != null ? "1" : null);
    }

    /**
     * Builds attendees from every attendee row of the event except the organizer's. Rows without
     * an email are skipped, a missing name is replaced by the email, and optional attendees go as
     * type 2, all others as 1.
     */
    private AttendeesElement getAttendees(long eventId) {
        ArrayList<AttendeeElement> list = new ArrayList<AttendeeElement>();
        Cursor c = mContentResolver.query(asSyncAdapter(Attendees.CONTENT_URI, mAccount.mEmailAddress),
                new String[] {Attendees.ATTENDEE_NAME, Attendees.ATTENDEE_EMAIL, Attendees.ATTENDEE_TYPE},
                Attendees.EVENT_ID + "=? AND " + Attendees.ATTENDEE_RELATIONSHIP + "!="
                + Attendees.RELATIONSHIP_ORGANIZER, new String[] {Long.toString(eventId)}, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    String email = c.getString(1);
                    if (email == null) continue;
                    String name = c.getString(0);
                    list.add(AttendeeElement.createInstance(TextUtils.isEmpty(name) ? email : name, email,
                            c.getInt(2) == Attendees.TYPE_OPTIONAL ? "2" : "1"));
                }
            } finally {
                c.close();
            }
        }
        // Null instead of an empty list, so localChange sends meeting status 0 and no organizer
        // for an event with nobody invited.
        return list.isEmpty() ? null : AttendeesElement.createInstance(list.toArray(new AttendeeElement[0]));
    }

    /**
     * Groups 1 to 5 are weeks, days, hours, minutes and seconds, each optional; T is optional too,
     * so both PT1H and the P3600S form match.
     */
    private static final Pattern DURATION = Pattern.compile(
            "P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    /** Millis of an RFC 2445 duration such as P1D, PT1H30M or P3600S; 0 if unreadable. */
    static long durationMillis(String duration) {
        if (duration == null) return 0;
        // A leading sign is dropped, so -PT15M reads as 15 minutes; anything the pattern can't
        // match, an empty string included, gives 0.
        Matcher m = DURATION.matcher(duration.trim().replaceFirst("^[+-]", ""));
        if (!m.matches()) return 0;
        // Seconds per week, day, hour, minute and second, in the same order as the pattern's
        // groups.
        long[] unit = {604800, 86400, 3600, 60, 1};
        long seconds = 0;
        for (int i = 0; i < unit.length; i++) {
            if (m.group(i + 1) != null) seconds += Long.parseLong(m.group(i + 1)) * unit[i];
        }
        // Example: PT1H30M matches hours 1 and minutes 30, so 3600 + 1800 = 5400 seconds, returned
        // as 5400000.
        return seconds * 1000;
    }

    /** EAS time, 20091231T230000Z or 2009-12-31T23:00:00.000Z, in UTC millis. */
    static long parseTime(String time) {
        if (time == null) return 0;
        // Both forms are brought to one: 2009-12-31T23:00:00.000Z loses dashes and colons, then
        // the fraction, becoming 20091231T230000Z.
        String t = time.replace("-", "").replace(":", "").replaceAll("\\.\\d+", "");
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        f.setTimeZone(UTC);
        try {
            // parse reads from the start and ignores the trailing Z; the formatter's UTC zone
            // makes the digits UTC. Null or unparsable input gives 0.
            return f.parse(t).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** The UTC midnight of the day that time falls on in tz (all-day rows of the provider). */
    static long utcMidnight(long time, TimeZone tz) {
        // Example: 2009-12-31T23:00Z in a zone at UTC+2 is 01:00 on 1 January 2010 locally, so the
        // result is 2010-01-01T00:00Z; the local date, not the UTC one, picks the day.
        GregorianCalendar local = new GregorianCalendar(tz);
        local.setTimeInMillis(time);
        GregorianCalendar utc = new GregorianCalendar(UTC);
        utc.clear();
        utc.set(local.get(GregorianCalendar.YEAR), local.get(GregorianCalendar.MONTH),
                local.get(GregorianCalendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    // An EAS time zone is a base64 Windows TIME_ZONE_INFORMATION (172 bytes, little-endian): bias,
    // standard name, standard date, standard bias, daylight name, daylight date, daylight bias.
    // The dates are SYSTEMTIMEs whose day is the week of the month (5 = last).

    /** The time zone an EAS TimeZone stands for; the device's zone when it has the same rules. */
    static TimeZone tziToTimeZone(String tzi) {
        // Null input becomes an empty array, and anything shorter than the 172-byte structure
        // falls back to the device zone.
        byte[] b = tzi == null ? new byte[0] : Base64.decode(tzi, Base64.DEFAULT);
        if (b.length < 172) return TimeZone.getDefault();
        ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        // Offsets used: bias at 0, standard name at 4, standard date at 68, standard bias at 84,
        // daylight name at 88, daylight date at 152, daylight bias at 168. Bias is minutes west of
        // UTC, so a bias of 300 gives -18000000 ms.
        int rawOffset = -buf.getInt(0) * 60000;
        SimpleTimeZone rule = new SimpleTimeZone(rawOffset, "EAS");
        // The month at offset +2 of both dates must be set for a daylight rule; if either is 0 the
        // zone stays a fixed offset.
        if (buf.getShort(68 + 2) != 0 && buf.getShort(152 + 2) != 0) {
            int std = 68, dst = 152;
            // Windows months run 1 to 12 and days of week 0 to 6 from Sunday, while SimpleTimeZone
            // wants months from 0 and days of week from 1, hence -1 and +1. Daylight starts at the
            // daylight date and ends at the standard date; the savings are the negated daylight
            // bias, so -60 gives 3600000.
            rule = new SimpleTimeZone(rawOffset, "EAS", buf.getShort(dst + 2) - 1, week(buf, dst),
                    buf.getShort(dst + 4) + 1, hourMillis(buf, dst), buf.getShort(std + 2) - 1,
                    week(buf, std), buf.getShort(std + 4) + 1, hourMillis(buf, std),
                    -buf.getInt(168) * 60000);
        }
        // Candidates are tried in order: the device zone first, so it wins whenever it fits, then
        // every zone with the same raw offset.
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(TimeZone.getDefault().getID());
        for (String id : TimeZone.getAvailableIDs(rawOffset)) ids.add(id);
        int year = new GregorianCalendar(UTC).get(GregorianCalendar.YEAR);
        for (String id : ids) {
            TimeZone tz = TimeZone.getTimeZone(id);
            // Raw offset and whether daylight time is used must agree before the monthly probe.
            if (tz.getRawOffset() != rawOffset || tz.useDaylightTime() != rule.useDaylightTime()) continue;
            boolean same = true;
            // Probes the 15th of each month of the current year; a zone counts as the same when
            // daylight time is in force on exactly the same probes. Days near a transition are not
            // compared.
            for (int month = 0; month < 12 && same; month++) {
                Date probe = new GregorianCalendar(year, month, 15).getTime();
                same = tz.inDaylightTime(probe) == rule.inDaylightTime(probe);
            }
            if (same) return tz;
        }
        // When no named zone fits, a daylight rule is returned as is, otherwise a fixed GMT zone.
        // For 19800000 ms this is 5 hours and 330 % 60 = 30 minutes, giving GMT+05:30.
        return rule.useDaylightTime() ? rule : TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:%02d",
                rawOffset / 3600000, Math.abs(rawOffset / 60000) % 60));
    }

    /**
     * The day field at +6 holds the week of the month; 5 means last, which SimpleTimeZone
     * expresses as -1.
     */
    private static int week(ByteBuffer buf, int at) {
        int week = buf.getShort(at + 6);
        return week >= 5 ? -1 : week;
    }

    /**
     * Hour at +8 and minute at +10 give milliseconds after midnight: 2:30 is (2 * 60 + 30) * 60000
     * = 9000000.
     */
    private static int hourMillis(ByteBuffer buf, int at) {
        return (buf.getShort(at + 8) * 60 + buf.getShort(at + 10)) * 60000;
    }

    /** The EAS TimeZone of tz, with the daylight rule of the year of time. */
    static String timeZoneToTzi(TimeZone tz, long time) {
        // Allocated zeroed, so fields not written, such as the year of both dates and the standard
        // bias, stay 0; a zone without daylight time has month 0 in both dates, which
        // tziToTimeZone reads as no rule.
        ByteBuffer buf = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN);
        // Bias is minutes west, the negated raw offset: UTC-5 gives 300.
        buf.putInt(0, -tz.getRawOffset() / 60000);
        // putName writes at most 31 characters, leaving the last of the 32 slots zero.
        putName(buf, 4, tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        if (tz.useDaylightTime()) {
            putName(buf, 88, tz.getDisplayName(true, TimeZone.LONG, Locale.US));
            // Transitions come from the java.time rules of the same zone, for the year holding
            // time.
            ZoneRules rules = tz.toZoneId().getRules();
            GregorianCalendar year = new GregorianCalendar(tz);
            year.setTimeInMillis(time);
            // Midnight of 1 January, local to tz, in the year that time falls in; transitions are
            // searched from there.
            year.set(year.get(GregorianCalendar.YEAR), 0, 1, 0, 0, 0);
            ZoneOffsetTransition t = rules.nextTransition(Instant.ofEpochMilli(year.getTimeInMillis()));
            // At most two transitions are written, the first two from that point; if both are of
            // one kind, the second overwrites the first.
            for (int i = 0; i < 2 && t != null; i++) {
                // A gap starts daylight time, an overlap ends it.
                putDate(buf, t.isGap() ? 152 : 68, t.getDateTimeBefore());
                t = rules.nextTransition(t.getInstant());
            }
            // Daylight bias is negative minutes: one hour of savings is -60.
            buf.putInt(168, -tz.getDSTSavings() / 60000);
        }
        // NO_WRAP keeps the base64 free of line breaks.
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP);
    }

    private static void putName(ByteBuffer buf, int at, String name) {
        // ByteBuffer.putChar follows the buffer's little-endian order, so the name is stored as
        // UTF-16LE, two bytes per character; null writes nothing.
        for (int i = 0; name != null && i < name.length() && i < 31; i++) {
            buf.putChar(at + i * 2, name.charAt(i));
        }
    }

    private static void putDate(ByteBuffer buf, int at, LocalDateTime d) {
        // Week of the month of the transition day, with 5 when no later same weekday fits in the
        // month. Example: 2010-03-14 gives (14 - 1) / 7 + 1 = 2 and 21 <= 31 keeps 2; 2010-03-28
        // gives 4, but 35 > 31 makes it 5, the last Sunday.
        int week = (d.getDayOfMonth() - 1) / 7 + 1;
        if (d.getDayOfMonth() + 7 > d.toLocalDate().lengthOfMonth()) week = 5;
        buf.putShort(at + 2, (short) d.getMonthValue());
        // java.time numbers Monday 1 to Sunday 7; % 7 turns Sunday into 0 as the structure
        // expects.
        buf.putShort(at + 4, (short) (d.getDayOfWeek().getValue() % 7));
        buf.putShort(at + 6, (short) week);
        // The wall time before the transition, such as 2:00 for a shift at 2:00 local, is what
        // tziToTimeZone reads back as the switch time.
        buf.putShort(at + 8, (short) d.getHour());
        buf.putShort(at + 10, (short) d.getMinute());
    }

    @Override
    public boolean parse(String collectionId, TopLevelElement topLevelElement) throws IOException {
        // A fresh parser handles each reply; its operations reach the provider only in its commit.
        return new EasCalendarSyncParser((SyncElement) topLevelElement, this).parse(collectionId);
    }

    @Override
    public void cleanup() {
    }

    /** Removes the events that came from the server; local ones not yet sent stay. */
    @Override
    public void wipe() {
        try {
            // Server-known masters and exceptions of server events are removed; rows with neither
            // id, never uploaded, survive. Failures are only logged.
            mContentResolver.delete(eventsUri(), Events.CALENDAR_ID
                    + "=? AND (_sync_id IS NOT NULL OR original_sync_id IS NOT NULL)", mBindCalendarIdArg);
        } catch (Exception e) {
            Log.w(TAG, "wipe: " + e);
        }
    }

    /** Removes every calendar of the account, and with them their events. */
    @Override
    public void wipeAll() {
        try {
            // Matches on account name and Exchange type, not on one folder, so all calendars of
            // the account go.
            mContentResolver.delete(asSyncAdapter(Calendars.CONTENT_URI, mAccount.mEmailAddress),
                    SELECTION_ACCOUNT, new String[] {mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE});
        } catch (Exception e) {
            Log.w(TAG, "wipeAll: " + e);
        }
    }

    /**
     * Absent elements become -1, the value CalendarUtilities and attendeeStatus receive for
     * missing fields.
     */
    private static int num(EnumerationElement e) {
        return e == null ? -1 : e.enumValue();
    }

    private static int num(IntegerElement e) {
        // A value that isn't a number throws NumberFormatException out of the parser.
        return e == null ? -1 : Integer.parseInt(e.value());
    }

    /**
     * Turns the server's commands and its answers to the upload into provider operations in mOps,
     * in arrival order, and applies them in commit; mOps is cleared whether the batch succeeds or
     * not.
     */
    private class EasCalendarSyncParser extends AbstractJobSyncParser {
        private final ArrayList<Operation> mOps = new ArrayList<Operation>();

        EasCalendarSyncParser(SyncElement topLevelElement, AbstractJobSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }

        /**
         * Row _id of the event with that server id in this calendar, or -1; it decides insert
         * versus update in addEvent. It reads the provider as it was before this batch, so an
         * event added earlier in the same reply is not found.
         */
        private long findEvent(String serverId) {
            Cursor c = mContentResolver.query(eventsUri(), new String[] {Events._ID},
                    Events._SYNC_ID + "=? AND " + Events.CALENDAR_ID + "=?",
                    new String[] {serverId, Long.toString(mCalendarId)}, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) return c.getLong(0);
                } finally {
                    c.close();
                }
            }
            return -1;
        }

        /** Adds a child row of the event at index (this batch) or of the stored event id. */
        private void addChild(Uri uri, String column, int index, long id, ContentValues cv) {
            // With an index, the child's foreign key points at the event inserted at that position
            // of mOps in this batch; with index -1, the stored event id is written directly.
            ContentProviderOperation.Builder b = ContentProviderOperation.newInsert(
                    asSyncAdapter(uri, mAccount.mEmailAddress)).withValues(cv);
            if (index >= 0) {
                mOps.add(new Operation(b, column, index));
            } else {
                mOps.add(new Operation(b.withValue(column, id)));
            }
        }

        /** Title, place, body, times, busy status, sensitivity and reminder of an event or exception. */
        private void putTimes(ContentValues cv, long start, long end, boolean allDay, TimeZone tz) {
            // All-day events are stored as UTC midnights with zone UTC; others keep their instants
            // and the zone's id. Example: an all-day start sent as 2009-12-31T22:00Z in UTC+2 is
            // stored as 2010-01-01T00:00Z.
            cv.put(Events.ALL_DAY, allDay ? 1 : 0);
            cv.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : tz.getID());
            cv.put(Events.DTSTART, allDay ? utcMidnight(start, tz) : start);
            cv.put(Events.DTEND, allDay ? utcMidnight(end, tz) : end);
        }

        private void putCommon(ContentValues cv, SubjectElement subject, LocationElement location,
                String body, BusyStatusElement busy, SensitivityElement sensitivity) {
            // Only the fields the server sent are put, so a change without a subject leaves the
            // stored title as it is.
            if (subject != null) cv.put(Events.TITLE, subject.value());
            if (location != null) cv.put(Events.EVENT_LOCATION, location.value());
            if (body != null) cv.put(Events.DESCRIPTION, body);
            if (busy != null) {
                int b = busy.enumValue();
                // EAS busy 0 is free and 1 tentative; every other value, out-of-range ones
                // included, becomes busy.
                cv.put(Events.AVAILABILITY, b == 0 ? Events.AVAILABILITY_FREE
                        : b == 1 ? Events.AVAILABILITY_TENTATIVE : Events.AVAILABILITY_BUSY);
            }
            if (sensitivity != null) {
                int s = sensitivity.enumValue();
                cv.put(Events.ACCESS_LEVEL, s == 2 ? Events.ACCESS_PRIVATE
                        : s == 3 ? Events.ACCESS_CONFIDENTIAL : Events.ACCESS_DEFAULT);
            }
        }

        /**
         * Handles Add and Change alike: builds the full row, then inserts it or updates the
         * existing row and rebuilds its children, followed by reminder, organizer, attendees and
         * exceptions.
         */
        private void addEvent(String serverId, ApplicationDataElement data) {
            ApplicationDataElement.CalendarProperties cal = data.mCalendar;
            // A missing time zone gives the device zone, a missing start 0, and a missing end the
            // start.
            TimeZone tz = tziToTimeZone(cal.mTimezone == null ? null : cal.mTimezone.value());
            long start = parseTime(cal.mStartTime == null ? null : cal.mStartTime.value());
            long end = cal.mEndTime == null ? start : parseTime(cal.mEndTime.value());
            boolean allDay = cal.mAllDayEvent != null && "1".equals(cal.mAllDayEvent.value());
            // Calendar:Body wins over the AirSyncBase body when both come.
            String body = cal.mBody != null ? cal.mBody.value()
                    : (data.mBody != null && data.mBody.mData != null) ? data.mBody.mData.value() : null;

            ContentValues cv = new ContentValues();
            cv.put(Events.CALENDAR_ID, mCalendarId);
            cv.put(Events._SYNC_ID, serverId);
            // Stored clean, so a server-sent event is not uploaded back as a change.
            cv.put(Events.DIRTY, 0);
            putCommon(cv, cal.mSubject, cal.mLocation, body, cal.mBusyStatus, cal.mSensitivity);
            putTimes(cv, start, end, allDay, tz);
            // Without an organizer email the account itself is organizer, though no organizer
            // attendee row is added then.
            String organizer = cal.mOrganizerEmail != null ? cal.mOrganizerEmail.value() : mAccount.mEmailAddress;
            cv.put(Events.ORGANIZER, organizer);
            cv.put(Events.HAS_ATTENDEE_DATA, 1);
            if (cal.mUid != null) cv.put(Events.SYNC_DATA2, cal.mUid.value());
            RecurrenceElement r = cal.mRecurrence;
            // rruleFromRecurrence gets -1 for every absent field; the until time is stripped of
            // dashes, colons and fractions as parseTime does.
            String rrule = r == null || r.mType == null ? null : CalendarUtilities.rruleFromRecurrence(
                    num(r.mType), num(r.mOccurrences), num(r.mInterval), num(r.mDayOfWeek),
                    num(r.mDayOfMonth), num(r.mWeekOfMonth), num(r.mMonthOfYear),
                    r.mUntil == null ? null : r.mUntil.value().replace("-", "").replace(":", "")
                            .replaceAll("\\.\\d+", ""));
            if (rrule != null) {
                // A recurring event carries a duration instead of an end.
                long length = allDay ? utcMidnight(end, tz) - utcMidnight(start, tz) : end - start;
                cv.remove(Events.DTEND);
                cv.put(Events.RRULE, rrule);
                cv.put(Events.DURATION, allDay ? "P" + length / 86400000 + "D" : "P" + length / 1000 + "S");
            }
            // Minutes before start, or -1 without a reminder, which also sets HAS_ALARM to 0.
            int reminder = cal.mReminder == null ? -1 : Integer.parseInt(cal.mReminder.value());
            cv.put(Events.HAS_ALARM, reminder >= 0 ? 1 : 0);
            if (cal.mResponseType != null) {
                cv.put(Events.SELF_ATTENDEE_STATUS, attendeeStatus(num(cal.mResponseType)));
            }

            // A known server id means update, even for an Add, so a resent Add does not duplicate
            // the event.
            long id = findEvent(serverId);
            int index = -1;
            Uri uri = eventsUri();
            if (id < 0) {
                // Taken before the insert is added, so it is that insert's position in mOps for
                // the children's back-references.
                index = mOps.size();
                mOps.add(new Operation(ContentProviderOperation.newInsert(uri).withValues(cv)));
            } else {
                // A changed event keeps its row; attendees, reminders and exceptions are replaced.
                String[] args = {Long.toString(id)};
                mOps.add(new Operation(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(uri, id)).withValues(cv)));
                // The old attendees, reminders and exception rows of the event are deleted before
                // new ones are queued below, so repeated changes don't pile up children.
                mOps.add(new Operation(ContentProviderOperation.newDelete(asSyncAdapter(
                        Attendees.CONTENT_URI, mAccount.mEmailAddress)).withSelection("event_id=?", args)));
                mOps.add(new Operation(ContentProviderOperation.newDelete(asSyncAdapter(
                        Reminders.CONTENT_URI, mAccount.mEmailAddress)).withSelection("event_id=?", args)));
                mOps.add(new Operation(ContentProviderOperation.newDelete(uri)
                        .withSelection(Events.ORIGINAL_ID + "=?", args)));
            }
            if (reminder >= 0) {
                ContentValues rv = new ContentValues();
                rv.put(Reminders.MINUTES, reminder);
                rv.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                // index is -1 on update, so addChild then uses the stored id.
                addChild(Reminders.CONTENT_URI, Reminders.EVENT_ID, index, id, rv);
            }
            if (cal.mOrganizerEmail != null) {
                ContentValues av = new ContentValues();
                av.put(Attendees.ATTENDEE_EMAIL, organizer);
                if (cal.mOrganizerName != null) av.put(Attendees.ATTENDEE_NAME, cal.mOrganizerName.value());
                av.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ORGANIZER);
                // The organizer becomes an attendee row with organizer relationship; getAttendees
                // leaves such rows out on upload.
                addChild(Attendees.CONTENT_URI, Attendees.EVENT_ID, index, id, av);
            }
            if (cal.mAttendees != null && cal.mAttendees.mAttendee != null) {
                for (AttendeeElement a : cal.mAttendees.mAttendee) {
                    if (a == null || a.mEmail == null) continue;
                    ContentValues av = new ContentValues();
                    av.put(Attendees.ATTENDEE_EMAIL, a.mEmail.value());
                    if (a.mName != null) av.put(Attendees.ATTENDEE_NAME, a.mName.value());
                    av.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
                    // EAS type 2 is optional, everything else required; a missing status gives
                    // status none.
                    av.put(Attendees.ATTENDEE_TYPE, a.mType != null && num(a.mType) == 2
                            ? Attendees.TYPE_OPTIONAL : Attendees.TYPE_REQUIRED);
                    av.put(Attendees.ATTENDEE_STATUS, a.mStatus == null ? Attendees.ATTENDEE_STATUS_NONE
                            : attendeeStatus(num(a.mStatus)));
                    addChild(Attendees.CONTENT_URI, Attendees.EVENT_ID, index, id, av);
                }
            }
            // Exceptions are read only for recurring events; entries without an exception start
            // time are skipped. end - start is the master's length, used when an exception has no
            // end.
            if (rrule != null && cal.mExceptions != null && cal.mExceptions.mException != null) {
                for (ExceptionElement ex : cal.mExceptions.mException) {
                    if (ex == null || ex.mExceptionStartTime == null) continue;
                    addException(cv, ex, index, id, tz, allDay, end - start);
                }
            }
            // Called once per event, after all of its operations.
            addSeparatorOperation(mOps, uri);
        }

        /** An exception row: the master's values with the exception's own, or a cancelled instance. */
        private void addException(ContentValues master, ExceptionElement ex, int index, long id,
                TimeZone tz, boolean allDay, long length) {
            // Starts from a copy of the master's values, so calendar, organizer and fields the
            // exception lacks are inherited; server id and recurrence are removed since an
            // exception is a single instance.
            ContentValues cv = new ContentValues(master);
            cv.remove(Events._SYNC_ID);
            cv.remove(Events.RRULE);
            cv.remove(Events.DURATION);
            long original = parseTime(ex.mExceptionStartTime.value());
            cv.put(Events.ORIGINAL_SYNC_ID, master.getAsString(Events._SYNC_ID));
            // The replaced instance is named by the master's server id and its original start, as
            // a UTC midnight for all-day masters, matching how the master stores its start.
            cv.put(Events.ORIGINAL_INSTANCE_TIME, allDay ? utcMidnight(original, tz) : original);
            cv.put(Events.ORIGINAL_ALL_DAY, allDay ? 1 : 0);
            long start = ex.mStartTime == null ? original : parseTime(ex.mStartTime.value());
            // Defaults: start at the original instance, end the master's length later.
            long end = ex.mEndTime == null ? start + length : parseTime(ex.mEndTime.value());
            boolean exAllDay = ex.mAllDayEvent == null ? allDay : "1".equals(ex.mAllDayEvent.value());
            putTimes(cv, start, end, exAllDay, tz);
            if (ex.mDeleted != null && "1".equals(ex.mDeleted.value())) {
                // A deleted instance keeps the master's fields and is only marked cancelled.
                cv.put(Events.STATUS, Events.STATUS_CANCELED);
            } else {
                String body = ex.mBody != null ? ex.mBody.value()
                        : ex.mNewBody != null && ex.mNewBody.mData != null ? ex.mNewBody.mData.value() : null;
                putCommon(cv, ex.mSubject, ex.mLocation, body, ex.mBusyStatus, ex.mSensitivity);
            }
            // Linked to the master by ORIGINAL_ID, either by back-reference to this batch's insert
            // or by the stored id.
            addChild(Events.CONTENT_URI, Events.ORIGINAL_ID, index, id, cv);
        }

        /**
         * Exceptions, linked by ORIGINAL_SYNC_ID, go first, then the master; both deletes stay
         * within this calendar, and an unknown server id deletes nothing.
         */
        private void deleteEvent(String serverId) {
            String[] args = {serverId, Long.toString(mCalendarId)};
            mOps.add(new Operation(ContentProviderOperation.newDelete(eventsUri()).withSelection(
                    Events.ORIGINAL_SYNC_ID + "=? AND " + Events.CALENDAR_ID + "=?", args)));
            mOps.add(new Operation(ContentProviderOperation.newDelete(eventsUri()).withSelection(
                    Events._SYNC_ID + "=? AND " + Events.CALENDAR_ID + "=?", args)));
        }

        @Override
        public void commandAdds(AddElement[] adds) throws IOException {
            incrementChangeCount();
            // Items lacking a server id or calendar data are skipped.
            for (AddElement add : adds) {
                if (add != null && add.mServerId != null && add.mApplicationData != null
                        && add.mApplicationData.mCalendar != null) {
                    addEvent(add.mServerId.value(), add.mApplicationData);
                }
            }
        }

        @Override
        public void commandChanges(ChangeElement[] changes) throws IOException {
            incrementChangeCount();
            for (ChangeElement change : changes) {
                if (change != null && change.mServerId != null && change.mApplicationData != null
                        && change.mApplicationData.mCalendar != null) {
                    addEvent(change.mServerId.value(), change.mApplicationData);
                }
            }
        }

        @Override
        public void commandDeletes(DeleteElement[] deletes) throws IOException {
            incrementChangeCount();
            for (DeleteElement delete : deletes) {
                if (delete != null && delete.mServerId != null) deleteEvent(delete.mServerId.value());
            }
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement[] deletes) throws IOException {
            incrementChangeCount();
            // Items that left the filter window go from the device as deletes do.
            for (SoftDeleteElement delete : deletes) {
                if (delete != null && delete.mServerId != null) deleteEvent(delete.mServerId.value());
            }
        }

        @Override
        public void responseAdds(AddElement[] adds) throws IOException {
            // Each successful add whose ids came back gets its server id and a clean flag; the
            // client id is the local row _id sent by getAddItemList and must parse as a number.
            for (AddElement add : adds) {
                if (add.getStatus() == StatusElement.SUCCESS && add.mServerId != null
                        && add.mClientId != null) {
                    mOps.add(new Operation(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                            eventsUri(), Long.valueOf(add.mClientId.value())))
                            .withValue(Events._SYNC_ID, add.mServerId.value()).withValue(Events.DIRTY, 0)));
                }
            }
        }

        @Override
        public void responseDeletes(DeleteElement[] deletes) throws IOException {
        }

        @Override
        public void responseUpdates(ChangeElement[] changes) throws IOException {
            for (ChangeElement change : changes) {
                // A change the server asks to have sent again keeps its event dirty for the next
                // sync.
                if (isUploadToRetry(change.getStatus()) && change.mServerId != null) {
                    // Looks the row up by server id and drops it from mUploadedIdList, so commit
                    // leaves it dirty and it is sent again next round.
                    Cursor c = mContentResolver.query(eventsUri(), new String[] {Events._ID},
                            Events._SYNC_ID + "=?", new String[] {change.mServerId.value()}, null);
                    while (c != null && c.moveToNext()) {
                        mUploadedIdList.remove(Long.valueOf(c.getLong(0)));
                    }
                    if (c != null) c.close();
                }
            }
        }

        @Override
        public void commit() throws IOException {
            Email.i(mContext, TAG, "Calendar SyncKey saved as: " + mMailbox.mSyncKey);
            // Runs after all parsed operations are queued, so the dirty clears and row deletes
            // land at the end of the same batch.
            for (long id : mUploadedIdList) {
                mOps.add(new Operation(ContentProviderOperation.newUpdate(
                        ContentUris.withAppendedId(eventsUri(), id)).withValue(Events.DIRTY, 0)));
            }
            // Rows whose delete went up (or never reached the server) now leave the provider.
            for (long id : mDeletedIdList) {
                mOps.add(new Operation(ContentProviderOperation.newDelete(
                        ContentUris.withAppendedId(eventsUri(), id))));
            }
            try {
                // One batch for the whole reply; a RemoteException becomes an IOException for the
                // caller.
                safeExecute(CalendarContract.AUTHORITY, mOps);
            } catch (RemoteException e) {
                throw new IOException("calendar batch failed: " + e);
            } finally {
                // Cleared even on failure, so a later commit does not apply this reply's
                // operations again.
                mOps.clear();
            }
        }
    }

    /** EAS attendee status / response type to the provider's attendee status. */
    private static int attendeeStatus(int eas) {
        // EAS 2 tentative, 3 accepted, 4 declined, 5 invited; any other value, -1 for absent
        // included, maps to status none.
        switch (eas) {
            case 2: return Attendees.ATTENDEE_STATUS_TENTATIVE;
            case 3: return Attendees.ATTENDEE_STATUS_ACCEPTED;
            case 4: return Attendees.ATTENDEE_STATUS_DECLINED;
            case 5: return Attendees.ATTENDEE_STATUS_INVITED;
            default: return Attendees.ATTENDEE_STATUS_NONE;
        }
    }

    /** The calendars of an account's calendar folders (EAS folder types 8 and 13). */
    public static class CalendarsFolderOperations extends FolderOperations {
        private static final long serialVersionUID = 1L;
        /**
         * Taken as present until setHasProvider checks; while false every folder change is
         * ignored.
         */
        private boolean mHasProvider = true;

        public CalendarsFolderOperations(String account, long color) {
            super(account, CalendarContract.AUTHORITY, asSyncAdapter(Calendars.CONTENT_URI, account), color);
        }

        @Override
        public boolean hasProvider() {
            return mHasProvider;
        }

        @Override
        public void setHasProvider(ContentResolver cr) {
            // Presence is tested by acquiring a client for the calendar authority, released at
            // once.
            ContentProviderClient client = cr.acquireContentProviderClient(CalendarContract.AUTHORITY);
            mHasProvider = client != null;
            if (client != null) client.close();
        }

        @Override
        protected boolean isValidateFolder(int type) {
            // 8 is the default calendar folder type, 13 the other calendar folder type; all other
            // types are ignored.
            return type == 8 || type == 13;
        }

        @Override
        protected boolean isDefaultFolder(int type) {
            return type == 8;
        }

        /**
         * Queues an insert of a visible calendar owned by the account, named after the folder, in
         * the device's time zone and with the account color; nothing is written until the queued
         * operations are executed.
         */
        @Override
        public void addFolder(int type, String serverId, String parentServerId, String displayName) {
            if (!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put(Calendars.ACCOUNT_NAME, mEmailAddress);
            cv.put(Calendars.ACCOUNT_TYPE, EXCHANGE_ACCOUNT_TYPE);
            cv.put(Calendars._SYNC_ID, serverId);
            cv.put(Calendars.NAME, displayName);
            cv.put(Calendars.CALENDAR_DISPLAY_NAME, displayName);
            cv.put(Calendars.CALENDAR_COLOR, (int) getColor());
            cv.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
            cv.put(Calendars.OWNER_ACCOUNT, mEmailAddress);
            cv.put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            cv.put(Calendars.VISIBLE, 1);
            // Only the default calendar syncs from the start; CalendarSyncEnabler reads this.
            cv.put(Calendars.SYNC_EVENTS, isDefaultFolder(type) ? 1 : 0);
            add(ContentProviderOperation.newInsert(getUri()).withValues(cv).build());
        }

        @Override
        public void deleteFolder(int type, String serverId) {
            if (!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            // Deleting the calendar row through the sync-adapter URI removes it outright.
            add(ContentProviderOperation.newDelete(getUri()).withSelection(SELECTION_CALENDAR,
                    new String[] {mEmailAddress, EXCHANGE_ACCOUNT_TYPE, serverId}).build());
        }

        @Override
        public void updateFolder(int type, String serverId, String parentServerId, String displayName) {
            // A rename without a display name is dropped; only the display name changes, and NAME
            // keeps its first value.
            if (!isValidateFolder(type) || !hasProvider() || displayName == null) {
                return;
            }
            add(ContentProviderOperation.newUpdate(getUri()).withSelection(SELECTION_CALENDAR,
                    new String[] {mEmailAddress, EXCHANGE_ACCOUNT_TYPE, serverId})
                    .withValue(Calendars.CALENDAR_DISPLAY_NAME, displayName).build());
        }

        /** Re-adds the calendars of the account's calendar mailboxes when the provider has none. */
        public static void restore(Context context, long accountId, String account) {
            ContentResolver cr = context.getContentResolver();
            CalendarsFolderOperations ops = new CalendarsFolderOperations(account,
                    new AccountServiceProxy(context).getAccountColor(accountId));
            ops.setHasProvider(cr);
            // Restores only when the provider exists and the count is exactly 0; a failed count of
            // -1 skips too, so nothing is added beside existing calendars.
            if (!ops.hasProvider() || getCount(cr, account) != 0) {
                return;
            }
            StringBuilder ids = new StringBuilder();
            // Mailboxes of the account's two calendar types; their ids are gathered into a comma
            // list while a calendar is queued for each.
            Cursor c = cr.query(Mailbox.CONTENT_URI, new String[] {"_id", "displayName", "serverId",
                    "parentServerId", "type"}, "accountKey=? AND type in (65,70)",
                    new String[] {Long.toString(accountId)}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        ids.append(ids.length() == 0 ? "" : ",").append(c.getLong(0));
                        // Mailbox types 65 and 70 are folder types 8 and 13.
                        ops.addFolder(c.getInt(4) == Mailbox.TYPE_CALENDAR ? 8 : 13, c.getString(2), c.getString(3),
                                c.getString(1));
                    }
                } finally {
                    c.close();
                }
            }
            // The restored calendars are empty, so their mailboxes sync again from key 0.
            if (ids.length() > 0 && ops.execute(context)) {
                // Only after the inserts were applied are those mailboxes reset; when execute
                // reports failure their sync keys stay.
                ContentValues cv = new ContentValues();
                cv.put("syncKey", "0");
                cr.update(Mailbox.CONTENT_URI, cv, "_id in (" + ids + ")", null);
            }
        }

        /** The account's calendars; -1 when they can't be counted. */
        private static int getCount(ContentResolver cr, String account) {
            // A null cursor gives -1, letting restore tell a failed query from an empty result.
            Cursor c = cr.query(Calendars.CONTENT_URI, new String[] {"_id"}, SELECTION_ACCOUNT,
                    new String[] {account, EXCHANGE_ACCOUNT_TYPE}, null);
            if (c == null) return -1;
            try {
                return c.getCount();
            } finally {
                c.close();
            }
        }
    }
}
