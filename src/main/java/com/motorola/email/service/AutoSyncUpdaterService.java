/*
 * Recomputes each account's stored auto-sync flag from three checks: a FIPS check on the receive
 * auth method, a Wi-Fi-only setting, and a policy that forbids automatic sync while roaming. The
 * static helpers all send the same action with an account id, or -1 for every account.
 * onHandleIntent takes a network snapshot into mNetworkInfo before resolving accounts and
 * policies, because the checks read it. A flag is written back only when it changes, and turning
 * sync off also aborts that account's pending Controller requests.
 */
package com.motorola.email.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.email.Controller;
import com.motorola.email.encryption.CryptographicModeHelper;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Policy;
import com.motorola.emailcommon.utility.EmailLogger;

import java.util.Arrays;

public class AutoSyncUpdaterService extends IntentService {
    /**
     * Network snapshot shared by the connection and roaming checks; null when no network is
     * active, which makes either check deny sync wherever it applies.
     */
    private NetworkInfo mNetworkInfo;

    /**
     * Connectivity, FIPS and policy changes can affect any account, so these callers pass -1 to
     * re-evaluate all of them; setPackage keeps the intent inside this app.
     */
    public static void updateAutoSyncDueToConnectivityChange(Context ctx) {
        Intent i = new Intent("com.motorola.email.AUTO_SYNC_UPDATE");
        i.setPackage(ctx.getPackageName());
        i.putExtra("EXTRA_ACCOUNT_ID", -1L);
        ctx.startService(i);
    }

    public static void updateAutoSyncDueToFIPSModeEnabling(Context ctx) {
        Intent i = new Intent("com.motorola.email.AUTO_SYNC_UPDATE");
        i.setPackage(ctx.getPackageName());
        i.putExtra("EXTRA_ACCOUNT_ID", -1L);
        ctx.startService(i);
    }

    public static void updateAutoSyncDueToAccountSettingsChange(Context ctx, long accountId) {
        Intent i = new Intent("com.motorola.email.AUTO_SYNC_UPDATE");
        i.setPackage(ctx.getPackageName());
        i.putExtra("EXTRA_ACCOUNT_ID", accountId);
        ctx.startService(i);
    }

    public static void updateAutoSyncDueToPolicyChange(Context ctx) {
        Intent i = new Intent("com.motorola.email.AUTO_SYNC_UPDATE");
        i.setPackage(ctx.getPackageName());
        i.putExtra("EXTRA_ACCOUNT_ID", -1L);
        ctx.startService(i);
    }

    public AutoSyncUpdaterService() {
        super("AutoSyncEnabledUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A missing extra also defaults to -1, so it is treated as an update of all accounts.
        long accountId = intent.getLongExtra("EXTRA_ACCOUNT_ID", -1L);

        ConnectivityManager mConnectService =
            (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Refreshed on each intent so the checks use the network state at handling time rather
        // than one left from an earlier request.
        mNetworkInfo = mConnectService.getActiveNetworkInfo();

        // -1 requests an update of all accounts
        if (accountId == -1L) {
            EmailLogger.debug("EmailEngine", "ASF - update all accounts");
            updateAllAccounts();
        } else {
            EmailLogger.debug("EmailEngine", "ASF [ " + accountId + " ] - update req");
            updateSpecificAccount(accountId);
        }
    }

    private void updateAllAccounts() {
        Account[] acts = Account.restoreAccounts(AutoSyncUpdaterService.this);

        if (acts != null) {
            for (int m = 0; m < acts.length; ++m) {
                Account act = acts[m];
                if (act != null) {
                    // Each account loads its own policy; a null policy simply lets that account
                    // pass the roaming check.
                    Policy actPol = Policy.restorePolicyWithId(this, act.mPolicyKey);
                    updateSpecificAccount(act, actPol);
                }
            }
        }

    }

    private void updateSpecificAccount(long accountId) {
        Account act =
            Account.restoreAccountWithId(AutoSyncUpdaterService.this, accountId);
        // An id with no stored account is skipped quietly instead of reaching the null-account
        // error below.
        if (act != null) {
            Policy actPol = Policy.restorePolicyWithId(this, act.mPolicyKey);
            updateSpecificAccount(act, actPol);
        }
    }

    private void updateSpecificAccount(Account act, Policy actPol) {

        if (act == null) {
            throw new RuntimeException("ASF ERR: Update requested on a NULL account");
        }

        // Short-circuit order is FIPS, then connection, then roaming, and once one denies, the
        // later checks and their log lines are skipped. Example: a Wi-Fi-only account on mobile
        // data gives FIPS true and connection false, so isAllowed is false without the policy
        // being read.
        boolean isAllowed = isSyncAllowedByFIPSConstraint(act) &&
            isSyncAllowedByConnectionConstraint(act) &&
            isSyncAllowedByRoamingPolicyConstraint(act, actPol);

        EmailLogger.info("EmailEngine", "ASF [ " + act.mId + " ] -  B: " + act.mAutoSyncEnabled
            + " A: " + isAllowed);

        updateAccountAutoSyncFlag(act, isAllowed);
    }

    private boolean isSyncAllowedByConnectionConstraint(Account act) {

        if (act == null) {
            throw new RuntimeException("ASF ERR: conn policy check on a NULL account");
        }

        // Only Wi-Fi-only accounts are restricted here; all others pass, even with no active
        // network.
        if (act.isMotorolaSyncWifi()) {

            if (mNetworkInfo == null) {
                EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] conn policy - D - no netinfo");
                return false;
            }

            if (!(mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI &&
                mNetworkInfo.isConnected())) {
                EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] conn policy - D - not wifi");
                return false;
            }
        }

        EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] conn policy - E");
        return true;
    }

    private boolean isSyncAllowedByRoamingPolicyConstraint(Account act, Policy actPol) {

        if (act == null) {
            throw new RuntimeException("ASF ERR: roaming policy check on a NULL account");
        }

        // Roaming matters only when the policy requires manual sync while roaming.
        if (actPol != null && actPol.mRequireManualSyncWhenRoaming) {

            if (mNetworkInfo == null) {
                EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] roaming policy - D - no netinfo");
                return false;
            }

            if (mNetworkInfo.isRoaming()) {
                EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] roaming policy - D - in roaming");
                return false;
            }
        }

        EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] roaming policy - E");
        return true;
    }

    private boolean isSyncAllowedByFIPSConstraint(Account act) {

        if (act == null) {
            throw new RuntimeException("ASF ERR: fips policy check on a NULL account");
        }

        // Only a mode value of 1 leads to the auth-method check; any other value lets sync pass
        // this check.
        boolean isFIPSEnabled = CryptographicModeHelper.getCryptographicMode() == 1;
        boolean isFIPSAllowed = false;

        if (!isFIPSEnabled) {
            isFIPSAllowed = true;
            EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] fips policy - E - not in fips mode");
        } else {
            HostAuth hostAuthRecv = act.getOrCreateHostAuthRecv(AutoSyncUpdaterService.this);
            // A negative result means the auth method is not on the invalid list; binarySearch
            // requires FIPS_INVALID_AUTH_METHODS to be sorted ascending.
            if (Arrays.binarySearch(CryptographicModeHelper.FIPS_INVALID_AUTH_METHODS,
                hostAuthRecv.mAuthMethod) < 0) {
                isFIPSAllowed = true;
                EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] fips policy - E - valid auth method");
            } else {
                EmailLogger.debug("EmailEngine", "ASF [ " + act.mId + " ] fips policy - D - invalid auth method");
            }
        }

        return isFIPSAllowed;
    }

    private void updateAccountAutoSyncFlag(Account act, boolean isAllowed) {
        // When the stored flag already matches, the write and the abort are both skipped, so
        // repeated requests cost only the checks.
        if (act.mAutoSyncEnabled != isAllowed) {

            act.mAutoSyncEnabled = isAllowed;

            ContentValues cv = new ContentValues();
            cv.put("autoSyncEnabled", act.mAutoSyncEnabled);
	    act.update(AutoSyncUpdaterService.this, cv);

            // Disabling sync also asks the Controller to abort the account's pending requests;
            // enabling needs no extra step.
            if (act.mAutoSyncEnabled == false) {
                Controller.getInstance(AutoSyncUpdaterService.this).abortAllPendingRequestsForAccount(act.mId);
            }
        }
    }
}
