/*
 * Executes add-account, delete-account and sync-email requests for an account id carried in the
 * intent, using the email Controller and the Account provider. It is called directly from SncUtils
 * and from SncAdapterService's worker thread. A sync request without an id falls back to the first
 * hux account. A request still lacking an id, any other action, or a null controller does nothing.
 */
package com.motorola.huxemail.services;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.email.Controller;
import com.motorola.emailcommon.provider.Account;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.util.ArrayList;

public class SncAdapter {

    /**
     * Processes requests from the SNC client.
     * @param context The context of the caller.
     * @param intent containing command and required data.
     */

    public static void processRequest(Context context, Intent intent){
        String action = intent.getAction();
        Controller controller = Controller.getInstance(context);
        long accountId = intent.getLongExtra("accountId", -1);

        // Only sync requests get this fallback, and add and delete with a missing id are dropped
        // below; if the hux account list is null or empty, the id stays -1 and nothing runs.
        if(accountId == -1 && "com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS".equals(action)) {
            Log.d("SncAdapter", "SyncEmails request for invalid acctId = " + accountId);
            ArrayList<Long> huxAccountList = HuxEmailUtils.getHuxAccountIds(context);
            if(huxAccountList != null && !huxAccountList.isEmpty()) {
                accountId = huxAccountList.iterator().next();
                Log.d("SncAdapter", "Instead Sycning for accountId " + accountId);
            }
        }

        if (controller != null && accountId != -1) {
            if ("com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT".equals(action)) {
                Account account = Account.restoreAccountWithId(context, accountId);
                if (account != null) {
                    // Acts only when flag bit 0x10 is set, and that bit is cleared below, so a
                    // repeated add for an account already processed changes nothing.
                    if ((account.mFlags & 0x10) != 0){
                        // Account is still pending: create its system folders and
                        // mark it as QResync capable.

                        Log.d("SncAdapter","Creating Folders for "+accountId);
                        HuxEmailUtils.createSystemFolders(context, accountId);

                        //update account
                        ContentValues cv = new ContentValues(1);
                        // Clears bit 0x10 and sets bit 0x80; both the flags and motorola_flags
                        // columns are written so the stored row matches the in-memory account.
                        account.mFlags &= ~0x10;
                        account.mFlags |= 0x80;
                        account.setSupportsQresync(true);
                        cv.put("flags", account.mFlags);
                        cv.put("motorola_flags", account.mMotorolaFlags);
                        account.update(context, cv);

                    }

                }
            }
            else if ("com.motorola.huxemail.ADAPTER_SERVICE_DELETE_ACCOUNT".equals(action)) {
                controller.deleteAccount(accountId);
            }
            else if ("com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS".equals(action)) {
                // Syncs only the account's inbox mailbox.
                controller.updateMailbox(accountId, Account.getInboxId(context, accountId), false);
            }
        }
    }
}
