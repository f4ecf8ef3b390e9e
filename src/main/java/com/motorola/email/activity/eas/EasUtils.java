/*
 * Decides which message body download sizes an Exchange account may offer under its policy, and
 * builds the settings list for them. initializeDownloadSizePreference reads the policy limit and
 * asks isAbleTruncateSize about each size type from 0 to 9. It lists the allowed types with labels
 * taken from a resource array at the same index. It then lowers the account's size to the largest
 * allowed type, changing the Account object in memory only, and selects that type through
 * checkTruncateValue.
 */
package com.motorola.email.activity.eas;

import android.content.Context;
import android.preference.ListPreference;

import com.android.common.R;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Policy;

import java.util.ArrayList;

/**
 *  Utils class for EAS related fun
 */
public class EasUtils {
    /**
     * Size types in ascending order; each value equals its index, and that index also picks its
     * label from the download size resource array.
     */
    public static final int[] DOWNLOAD_SIZE_ARRAY = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

    public static boolean isAbleTruncateSize(int truncateType, int maxTruncateSize) {
        boolean result = false;

        int truncateSizeKb = 0;
        switch (truncateType) {
            case 0:
                truncateSizeKb = 0;
                break;
            case 1:
                truncateSizeKb = 512;
                break;
            case 2:
                truncateSizeKb = 1024;
                break;
            case 3:
                truncateSizeKb = 2*1024;
                break;
            case 4:
                truncateSizeKb = 5*1024;
                break;
            case 5:
                truncateSizeKb = 10*1024;
                break;
            case 6:
                truncateSizeKb = 20*1024;
                break;
            case 7:
                truncateSizeKb = 50*1024;
                break;
            case 8:
                truncateSizeKb = 100*1024;
                break;
            case 9:
                // No truncation: unlimited size
                truncateSizeKb = -1;
                break;
            default:
                return false;
        }

        // -1 means the policy sets no limit, so every known type passes, including type 9.
        // Example: with a limit of 5120, type 4 (5120) passes and type 5 (10240) fails; type 9
        // fails under any limit.
        if (maxTruncateSize == -1) {
            result = true;
        } else if (maxTruncateSize != -1
                && truncateType == 9) {
            result = false;
        } else if (maxTruncateSize >= truncateSizeKb) {
            result = true;
        }

        return result;
    }

    public static int checkTruncateValue(int sizeType, Context context) {
        int len = DOWNLOAD_SIZE_ARRAY.length;
        for (int i = 0; i < len; i++) {
            if (DOWNLOAD_SIZE_ARRAY[i] == sizeType) {
                return i;
            }
        }
        // A type outside 0 to 9 falls back to the account default.
        return Account.getDefaultDownloadSizeSetting(context);
    }

    public static ListPreference initializeDownloadSizePreference(Context context,
            Account oldAccount) {
        ListPreference truncationPrefs = new ListPreference(context);

        //prepare data
        int[] downloadSizeArray = EasUtils.DOWNLOAD_SIZE_ARRAY;
        int downloadSizeType = oldAccount.mBodyTruncationSize;
        CharSequence[] dateEntryArray =
            context.getResources().getTextArray(R.array.motorola_message_download_size);
        ArrayList<String> entryValues = new ArrayList<String>();
        ArrayList<CharSequence> entry = new ArrayList<CharSequence>();

        //prepare new message Truncation date
        Policy policy = Policy.restorePolicyWithIdProxy(context, oldAccount.mPolicyKey);
        int maxBodyTruncationSizeKB = policy.mMaxTextTruncationSize;
        if (maxBodyTruncationSizeKB != -1) {
            // Scales the policy value by 1024 before it is compared with the thresholds in
            // isAbleTruncateSize; -1 stays as the no-limit marker. A policy value of 5 becomes
            // 5120.
            maxBodyTruncationSizeKB = 1024 * maxBodyTruncationSizeKB;
        }

        for (int i = 0; i < downloadSizeArray.length; i++) {
            if(isAbleTruncateSize(downloadSizeArray[i], maxBodyTruncationSizeKB)) {
                entry.add(dateEntryArray[i]);
                entryValues.add(String.valueOf(downloadSizeArray[i]));
            }
        }

        String[] arrayEntry = entryValues.toArray(new String[0]);
        truncationPrefs.setEntries((CharSequence[])entry.toArray(new String[0]));
        truncationPrefs.setEntryValues((CharSequence[])entryValues.toArray(new String[0]));

        truncationPrefs.setTitle(R.string.account_setup_options_mail_truncation_label);
        truncationPrefs.setDialogTitle(R.string.account_setup_options_mail_truncation_label);

        // When no type is allowed, no value or summary is set.
        if (arrayEntry != null && (arrayEntry.length != 0)) {
            String lastEntryValue = arrayEntry[arrayEntry.length - 1];
            // Clamps to the largest allowed type, which is the last entry because the list is
            // ascending. A stored type 8 under a list ending at 4 becomes 4.
            downloadSizeType = Integer.valueOf(lastEntryValue) < downloadSizeType
                            ? Integer.valueOf(lastEntryValue) : downloadSizeType;
            //Update oldAccount according to maxBodyTruncationSizeKB
            if (oldAccount.mBodyTruncationSize != downloadSizeType) {
                oldAccount.mBodyTruncationSize = downloadSizeType;
            }
            // For a non-negative limit or for -1, the allowed types form a run from 0 upward. The
            // index in the full array therefore also indexes the filtered entries and the labels.
            int selectIndex = checkTruncateValue(downloadSizeType, context);
            truncationPrefs.setValueIndex(selectIndex);
            truncationPrefs.setSummary(dateEntryArray[selectIndex]);
        }

        return truncationPrefs;
    }

}
