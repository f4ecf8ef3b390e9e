/*
 * Serves SNC requests from remote callers: a provisioning-checked sync of all accounts, token
 * invalidation, and recording of the last sync result. All state goes to SncAccountPrefs, where
 * SncReceiver reads it: the stored sync failure drives its retry on connectivity, and the
 * NOT_VERIFIED state with RETRY_ALLOWED gates its login prompt.
 */
package com.motorola.hux.sncclient.services;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncRetryStatus;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncStates;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncSyncStatus;
import com.motorola.hux.sncclient.utils.SncCommands;
import com.motorola.hux.sncclient.utils.SncNotificationController;
import com.motorola.hux.sncclient.utils.SncUtils;

public class SncRemoteServiceProxy {
    private Context mContext;
    private CommandExecutor mExecutor;

    /**
     * Proxy that forwards remote service calls to the SNC client.
     */
    public SncRemoteServiceProxy(Context context) {
        Log.i("HuxSncRemoteServiceProxy", "Constructor");
        mContext = context;
        // One executor per proxy; syncAll locks on it, so concurrent sync calls run one at a time.
        mExecutor = new CommandExecutor(context);
    }

    /**
     * Sync all hux accounts.
     */
    public void syncAll() throws RemoteException {
        synchronized (mExecutor) {
            // Provisioned means TOKEN_RECEIVED, or TOKEN_EXPIRED followed by a successful refresh;
            // in any other state the sync is skipped silently. Any exception from the command is
            // printed and swallowed.
            if (isSncClientProvisioned()) {
                try {
                    Log.d("HuxSncRemoteServiceProxy", "syncAll");
                    mExecutor.executeCommand(SncCommands.SYNC_ALL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Token has been invalidated. Mark it as not verified and notify the user.
     */
    public void invalidateToken(long accountId) throws RemoteException {
        // Sets NOT_VERIFIED and RETRY_ALLOWED together, which is the pair SncReceiver's
        // INVALIDATE_TOKEN branch checks before opening the login page.
        SncAccountPrefs.setState(mContext, SncStates.NOT_VERIFIED);
        SncUtils.SetExchangeAccountState(mContext, "NOT_RESTORED");
        SncAccountPrefs.set401RetryStatus(mContext, SncRetryStatus.RETRY_ALLOWED);
        SncNotificationController.getInstance(mContext).
            showLoginFailedNotification(accountId);
    }

    public void updateSyncStatus(boolean status){
        if (status){
            SncAccountPrefs.setSyncStatus(mContext, SncSyncStatus.SYNC_SUCCESS);
        } else {
            SncAccountPrefs.setSyncStatus(mContext, SncSyncStatus.SYNC_FAILURE);
        }
    }

    // Private methods
    private boolean isSncClientProvisioned() {
        boolean res = false;
        SncStates state = SncAccountPrefs.getState(mContext);

        if (state == SncStates.TOKEN_RECEIVED) {
            res = true;
        } else if (state == SncStates.TOKEN_EXPIRED) {
            // The refresh result is the answer, so syncAll waits for the refresh while it holds
            // the executor lock.
            res = new Transaction(mContext).refreshToken();
        }
        return res;
    }
}
