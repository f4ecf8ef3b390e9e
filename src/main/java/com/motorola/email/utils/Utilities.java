/*
 * Static helpers shared across the app: date and time formatting, splitting a Date into calendar
 * fields, a placeholder for empty subjects, the default theme name with a "Dark" fallback,
 * package-manager lookups for intent handlers and their icon, the app's version, and finding an SD
 * card through the storage environment helper. The field getters share one static Calendar, and
 * each sets its time just before reading one field. The other helpers keep no state.
 */
package com.motorola.email.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.email.R;
import com.motorola.email.mmi.storage.MotoEnvironmentHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class Utilities {

    /**
     * Shared by getYear through getMinute. Each call overwrites its time, so a field read from it
     * belongs only to the Date of the latest setTime.
     */
    private static Calendar sCal = Calendar.getInstance();

    private Utilities() {
    }

    /**
     * Shows the date together with the abbreviated weekday, abbreviated month and year, in the
     * device locale through DateUtils.
     */
    public static String getFormattedDate(Date aDate, Context context) {
        int flags = (DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                | DateUtils.FORMAT_ABBREV_WEEKDAY);
        return DateUtils.formatDateTime(context, aDate.getTime(), flags);
    }

    public static String getFormattedTime(Date aDate, Context context) {
        return DateUtils.formatDateTime(context, aDate.getTime(), DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Starts from the current moment, so seconds and milliseconds keep the clock's current values
     * and only the five given fields are replaced. Month is zero-based as in Calendar, so 0 means
     * January. The lenient Calendar rolls out-of-range values over, e.g. day 32 of month 0 becomes
     * the first day of month 1.
     */
    public static long getTimeInMilliseconds(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DATE, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }

    public static boolean is24Hour(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    /**
     * Each getter sets the shared calendar's time first and then reads one field, in Calendar's
     * conventions: getMonth gives 0 for January and getHour gives 0 to 23.
     */
    public static int getYear(Date date) {
        sCal.setTime(date);
        return sCal.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        sCal.setTime(date);
        return sCal.get(Calendar.MONTH);
    }

    public static int getDay(Date date) {
        sCal.setTime(date);
        return sCal.get(Calendar.DATE);
    }

    public static int getHour(Date date) {
        sCal.setTime(date);
        return sCal.get(Calendar.HOUR_OF_DAY);
    }

    public static int getMinute(Date date) {
        sCal.setTime(date);
        return sCal.get(Calendar.MINUTE);
    }

    /**
     * Null and empty subjects are both replaced by the compose placeholder string. Any other text,
     * even all spaces, is returned unchanged.
     */
    public static String getFormattedSubject(Context context, String currentSubject) {
        String subject = currentSubject;
        if(subject == null || subject.isEmpty()) {
            subject = context.getString(R.string.compose_subject_empty);
        }
        return subject;
    }

    /**
     * This method gets the default theme from the string resource on Email application's resources
     * with the data key: {@code motorola_email_default_theme}.
     *
     * If this key is not available the default theme used is 'Dark'.
     *
     */
    public static String getDefaultEmailTheme(Context applicationContext) {
        ResourceManager resourceManager = ResourceManager.getInstance(applicationContext);
        String defaultTheme = resourceManager.getString(R.string.motorola_email_default_theme);

        if (defaultTheme == null) {
            Log.d("EmailApp", "Resource motorola_email_default_theme not found when accessing"
                    + " external package");
        }

        // When the lookup returned null, the name falls back to "Dark", so callers always get a
        // non-null theme name.
        if (defaultTheme == null) {
            defaultTheme = "Dark";
        }
        return defaultTheme;
    }

    /**
     * The flags are passed straight to queryIntentActivities: 0 matches any activity, and
     * MATCH_DEFAULT_ONLY matches only activities that accept the default category.
     */
    private static List<ResolveInfo> getIntentReceivers(Context context, Intent intent,
            int defaultFilter) {
        PackageManager pm = context.getApplicationContext().getPackageManager();
        return pm.queryIntentActivities(intent, defaultFilter);
    }

    /**
     * True when at least one activity resolves the intent with no filter flags. A null list counts
     * as none.
     */
    public static boolean isAppAvailable(Context context, Intent intent) {
        List<ResolveInfo> list = getIntentReceivers(context, intent, 0);
        return list != null && !list.isEmpty();
    }

    public static Drawable getAppIconForIntent(Context context, Intent intent) {
        Drawable appIcon = null;
        List<ResolveInfo> list = getIntentReceivers(context,
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list != null && !list.isEmpty()) {
            for (ResolveInfo info : list) {
                // Try to prefer the one that the user selected
                // If there is none, use the first one
                if (appIcon != null && !info.isDefault) {
                    continue;
                }
                appIcon = info.loadIcon(context.getPackageManager());
            }
        }
        return appIcon;
    }

    public static String getAppVersion(Activity activity) {
        // Starts from an empty PackageInfo, so a failed lookup returns that object's versionName
        // instead of throwing. The error is only logged.
        PackageInfo pInfo = new PackageInfo();
        try {
            pInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Email/Utilities", "Error getting app version", e);
        }
        return pInfo.versionName;
    }

    /**
     * Returns null when the helper reports no environment support, or when no storage reports the
     * media type "SDCARD". Only the first matching storage is used.
     */
    public static File getSDCardDirectory() {
        File sdcardLocation = null;
        MotoEnvironmentHelper helper = MotoEnvironmentHelper.getInstance();
        if (helper.hasMotoEnvironmentSupport()) {
            File[] availabeStorages = helper.getExternalStorageDirectories();
            for (int i = 0; i < availabeStorages.length; i++) {
                if ("SDCARD".equals(
                        helper.getExternalStorageMediaType(availabeStorages[i].getPath()))) {
                    sdcardLocation = availabeStorages[i];
                    // Setting the index to the length ends the loop right after the first match.
                    i = availabeStorages.length;
                }
            }

            if (sdcardLocation == null) {
                Log.w("Email/Utilities", "SDCard NOT supported by this device");
            }
        }

        return sdcardLocation;
    }

    /**
     * True when an SD card directory was found. Also true when the helper has no environment
     * support at all, because getSDCardDirectory then returns null without searching.
     */
    public static boolean hasSDCardSupport() {
        MotoEnvironmentHelper helper = MotoEnvironmentHelper.getInstance();
        return (Utilities.getSDCardDirectory() != null) || !helper.hasMotoEnvironmentSupport();
    }
}
