package com.motorola.email.utils;

import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.emailcommon.eas.ExchangeContent;
import com.motorola.emailcommon.service.OutOfOfficeSettings;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Static helpers that convert out-of-office settings between OutOfOfficeSettings and
 * ExchangeContent.OofSettings, and that build preference rows by hand. The private constructor at
 * the end keeps it from being instantiated.
 */
public class OutOfOfficeUtils {


    /**
     * Creates a display string from an ooo object
     */
    public static String oooToString(OutOfOfficeSettings ooo) {
        String NEW_LINE = System.getProperty("line.separator");
        StringBuilder buffer = new StringBuilder();
        buffer.append(ooo.getClass().getName()).append(" Object {").append(NEW_LINE);

        buffer.append("  AccountId: ").append(ooo.getAccountId()).append(NEW_LINE);
        buffer.append("  Enabled   ? ").append(ooo.isEnabled()).append(NEW_LINE);
        buffer.append("  External enabled? ").append(ooo.isExternalEnabled()).append(NEW_LINE);
        buffer.append("  External anyone ? ").append(ooo.isExternalAnyone()).append(NEW_LINE);
        buffer.append("  Internal only   ? ").append(ooo.isInternalOnly()).append(NEW_LINE);
        buffer.append("  Time based? ").append(ooo.isTimeBased()).append(NEW_LINE);
        buffer.append("  Start time: ").append(ooo.getStartTime()).append(NEW_LINE);
        buffer.append("  End time  : ").append(ooo.getEndTime()).append(NEW_LINE);
        buffer.append("  Internal Msg Format: ").append(ooo.getMessageFormat(true)).append(NEW_LINE);
        buffer.append("  Internal msg: '").append(ooo.getMessageInternal()).append("'").append(NEW_LINE);
        buffer.append("  External Msg Format: ").append(ooo.getMessageFormat(false)).append(NEW_LINE);
        buffer.append("  External msg: '").append(ooo.getMessageExternal()).append("'").append(NEW_LINE);
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Creates a display string from a Rentebex ooo object
     */
    public static String rentebexOooToString(ExchangeContent.OofSettings ooo) {
        String NEW_LINE = System.getProperty("line.separator");
        StringBuilder buffer = new StringBuilder();
        buffer.append(ooo.getClass().getName()).append(" Object {").append(NEW_LINE);

        buffer.append("  mOofState               = ").append(ooo.mOofState).append(NEW_LINE);
        buffer.append("  mExternalEnabled        = ").append(ooo.mExternalEnabled).append(NEW_LINE);
        buffer.append("  mExternalUnknownEnabled = ").append(ooo.mExternalUnknownEnabled).append(NEW_LINE);
        buffer.append("  mInternalEnabled        = ").append(ooo.mInternalEnabled).append(NEW_LINE);
        buffer.append("  Start time              = ").append(ooo.mStartTime).append(NEW_LINE);
        buffer.append("  End time                = ").append(ooo.mEndTime).append(NEW_LINE);
        buffer.append("  mInternalBodyType       = ").append(ooo.mInternalBodyType).append(NEW_LINE);
        buffer.append("  mInternalReplyMessage   = '").append(ooo.mInternalReplyMessage).append("'").append(NEW_LINE);
        buffer.append("  mExternalBodyType       = ").append(ooo.mExternalBodyType).append(NEW_LINE);
        buffer.append("  mExternalReplyMessage   = '").append(ooo.mExternalReplyMessage).append("'").append(NEW_LINE);
        buffer.append("  mExternalUnBodyType     = ").append(ooo.mExternalUnknownBodyType).append(NEW_LINE);
        buffer.append("  mExternalUnReplyMessage = '").append(ooo.mExternalUnknownReplyMessage).append("'").append(NEW_LINE);
        buffer.append("}");

        return buffer.toString();
    }

    /**
     * Fill Motorola ooo settings from a Rentebex OOO object
     * @param oooIn The Rentebex ooo object
     * @param oooOut The Motorola ooo object
     * @param accountId The account the settings belong to
     */
    public static void getMotorolaOOOFromRentebex(ExchangeContent.OofSettings oooIn, OutOfOfficeSettings oooOut
            ,final long accountId) {
        oooOut.setAccountId(accountId);
        // OOF state: 0 = disabled, 1 = enabled, 2 = time based
        oooOut.setEnabled(oooIn.mOofState != 0);
        // Any nonzero state counts as enabled, so a state outside 0 to 2 still enables the
        // settings; only 2 turns on time based.
        oooOut.setTimeBased(oooIn.mOofState == 2);
        // For these three flags only the value 1 counts as true; any other number maps to false.
        oooOut.setExternalEnabled(oooIn.mExternalEnabled == 1);
        oooOut.setExternalAnyone(oooIn.mExternalUnknownEnabled == 1);
        oooOut.setInternalOnly(oooIn.mInternalEnabled == 1);
        // If the start time fails, the end time is not tried, and both keep what oooOut already
        // held. If only the end fails, the new start is kept with the old end. The broad catch
        // also covers a null string, not just the IOException from parseISO8601Date.
        try {
            oooOut.setStartTime(parseISO8601Date(oooIn.mStartTime));
            oooOut.setEndTime(parseISO8601Date(oooIn.mEndTime));
        } catch (Exception ex) {
            Log.w("Email", "Failed parsing time from server, using default");
        }
        // A null or empty message leaves the existing message and its format unchanged. Removing
        // "\r" turns "\r\n" line endings into "\n".
        if (!TextUtils.isEmpty(oooIn.mInternalReplyMessage)) {
            oooOut.setMessageInternal(
                    oooIn.mInternalReplyMessage.replace("\r", ""),
                    getMotorolaMessageFormatFromRentebex(oooIn.mInternalBodyType)); // Format can be either HTML or text
        }
        if (!TextUtils.isEmpty(oooIn.mExternalReplyMessage)) {
            oooOut.setMessageExternal(oooIn.mExternalReplyMessage.replace("\r", ""),
                    getMotorolaMessageFormatFromRentebex(oooIn.mExternalBodyType)); // Format can be either HTML or text
        }
    }

    /**
     * Get Rentebex ooo settings from a Motorola OOO object
     * @param oooIn The Motorola ooo object
     * @return The Rentebex ooo object
     */
    public static ExchangeContent.OofSettings getRentebexOOOFromMotorola(OutOfOfficeSettings oooIn) {
        ExchangeContent.OofSettings oooOut = new ExchangeContent.OofSettings();

        // Time based only counts when enabled, so disabled plus time based still gives state 0.
        if (oooIn.isTimeBased() && oooIn.isEnabled()) {
            oooOut.mOofState = 2;
        } else if (oooIn.isEnabled()) {
            oooOut.mOofState = 1;
        } else {
            oooOut.mOofState = 0;
        }

        oooOut.mExternalEnabled = oooIn.isExternalEnabled()?1:0;
        oooOut.mExternalUnknownEnabled = oooIn.isExternalAnyone()?1:0;
        // Both times are written in GMT with milliseconds, matching what parseISO8601Date reads,
        // so a round trip keeps the instant to the millisecond.
        oooOut.mStartTime = convertDatetoISO8601(oooIn.getStartTime());
        oooOut.mEndTime = convertDatetoISO8601(oooIn.getEndTime());
        oooOut.mInternalReplyMessage = oooIn.getMessageInternal();
        oooOut.mInternalBodyType = getRentebexMessageFormatFromMotorola(oooIn.getMessageFormat(true));
        oooOut.mExternalReplyMessage = oooIn.getMessageExternal();
        oooOut.mExternalBodyType =
            getRentebexMessageFormatFromMotorola(oooIn.getMessageFormat(false));

        // mInternalEnabled comes from whether an internal message exists, not from
        // isInternalOnly(); a null or empty message gives 0.
        oooOut.mInternalEnabled =
            TextUtils.isEmpty(oooOut.mInternalReplyMessage) ? 0 : 1;
        // Force the Unknown server external fields to be the same as the external.
        oooOut.mExternalUnknownReplyMessage = oooOut.mExternalReplyMessage;
        oooOut.mExternalUnknownBodyType = oooOut.mExternalBodyType;

        return oooOut;
    }

    /**
     * The trailing Z is a literal in the pattern, so text with any other offset, or without
     * milliseconds, fails. The ParseException is rethrown as an IOException with no message.
     */
    private static Date parseISO8601Date(final String strDate) throws IOException {
        // ISO 8601 time format with milliseconds & Zero UTC offset: 2009-12-10T09:27:51.000Z
        final DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // Without GMT the text would be read in the device's zone, shifting the instant by that
        // zone's offset.
        iso8601.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return iso8601.parse(strDate);
        } catch (ParseException e) {
            throw new IOException();
        }
    }

    private static String convertDatetoISO8601(Date date) {
        // ISO 8601 time format with milliseconds & Zero UTC offset: 2009-12-10T09:27:51.000Z
        final DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso8601.setTimeZone(TimeZone.getTimeZone("GMT"));
        return iso8601.format(date);
    }

    /**
     * Only 1 passes through; every other code, including unknown ones, becomes 0.
     */
    private static int getMotorolaMessageFormatFromRentebex(int servicesFormat) {
        int emailFormat = 0;
        switch (servicesFormat) {
            case 1:
                emailFormat = 1;
                break;
            default:
                emailFormat = 0;
                break;
        }

        return emailFormat;
    }

    /**
     * Same mapping in the other direction: 1 stays 1, anything else becomes 0.
     */
    private static int getRentebexMessageFormatFromMotorola(int motorolaFormat) {
        int rentebexFormat = 0;
        switch (motorolaFormat) {
            case 1:
                rentebexFormat = 1;
                break;
            default:
                rentebexFormat = 0;
                break;
        }
        return rentebexFormat;
    }

    /**
     * Get Motorola result from Rentebex result
     * @param rentebexResult Rentebex result code
     * @return Motorola result code, 6 for unknown results
     */
    public static int getMotorolaResultFromRentebexResult(int rentebexResult) {
        // Codes 1 to 5 pass through unchanged; anything else, including 0 and negatives, becomes
        // 6.
        int motoResult;
        switch (rentebexResult) {
            case 1:
                motoResult = 1;
                break;
            case 2:
                motoResult = 2;
                break;
            case 3:
                motoResult = 3;
                break;
            case 4:
                motoResult = 4;
                break;
            case 5:
                motoResult = 5;
                break;
            default:
                motoResult = 6;
                break;
        }
        return motoResult;
    }
    /**
     * Creates a new enabled, time based OOO for the account, starting tomorrow at 8 AM
     * and ending one day later.
     * @param accountId account id
     */
    public static OutOfOfficeSettings getNewOoo(Long accountId) {
        Calendar calStart = Calendar.getInstance();
        OutOfOfficeSettings ooo = new OutOfOfficeSettings(accountId);
        ooo.setEnabled(true);
        ooo.setTimeBased(true);
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1); // Tomorrow
        // HOUR is the 12-hour field, which is why AM_PM is forced to AM below to get 08:00 local
        // time. Milliseconds are not cleared: run at 15:42:10.123, the start is tomorrow at
        // 08:00:00.123.
        cal.set(Calendar.HOUR, 8); // 8 AM
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.AM_PM, 0); // AM
        ooo.setStartTime(cal.getTimeInMillis());
        // This adds one calendar day, so the span is 24 hours except across a daylight saving
        // change in the default zone.
        cal.add(Calendar.DATE, 1); // Next day
        ooo.setEndTime(cal.getTimeInMillis());
        return ooo;
    }

    /**
     * Inflate a preference view into a one-line, two-line, etc. preference
     * layout in a ViewGroup and optionally add a widget to a custom widget area
     * @param inflater
     * @param parent ViewGroup that will contain this preference entry
     * @param newWidget Optional view that will be added to a custom layout widget view within the preference item
     * @return The inflated view
     */
    public static View inflatePreference(LayoutInflater inflater, ViewGroup parent, View newWidget) {
        // The view is not attached to parent; parent only supplies layout params, and the caller
        // must add the view.
        View preferenceView = inflater.inflate(2130968687, parent, false);

        if(newWidget != null) {
            // The layout must hold a LinearLayout with id widget_frame, or the cast or addView
            // fails.
            LinearLayout widgetFrame = (LinearLayout) preferenceView.findViewById(android.R.id.widget_frame);
            widgetFrame.addView(newWidget, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        return preferenceView;
    }

    /**
     * Set preference title
     * @param parent Container for preference items (will search for title widget using the standard IDs assigned by the ICS Preference Layouts)
     * @param resourceId String resource identifier for preference title
     */
    public static void setPreferenceTitle(View parent, int resourceId) {
        TextView title = (TextView) parent.findViewById(android.R.id.title);
        title.setText(resourceId);
    }

    /**
     * Set preference summary
     * @param parent Container for preference items (will search for summary widget using the standard IDs assigned by the ICS Preference Layouts)
     * @param resourceId String resource identifier for preference summary
     */
    public static void setPreferenceSummary(View parent, int resourceId) {
        TextView summary = (TextView) parent.findViewById(android.R.id.summary);
        // The summary is made visible first, since setting text alone would not show a hidden or
        // gone summary.
        summary.setVisibility(View.VISIBLE);
        summary.setText(resourceId);
    }

    /**
     * Set preference summary
     * @param parent Container for preference items (will search for summary widget using the standard IDs assigned by the ICS Preference Layouts)
     * @param text CharSequence to be displayed as the summary information
     */
    public static void setPreferenceSummary(View parent, CharSequence text) {
        TextView summary = (TextView) parent.findViewById(android.R.id.summary);
        summary.setVisibility(View.VISIBLE);
        summary.setText(text);
    }

    /**
     * Sets [Enabled / Disabled] view state for all labels, summary and widgets in a preference view
     * @param parent Container for preference items (will search for title widget using the standard IDs assigned by the ICS Preference Layouts)
     * @param extraWidget An additional widget to be enabled/disabled (optional.. can be null)
     * @param enabled True is the preference is to be enabled, False otherwise
     * @return void
     */
    public static void setPreferenceEnabled(View parent, View extraWidget, boolean enabled) {
        TextView title = (TextView) parent.findViewById(android.R.id.title);
        TextView summary = (TextView) parent.findViewById(android.R.id.summary);
        title.setEnabled(enabled);
        summary.setEnabled(enabled);
        // The row itself is toggled as well as its labels, so its enabled state matches theirs.
        parent.setEnabled(enabled);
        if(extraWidget != null) {
            extraWidget.setEnabled(enabled);
        }
    }

    /**
     * Show/Hide view
     * @param v View
     * @param c True to show the view, false to hide it
     */
    public static void toogleView(View v, boolean c) {
        if(c) {
            v.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE, so a hidden view takes no layout space.
            v.setVisibility(View.GONE);
        }
    }

    private OutOfOfficeUtils(){};
}
