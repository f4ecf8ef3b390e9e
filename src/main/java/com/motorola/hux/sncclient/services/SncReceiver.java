/*
 * Turns system and app broadcasts (SMS, SIM state, boot, account add and remove, connectivity,
 * token invalidation) into work for the SNC client, mostly by starting TransactionService with an
 * "snc_action" extra so the receiver itself stays short. SMS from the configured short code, or
 * from the local number in test configuration, are scanned for keywords. A matching SMS is acted
 * on and then aborted so other receivers never see it. Connectivity changes run on a new thread
 * that starts or stops push mode for the first HUX account and retries a failed mail sync. Client
 * state, upgrade status and sync status are all read from SncAccountPrefs, which other services
 * write.
 */
package com.motorola.hux.sncclient.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncStates;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncSyncStatus;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncUpgradeStatus;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncNotificationController;
import com.motorola.hux.sncclient.utils.SncUtils;
import com.motorola.huxemail.services.SncAdapter;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.util.ArrayList;

/**
 * Broadcast receiver to handle all intents
 * coming to SNC module from rest of
 * the system
 *
 */
public class SncReceiver extends BroadcastReceiver  {

    /**
     * Static, so one value is shared by every instance of the receiver; the ACCOUNT_ADD branch
     * acts only while it is true.
     */
    private static boolean FLAG = true;

    /**
     * Sender the current SMS is compared with; it is reloaded on each CheckForSNCMessage call,
     * from the stored short code or, in test configuration, from the device's own number.
     */
    private String SNC_FROM_ADDR;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String action = intent.getAction();
        Log.d("SncReceiver", "Received Intent" + action );

        // SMS_RECEIVED is an ordered broadcast, so abortBroadcast stops lower-priority receivers,
        // including the messaging app, from getting an SNC SMS.
        if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            if (CheckForSNCMessage(context, intent)) {
                // Abort the broadcast so that the SNC SMS is not shown on the user
                // interface of the device
                Log.v("SncReceiver", "call abortBroadcast");
                abortBroadcast();
            }
        } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            String sIMState = intent.getStringExtra("ss");
            Log.i("SncReceiver", "sim extra state:" + sIMState);

            // ss extra example can be below -
            // {"ss","LOADED"},
            // {"ss","IMSI"},
            // {"ss","LOCKED"},
            // {"ss","READY"},
            // {"ss","NOT_READY"},
            // {"ss","PERSO_LOCKED"},
            // {"ss","UNKNOWN"}};
            if (sIMState != null && sIMState.equals("LOADED")) {
                // Reached only for the LOADED value; every other SIM state, and a missing "ss"
                // extra, is dropped here.
                Log.d("SncReceiver", "Sending Sim State Change Intent to Service");
                Intent i = new Intent(context, TransactionService.class);
                i.putExtra("snc_action", SncActions.SIM_STATE_CHANGED);
                context.startService(i);
            }
        } else if ("com.motorola.hux.sncclient.PIN_EXPIRIED".equals(action)) {
            // PIN and token expiry broadcasts are passed on unchanged, each as its own snc_action
            // code.
            Log.d("SncReceiver", "Pin expired");
            Intent i = new Intent(context, TransactionService.class);
            i.putExtra("snc_action", SncActions.PIN_EXPIRED);
            context.startService(i);
        } else if ("com.motorola.hux.sncclient.TOKEN_EXPIRIED".equals(action)) {
            Log.d("SncReceiver", "Token expired");
            Intent i = new Intent(context, TransactionService.class);
            i.putExtra("snc_action", SncActions.TOKEN_EXPIRED);
            context.startService(i);
        } else if ("com.motorola.setup.intent.action.ICS_UPGRADE_FINISHED".equals(action)) {
            // new firmware installed: start the upgrade service
            Log.d("SncReceiver", "starting upgrade ...");
            // Implicit intent with the same action string that SncUpgradeService.onHandleIntent
            // checks for.
            context.startService(new Intent("com.motorola.setup.intent.action.ICS_UPGRADE_FINISHED"));

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            // An upgrade interrupted by a reboot is resumed here; SncUpgradeService reruns the
            // upgrade for any status other than UPGRADE_COMPLETED and wipes existing accounts only
            // from UPGRADE_NOT_STARTED.
            if (SncAccountPrefs.getUpgradeStatus(context) == SncUpgradeStatus.UPGRADE_STARTED) {
                Log.d("SncReceiver", "starting upgrade in boot receive");
                context.startService(new Intent("com.motorola.setup.intent.action.ICS_UPGRADE_FINISHED"));
            }

            // Rearms the token expiry alarm when the stored state is TOKEN_RECEIVED; any other
            // state does nothing.
            validatePinAndToken(context);

            // Ask the account manager service to restore the account
            Intent i = new Intent(context, SncAccountMgrService.class);
            // The action selects the task in SncAccountMgrService, which also receives
            // UPGRADE_ICONS from SncUpgradeService.
            i.setAction("com.motorola.hux.RESTORE");
            context.startService(i);
        } else if ("com.motorola.blur.setup.ACCOUNT_ADD".equals(action)) {

                Log.d("SncReceiver", "received Add/Modify account, Flag is " + FLAG
                        +   " SncState " + SncAccountPrefs.getState(context) );

                // The profile is refetched only when FLAG is true, a token is held
                // (TOKEN_RECEIVED) and server_type is "eas"; any other type or a missing extra is
                // ignored.
                if ( FLAG == true && SncAccountPrefs.getState(context) == SncStates.TOKEN_RECEIVED ) {

                    String serverType = intent.getStringExtra("server_type");
                    if (serverType != null && serverType.equals("eas")) {
                        Log.d("SncReceiver", "Received Add/Modify Account Intent for EAS a/c type");
                        Intent i = new Intent(context, TransactionService.class);
                        i.putExtra("snc_action", SncActions.GET_PROFILE);
                        context.startService(i);
                    }
                }
        } else if ("com.motorola.blur.setup.ACCOUNT_REMOVE".equals(action)){

            // Unlike the add case, removal also requests the profile when server_type is missing;
            // only a non-null type other than "eas" is ignored, and nothing happens without
            // TOKEN_RECEIVED.
            if ( SncAccountPrefs.getState(context) == SncStates.TOKEN_RECEIVED ) {
                Log.d("SncReceiver", "Received Delete Account Intent");


                String serverType = intent.getStringExtra("server_type");
                if (serverType != null) {
                    Log.d("SncReceiver", "Received Delete Account Intent, Account Type set to ==>" + serverType);

                    if (serverType.equals("eas")) {
                        Log.d("SncReceiver", "It is a Exchange Account that is DELTEED !!");
                        Intent i = new Intent(context, TransactionService.class);
                        i.putExtra("snc_action", SncActions.GET_PROFILE);
                        context.startService(i);
                    }
                } else {
                    Intent i = new Intent(context, TransactionService.class);
                    i.putExtra("snc_action", SncActions.GET_PROFILE);
                    context.startService(i);
                }
            }
        } else if ( ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            // handleNwChange reads accounts and opens a mail store, which can be slow, so it runs
            // on its own thread; onReceive returns without waiting for it.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    handleNwChange(context, intent);
                }

            }).start();

        } else if ( "com.motorola.hux.sncclient.INVALIDATE_TOKEN".equals(action) ) {

            // Handle Auth Error
            if ((SncAccountPrefs.getState(context)
                    == SncAccountPrefs.SncStates.NOT_VERIFIED)
                    && (SncAccountPrefs.SncRetryStatus.RETRY_ALLOWED ==
                            SncAccountPrefs.get401RetryStatus(context))) {
                // Launch the login page while a retry is allowed
                context.startActivity(SncUtils.getAuthenticatorIntent(context)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // The auth error notification is cancelled whether or not the login page was opened.
            SncNotificationController.getInstance(context).cancelSncAuthErrorNotification();

        } else if ("com.motorola.hux.sncclient.INVALIDATE_TOKEN_CLEAR"
                .equals(action)) {
            // Clears the notification that SncRemoteServiceProxy.invalidateToken shows.
            SncNotificationController.getInstance(context)
                    .clearLoginFailedNotification();
        }
    }

    /**
     * Method to detect if the received message is a SNC message by matchinh the from detials
     * and extracting the body of the messgae for key words
     * @param context
     * @param intent
     * @return true if the message is a SNC message
     */
    private boolean CheckForSNCMessage(Context context, Intent intent) {

        Log.d("SncReceiver", "CheckForSNCMessage");

        // Stays false unless the sender matches and the body carries a known keyword; only a true
        // result makes onReceive abort the broadcast.
        boolean isSNCMessage = false;
        // get sms detials
        Bundle extras = intent.getExtras();
        // Without extras there are no PDUs to read, so the SMS is left for other receivers.
        if (extras == null) {
            return false;
        }
        // get sms objects
        Object[] pdus = (Object[]) extras.get("pdus");
        // large message might broken into many
        SmsMessage[] messages = new SmsMessage[pdus.length];

        // Every PDU is decoded, but only messages[0] is used below, so the sender and keywords
        // come from the first part of a multi-part SMS.
        for (int i = 0; i < pdus.length; i++) {
            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
        }

        SmsMessage sms = messages[0];
        String smsBody = sms.getDisplayMessageBody();

         // Compare SMS sender number with configured SNC_FROM_ADDRESS
        String smsOriginatingAddr = sms.getDisplayOriginatingAddress();
        Log.d("SncReceiver", "sms.getDisplayOriginatingAddress(): " + smsOriginatingAddr);

        boolean matchShortCode = false;
        // A null sender leaves matchShortCode false, so the message is never treated as SNC.
        if (smsOriginatingAddr != null) {
            SNC_FROM_ADDR = SncAccountPrefs.getSmsShortcode(context);
            matchShortCode = smsOriginatingAddr.equals(SNC_FROM_ADDR);
            // In test configuration the short-code result is overwritten; PhoneNumberUtils.compare
            // matches numbers loosely, so formatting differences such as separators do not block a
            // match.
            if( SncUtils.isConfiguredForTest(context)){
                // In test configuration the sender is the local phone number
                SNC_FROM_ADDR = SncUtils.getLocalPhoneNumber(context);
                matchShortCode = PhoneNumberUtils.compare(smsOriginatingAddr, SNC_FROM_ADDR);
            }
            Log.d("SncReceiver", "matchShortCode : " + matchShortCode);
        }
        // Check to see if it is from  SNC devices and
        // Check for SNC keywords in the messge
        if (smsBody != null && matchShortCode) {

            // VZWPIN must open the body, while the other keywords may appear anywhere; branches
            // are tried in order and the first match wins.
            if (smsBody.startsWith("VZWPIN")) {
                // Example: "VZWPIN:1234/1234-6-18" splits on ":" into two parts, then on "/" into
                // pin "1234" and expiry "1234-6-18". A body with more than one colon, or nothing
                // after it, stores nothing and starts no service, yet is still hidden as SNC.
                String array[] = smsBody.split(":");
                if ((array.length == 2) && (!array[1].isEmpty())) {
                    String pin[] = array[1].split("/");
                    // VZWPIN:1234/1234-6-18
                    // pin = 1234
                    // expiry = 1234-6-18
                    SncAccountPrefs.setPin(context, pin[0]);
                    // For "VZWPIN:1234", with no "/" part, only the PIN is stored and any earlier
                    // expiry stays in prefs.
                    if ((pin.length == 2) && (!pin[1].isEmpty())) {
                        SncAccountPrefs.setPinExpiry(context, pin[1]);
                    }

                    // PIN and expiry are written to prefs before the service is told a PIN
                    // arrived.
                    Intent i = new Intent(context, TransactionService.class);
                    i.putExtra("snc_action", SncActions.SMS_PIN_RECEIVED);
                    context.startService(i);
                }
                isSNCMessage = true;
            } else if (smsBody.contains("VZWNMN")) {
                Log.d("SncReceiver", "SNC New Mail Notification:" +
                        smsBody);
                // Sync the email from the message service !!
                handleNewMail(context);
                isSNCMessage = true;
            } else if (smsBody.contains("VZWUEP")) {

                SncUpgradeStatus upgradeStatus = SncAccountPrefs.getUpgradeStatus(context);
                Log.d("SncReceiver", "SNC User Endpoint Notification:" +
                        smsBody);

                // Before the upgrade completes, the endpoint notice is only hidden; after it, the
                // web-portal accounts are refreshed. In both cases the SMS is consumed.
                if (upgradeStatus != SncUpgradeStatus.UPGRADE_COMPLETED) {
                    isSNCMessage = true;
                } else {
                    Intent i = new Intent(context, TransactionService.class);
                    i.putExtra("snc_action", SncActions.WEB_PORTAL_ACCOUNTS_CHANGED);
                    context.startService(i);
                    isSNCMessage = true;
                }
            } else if (smsBody.contains("VZWRSC")) {
                Log.d("SncReceiver", "SNC Deactivate Notification:" +
                        smsBody);

                // Deactivation is forwarded with no check of the client state or upgrade status.
                Intent i = new Intent(context, TransactionService.class);
                i.putExtra("snc_action", SncActions.ACCOUNT_DEACTIVATED);
                context.startService(i);
                isSNCMessage = true;
            }
        }
        return isSNCMessage;
    }

    /**
     * This is to perform an email sync
     * @param context - Application context
     */
    private void handleNewMail(Context context) {

        // A sync starts only after the upgrade has completed and the global auto-sync switch is
        // on; otherwise the new-mail SMS is still hidden but only logged.
        SncUpgradeStatus upgradeStatus = SncAccountPrefs.getUpgradeStatus(context);

        // check if the global auto sync is off
        boolean isGlobalSyncOff = ContentResolver.getMasterSyncAutomatically() ? false : true;

        // if upgrade is not completed, ignore sync
        // else initiate email manual sync
        if (upgradeStatus != SncUpgradeStatus.UPGRADE_COMPLETED
                || isGlobalSyncOff) {
            Log.e("SncReceiver", "" +
                    "Ignoring New Mail SMS : upgradeStatus = " +
                            upgradeStatus.toString() +
                            ",isGlobalSyncOff = " +
                            isGlobalSyncOff);
        } else {

            // Sync the email from the message service !!
            Intent syncIntent = new Intent("com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS");
            // set account id for that is being synced.
            AccountManager accountManager = AccountManager.get(context);
            // Only the first account of this type supplies the accountId; with no account, or
            // "_id" user data that is missing or not a number (parseLong throws
            // NumberFormatException), the sync intent goes out without one.
            Account[] accounts = accountManager
                    .getAccountsByType("com.verizon.hux.email");
            if(accounts != null && accounts.length != 0 && accounts[0] != null) {
                try {
                    long accountId = Long.parseLong(accountManager.getUserData(accounts[0],
                            "_id")) ;
                    syncIntent.putExtra("accountId", accountId);
                }catch(NumberFormatException e ) {
                    Log.w("SncReceiver", "NumberFormatException while parsing accountId ");
                    e.printStackTrace();
                }
            }
            SncAdapter.processRequest(context, syncIntent);
        }
    }

    /**
     * Method to sync again if the last sync failed
     */
    private void checkForSyncFailure(Context context) {
        // Reads the status that SncRemoteServiceProxy.updateSyncStatus writes; a SYNC_FAILURE
        // retries through handleNewMail, so the upgrade and auto-sync checks still apply.
        SncSyncStatus syncStatus = SncAccountPrefs.getSyncStatus(context);

        if (syncStatus == SncSyncStatus.SYNC_FAILURE) {
            handleNewMail(context);
        }
    }

    private void validatePinAndToken(Context context) {
        SncStates state = SncAccountPrefs.getState(context);

        switch (state) {
            case TOKEN_RECEIVED:
                SncUtils.addTokenExpiryAlarm(context);
                break;
            default:
                break;
        }
    }

    private void handleNwChange(Context context, Intent intent) {
        ConnectivityManager cman = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
                .getAction())) {
            NetworkInfo networkInfo = (NetworkInfo) intent
                    .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            // Only mobile, Wi-Fi and mobile DUN events go on; this filter uses the network named
            // in the broadcast, while the decisions below use the currently active network, which
            // can differ.
            if (networkInfo.getType() != ConnectivityManager.TYPE_MOBILE
                    && networkInfo.getType() != ConnectivityManager.TYPE_WIFI
                    && networkInfo.getType() != ConnectivityManager.TYPE_MOBILE_DUN) {
                Log.i("SncReceiver", "Ignoring Connection State Changed since I don't like the type: " + networkInfo);
                return;
            }
            Log.d("SncReceiver", "Connection State Changed: " + networkInfo);

            final NetworkInfo netInfo = cman.getActiveNetworkInfo();

            // With no HUX account there is nothing to push for; otherwise only the first id is
            // used in every call below.
            ArrayList<Long> accounts = HuxEmailUtils.getHuxAccountIds(context);
            if (accounts == null || accounts.size() ==0){
                return;
            }

            if (netInfo != null && netInfo.isConnected()) {
                Log.d("SncReceiver", "IP traffic available");
                // Example: Wi-Fi connected and cellular down starts push on the unified inbox;
                // with cellular up, push is stopped even while IP is available.
                if(HuxEmailUtils.isCellularNetworkUp(context) == false) {
                    /* Trigger the IMAP Idle operation */
                       Log.d("SncReceiver", "Cellular network is down.. Triggering ImapIdle");
                       startOrStopPushMode(context, accounts.get(0).longValue(), "UnifiedInbox", true);
                } else {
                    Log.d("SncReceiver", "Cellular network is up.. Stoping ImapIdle mode");
                    startOrStopPushMode(context, accounts.get(0).longValue(), "UnifiedInbox", false);
               }
                // A failed last sync is retried only when the active network is connected.
                checkForSyncFailure(context);

            } else {
                // With no connected active network, push is stopped on every such event, whether
                // or not it was running.
                startOrStopPushMode(context, accounts.get(0).longValue(), "UnifiedInbox", false);
                Log.i("SncReceiver", "IP traffic not available: stoping Idle mode.. if started.. ");
            }
        }
    }

    private void startOrStopPushMode(Context context, long accountId, String folderName, boolean startPush) {
        if (startPush) {
            Log.d("SncReceiver",
                    "MailService.startOrStopPushMode(), non-push to push case, need to start push");
        }
        else {
            Log.d("SncReceiver",
                    "MailService.startOrStopPushMode(), push to non-push case, need to stop push");
        }
        // The account is reloaded by id on each call; a missing account or a null store makes the
        // call do nothing, and a MessagingException is only logged, so callers never learn whether
        // push changed.
        com.motorola.emailcommon.provider.Account account = com.motorola.emailcommon.provider.Account
                .restoreAccountWithId(context, accountId);
        if (account != null) {
            try {
                Store store = Store.getInstance(account, context);
                if (store != null) {
                    Log.d("SncReceiver",
                            "MailService.startOrStopPushMode(), start/stop puth thread for acctId="
                                    + accountId);


                    if (startPush) {
                        store.startPushMode(accountId, folderName);
                    }
                    else {
                        store.stopPushMode(accountId, folderName);
                    }
                }
            } catch (MessagingException e) {
                Log.d("SncReceiver",
                        "MailService.startOrStopPushMode() - MessagingException: " + e);
            }
        }
    }
}
