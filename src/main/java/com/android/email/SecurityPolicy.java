package com.android.email;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.android.common.R;
import com.android.email.activity.setup.AccountSecurity;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.DevicePolicyManagerEx;
import com.motorola.email.activity.setup.ShowDialogActivity;
import com.motorola.email.mmi.epm.MotDeviceAdminReceiver;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Policy;
import com.motorola.emailcommon.utility.EmailLogger;

import java.util.ArrayList;

/**
 * Applies the union of the accounts' server policies to the device through
 * {@link DevicePolicyManagerEx}, and tells which of them the device does not meet yet.
 */
public class SecurityPolicy {
    // Reasons returned by getInactiveReasons (bits tested by AccountSecurity)
    public static final int INACTIVE_NEED_ACTIVATION = 1;
    public static final int INACTIVE_NEED_PASSWORD = 4;
    public static final int INACTIVE_NEED_ENCRYPTION = 8;
    public static final int INACTIVE_NEED_SD_ENCRYPTION = 0x20;

    // Platform policy ids of DevicePolicyManagerEx.setAllowPolicies
    private static final int ALLOW_POP_IMAP = 8;
    private static final int ALLOW_CONSUMER_EMAIL = 10;

    private static final String HOLD_SELECTION = EmailContent.AccountColumns.FLAGS + "&"
            + Account.FLAGS_SECURITY_HOLD + "!=0";

    private static SecurityPolicy sInstance;
    private final Context mContext;
    private final DevicePolicyManagerEx mDPM;
    private final ComponentName mAdminName;
    private Policy mAggregatePolicy;

    private SecurityPolicy(Context context) {
        mContext = context.getApplicationContext();
        mDPM = DevicePolicyManagerEx.getInstance(mContext);
        mAdminName = new ComponentName(mContext, PolicyAdmin.class);
    }

    public static synchronized SecurityPolicy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityPolicy(context);
        }
        return sInstance;
    }

    /**
     * The strictest value of each rule over the policies of all accounts; null when no account
     * has a policy.
     */
    synchronized Policy getAggregatePolicy() {
        if (mAggregatePolicy != null) {
            return mAggregatePolicy == Policy.NO_POLICY ? null : mAggregatePolicy;
        }
        Policy a = null;
        Cursor c = mContext.getContentResolver().query(Account.CONTENT_URI,
                new String[] {EmailContent.AccountColumns.POLICY_KEY},
                EmailContent.AccountColumns.POLICY_KEY + ">0", null, null);
        try {
            while (c != null && c.moveToNext()) {
                Policy p = Policy.restorePolicyWithId(mContext, c.getLong(0));
                if (p == null) continue;
                if (a == null) {
                    a = new Policy();
                    a.mAllowSMIMESoftCerts = true;
                }
                a.mPasswordMode = Math.max(a.mPasswordMode, p.mPasswordMode);
                a.mPasswordMinLength = Math.max(a.mPasswordMinLength, p.mPasswordMinLength);
                a.mPasswordHistory = Math.max(a.mPasswordHistory, p.mPasswordHistory);
                a.mPasswordComplexChars = Math.max(a.mPasswordComplexChars, p.mPasswordComplexChars);
                a.mPasswordMaxFails = minSet(a.mPasswordMaxFails, p.mPasswordMaxFails);
                a.mMaxScreenLockTime = minSet(a.mMaxScreenLockTime, p.mMaxScreenLockTime);
                a.mPasswordExpirationDays =
                        minSet(a.mPasswordExpirationDays, p.mPasswordExpirationDays);
                a.mRequireEncryption |= p.mRequireEncryption;
                a.mRequireEncryptionExternal |= p.mRequireEncryptionExternal;
                a.mDontAllowCamera |= p.mDontAllowCamera;
                a.mDontAllowPop3Imap |= p.mDontAllowPop3Imap;
                a.mDontAllowConsumerEmail |= p.mDontAllowConsumerEmail;
                a.mAllowSMIMESoftCerts &= p.mAllowSMIMESoftCerts;
            }
        } finally {
            if (c != null) c.close();
        }
        mAggregatePolicy = a == null ? Policy.NO_POLICY : a;
        return a;
    }

    /** The smaller of two limits where 0 means "no limit". */
    private static int minSet(int a, int b) {
        return a == 0 ? b : (b == 0 ? a : Math.min(a, b));
    }

    private synchronized void policiesChanged() {
        mAggregatePolicy = null;
    }

    public boolean isActiveAdmin() {
        return mDPM.isAdminActive(mAdminName);
    }

    public Intent getAddAdminIntent(String explanation) {
        return mDPM.getAddAdminIntent(mAdminName, explanation);
    }

    /** True when the device meets the policy (null: the accounts' aggregate policy). */
    public boolean isActive(Policy policy) {
        return getInactiveReasons(policy) == 0;
    }

    /** The INACTIVE_* reasons why the device does not meet the policy; 0 when it does. */
    public int getInactiveReasons(Policy policy) {
        if (policy == null) {
            policy = getAggregatePolicy();
            if (policy == null) return 0;
        }
        int reasons = 0;
        if (!isActiveAdmin()) {
            reasons |= INACTIVE_NEED_ACTIVATION;
        }
        if (policy.mPasswordMode != Policy.PASSWORD_MODE_NONE
                && !mDPM.isActivePasswordSufficient()) {
            reasons |= INACTIVE_NEED_PASSWORD;
        }
        if (policy.mRequireEncryption && mDPM.getStorageEncryptionStatus()
                != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
            reasons |= INACTIVE_NEED_ENCRYPTION;
        }
        if (policy.mRequireEncryptionExternal && mDPM.getExternalStorageEncryptionStatus()
                != DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
            reasons |= INACTIVE_NEED_SD_ENCRYPTION;
        }
        return reasons;
    }

    /**
     * Hands the aggregate policy to the device (when the admin is active). When it forbids POP3 and
     * IMAP accounts while some exist, asks the user to remove them.
     */
    public void setActivePolicies() {
        Policy p = getAggregatePolicy();
        if (p == null) p = Policy.NO_POLICY;
        if (isActiveAdmin()) {
            mDPM.setPasswordQuality(mAdminName, p.getDPManagerPasswordQuality());
            mDPM.setPasswordMinimumLength(mAdminName, p.mPasswordMinLength);
            mDPM.setPasswordHistoryLength(mAdminName, p.mPasswordHistory);
            mDPM.setPasswordMinimumComplexity(mAdminName, p.mPasswordComplexChars);
            mDPM.setMaximumFailedPasswordsForWipe(mAdminName, p.mPasswordMaxFails);
            mDPM.setMaximumTimeToLock(mAdminName, p.mMaxScreenLockTime * 1000L);
            mDPM.setPasswordExpirationTimeout(mAdminName,
                    p.mPasswordExpirationDays * 24L * 60 * 60 * 1000);
            mDPM.setCameraDisabled(mAdminName, p.mDontAllowCamera);
            mDPM.setStorageEncryption(mAdminName, p.mRequireEncryption);
        }
        mDPM.setAllowPolicies(mAdminName, ALLOW_POP_IMAP, !p.mDontAllowPop3Imap);
        mDPM.setAllowPolicies(mAdminName, ALLOW_CONSUMER_EMAIL, !p.mDontAllowConsumerEmail);
        if (p.mDontAllowPop3Imap && !getAccountIds(false).isEmpty()) {
            mContext.startActivity(ShowDialogActivity.createIntent(mContext,
                    ShowDialogActivity.REMOVE_POP_IMAP_ACCOUNTS_DIALOG)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Whether the device allows the policy id (8: POP3/IMAP accounts, 10: consumer mail). */
    public boolean isPolicyAllowed(int policy) {
        return mDPM.isPolicyAllowed(mAdminName, policy);
    }

    /** Whether a policy allows S/MIME certificates only from the smart card (CAC). */
    public boolean getCACPolicy() {
        Policy p = getAggregatePolicy();
        return p != null && !p.mAllowSMIMESoftCerts;
    }

    public boolean enforcePasswordSet(Activity activity) {
        return mDPM.enforcePasswordSet();
    }

    /** The policy of an account changed; the aggregate is computed again. */
    public void policiesUpdated(long accountId) {
        policiesChanged();
    }

    /** After accounts were deleted, applies what their remaining policies ask. */
    public void reducePolicies() {
        policiesChanged();
        setActivePolicies();
    }

    /**
     * The account's server needs policies the device does not meet yet: the account is held and
     * a notification leads to {@link AccountSecurity}.
     */
    public void policiesRequired(long accountId) {
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) return;
        ContentValues cv = new ContentValues();
        cv.put(EmailContent.AccountColumns.FLAGS, account.mFlags | Account.FLAGS_SECURITY_HOLD);
        account.update(mContext, cv);
        policiesChanged();
        NotificationController.getInstance(mContext).showSecurityNotification(
                NotificationController.NOTIFICATION_ID_SECURITY_NEEDED,
                mContext.getString(R.string.security_notification_ticker_fmt,
                        account.getDisplayName()),
                mContext.getString(R.string.security_notification_content_title),
                AccountSecurity.actionUpdateSecurityIntent(mContext, accountId, true));
    }

    public void clearNotification() {
        NotificationController.getInstance(mContext).cancelNotification(
                NotificationController.NOTIFICATION_ID_SECURITY_NEEDED);
    }

    /** True when the device password expired while an account is on security hold. */
    public boolean isAccountHeldDueToExpiredPassword() {
        if (!mDPM.isPasswordExpired(mAdminName)) return false;
        return EmailContent.count(mContext, Account.CONTENT_URI, HOLD_SELECTION, null) > 0;
    }

    /** The ids of the Exchange accounts, or of the others. */
    private ArrayList<Long> getAccountIds(boolean eas) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor c = mContext.getContentResolver().query(Account.CONTENT_URI,
                Account.ID_PROJECTION, null, null, null);
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                if ("eas".equals(Account.getProtocol(mContext, id)) == eas) ids.add(id);
            }
        } finally {
            if (c != null) c.close();
        }
        return ids;
    }

    /** Deletes every POP3 and IMAP account (the policy allows Exchange accounts only). */
    public void deleteNonEasAccounts(Context context) {
        for (long id : getAccountIds(false)) {
            Controller.getInstance(context).deleteAccountSync(id, context);
        }
    }

    /**
     * The app's device administrator. A recovery password the user saves on the device goes to
     * the server of each Exchange account, which keeps it for the user.
     */
    public static class PolicyAdmin extends MotDeviceAdminReceiver {
        @Override
        public void onRecoveryPasswordSave(Context context, Intent intent) {
            SecurityPolicy sp = getInstance(context);
            String password = sp.mDPM.getRecoveryPassword(sp.mAdminName);
            if (password == null) return;
            for (long id : sp.getAccountIds(true)) {
                try {
                    Store.getInstance(Account.restoreAccountWithId(context, id), context)
                            .mxRecoveryPassword(id, password);
                } catch (MessagingException e) {
                    EmailLogger.warn("Email/SecurityPolicy",
                            "onRecoveryPasswordSave() accountId: " + id, e);
                }
            }
        }
    }
}
