/*
 * Runs one SNC command through CommandExecutor, seeded with the intent's extras, and routes the
 * outcome. processRequest executes once. A successful response goes to handleSuccessResponse,
 * which may store a token or set state and then forwards the result to SncAccountMgrService under
 * the action from getAccMgrFilter. Retryable errors go to retryRequest, and final errors go to
 * notifyFailure, which adjusts verification and 401 retry state before reporting through SncUtils.
 * refreshToken is a separate path that runs REFRESH_TOKEN directly, and every path reads the
 * shared mCommand and mIntent.
 */
package com.motorola.hux.sncclient.services;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.PinInfo;
import com.motorola.hux.sncclient.protocol.SncResponse;
import com.motorola.hux.sncclient.protocol.TokenInfo;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncCheckinStats;
import com.motorola.hux.sncclient.utils.SncCommands;
import com.motorola.hux.sncclient.utils.SncNotificationController;
import com.motorola.hux.sncclient.utils.SncUtils;

import java.util.ArrayList;

import org.apache.http.HttpException;
import org.apache.http.client.HttpResponseException;

/** Transaction - SNC protocol transactions.
 *
 *  A SNC command is executed with the extras of the given intent.
 *  The response is parsed and action taken depending on intent action and
 *  response contents.
 *
 *  A transaction is either successful, requires a retry, or has definitely
 *  failed. On a failure requiring retry, it will be re-attempted for a
 *  certain number of times. In case of success or failure, notifications
 *  are sent to appropriate place.
 *
 */
public class Transaction {
    private static final String TAG = "HuxSncTransaction";

    private Context mCtx;
    private CommandExecutor mCmdExecutor;
    private SncCommands mCommand;
    private Intent mIntent;
    /**
     * Localized generic error text, always paired with code 1000 when no server message is
     * available.
     */
    private String mErrorMessage;

    /**
     * Sets neither an intent nor a command, and loads no extras into the executor; a command must
     * be supplied through setTransactionCommand before processRequest.
     */
    public Transaction(Context ctx) {
        mCtx = ctx;

        mCmdExecutor = new CommandExecutor(mCtx);

        mErrorMessage = ctx.getResources().
            getString(R.string.snc_internal_error);
    }

    public Transaction(Context ctx, Intent intent, SncCommands command) {

        mCtx = ctx;

        mIntent = intent;
        mCommand = command;

        mCmdExecutor = new CommandExecutor(mCtx);

        // Extras are loaded once, before any executeCommand call, so the first attempt and every
        // retry send the same request data.
        mCmdExecutor.setExtrasInfoFromIntent(mIntent);

        mErrorMessage = ctx.getResources().
            getString(R.string.snc_internal_error);
    }

    /**
     * Returns true only when the first attempt or one of its retries succeeded; every failure
     * branch ends in notifyFailure, either directly or inside retryRequest.
     */
    public boolean processRequest( ) {
        boolean isSuccess = false;

        try {
            // Execute the command
            ArrayList<? extends SncResponse> response =
                mCmdExecutor.executeCommand(mCommand);

            // A null result gets no retry and is reported as internal error 1000.
            if (response != null) {
                if (isResponseSuccess(response)) {

                    handleSuccessResponse(response);
                    isSuccess = true;

                } else if (canRetry(response)) {
                    // Up to two more executions, so a retryable error leads to at most three
                    // attempts in total.
                    isSuccess = retryRequest(2);
                } else {
                    // Only the first element carries the error code and message, so the list must
                    // be non-empty.
                    int errCode = response.get(0).mErrorCode;
                    String msg = response.get(0).mErrorMessage;

                    notifyFailure(errCode, msg);

                    SncCheckinStats mSncCheckinStats =
                            SncCheckinStats.getInstance(mCtx);
                    mSncCheckinStats.logError(null, Integer.toString(errCode),
                            mCommand.toString(), msg, false);
                }
            } else {
                notifyFailure(1000, mErrorMessage);
            }
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "IllegalArgumentException :  " + e);
            notifyFailure(1000, mErrorMessage);
        } catch (HttpException e) {
            // A transport-level HttpException gets a single extra attempt, fewer than server-side
            // errors get.
            isSuccess = retryRequest(1);
        } catch (HttpResponseException e) {
            int errorCode = e.getStatusCode();
            // For example, a 401 on GET_TOKEN is retried twice, while a 401 on ADD_END_POINT goes
            // straight to notifyFailure, which calls handle401Error.
            if (errorCode == 500
                    || (errorCode == 401
                    && mCommand == SncCommands.GET_TOKEN)) {
                // Retry for 500 error and for 401 error on GET_TOKEN.
                isSuccess = retryRequest(2);
            } else {
                notifyFailure(errorCode, mErrorMessage);
            }
        }

        return isSuccess;
    }

    /**
     * Does not use mCommand, handleSuccessResponse or notifyFailure. Returns true only when the
     * response succeeded and saveToken stored a non-empty token.
     */
    public boolean refreshToken() {
        try {
            // Execute the REFRESH_TOKEN command, to renew the token and
            // the expiry time.
            ArrayList<? extends SncResponse> response =
                mCmdExecutor.executeCommand(SncCommands.REFRESH_TOKEN);

            if (response != null && isResponseSuccess(response)) {
                if (saveToken(response)) {
                    // The accounts log in with the token: store the new one, as a
                    // REFRESH_TOKEN command does.
                    Intent intent = new Intent(mCtx, SncAccountMgrService.class);
                    intent.setAction("com.motorola.hux.sncclient.accmgr.UPDATE_TOKEN");
                    mCtx.startService(intent);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        // Update the state to TOKEN_EXPIRED on any failure.
        SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.TOKEN_EXPIRED);
        return false;
    }

    public void setTransactionCommand(SncCommands command) {
        mCommand = command;
    }

    /**
     * Success is decided only by the first element's mIsError flag, so an empty list throws
     * IndexOutOfBoundsException.
     */
    private boolean isResponseSuccess(ArrayList<? extends SncResponse> sncResponse) {
        return !sncResponse.get(0).mIsError;
    }

    /**
     * Only the listed codes count as transient; any other error code is final and is reported
     * without a retry.
     */
    private boolean canRetry(ArrayList<? extends SncResponse> sncResponse) {
        boolean retry = false;
        // If retry is possible then set retry = true
        switch(sncResponse.get(0).mErrorCode) {
            case 503:
            case 80002:
            case 80101:
            case 80104:
            case 80201:
            case 80305:
            case 80309:
            case 80312:
            case 80315:
            case 80316:
            case 80317:
                retry = true;
                break;
            default:
                break;
        }

        return retry;
    }

    /**
     * Runs the command up to retryCount times and stops at the first success. With retryCount 2, a
     * failed attempt leaves the count at 1 and the loop runs again; a second failure leaves 0 and
     * the loop ends.
     */
    private boolean retryRequest(int retryCount) {

        Log.i(TAG, "retry snc cmd" + mCommand + " for " +
                  retryCount + " times");

        boolean isError = true;
        // Stays 1000 unless an attempt threw HttpResponseException, whose status then replaces it.
        int errCode = 1000;
        ArrayList<? extends SncResponse> sncResponse = null;

        do {
            try {
                sncResponse = mCmdExecutor.executeCommand(mCommand);
                if (sncResponse != null && isResponseSuccess(sncResponse)) {
                    isError = false;
                }
            } catch (HttpResponseException e) {
                errCode = e.getStatusCode();
            } catch (Exception e) {
            }
            // The count drops after every attempt, whatever the outcome, so retryCount 1 means
            // exactly one execution.
            retryCount--;
        } while(isError && (retryCount >= 1));

        if (!isError) {
            handleSuccessResponse(sncResponse);
        } else if (sncResponse != null) {
            errCode = sncResponse.get(0).mErrorCode;
            String msg = sncResponse.get(0).mErrorMessage;
            notifyFailure(errCode, msg);
        }
        else {
            notifyFailure(errCode, mErrorMessage);
        }
        return !isError;
    }

    /**
     * Accepts only a TokenInfo first element with a non-empty token; otherwise it returns false
     * and changes nothing.
     */
    private boolean saveToken(ArrayList<? extends SncResponse> response) {
        boolean process_complete = false;
        SncResponse res = response.get(0);
        // save token to AccountPrefs as the casting was successful
        if (res instanceof TokenInfo) {
            String token = ((TokenInfo)res).mToken;
            if (token != null && !token.isEmpty()) {
                SncAccountPrefs.setToken(mCtx, token);
                // Successfully received the token.
                SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.TOKEN_RECEIVED);
                SncNotificationController.getInstance(mCtx)
                    .cancelSncAuthErrorNotification();
                // Clear 401 retry status after token was
                // successfully received :
                SncAccountPrefs
                    .set401RetryStatus(mCtx, SncAccountPrefs.SncRetryStatus.NO_OP);

                SncUtils.cancelAlarm(mCtx, "com.motorola.hux.sncclient.PIN_EXPIRIED");
                // set the token expiry date
                String expiryDate = ((TokenInfo)res).mExpiryDate;
                // The expiry is stored before addTokenExpiryAlarm is called.
                SncAccountPrefs.setTokenExpiry(mCtx, expiryDate);
                SncUtils.addTokenExpiryAlarm(mCtx);
                process_complete = true;
            }
        }
        return process_complete;
    }

    /**
     * Applies per-command side effects, then, unless sendResponse was cleared, forwards the result
     * to the account manager service.
     */
    private void handleSuccessResponse(ArrayList<? extends SncResponse> response) {
        boolean sendResponse = true;

        if (mCommand.equals(SncCommands.GET_PIN)) {
            if (SncUtils.isConfiguredForTest(mCtx) &&
                response.get(0) instanceof PinInfo) {
                // Only in test configuration is the PIN texted to the device's own number, behind
                // a fixed prefix.
                String msg = "VZWPIN:" + ((PinInfo)response.get(0)).mPin;
                SncUtils.sendSMS(mCtx, SncUtils.getLocalPhoneNumber(mCtx), msg);
            }
            // Nothing is reported yet: the providers come once the PIN SMS has verified the
            // device (SMS_PIN_RECEIVED, reported as GET_PROVIDERS).
            sendResponse = false;
        } else if (mCommand.equals(SncCommands.VERIFY_DEVICE)) {
            SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.VERIFIED);
            // A pending SSO signup request is answered once with a verified status and then
            // cleared.
            if (SncAccountPrefs.getSsoSignupReqPending(mCtx)) {
                SncUtils.notifyDeviceVerifiedStatus(mCtx,true);
                SncAccountPrefs.setSsoSignupReqPending(mCtx,false);
            }
        } else if (mCommand.equals(SncCommands.GET_TOKEN)) {

            if (saveToken(response)) {
                // For add_account snc action, no response is sent
                // from here.
                SncActions action =
                    (SncActions)mIntent.getSerializableExtra("snc_action");
                if (action == SncActions.ADD_ACCOUNT) {
                    sendResponse = false;
                }

                // On successful GET_TOKEN, start TransactionService
                // with GET_PROFILE action
                Intent intent = new Intent(mCtx, TransactionService.class);
                intent.putExtra("snc_action", SncActions.GET_PROFILE);
                mCtx.startService(intent);
                // Clearing the list means the forwarded intent carries no snc_response extra,
                // since the token is already in the preferences.
                response = null;

            } else {
                // When the token is not saved, the failure is reported with code 1000 and the
                // response list is still forwarded below.
                sendResponse = true;
                notifyFailure(1000, mErrorMessage);
            }

        } else if (mCommand.equals(SncCommands.REFRESH_TOKEN)) {
            if (saveToken(response)) {
                response = null;
            } else {
                sendResponse = true;
                notifyFailure(1000, mErrorMessage);
            }
        }

        if (sendResponse) {
            SncActions action = (SncActions)
                mIntent.getSerializableExtra("snc_action");
            Intent intent = new Intent(mCtx, SncAccountMgrService.class);
            intent.setAction(getAccMgrFilter());
            // Can be null here after a successful GET_TOKEN or REFRESH_TOKEN.
            if (response != null) {
                intent.putParcelableArrayListExtra("snc_response",
                                                   response);
            }
            // SMS_PIN_RECEIVED is reported as GET_PROVIDERS. WEB_PORTAL_ACCOUNTS_CHANGED gets the
            // accmgr_notifications flag and no snc_action. TOKEN_EXPIRED is sent with no
            // snc_action, and any other action is passed on unchanged.
            if (action == SncActions.SMS_PIN_RECEIVED) {
                intent.putExtra("snc_action", SncActions.GET_PROVIDERS);
            } else if (action == SncActions.WEB_PORTAL_ACCOUNTS_CHANGED) {
                intent.putExtra("accmgr_notifications", true);
            } else if (action != SncActions.TOKEN_EXPIRED) {
                intent.putExtra("snc_action", action);
            }
            mCtx.startService(intent);
        }
    }

    /**
     * Maps mCommand to the account manager's intent action, and commands not listed get an empty
     * string. For example, GET_USER_END_POINTS becomes ADD_ACCOUNT when the intent's action is
     * ADD_ACCOUNT, and UPDATE_ACCOUNTS otherwise.
     */
    private String getAccMgrFilter() {

        String filter = "";
        switch(mCommand) {
            case VERIFY_DEVICE:
                filter =
                    "com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS_ACCOUNTS";
                break;
            case GET_TOKEN:
                filter =
                    "com.motorola.hux.sncclient.accmgr.UPDATE_SETUP_ACCOUNTS";
                break;
            case GET_AVAILABLE_END_POINTS:
                filter =
                    "com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS";
                break;
            case GET_USER_END_POINTS: {
                SncActions action = (SncActions)
                    mIntent.getSerializableExtra("snc_action");
                if (action == SncActions.ADD_ACCOUNT)
                    filter = "com.motorola.hux.sncclient.accmgr.ADD_ACCOUNT";
                else
                    filter =
                        "com.motorola.hux.sncclient.accmgr.UPDATE_ACCOUNTS";
                break;
            }
            case ADD_END_POINT:
                filter = "com.motorola.hux.sncclient.accmgr.ADD_ACCOUNT";
                break;
            case DELETE_END_POINT:
                filter =
                    "com.motorola.hux.sncclient.accmgr.UPDATE_ACCOUNTS";
                break;
            case MODIFY_END_POINT:
                filter = "com.motorola.hux.sncclient.accmgr.MODIFY_ACCOUNT";
                break;
            case REFRESH_TOKEN:
                filter = "com.motorola.hux.sncclient.accmgr.UPDATE_TOKEN";
                break;
            case GET_PROFILE:
                filter = "com.motorola.hux.sncclient.accmgr.GET_PROFILE";
                break;
            default:
                break;
        }

        return filter;
    }

    /**
     * Works in three layers: command-specific verification state, code-specific handling, and then
     * the SncUtils report, which happens on every call.
     */
    private void notifyFailure(int errCode, String message) {

        SncActions action = (SncActions)
            mIntent.getSerializableExtra("snc_action");

        Log.d(TAG, "notifyFailure  errorCode=  " + errCode +
                   "  errMsg=  " + message + " action " + action);
        if ((mCommand.equals(SncCommands.GET_PIN))) {
            SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.NOT_VERIFIED);
            if (SncAccountPrefs.getSsoSignupReqPending(mCtx)) {
                SncUtils.notifyDeviceVerifiedStatus(mCtx,false);
                SncAccountPrefs.setSsoSignupReqPending(mCtx, false);
            }
        } else if (mCommand.equals(SncCommands.VERIFY_DEVICE)) {
            if (SncAccountPrefs.getSsoSignupReqPending(mCtx)) {
                SncUtils.notifyDeviceVerifiedStatus(mCtx,false);
                SncAccountPrefs.setSsoSignupReqPending(mCtx, false);
            }
            // A failed VERIFY_DEVICE also asks the account manager to delete all providers.
            SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.NOT_VERIFIED);
            Intent intent = new Intent(mCtx, SncAccountMgrService.class);
            intent.setAction("com.motorola.hux.sncclient.accmgr.DELETE_ALL_PROVIDERS");
            mCtx.startService(intent);
        }
        // Code 80102 marks the device not verified, whatever the command.
        if (errCode == 80102) {
            SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.NOT_VERIFIED);
        } else if (errCode == 401) {
            // A 401 may advance the retry status and is logged to check-in stats here.
            handle401Error();
            SncCheckinStats mSncCheckinStats =
                    SncCheckinStats.getInstance(mCtx);
            mSncCheckinStats.logError(null, Integer.toString(errCode),
                    mCommand.toString(), message, false);
        }
        // Uses the same SMS_PIN_RECEIVED to GET_PROVIDERS mapping as the success path.
        SncActions tmpAction = (action == SncActions.SMS_PIN_RECEIVED)
            ? SncActions.GET_PROVIDERS : action;
        SncUtils.notifyFailure(mCtx, tmpAction, errCode, message);
    }

    /**
     * Only GET_TOKEN and the three endpoint-changing commands, plus GET_USER_END_POINTS during
     * ADD_ACCOUNT, advance the retry status. A 401 on any other command leaves the status
     * unchanged.
     */
    private void handle401Error() {
        Log.d(TAG, "handle401Error, mCommand =" + mCommand);
        switch (mCommand) {
            case GET_TOKEN:
            case ADD_END_POINT:
            case DELETE_END_POINT:
            case MODIFY_END_POINT:
                setRetryStatus();
                break;
            case GET_USER_END_POINTS:
                SncActions action = (SncActions)
                        mIntent.getSerializableExtra("snc_action");
                if (action == SncActions.ADD_ACCOUNT) {
                    setRetryStatus();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The status steps from NO_OP to RETRY_ALLOWED to RETRY_NOT_ALLOWED, and RETRY_NOT_ALLOWED
     * stays put. For example, the first 401 after a token save gives RETRY_ALLOWED and the second
     * gives RETRY_NOT_ALLOWED.
     */
    private void setRetryStatus() {
        if (SncAccountPrefs.get401RetryStatus(mCtx) ==
                SncAccountPrefs.SncRetryStatus.NO_OP) {
                SncAccountPrefs.set401RetryStatus(mCtx,
                        SncAccountPrefs.SncRetryStatus.RETRY_ALLOWED);
        } else if (SncAccountPrefs.get401RetryStatus(mCtx) ==
                SncAccountPrefs.SncRetryStatus.RETRY_ALLOWED) {
                SncAccountPrefs.set401RetryStatus(mCtx,
                        SncAccountPrefs.SncRetryStatus.RETRY_NOT_ALLOWED);
        }
        // Runs on every call, whatever the retry status was, marking the device not verified and
        // the exchange account NOT_RESTORED.
        SncAccountPrefs.setState(mCtx, SncAccountPrefs.SncStates.NOT_VERIFIED);
        SncUtils.SetExchangeAccountState(mCtx, "NOT_RESTORED");
    }
}
