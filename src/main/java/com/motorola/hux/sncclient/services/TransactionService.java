/*
 * Runs queued account-service requests one at a time, each sent as an intent carrying an
 * SncActions value, and turns each into at most two server commands run through Transaction (after
 * an optional token refresh), or into a purely local state change. onHandleIntent holds a partial
 * wake lock around processRequest. processRequest rejects network-bound actions when no data
 * connection exists, refreshes an expired token first, then picks commands by matching the action
 * against the state stored in SncAccountPrefs. That stored state is the shared thread through
 * every branch, typically moving NOT_VERIFIED, GETPIN_PENDING, PIN_RECEIVED, VERIFIED,
 * TOKEN_RECEIVED. Failures go out through SncUtils.notifyFailure, and provider or account deletion
 * is handed to SncAccountMgrService by intent.
 */
package com.motorola.hux.sncclient.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.common.R;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncCommands;
import com.motorola.hux.sncclient.utils.SncUtils;

/**
 * As an IntentService, requests are handled sequentially on a single worker thread, so two actions
 * never race on the stored state here.
 */
public class TransactionService extends IntentService {

    private static final String TAG = "HuxSncTransactionService";

    private static final int REPEAT_TOKEN_EXPIRY_ALARM = 30 * 60 * 1000;  // 30 Minutes

    /**
     * Created once in onCreate and not reference counted, so one release undoes any number of
     * acquires.
     */
    private PowerManager.WakeLock mWakeLock;

    public TransactionService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Preferences are initialised before any request is handled, because onCreate runs before
        // the first onHandleIntent and every branch reads SncAccountPrefs.
        SncAccountPrefs.init(this);
        createWakeLock();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Releases the lock in case the service is torn down while it is still held.
        releaseWakeLock();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent" + intent);
        // A null intent is skipped without taking the wake lock; otherwise the lock is held only
        // for the duration of one request, so the device stays awake through network transactions.
        if (intent != null) {
            acquireWakeLock();
            processRequest(intent);
            releaseWakeLock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        Log.v(TAG, "finalize");
        releaseWakeLock();
        super.finalize();
    }

    /**
     * Cellular service counts as up when the radio reports a known network type and a non-empty
     * operator. This is checked before requesting a PIN, whose arrival is later handled as
     * SMS_PIN_RECEIVED.
     */
    private boolean isCellularNetworkUp() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN &&
                !tm.getNetworkOperator().isEmpty());
    }

    private boolean isDataNetworkUp() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // down.
        return (nwInfo != null && nwInfo.isConnected());
    }

    private boolean isDataNetworkRequired(SncActions action) {
        // These actions either only change local state or check connectivity themselves (SSO_AUTH,
        // PIN_EXPIRED, TOKEN_EXPIRED), so they are not rejected up front.
        return (!SncActions.SIM_STATE_CHANGED.equals(action) &&
                !SncActions.RESTORE_SKIPPED.equals(action) &&
                !SncActions.RESTORE_DELETE_UEP.equals(action) &&
                !SncActions.ACCOUNT_DEACTIVATED.equals(action)  &&
                !SncActions.REQ_TIMEOUT.equals(action)  &&
                !SncActions.SSO_AUTH.equals(action) &&
                !SncActions.TOKEN_EXPIRED.equals(action) &&
                !SncActions.PIN_EXPIRED.equals(action));
    }

    private void processRequest(Intent intent) {
        // A missing or absent "snc_action" extra gives null, and the request is then dropped
        // without any notification.
        SncActions action = (SncActions) intent.getSerializableExtra("snc_action");
        // An SSO signup intent overrides whatever action it carries.
        if (SncUtils.isSsoSignup(intent)) {
            action = SncActions.SSO_AUTH;
        }

        if (action != null) {
            if (isDataNetworkRequired(action) && !isDataNetworkUp()) {
                notifyFailure(action, 1001, "DATA_NETWORK_NOT_AVAILABLE");
                return;
            }

            SncAccountPrefs.SncStates state = SncAccountPrefs.getState(this);

            // An expired token is refreshed before any command is chosen. The state is reread
            // because a successful refresh may change it, letting the switch see TOKEN_RECEIVED.
            if (state == SncAccountPrefs.SncStates.TOKEN_EXPIRED) {
                Transaction getToken = new Transaction(this);
                if (!getToken.refreshToken()){
                    notifyFailure(action, 80201, "TOKEN_EXPIRED");
                    return;
                } else {
                    state = SncAccountPrefs.getState(this);
                }
            }
            // notify stays true when the switch picks no command and does not clear it, which ends
            // in the generic failure code 1000. Example: MODIFY_ACCOUNT in state VERIFIED sets no
            // cmd, so a service_unavailable failure is sent.
            boolean notify = true;
            SncCommands cmd = null;
            SncCommands additionalCommand = null;
            Log.i(TAG, "TransactionService  started for  " + action + " state =   " +  state);

            switch (action) {
                case GET_PROVIDERS:
                    // Advances the verification chain from wherever it stands. The state is set to
                    // GETPIN_PENDING when the PIN is requested, so a repeat GET_PROVIDERS while
                    // waiting sends nothing and reports nothing.
                    if (state == SncAccountPrefs.SncStates.NOT_VERIFIED) {
                        if (isCellularNetworkUp()) {
                            cmd = SncCommands.GET_PIN;
                            SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.GETPIN_PENDING);
                        } else {
                            notifyFailure(action, 1002, "CELLULAR_NETWORK_NOT_AVAILABLE");
                            return;
                        }
                    } else if (state == SncAccountPrefs.SncStates.PIN_RECEIVED ||
                            state == SncAccountPrefs.SncStates.VERIFIED) {
                        cmd = SncCommands.VERIFY_DEVICE;
                    } else if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.GET_AVAILABLE_END_POINTS;
                    } else if (state == SncAccountPrefs.SncStates.GETPIN_PENDING) {
                        // PIN request already pending, no failure to report
                        notify = false;
                    }
                    break;
                case SMS_PIN_RECEIVED:
                    // A PIN SMS is accepted only while a PIN request is pending; in any other
                    // state, notify stays true and failure 1000 is reported.
                    if (state == SncAccountPrefs.SncStates.GETPIN_PENDING) {
                        SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.PIN_RECEIVED);
                        cmd = SncCommands.VERIFY_DEVICE;
                    }
                    break;
                case RESTORE_ACCOUNT:
                    if (state == SncAccountPrefs.SncStates.VERIFIED) {
                        cmd = SncCommands.GET_TOKEN;
                    }
                    break;
                case ADD_ACCOUNT:
                    // From VERIFIED, a token is fetched first, and user endpoints are then fetched
                    // as a follow-up that runs only if the token request succeeds.
                    if (state == SncAccountPrefs.SncStates.VERIFIED) {
                        cmd = SncCommands.GET_TOKEN;
                        additionalCommand = SncCommands.GET_USER_END_POINTS;
                    } else if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.ADD_END_POINT;
                    }
                    break;
                case MODIFY_ACCOUNT:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.MODIFY_END_POINT;
                    }
                    break;
                case DELETE_ACCOUNT:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.DELETE_END_POINT;
                    }
                    break;
                case WEB_PORTAL_ACCOUNTS_CHANGED:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.GET_AVAILABLE_END_POINTS;
                        additionalCommand = SncCommands.GET_USER_END_POINTS;
                    }
                    // No failure is reported for this action, even when no token exists and
                    // nothing is sent.
                    notify = false;
                    break;
                case RESTORE_SKIPPED:
                    // Steps back to PIN_RECEIVED, so the next GET_PROVIDERS goes through
                    // VERIFY_DEVICE again.
                    clearProviders();
                    SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.PIN_RECEIVED);
                    notify = false;
                    break;
                case RESTORE_DELETE_UEP:
                    clearAccounts();
                    notify = false;
                    break;
                case ACCOUNT_DEACTIVATED:
                    clearProviders();
                    // Resetting to NOT_VERIFIED means the next GET_PROVIDERS starts over with
                    // GET_PIN.
                    SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.NOT_VERIFIED);
                    notify = false;
                    break;
                case REQ_TIMEOUT:
                    SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.NOT_VERIFIED);
                    notify = false;
                    break;
                case SIM_STATE_CHANGED:
                     // Compares the number stored at first verification with the SIM's current
                     // number.
                     String prefsMdn =  SncAccountPrefs.getPrefsMDN(this);
                     String phoneMdn =  SncUtils.getPhoneMdn(this);

                     // A null phone number is normalised to empty so the emptiness checks below
                     // treat "no SIM" uniformly.
                     if (phoneMdn == null) {
                         phoneMdn = "";
                     }
                     Log.d(TAG, "prefsMdn" + prefsMdn + "phone_mdn" + phoneMdn);
                     if (TextUtils.isEmpty(prefsMdn) || TextUtils.isEmpty(phoneMdn)) {
                         Log.d(TAG, "Either it is first time or without SIM");
                         // The stored number is only recorded when none is stored and the phone
                         // reports one. With no SIM, nothing is changed.
                         if (TextUtils.isEmpty(prefsMdn) && !TextUtils.isEmpty(phoneMdn)) {
                             Log.d(TAG, "First Time Power Up, setting Mdn");
                             SncAccountPrefs.setPrefsMDN(this, phoneMdn);
                         }

                    } else {

                         // PhoneNumberUtils.compare tolerates formatting differences. A genuinely
                         // different number wipes providers, resets verification, stores the new
                         // number and marks the exchange account NOT_RESTORED.
                         if (!PhoneNumberUtils.compare(prefsMdn, phoneMdn)) {
                             Log.d(TAG, "MDN changed, clean up the data data");
                             clearProviders();
                             SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.NOT_VERIFIED);
                             SncAccountPrefs.setPrefsMDN(this,phoneMdn);
                             SncUtils.SetExchangeAccountState(this, "NOT_RESTORED");
                         }
                    }

                     notify = false;
                     break;
                case PIN_EXPIRED:
                    // Only acts when a PIN had been obtained. A new PIN is requested if both
                    // networks are up; otherwise the state falls back to NOT_VERIFIED. Providers
                    // are cleared in either case.
                    if (state == SncAccountPrefs.SncStates.VERIFIED ||
                            state == SncAccountPrefs.SncStates.PIN_RECEIVED) {
                        if (isCellularNetworkUp() && isDataNetworkUp()) {
                            cmd = SncCommands.GET_PIN;
                            SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.GETPIN_PENDING);
                        } else {
                            SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.NOT_VERIFIED);
                        }
                        clearProviders();
                    }
                    notify = false;
                    break;
                case TOKEN_EXPIRED:
                    // The expired state is stored before trying REFRESH_TOKEN. Without a data
                    // network it stays TOKEN_EXPIRED, so the next request's pre-switch refresh
                    // retries.
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED ||
                            state == SncAccountPrefs.SncStates.TOKEN_EXPIRED) {
                        SncAccountPrefs.setState(this,SncAccountPrefs.SncStates.TOKEN_EXPIRED);
                        if (isDataNetworkUp()) {
                            cmd = SncCommands.REFRESH_TOKEN;
                        }
                    }
                    notify = false;
                    break;
                case SSO_AUTH:
                    // Each unverified state advances one step and flags an SSO signup as pending.
                    // VERIFIED or TOKEN_RECEIVED report success at once, while NOT_VERIFIED
                    // without cellular or data reports false and stops.
                    if (state == SncAccountPrefs.SncStates.NOT_VERIFIED) {
                        if (!isCellularNetworkUp() || !isDataNetworkUp()) {
                            SncUtils.notifyDeviceVerifiedStatus(this, false);
                            return;
                        }
                        cmd = SncCommands.GET_PIN;
                        SncAccountPrefs.setState(this, SncAccountPrefs.SncStates.GETPIN_PENDING);
                        SncAccountPrefs.setSsoSignupReqPending(this, true);
                    } else if (state == SncAccountPrefs.SncStates.GETPIN_PENDING) {
                        SncAccountPrefs.setSsoSignupReqPending(this, true);
                    } else if (state == SncAccountPrefs.SncStates.PIN_RECEIVED) {
                        cmd = SncCommands.VERIFY_DEVICE;
                        SncAccountPrefs.setSsoSignupReqPending(this, true);
                    } else if (state == SncAccountPrefs.SncStates.VERIFIED ||
                            state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        SncUtils.notifyDeviceVerifiedStatus(this, true);
                    }
                    notify = false;
                    break;
                case GET_PROFILE:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.GET_PROFILE;
                    }
                    break;
                case UPDATE_PROFILE:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.UPDATE_PROFILE;
                    }
                    break;
                case DELETE_PROFILE:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.DELETE_EXCHANGE_PROFILE;
                    }
                    break;
                case DELETE_PROFILE_V2:
                    if (state == SncAccountPrefs.SncStates.TOKEN_RECEIVED) {
                        cmd = SncCommands.DELETE_EXCHANGE_PROFILE_V2;
                    }
                    break;
                // Unlisted actions leave notify true, so they reach the generic failure at the
                // end.
                default:
                        // Request ignored
                    break;

            }

            if (cmd != null) {
                // The same Transaction is reused for the follow-up with its command swapped. The
                // follow-up's own result is not checked.
                Transaction transaction = new Transaction(this, intent, cmd);
                boolean isSuccess = transaction.processRequest();
                if (additionalCommand != null && isSuccess) {
                    Log.i(TAG, "additionalCommand   " + additionalCommand);
                    transaction.setTransactionCommand(additionalCommand);
                    transaction.processRequest();
                }
                // Once any command has been attempted, no generic failure is sent here, whatever
                // the result.
                notify = false;
            }

            if (notify) {
                String errorMessage = getResources().getString(R.string.service_unavailable);
                notifyFailure(action, 1000, errorMessage);
            }
        }
    }


    private void clearAccounts() {
        // Deletion runs in SncAccountMgrService through startService, so it may finish after this
        // request returns.
        Intent intent = new Intent(this, SncAccountMgrService.class);
        intent.setAction("com.motorola.hux.sncclient.accmgr.DELETE_ALL_ACCOUNTS");
        startService(intent);
    }

    private void clearProviders() {
        // Same hand-off as clearAccounts, with a different action string.
        Intent intent = new Intent(this, SncAccountMgrService.class);
        intent.setAction("com.motorola.hux.sncclient.accmgr.DELETE_ALL_PROVIDERS");
        startService(intent);
    }

    /**
     * Logs the code and message, then forwards them unchanged to SncUtils.notifyFailure.
     */
    private void notifyFailure(SncActions action, int errorCode, String errMsg) {
        Log.d(TAG, "notify #####  Failure  errorCode=  " + errorCode + "  errMsg=  " + errMsg);
        SncUtils.notifyFailure(this, action, errorCode, errMsg);
    }

    /**
     * The lock is created lazily under synchronization, and repeat calls keep the existing lock.
     */
    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            mWakeLock.setReferenceCounted(false);
        }
    }

    private synchronized void acquireWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    /**
     * The isHeld check lets onHandleIntent, onDestroy and finalize all call this in any order
     * without releasing twice.
     */
    private synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

}
