/*
 * Helpers for Exchange account settings: shifting Dates by the default zone's offset, reading
 * network, roaming and 12/24-hour state, and converting peak-time HHMM numbers and sync intervals
 * between two encodings. The larger job is filling ListPreferences whose choices are cut down by
 * the account's Policy limits. setupTruncationSize filters the download-size types through
 * isAbleTruncateSize, then lowers the account's own setting to the largest type left. SyncLookback
 * runs the same filter-then-clamp steps as a template: makeSyncLookback calls its abstract hooks
 * in a fixed order, and EmailSyncLookback fills them from resource arrays, the account or mailbox
 * lookback and the policy's maximum email lookback.
 */
package com.android.email.activity.eas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.ListPreference;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.common.R;
import com.android.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Policy;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class EasUtils {
    /**
     * Download-size type codes 0 to 9. Each value equals its index, so a type also indexes the
     * label array motorola_message_download_size and matches the cases in isAbleTruncateSize.
     */
    public static final int[] DOWNLOAD_SIZE_ARRAY = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
    private static final int DEFAULT_DOWNLOAD_SIZE_INDEX = 5;
    /**
     * Peak times are HHMM numbers, so 2359 caps a time at 23:59.
     */
    private static final long MAX_PEAK_TIME = 2359;
    private static final String TAG = "EasUtils";

    /**
     * Adds the default zone's offset at that instant, so a zone at UTC+2 moves the value forward
     * by 7,200,000 ms. Formatting the result in UTC then shows the local wall-clock time.
     */
    public static Date convertLocalTimeZone(Date date) {
        Calendar c = Calendar.getInstance();
        TimeZone z = c.getTimeZone();
        int timeZoneOffset = z.getOffset(date.getTime());
        long time = date.getTime() + timeZoneOffset;
        return new Date(time);
    }

    /**
     * Counterpart of convertLocalTimeZone: subtracts the default zone's offset, looked up at the
     * given instant.
     */
    public static Date convertGMTZeroTimeZone(Date date) {
        Calendar c = Calendar.getInstance();
        TimeZone z = c.getTimeZone();
        int timeZoneOffset = z.getOffset(date.getTime());
        long time = date.getTime() - timeZoneOffset;
        return new Date(time);
    }

    /**
     * True only when an active network exists and reports itself connected. A missing
     * ConnectivityManager logs a warning and yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            Log.w(TAG, "couldn't get connectivity manager");
        } else {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.isConnected()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static DateFormat getSystemDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }

    /**
     * A setting that was never written (null) counts as 12-hour. Any stored value other than "12"
     * counts as 24-hour.
     */
    public static boolean isSystem24HourMode(Context context) {
        String value = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        if (value == null || value.equals("12")) return false;
        return true;
    }

    public static DateFormat getSystemTimeFormat(Context context) {
        return android.text.format.DateFormat.getTimeFormat(context);
    }

    /**
     * Maps truncateType 0 to 8 to a size in KB and allows it when the policy limit maxTruncateSize
     * is at least that size. For example, with a limit of 1024, type 2 (1024) is allowed and type
     * 3 (2048) is not. Type 9 stands for the whole body. A type outside 0 to 9 returns false.
     */
    public static boolean isAbleTruncateSize(int truncateType, int maxTruncateSize) {
        boolean able = false;
        int truncateSizeKb = 0;
        switch (truncateType) {
        case 0:
            truncateSizeKb = 0; // 0k
            break;
        case 1:
            truncateSizeKb = 512; // 0.5m
            break;
        case 2:
            truncateSizeKb = 1024; // 1m
            break;
        case 3:
            truncateSizeKb = 2048; // 2m
            break;
        case 4:
            truncateSizeKb = 5120; // 5m
            break;
        case 5:
            truncateSizeKb = 10240; // 10m
            break;
        case 6:
            truncateSizeKb = 20480; // 20m
            break;
        case 7:
            truncateSizeKb = 51200; // 50m
            break;
        case 8:
            truncateSizeKb = 102400; // 100m
            break;
        case 9:
            truncateSizeKb = -1; // -1 mean all
            break;
        default:
            return able;
        }
        // A limit of -1 means the policy sets no limit, so every type, including 9, is allowed.
        if (maxTruncateSize == -1) {
            able = true;
        } else if (truncateType == 9) {
            able = false;
        } else if (maxTruncateSize < truncateSizeKb) {
            able = false;
        } else {
            able = true;
        }
        return able;
    }

    /**
     * Returns the position of sizeType in DOWNLOAD_SIZE_ARRAY, which is sizeType itself for 0 to
     * 9. Any other value falls back to the account's default setting. The result is used as an
     * index into the preference and the label array.
     */
    public static int checkTruncateValue(int sizeType, Context context) {
        for (int i = 0, count = DOWNLOAD_SIZE_ARRAY.length; i < count; i++) {
            if (DOWNLOAD_SIZE_ARRAY[i] == sizeType) {
                return i;
            }
        }
        return Account.getDefaultDownloadSizeSetting(context);
    }

    public static ListPreference initializeDownloadSizePreference(Context context,
            Account account, int messageFormat) {
        ListPreference truncationPrefs = new ListPreference(context);
        setupTruncationSize(truncationPrefs, context, account, messageFormat);
        return truncationPrefs;
    }

    /**
     * Fills the download-size preference with the types the policy allows, then selects the
     * account's type, lowered to the largest allowed one if needed.
     */
    public static void setupTruncationSize(ListPreference truncationPrefs, Context context,
            Account account, int messageFormat) {
        int[] downloadSizeArray = DOWNLOAD_SIZE_ARRAY;
        int downloadSizeType = account.mBodyTruncationSize;
        String[] dateEntryArray = context.getResources().getStringArray(
                R.array.motorola_message_download_size);
        ArrayList<String> entryValues = new ArrayList<String>();
        ArrayList<String> entry = new ArrayList<String>();
        Policy policy = Policy.restorePolicyWithIdProxy(context, account.mPolicyKey);
        int maxBodyTruncationSizeKB = 0;
        // A messageFormat of 0 takes the policy's text limit. Any other value takes the HTML
        // limit.
        if (messageFormat == 0) {
            maxBodyTruncationSizeKB = policy.mMaxTextTruncationSize;
        } else {
            maxBodyTruncationSizeKB = policy.mMaxHtmlTruncationSize;
        }
        // A real limit is multiplied by 1024 before it is compared with the KB sizes. So a policy
        // value of 1 becomes 1024 and allows types 0 to 2, while -1 is kept as the no-limit
        // marker.
        if (maxBodyTruncationSizeKB != -1) {
            maxBodyTruncationSizeKB *= 1024;
        }
        // Labels come from the label array at the same index, so that resource needs at least ten
        // entries. Types are kept in ascending order, which makes the last kept value the largest
        // allowed type.
        for (int i = 0; i < downloadSizeArray.length; i++) {
            if (EasUtils.isAbleTruncateSize(downloadSizeArray[i], maxBodyTruncationSizeKB)) {
                entry.add(dateEntryArray[i]);
                entryValues.add(String.valueOf(downloadSizeArray[i]));
            }
        }
        String[] arrayValues = entryValues.toArray(new String[0]);
        truncationPrefs.setEntries(entry.toArray(new String[0]));
        truncationPrefs.setEntryValues(entryValues.toArray(new String[0]));
        truncationPrefs.setTitle(R.string.account_setup_options_mail_truncation_label);
        truncationPrefs.setDialogTitle(R.string.account_setup_options_mail_truncation_label);
        // When no type is allowed, the preference gets empty entries and no selected value, and
        // the account is left as it is.
        if (arrayValues != null && arrayValues.length != 0) {
            String maxSupportSizeStr = arrayValues[arrayValues.length - 1];
            if (Integer.valueOf(maxSupportSizeStr) < downloadSizeType) {
                downloadSizeType = Integer.valueOf(maxSupportSizeStr);
            }
            // This changes the account object in memory only; the method itself does not save it.
            if (account.mBodyTruncationSize != downloadSizeType) {
                account.mBodyTruncationSize = downloadSizeType;
            }
            // Allowed types always form a run 0..k: with no limit, 0 to 9 are all allowed,
            // otherwise the sizes for 0 to 8 rise and 9 is excluded. So an index into the full
            // array is also the right position among the filtered entries, and the summary label
            // matches the chosen type.
            int selectIndex = checkTruncateValue(downloadSizeType, context);
            truncationPrefs.setValueIndex(selectIndex);
            truncationPrefs.setSummary(dateEntryArray[selectIndex]);
        }
    }

    /**
     * Builds a fresh preference from the account's sync lookback and its policy. Returns null when
     * the policy leaves no sync window to choose.
     */
    public static ListPreference initializeEmailSyncWindowPreference(Context context,
            Account account, ListPreference pref) {
        EmailSyncLookback lookback = EmailSyncLookback.createAcccountSyncLookback(context,
                account, null);
        return lookback.makeSyncLookback() ? lookback.getPref() : null;
    }

    /**
     * Localized long day names, in order Sunday to Saturday.
     */
    public static String[] getDayOfWeekLongStrings() {
        int[] dayOfWeeks = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
        int len = dayOfWeeks.length;
        String[] dayOfWeekStrings = new String[len];
        int i = 0;
        for (i = 0; i < len; i++) {
            dayOfWeekStrings[i] = DateUtils.getDayOfWeekString(dayOfWeeks[i],
                    DateUtils.LENGTH_LONG);
        }
        return dayOfWeekStrings;
    }

    /**
     * Returns "0" to "6" for the same positions as getDayOfWeekLongStrings, so "0" stands for
     * Sunday.
     */
    public static String[] getDayOfWeekValues() {
        int[] dayOfWeeks = { Calendar.SUNDAY, Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY };
        int len = dayOfWeeks.length;
        String[] dayOfWeekValues = new String[len];
        int i = 0;
        for (i = 0; i < len; i++) {
            dayOfWeekValues[i] = String.valueOf(i);
        }
        return dayOfWeekValues;
    }

    /**
     * Reads each stored value n back as the day Calendar.SUNDAY + n and joins the medium-length
     * names with commas and no spaces. The order follows the set's iteration order. An empty set
     * gives "", and a non-numeric value throws NumberFormatException.
     */
    public static String getDayOfWeekShortStrings(Set<String> selectedWeeks) {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for (String weekNum : selectedWeeks) {
            if (!first) {
                buffer.append(',');
            } else {
                first = false;
            }
            buffer.append(DateUtils.getDayOfWeekString(Calendar.SUNDAY + Integer.valueOf(weekNum),
                    DateUtils.LENGTH_MEDIUM));
        }
        return buffer.toString();
    }

    /**
     * Converts an HHMM peak time to epoch milliseconds for that time today in the local zone, with
     * seconds zeroed. For example, 1830 becomes today at 18:30.
     */
    public static long convertPeakTimeToSystemTime(long peakTime) {
        Time time = new Time();
        time.setToNow();
        // -100 stands for the start of today, 00:00:00.
        if (peakTime == (-100)) {
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            return time.toMillis(false);
        }
        // Values of 2359 or more are capped, so 2500 becomes 23:59.
        if (peakTime >= MAX_PEAK_TIME) peakTime = MAX_PEAK_TIME;
        int hour = (int) (peakTime / 100);
        int min = (int) (peakTime % 100);
        time.hour = hour;
        time.minute = min;
        time.second = 0;
        return time.toMillis(false);
    }

    /**
     * Maps peak intervals to system intervals: -100 and -1 become -1, 0 becomes -2, positive
     * values pass through, and any other negative value becomes -1.
     */
    public static int convertPeakIntervalToSystemInterval(int interval) {
        switch (interval) {
        case (-100):
            interval = -1;
            break;
        case (-1):
            interval = -1;
            break;
        case 0:
            interval = -2;
            break;
        default:
            if (interval > 0) {
                // self defined.
                break;
            } else {
                interval = -1;
            }
        }
        return interval;
    }

    /**
     * Reverse of convertPeakIntervalToSystemInterval, from a string: -1 stays -1, -2 becomes 0,
     * positive values pass through, and 0 or any other negative value becomes -1. So 0 round-trips
     * through -2 back to 0, while -100 comes back as -1. A non-numeric string throws
     * NumberFormatException.
     */
    public static int convertSystemIntervalToPeakInterval(String strInterval) {
        int syncInterval = Integer.valueOf(strInterval);
        switch (syncInterval) {
        case (-1):
            syncInterval = -1;
            break;
        case (-2):
            syncInterval = 0;
            break;
        default:
            if (syncInterval > 0) {
                // self defined.
                break;
            } else {
                syncInterval = -1;
            }
        }
        return syncInterval;
    }

    /**
     * Builds HHMM from the hour and minute in the default zone, so 9:05 gives "0905" and then 905.
     * Locale.ENGLISH keeps the digits ASCII so that Long.valueOf can parse them.
     */
    public static long convertSystemTimeToPeakTime(Date systemTime) {
        String peakTime = String.format(Locale.ENGLISH, "%02d%02d", systemTime.getHours(),
                systemTime.getMinutes());
        return Long.valueOf(peakTime);
    }

    /**
     * True only for an active mobile network that reports roaming. Wi-Fi or no network gives
     * false.
     */
    public static boolean isRoaming(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return ((info != null) && (info.getType() == ConnectivityManager.TYPE_MOBILE) && (info
                .isRoaming()));
    }

    /**
     * Supplies the SyncLookback hooks for email: value and label arrays read from resources, the
     * current lookback given at construction, and the maximum taken from the policy's
     * mMaxEmailLookback.
     */
    public static class EmailSyncLookback extends SyncLookback {
        private final int[] mEmailSyncWindowValueArray;
        private final String[] mEmailSyncWindowStringArray;
        private static final int DEFAULT_EMAIL_SYNC_WINDOW_INDEX = 0;
        private final Policy mPolicy;

        /**
         * Fixed at construction; makeSyncLookback reads it but never writes the chosen window
         * back.
         */
        private final int mCurrenceSyncLookback;

        private EmailSyncLookback(Context context, long policyKey, int syncLookback,
                ListPreference pref, int valueId, int strId) {
            super(context, pref);
            final int[] emailSyncWindowValueArray = context.getResources().getIntArray(valueId);
            final String[] emailSyncWindowStringArray = context.getResources().getStringArray(strId);
            mEmailSyncWindowValueArray = emailSyncWindowValueArray;
            mEmailSyncWindowStringArray = emailSyncWindowStringArray;
            // The policy is loaded once here, so getMaxLookback reflects the policy as it was when
            // this object was built.
            mPolicy = Policy.restorePolicyWithIdProxy(context, policyKey);
            mCurrenceSyncLookback = syncLookback;
        }

        public static EmailSyncLookback createAcccountSyncLookback(Context context,
                Account account, ListPreference pref) {
            return new EmailSyncLookback(context, account.mPolicyKey, account.mSyncLookback, pref,
                    R.array.account_settings_mail_window_values,
                    R.array.account_settings_mail_window_entries);
        }

        /**
         * Same as the account variant, but takes the mailbox's own lookback and uses the resource
         * arrays that include a default choice.
         */
        public static EmailSyncLookback createMailboxSyncLookback(Context context,
                Account account, Mailbox mailbox, ListPreference pref) {
            return new EmailSyncLookback(context, account.mPolicyKey, mailbox.mSyncLookback, pref,
                    R.array.account_settings_mail_window_values_with_default,
                    R.array.account_settings_mail_window_entries_with_default);
        }

        @Override
        protected int[] getSyncWindowValueArray() {
            return mEmailSyncWindowValueArray;
        }

        @Override
        protected String[] getSyncWindowStringArray() {
            return mEmailSyncWindowStringArray;
        }

        @Override
        protected int getMaxLookback() {
            return this.mPolicy.mMaxEmailLookback;
        }

        @Override
        protected int getCurrentLookback() {
            return mCurrenceSyncLookback;
        }

        @Override
        protected void setTitle(ListPreference pref) {
            pref.setTitle(R.string.account_setup_options_mail_window_label);
            pref.setDialogTitle(R.string.account_setup_options_mail_window_label);
        }

        /**
         * Returns the position of the value in the full value array, or position 0 when the value
         * is not present.
         */
        @Override
        protected int checkSyncWindowValue(int currentSyncWindow) {
            final int[] syncWindowValueArray = mEmailSyncWindowValueArray;
            final int count = syncWindowValueArray.length;
            for (int i = 0; i < count; ++i) {
                if (syncWindowValueArray[i] == currentSyncWindow) {
                    return i;
                }
            }
            return DEFAULT_EMAIL_SYNC_WINDOW_INDEX;
        }

        @Override
        protected boolean isAbleSyncWindow(int syncWindow, int maxItemAgeFilter) {
            if (syncWindow == -2 || syncWindow == -1 || syncWindow == 0) {
                return true;
            }

            int convertSyncWindowToEAS = convertSyncWindowToEAS(syncWindow);
            // A filter of 0 means the policy sets no age limit.
            if (maxItemAgeFilter == 0) {
                return true;
            } else if (maxItemAgeFilter != 0 && convertSyncWindowToEAS == 0) {
                return false;
            } else if (maxItemAgeFilter < convertSyncWindowToEAS) {
                return false;
            }
            return true;
        }

        // Maps an account sync window value to the EAS max age filter value.
        private int convertSyncWindowToEAS(int accountSyncWindow) {
            // Values 1, 3, 4 and 5 keep their number and 6 maps to 0. Window 2 and any value not
            // listed fall through to 2.
            int convert = 2;
            switch (accountSyncWindow) {
            case 1:
                convert = 1;
                break;
            case 3:
                convert = 3;
                break;
            case 4:
                convert = 4;
                break;
            case 5:
                convert = 5;
                break;
            case 6:
                convert = 0;
                break;
            default:
                break;
            }
            return convert;
        }
    }

    /* package */static abstract class SyncLookback {
        /**
         * Must return a position valid in both the value and string arrays, because
         * makeSyncLookback uses it for setValueIndex and for the summary label.
         */
        protected abstract int checkSyncWindowValue(int currentSyncWindow);

        protected abstract int[] getSyncWindowValueArray();

        protected abstract String[] getSyncWindowStringArray();

        protected abstract int getMaxLookback();

        protected abstract int getCurrentLookback();

        protected abstract void setTitle(ListPreference pref);

        /**
         * Returns if the passed sync window should be allowed or not.
         * 
         * @param syncWindow
         */
        protected abstract boolean isAbleSyncWindow(final int syncWindow, final int maxItemAgeFilter);

        /**
         * Either the preference passed in or one created here; makeSyncLookback fills it and
         * getPref hands it out.
         */
        private final ListPreference mPrefs;

        public SyncLookback(Context context, ListPreference prefs) {
            // A null preference makes this create its own.
            mPrefs = (prefs == null) ? new ListPreference(context) : prefs;
        }

        /**
         * Calls the hooks in a fixed order: arrays, limit and current window first, then the
         * title, then filtering each value through isAbleSyncWindow, keeping array order. Returns
         * false with empty entries when nothing is allowed. Otherwise it picks a window, selects
         * it and returns true.
         */
        public boolean makeSyncLookback() {
            final int[] syncWindowValueArray = getSyncWindowValueArray();
            final String[] syncWindowStringArray = getSyncWindowStringArray();
            int maxLookback = getMaxLookback();
            int oldSyncWindow = getCurrentLookback();
            int currentSyncWindow = oldSyncWindow;

            setTitle(mPrefs);

            ArrayList<String> entryValues = new ArrayList<String>();
            ArrayList<String> entry = new ArrayList<String>();
            for (int i = 0; i < syncWindowValueArray.length; i++) {
                if (isAbleSyncWindow(syncWindowValueArray[i], maxLookback)) {
                    entry.add(syncWindowStringArray[i]);
                    entryValues.add(String.valueOf(syncWindowValueArray[i]));
                }
            }
            String[] arrayValues = entryValues.toArray(new String[0]);
            mPrefs.setEntries(entry.toArray(new String[0]));
            mPrefs.setEntryValues(entryValues.toArray(new String[0]));

            boolean setFound = false;

            if (arrayValues != null && arrayValues.length != 0) {
                String maxSupportSyncStr = arrayValues[arrayValues.length - 1];
                int maxSupportSync = Integer.valueOf(maxSupportSyncStr);
                // The last allowed value acts as the cap. If it is nonzero and below the current
                // window, the window is lowered to it, so a cap of 3 turns a current 5 into 3.
                if (maxSupportSync != 0
                        && maxSupportSync < currentSyncWindow) {
                    currentSyncWindow = maxSupportSync;
                }
                // A current window of 0 is raised to a positive cap, so a current 0 with a cap of
                // 3 becomes 3.
                if (currentSyncWindow == 0
                        && maxSupportSync > 0) {
                    currentSyncWindow = maxSupportSync;
                }
                // The index comes from the full value array and is applied to the filtered entry
                // values. The summary label is looked up in the full string array by that same
                // index.
                int selectIndex = checkSyncWindowValue(currentSyncWindow);
                mPrefs.setValueIndex(selectIndex);
                mPrefs.setSummary(syncWindowStringArray[selectIndex]);
                setFound = true;
            }

            return setFound;
        }

        public final ListPreference getPref() {
            return mPrefs;
        }
    }

}
