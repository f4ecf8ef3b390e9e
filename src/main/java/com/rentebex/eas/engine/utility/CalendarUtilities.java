/*
 * Converts between EAS calendar data and platform calendar values, and builds meeting mails. The
 * formatters render times in UTC. recurrenceFromRrule splits an RRULE through token into the EAS
 * recurrence columns, and rruleFromRecurrence goes the other way with the same day bitmask, week
 * and type numbers. createMessageForEntity reads an event entity and its attendee rows, writes an
 * iCalendar REQUEST or REPLY and returns an unsaved EmailContent.Message that carries it as its
 * only attachment. getUidFromGlobalObjId takes the UID out of a base64 meeting id.
 */
package com.rentebex.eas.engine.utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Base64;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of EAS calendar items, EAS recurrences as RRULEs and back, and the meeting mails
 * (iCalendar invitations and replies) built from calendar entities.
 */
public class CalendarUtilities {
    /**
     * Every formatted or date-derived calendar field here is read in UTC.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    /**
     * The index is both the bit in the EAS day-of-week mask and Calendar.DAY_OF_WEEK minus one: SU
     * is bit 0 (1), MO bit 1 (2), SA bit 6 (64).
     */
    private static final String[] DAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};
    /** Message flags of meeting mails: invitation, then the replies. */
    private static final int FLAG_INVITE = 16;
    private static final int FLAG_ACCEPT = 64;
    private static final int FLAG_DECLINE = 128;
    private static final int FLAG_TENTATIVE = 256;
    /**
     * A marker compared byte by byte against the decoded meeting id.
     */
    private static final byte[] VCAL_UID = "vCal-Uid".getBytes(StandardCharsets.US_ASCII);

    private static String format(String pattern, long millis) {
        // A new formatter on each call, because SimpleDateFormat keeps state and is not safe to
        // share between threads.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(UTC);
        return f.format(new Date(millis));
    }

    /** 2010-04-01T10:30:00.000Z */
    public static String millisToDateTime3339(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", millis);
    }

    /** 20100401T103000Z, the form of the occurrence header of older servers. */
    public static String millisToDateTimeOccurrenceHeader(long millis) {
        return format("yyyyMMdd'T'HHmmss'Z'", millis);
    }

    /** 2010-04-01T10:30:00.000Z becomes 20100401T103000Z. */
    public static String convertEmailDateTimeToCalendarDateTime(String date) {
        // Shorter or null input is returned unchanged.
        if (date == null || date.length() < 19) {
            return date;
        }
        // Keeps the digits by position: for 2010-04-01T10:30:00.000Z the pieces are 2010, 04,
        // 01T10, 30 and 00, and the fractional seconds are dropped.
        return date.substring(0, 4) + date.substring(5, 7) + date.substring(8, 13)
                + date.substring(14, 16) + date.substring(17, 19) + "Z";
    }

    /** The local midnight of the day an all-day time (UTC midnight) stands for. */
    public static long getLocalAllDayCalendarTime(long time, TimeZone localTimeZone) {
        GregorianCalendar utc = new GregorianCalendar(UTC);
        utc.setTimeInMillis(time);
        GregorianCalendar local = new GregorianCalendar(localTimeZone);
        // clear zeroes the hour, minute, second and milliseconds, so only the UTC date carries
        // over; e.g. UTC midnight of 1 April in a zone of UTC-7 gives 1 April 00:00 local, which
        // is 07:00 UTC.
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    /**
     * The UID in a meeting's base64 GlobalObjId: the text after the "vCal-Uid" marker when the
     * data (from byte 40) holds one, else the whole id in upper-case hex.
     */
    public static String getUidFromGlobalObjId(String globalObjId) {
        byte[] id = Base64.decode(globalObjId, Base64.DEFAULT);
        int start = 40;
        // The marker path needs the marker plus the 4 bytes after it inside the data, so at least
        // 53 bytes; shorter ids fall to the hex form. Base64.decode throws
        // IllegalArgumentException on malformed input.
        boolean vcal = id.length > start + VCAL_UID.length + 4;
        for (int i = 0; vcal && i < VCAL_UID.length; i++) {
            vcal = id[start + i] == VCAL_UID[i];
        }
        if (vcal) {
            int from = start + VCAL_UID.length + 4;
            int to = from;
            while (to < id.length && id[to] != 0) to++;
            return new String(id, from, to - from, StandardCharsets.US_ASCII);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : id) {
            // Masking with 0xff keeps negative bytes from sign-extending, so byte -1 prints as FF.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String token(String rrule, String name) {
        // Returns the value of the first part whose name matches case-insensitively, or null. A
        // part that starts with '=' or has no '=' is skipped.
        for (String part : rrule.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equalsIgnoreCase(name)) {
                return part.substring(eq + 1);
            }
        }
        return null;
    }

    /**
     * The EAS recurrence fields (recurrence_type, _interval, _occurrences, _day_of_week,
     * _day_of_month, _week_of_month, _month_of_year, _until) of an RRULE starting at startTime.
     */
    public static void recurrenceFromRrule(String rrule, long startTime, ContentValues values) {
        String freq = token(rrule, "FREQ");
        // Without FREQ, or, below, with a FREQ other than the four handled, recurrence_type and
        // the other EAS fields are not written.
        if (freq == null) {
            return;
        }
        GregorianCalendar start = new GregorianCalendar(UTC);
        start.setTimeInMillis(startTime);
        String byDay = token(rrule, "BYDAY");
        String byMonthDay = token(rrule, "BYMONTHDAY");
        int week = 0;
        int dow = 0;
        if (byDay != null) {
            // Each entry must have at least two characters: the last two are the day and any
            // prefix is the week. For BYDAY=2TU the mask is 4 and the week 2; -1FR gives week 5,
            // the EAS value for the last week. When several entries carry a prefix, the last one
            // sets the week.
            for (String day : byDay.split(",")) {
                String d = day.substring(day.length() - 2);
                if (day.length() > 2) {
                    int n = Integer.parseInt(day.substring(0, day.length() - 2));
                    week = n < 0 ? 5 : n;
                }
                for (int i = 0; i < DAYS.length; i++) {
                    if (DAYS[i].equals(d)) dow |= 1 << i;
                }
            }
        }
        int type;
        if ("DAILY".equals(freq)) {
            type = 0;
        } else if ("WEEKLY".equals(freq)) {
            type = 1;
            // A weekly rule without BYDAY repeats on the start's UTC weekday: a Wednesday start
            // has DAY_OF_WEEK 4 and gives the mask 1<<3 = 8.
            if (dow == 0) dow = 1 << (start.get(Calendar.DAY_OF_WEEK) - 1);
        } else if ("MONTHLY".equals(freq)) {
            // A week number means by weekday (3 monthly, 6 yearly); otherwise the rule is by day
            // of month (2 and 5).
            type = week > 0 ? 3 : 2;
        } else if ("YEARLY".equals(freq)) {
            type = week > 0 ? 6 : 5;
            String byMonth = token(rrule, "BYMONTH");
            // Calendar.MONTH counts from 0, hence the plus one: a March start without BYMONTH
            // gives 3.
            values.put("recurrence_month_of_year", byMonth != null ? byMonth
                    : Integer.toString(start.get(Calendar.MONTH) + 1));
        } else {
            return;
        }
        values.put("recurrence_type", Integer.toString(type));
        if (dow != 0) values.put("recurrence_day_of_week", Integer.toString(dow));
        if (week > 0) values.put("recurrence_week_of_month", Integer.toString(week));
        // Day of month is set only for the by-date types, taken from BYMONTHDAY or else from the
        // start's UTC day.
        if (type == 2 || type == 5) {
            values.put("recurrence_day_of_month", byMonthDay != null ? byMonthDay
                    : Integer.toString(start.get(Calendar.DAY_OF_MONTH)));
        }
        // INTERVAL, COUNT and UNTIL are copied unchanged as text.
        String interval = token(rrule, "INTERVAL");
        if (interval != null) values.put("recurrence_interval", interval);
        String count = token(rrule, "COUNT");
        if (count != null) values.put("recurrence_occurrences", count);
        String until = token(rrule, "UNTIL");
        if (until != null) values.put("recurrence_until", until);
    }

    /** A regenerating task's rule: type, interval and count only, from the same RRULE. */
    public static void regenerateRecurrenceFromRrule(String rrule, long startTime,
            ContentValues values) {
        recurrenceFromRrule(rrule, startTime, values);
        // Removes every pattern field, so only the type, interval and occurrences remain.
        values.remove("recurrence_day_of_week");
        values.remove("recurrence_day_of_month");
        values.remove("recurrence_week_of_month");
        values.remove("recurrence_month_of_year");
        values.remove("recurrence_until");
    }

    /** The RRULE of an EAS recurrence; negative values are absent fields, until is RFC 2445. */
    public static String rruleFromRecurrence(int type, int occurrences, int interval, int dow,
            int dom, int wom, int moy, String until) {
        StringBuilder rrule = new StringBuilder("FREQ=");
        switch (type) {
            case 0: rrule.append("DAILY"); break;
            case 1: rrule.append("WEEKLY"); break;
            case 2: case 3: rrule.append("MONTHLY"); break;
            case 5: case 6: rrule.append("YEARLY"); break;
            // Type 4 and any other unlisted type have no RRULE and give null.
            default: return null;
        }
        if (occurrences > 0) rrule.append(";COUNT=").append(occurrences);
        // An interval of 1 is the RRULE default and is left out.
        if (interval > 1) rrule.append(";INTERVAL=").append(interval);
        // Weekdays are written only for daily, weekly and the by-weekday types; e.g. type 3, dow
        // 4, wom 2 and no other fields give FREQ=MONTHLY;BYDAY=2TU.
        if (dow > 0 && type != 2 && type != 5) {
            StringBuilder days = new StringBuilder();
            for (int i = 0; i < DAYS.length; i++) {
                if ((dow & (1 << i)) == 0) continue;
                if (days.length() > 0) days.append(',');
                // EAS week 5 means the last week and becomes -1, so dow 32 with wom 5 writes -1FR.
                if (wom > 0) days.append(wom == 5 ? -1 : wom);
                days.append(DAYS[i]);
            }
            rrule.append(";BYDAY=").append(days);
        }
        if (dom > 0 && (type == 2 || type == 5)) rrule.append(";BYMONTHDAY=").append(dom);
        if (moy > 0 && (type == 5 || type == 6)) rrule.append(";BYMONTH=").append(moy);
        if (!TextUtils.isEmpty(until)) rrule.append(";UNTIL=").append(until);
        return rrule.toString();
    }

    private static String ics(String s) {
        // Backslash is escaped first so the backslashes added for semicolons, commas and newlines
        // are not doubled.
        return s == null ? "" : s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\n", "\\n");
    }

    /**
     * The mail for a meeting: an invitation (flag 16) to the event's attendees, or the
     * account's accept (64), decline (128) or tentative (256) reply to the organizer; the
     * iCalendar part is its attachment. Null when the entity lacks what the mail needs.
     */
    public static EmailContent.Message createMessageForEntity(Context context, Entity entity,
            int messageFlag, String uid, Account account) {
        ContentValues cv = entity.getEntityValues();
        String title = cv.getAsString(Events.TITLE);
        Long dtStart = cv.getAsLong(Events.DTSTART);
        // Without a start time no mail is built.
        if (dtStart == null) {
            return null;
        }
        Long dtEnd = cv.getAsLong(Events.DTEND);
        String organizer = cv.getAsString(Events.ORGANIZER);
        // Any flag other than the invitation counts as a reply, and an unknown reply flag is
        // treated as tentative.
        boolean reply = messageFlag != FLAG_INVITE;
        String partStat = messageFlag == FLAG_ACCEPT ? "ACCEPTED"
                : messageFlag == FLAG_DECLINE ? "DECLINED" : "TENTATIVE";
        String prefix = !reply ? "" : messageFlag == FLAG_ACCEPT ? "Accepted: "
                : messageFlag == FLAG_DECLINE ? "Declined: " : "Tentative: ";

        ArrayList<Address> to = new ArrayList<Address>();
        StringBuilder ical = new StringBuilder("BEGIN:VCALENDAR\r\nMETHOD:")
                .append(reply ? "REPLY" : "REQUEST")
                .append("\r\nPRODID:Exchange\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\n");
        if (uid != null) ical.append("UID:").append(uid).append("\r\n");
        // Uses the entity's DTSTAMP text as is when present, else the current time.
        String stamp = cv.getAsString("DTSTAMP");
        ical.append("DTSTAMP:").append(stamp != null ? stamp
                : millisToDateTimeOccurrenceHeader(System.currentTimeMillis())).append("\r\n");
        ical.append("DTSTART:").append(millisToDateTimeOccurrenceHeader(dtStart)).append("\r\n");
        if (dtEnd != null) {
            ical.append("DTEND:").append(millisToDateTimeOccurrenceHeader(dtEnd)).append("\r\n");
        }
        if (title != null) ical.append("SUMMARY:").append(ics(title)).append("\r\n");
        String location = cv.getAsString(Events.EVENT_LOCATION);
        if (location != null) ical.append("LOCATION:").append(ics(location)).append("\r\n");
        if (organizer != null) ical.append("ORGANIZER:MAILTO:").append(organizer).append("\r\n");
        if (reply) {
            // A reply goes only to the organizer, so without one there is no recipient.
            if (organizer == null) {
                return null;
            }
            to.add(new Address(organizer));
            ical.append("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=").append(partStat)
                    .append(":MAILTO:").append(account.mEmailAddress).append("\r\n");
        } else {
            for (Entity.NamedContentValues sub : entity.getSubValues()) {
                if (!Attendees.CONTENT_URI.equals(sub.uri)) continue;
                String email = sub.values.getAsString(Attendees.ATTENDEE_EMAIL);
                Integer rel = sub.values.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP);
                // The organizer, and the account's own address compared ignoring case, are not
                // invited; rows without an email are skipped.
                if (email == null || (rel != null && rel == Attendees.RELATIONSHIP_ORGANIZER)
                        || email.equalsIgnoreCase(account.mEmailAddress)) {
                    continue;
                }
                to.add(new Address(email));
                ical.append("ATTENDEE;ROLE=REQ-PARTICIPANT;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:MAILTO:")
                        .append(email).append("\r\n");
            }
            // An invitation with no attendee left is not built.
            if (to.isEmpty()) {
                return null;
            }
        }
        ical.append("END:VEVENT\r\nEND:VCALENDAR\r\n");

        EmailContent.Message msg = new EmailContent.Message();
        msg.mFlags = messageFlag;
        msg.mTimeStamp = System.currentTimeMillis();
        msg.mSubject = prefix + (title == null ? "" : title);
        msg.mAccountKey = account.mId;
        msg.mFrom = Address.pack(new Address[] {new Address(account.mEmailAddress)});
        msg.mTo = Address.pack(to.toArray(new Address[to.size()]));
        // The body's start time is formatted in the device's default time zone, unlike the UTC
        // times of the iCalendar part.
        msg.mText = msg.mSubject + "\n"
                + new SimpleDateFormat("EEE, MMM d, yyyy HH:mm", Locale.US).format(new Date(dtStart))
                + (location == null ? "" : "\n" + location);
        EmailContent.Attachment att = new EmailContent.Attachment();
        att.mMimeType = "text/calendar; method=" + (reply ? "REPLY" : "REQUEST");
        att.mFileName = "invite.ics";
        att.mContentBytes = ical.toString().getBytes(StandardCharsets.UTF_8);
        // Size is the UTF-8 byte count, which is larger than the character count when the text has
        // non-ASCII characters.
        att.mSize = att.mContentBytes.length;
        att.mFlags = EmailContent.Attachment.FLAG_ICS_ALTERNATIVE_PART;
        msg.mAttachments = new ArrayList<EmailContent.Attachment>();
        msg.mAttachments.add(att);
        return msg;
    }
}
