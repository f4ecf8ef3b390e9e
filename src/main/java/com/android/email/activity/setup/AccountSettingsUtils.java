package com.android.email.activity.setup;

import android.content.ContentValues;
import android.content.Context;

import com.android.email.provider.AccountBackupRestore;
import com.android.emailcommon.provider.EmailContent.AccountColumns;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.AutoEmailAccountUtils;
import com.motorola.emailcommon.provider.Account;

public class AccountSettingsUtils {

    /**
     * Stores an account: a new one with its server settings and policy, an existing one with
     * the settings a user edits and its server settings. The accounts are then backed up.
     */
    public static void commitSettings(Context context, Account account) {
        if (!account.isSaved()) {
            account.save(context);
        } else {
            account.update(context, getAccountContentValues(account));
            for (HostAuth auth : new HostAuth[] {account.mHostAuthRecv, account.mHostAuthSend}) {
                if (auth != null && auth.isSaved()) {
                    auth.update(context, auth.toContentValues());
                }
            }
        }
        AccountBackupRestore.backup(context);
        // The device's setup app and the cloud client hear of each added or changed account
        account.getOrCreateHostAuthRecv(context);
        account.getOrCreateHostAuthSend(context);
        AutoEmailAccountUtils.notifyAccountAddedOrUpdated(account, context);
    }

    /** The columns of the account that its settings change. */
    public static ContentValues getAccountContentValues(Account account) {
        ContentValues cv = new ContentValues();
        cv.put(AccountColumns.DISPLAY_NAME, account.getDisplayName());
        cv.put(AccountColumns.SENDER_NAME, account.mSenderName);
        cv.put(AccountColumns.SIGNATURE, account.mSignature);
        cv.put(AccountColumns.SYNC_INTERVAL, account.mSyncInterval);
        cv.put(AccountColumns.SYNC_LOOKBACK, account.mSyncLookback);
        cv.put(AccountColumns.RINGTONE_URI, account.mRingtoneUri);
        cv.put(AccountColumns.FLAGS, account.mFlags);
        cv.put(AccountColumns.IS_DEFAULT, account.mIsDefault);
        cv.put(AccountColumns.AUTO_SYNC_ENABLED, account.mAutoSyncEnabled);
        cv.put(AccountColumns.BODY_TRUNCATION_SIZE, account.mBodyTruncationSize);
        cv.put("motorola_flags", account.mMotorolaFlags);
        cv.put("composer_preferences", account.mComposerPreferences);
        return cv;
    }
}
