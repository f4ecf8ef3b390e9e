package com.motorola.emailcommon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.emailcommon.provider.Account;

/**
 * A Utility class for AutoEmail to sync account add/remove calls.  Notifies Blur Setup
 * when accounts are created/removed in the Email app; only apps that hold the signature-level
 * SNC_RESPONSE permission receive the notices, as they carry logins and passwords.
 */
public class AutoEmailAccountUtils {

    private static final String LOG_TAG = "Email_AEAUtils";

    private static final boolean DEBUG = true;

    private static final String ACCOUNT_ADD = "com.motorola.blur.setup.ACCOUNT_ADD";
    private static final String ACCOUNT_REMOVE = "com.motorola.blur.setup.ACCOUNT_REMOVE";

    private static final String EMAIL = "email";
    private static final String USERNAME = "user_name";
    private static final String PRETTY_NAME = "pretty_name";
    private static final String ENCRYPTED = "pass_encrypted";
    private static final String IN_TYPE = "server_type";
    private static final String IN_USERNAME = "in_login";
    private static final String IN_PASSWORD = "in_password";
    private static final String IN_ADDRESS = "in_server_address";
    private static final String IN_PORT = "in_server_port";
    private static final String IN_SECURITY = "in_security";
    private static final String OUT_ADDRESS = "out_server_address";
    private static final String OUT_USERNAME = "out_login";
    private static final String OUT_PASSWORD = "out_password";
    private static final String OUT_PORT = "out_server_port";
    private static final String OUT_SECURITY = "out_security";
    private static final String DOWNLOAD_WIFI = "download_wifi";
    private static final String SYNC_INTERVAL = "sync_interval";
    private static final String AES_SYNC_EMAIL = "aes_sync_email";
    private static final String AES_SYNC_CALENDAR = "aes_sync_calendar";
    private static final String AES_SYNC_CONTACTS = "aes_sync_contacts";
    private static final String AES_SYNC_AMMOUNT = "aes_sync_amount";

    /**
     * Broadcasts the removal of each of the given email addresses.
     * @param deletedAccounts email addresses of the removed accounts
     * @param context context used to send the broadcast
     */
    public static void notifyAccountDeleted(String[] deletedAccounts, Context context) {
        for (String deletedAccount : deletedAccounts) {
            Intent intent = new Intent(ACCOUNT_REMOVE);
            intent.putExtra(EMAIL, deletedAccount);

            context.sendBroadcast(intent, "com.motorola.hux.sncclient.permission.SNC_RESPONSE");
            if (DEBUG) {
                Log.d(LOG_TAG, "notifyAccountDeleted: deleted account " + deletedAccount);
            }
        }
    }

    /**
     * Broadcasts the settings of an added or modified account.
     * @param account the account that was added or changed
     * @param context context used to send the broadcast
     */
    public static void notifyAccountAddedOrUpdated(Account account, Context context) {
        Intent intent = new Intent(ACCOUNT_ADD);
        intent.putExtra(EMAIL, account.mEmailAddress);
        intent.putExtra(USERNAME, account.mSenderName);
        intent.putExtra(PRETTY_NAME, account.mDisplayName);
        intent.putExtra(ENCRYPTED, 0);
        intent.putExtra(IN_TYPE, account.mHostAuthRecv.mProtocol);
        intent.putExtra(IN_USERNAME, account.mHostAuthRecv.mLogin);
        intent.putExtra(IN_PASSWORD, account.mHostAuthRecv.mPassword);
        intent.putExtra(IN_ADDRESS, account.mHostAuthRecv.mAddress);
        intent.putExtra(IN_PORT, account.mHostAuthRecv.mPort);
        // Security flags are kept in the low two bits
        int flags = account.mHostAuthRecv.mFlags;
        flags &= 3;
        intent.putExtra(IN_SECURITY, flags);
        intent.putExtra(OUT_USERNAME, account.mHostAuthSend.mLogin);
        intent.putExtra(OUT_PASSWORD, account.mHostAuthSend.mPassword);
        intent.putExtra(OUT_ADDRESS, account.mHostAuthSend.mAddress);
        intent.putExtra(OUT_PORT, account.mHostAuthSend.mPort);
        flags = account.mHostAuthSend.mFlags;
        flags &= 3;
        intent.putExtra(OUT_SECURITY, flags);

        boolean downloadWifi =
                (account.getFlags() & 0x100) != 0;
        intent.putExtra(DOWNLOAD_WIFI, downloadWifi);
        intent.putExtra(SYNC_INTERVAL, account.getSyncInterval());
        intent.putExtra(AES_SYNC_EMAIL, true);
        intent.putExtra(AES_SYNC_CALENDAR, true);
        intent.putExtra(AES_SYNC_CONTACTS, true);
        intent.putExtra(AES_SYNC_AMMOUNT, account.getSyncLookback());

        context.sendBroadcast(intent, "com.motorola.hux.sncclient.permission.SNC_RESPONSE");
        if (DEBUG) {
            Log.d(LOG_TAG, "notifyAccountAdded: added/modified account " + account.mEmailAddress);
        }
    }

}
