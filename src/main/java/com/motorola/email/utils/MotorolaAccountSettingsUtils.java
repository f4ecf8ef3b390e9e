/*
 * Decides how many sync window choices an account may offer by trimming a resource array of
 * entries.
 */
package com.motorola.email.utils;

import android.content.Context;

import com.motorola.email.R;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Policy;

public final class MotorolaAccountSettingsUtils {

    private static final String[] LIMMITED_SYNC_WINDOW_SERVERS = new String[] {
        ".hotmail.com",
        ".google.com"
    };

    private MotorolaAccountSettingsUtils() {
    }

    public static CharSequence[] getSyncWindowEntries(Context context, Account account, Policy policy) {
        CharSequence[] result = context.getResources().getTextArray(R.array.account_settings_mail_window_entries);
        // The cap is an entry index. It starts at 6 and drops to 5 when the trimmed, lowercased
        // receive host ends with a listed suffix. A positive policy lookback below the cap lowers
        // it further; for example, a lookback of 3 keeps entries 0 through 3.
        int max = 6;
        if (account != null) {
            HostAuth recvAuth = account.getOrCreateHostAuthRecv(context);
            if (recvAuth != null && recvAuth.mAddress != null) {
                String hostName = recvAuth.mAddress.trim().toLowerCase();
                for (String s : LIMMITED_SYNC_WINDOW_SERVERS) {
                    if (hostName.endsWith(s)) {
                        max = 5;
                        break;
                    }
                }
            }
        }
        if (policy != null
                && policy.mMaxEmailLookback > 0
                && policy.mMaxEmailLookback < max) {
            max = policy.mMaxEmailLookback;
        }
        // A cap of 6 returns the array unchanged; a lower cap copies the first max + 1 entries.
        if (max < 6) {
            // strip out any entries above our limit
            CharSequence[] temp = new CharSequence[max + 1];
            System.arraycopy(result, 0, temp, 0, temp.length);
            result = temp;
        }
        return result;
    }
}
