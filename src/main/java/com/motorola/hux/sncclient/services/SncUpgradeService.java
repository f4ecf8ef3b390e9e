package com.motorola.hux.sncclient.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncUpgradeStatus;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncUtils;

/**
 * This service handles the ICS Upgrade Intent received by the receiver
 * and creates the HUX email accounts from the stored user endpoints.
 */
public class SncUpgradeService extends SncBasicIntentService {

    /**
     * Constructor
     */
    public SncUpgradeService() {
        super("SncUpgradeService");
        Log.d("SncUpgradeService", "Instantiating SncUpgradeService");
    }

    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        createWakeLock();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        if (intent == null)
            return;

        String action = intent.getAction();
        if (action == null)
            return;

        if ("com.motorola.setup.intent.action.ICS_UPGRADE_FINISHED".equals(action)) {
            acquireWakeLock();

            Log.d("SncUpgradeService", "Received the upgrade begin intent");
            // check if the reconcilation is needed
            SncUpgradeStatus upgradeStatus = SncAccountPrefs.getUpgradeStatus(this);

            // if the reconcilation is already completed, ignore.
            if (upgradeStatus != SncUpgradeStatus.UPGRADE_COMPLETED) {
                doUpgrade();
            } else {
                Log.w("SncUpgradeService", "Upgrade is in progress or completed");
            }

            releaseWakeLock();
        }
    }

    /**
     * perform account upgrade
     */
    private void doUpgrade() {

        // if the currentState is upgrade not started,
        // clean up the accounts db
        if (SncAccountPrefs.getUpgradeStatus(this)
                == SncUpgradeStatus.UPGRADE_NOT_STARTED) {
            cleanupAccountsDb(this);
        }

        // get email addresses belongs to huxemail account type
        Cursor accountList = mAdapter.getAllUserEndpoints();
        if (accountList == null
                || accountList.getCount() == 0 // no accounts to reconcile
                || !accountList.moveToFirst()) { // empty cursor! strange, but return
            // no hux accounts, set the upgrade completed
            SncAccountPrefs.setUpgradeStatus(this, SncUpgradeStatus.UPGRADE_COMPLETED);
            Log.w("SncUpgradeService", "No HUX accounts to reconcile. Exiting upgrade");
            if (accountList != null)
                accountList.close();
            return;
        }

        // upgrade started
        SncAccountPrefs.setUpgradeStatus(this, SncUpgradeStatus.UPGRADE_STARTED);
        // upgrade started, get the all the server settings
        String prefsMDN = SncAccountPrefs.getPrefsMDN(SncUpgradeService.this);
        String token = SncAccountPrefs.getToken(SncUpgradeService.this);
        String smtpServer = SncAccountPrefs.getSmtpServer(SncUpgradeService.this);
        int smtpPort = SncAccountPrefs.getSmtpPort(SncUpgradeService.this);
        String imapServer = SncAccountPrefs.getImapServer(SncUpgradeService.this);
        int imapPort = SncAccountPrefs.getImapPort(SncUpgradeService.this);
        long latestCreatedAccountId = -1;

        do {
            // get a userEndpoint info
            UserEndpoint endpoint = getUserEndpoint(accountList);

            long accountId = -1;
            EmailAccount emailAccount = EmailAccount.getAccount(this,
                    "com.verizon.hux.email",
                    endpoint.mEmailAddress);

            if (emailAccount == null) { // account not found
                // create new account
                emailAccount = EmailAccount.newAccount();

                // set the outgoing server settings
                EmailAccount.ServerInfo serverInfo = emailAccount.getOutgoingServer(this);
                serverInfo.setHost(smtpServer);
                serverInfo.setPort(smtpPort);
                serverInfo.setUserName(prefsMDN);
                serverInfo.setPassword(token);
                serverInfo.setProtocol("hux_smtp");
                serverInfo.setFlags(13);
                serverInfo.setAuthMethod(1);

                // set the incoming server settings
                serverInfo = emailAccount.getIncomingServer(this);
                serverInfo.setHost(imapServer);
                serverInfo.setPort(imapPort);
                serverInfo.setUserName(prefsMDN);
                serverInfo.setPassword(token);
                serverInfo.setProtocol("hux_imap");
                serverInfo.setFlags(13);
                serverInfo.setAuthMethod(1);

                // set other details
                Log.d("SncUpgradeService", "Email:" + endpoint.mEmailAddress);
                emailAccount.setEmailAddress(endpoint.mEmailAddress);
                if (endpoint.mDisplayName != null && !endpoint.mDisplayName.isEmpty())
                    emailAccount.setUserName(endpoint.mDisplayName);
                else
                    emailAccount.setUserName(endpoint.mEmailAddress);

                if (endpoint.mAccountName != null && !endpoint.mAccountName.isEmpty())
                    emailAccount.setAccountName(endpoint.mAccountName);
                else
                    emailAccount.setAccountName(endpoint.mEmailAddress);

                // now save the account
                emailAccount.save(this, "com.verizon.hux.email");

                accountId = emailAccount.getAccountId();
                Log.i("SncUpgradeService", "Account added in Email DB, accountId = " + accountId);
                mAdapter.updateSetupAccountId(accountId, endpoint.mUserEndpointId);
                latestCreatedAccountId = accountId;
                SncUtils.notifyNewAccount(this, accountId);
            } else {
                Log.d("SncUpgradeService", "Account already added for:"+
                        endpoint.mEmailAddress);
            }
         } while (accountList.moveToNext());

        accountList.close();
        if(latestCreatedAccountId != -1) {
            SncUtils.notifyNewMail(this, latestCreatedAccountId);
        }

        Log.d("SncUpgradeService", "Completed HUX Email account reconciliation.");

        // invoke service to update Icons for accounts
        Intent iconUpgradeIntent = new Intent(this, SncAccountMgrService.class);
        iconUpgradeIntent.setAction("com.motorola.hux.UPGRADE_ICONS");
        startService(iconUpgradeIntent);

        SncAccountPrefs.setUpgradeStatus(this, SncUpgradeStatus.UPGRADE_COMPLETED);

        Intent i = new Intent(this, TransactionService.class);
        i.putExtra("snc_action", SncActions.WEB_PORTAL_ACCOUNTS_CHANGED);
        startService(i);
        // accounts reconciliation completed. Exit!
    }

    /**
     * Clean up the HUXEmail account database
     *
     * @param context
     */
    private void cleanupAccountsDb(Context context) {
        AccountManager am = AccountManager.get(context);
        Account[] accounts = am.getAccountsByType("com.verizon.hux.email");
        int length = accounts.length;
        for (int i = 0; i < length; i++) {
            am.removeAccount(accounts[i], null, null);
        }
    }

    /**
     * Get the next user endpoint from cursor
     *
     * @param cursor cursor to point to the user endpoint details
     * @return the user endpoint at the current cursor position
     */
    private UserEndpoint getUserEndpoint(Cursor cursor) {
        UserEndpoint endpoint = new UserEndpoint();

        // get the column values from the cursor
        endpoint.mUserEndpointId = cursor.getString(1);
        endpoint.mAccountName = cursor.getString(3);
        endpoint.mDisplayName = cursor.getString(5);
        endpoint.mEmailAddress = cursor.getString(4);

        // return the final value
        return endpoint;
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseWakeLock();
    }

    /**
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable {
        releaseWakeLock();
        super.finalize();
    }

    /**
     * Partial wake lock that keeps the CPU running while the upgrade is handled
     */
    private PowerManager.WakeLock mWakeLock;
    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SncUpgradeService");
            mWakeLock.setReferenceCounted(false);
        }
    }

    private synchronized void acquireWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    private synchronized void releaseWakeLock() {
        if ( mWakeLock != null && mWakeLock.isHeld() ) {
            mWakeLock.release();
        }
    }
}
