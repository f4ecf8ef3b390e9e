/*
 * Creates or deletes mail accounts on request, driven by intent extras sent to this started
 * service. onStartCommand dispatches on the action. Account creation validates the extras and
 * fills the account and host records held by the SetupData singleton. For EAS accounts it may
 * check server policies on a background serial task, then commits the account and registers it
 * through MailService, whose callback finishes the save. Deletion matches the requested addresses
 * against stored accounts in a background task. Every outcome is posted to mHandler, whose
 * handleMessage broadcasts a result intent, reports a status through EdmErrorCode and may stop the
 * service; SetupData's auto-setup flag allows only one creation at a time.
 */
package com.motorola.email.service;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.email.Controller;
import com.android.email.NotificationController;
import com.android.email.Preferences;
import com.android.email.SecurityPolicy;
import com.android.email.activity.setup.AccountSettingsUtils;
import com.android.email.activity.setup.SetupData;
import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.email.service.MailService;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.app.epm.EdmErrorCode;
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.activity.setup.MessagePreviewSettings;
import com.motorola.email.utils.ResourceManager;
import com.motorola.emailcommon.AutoEmailAccountUtils;
import com.motorola.emailcommon.SimpleEncryptUtil;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Policy;
import com.motorola.emailcommon.utility.Utility;
import com.motorola.motoemail.Email;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 
 * Class to auto-create or delete accounts. It listen for intents and populates SetupData fields before an account is 
 * created.
 *
 */
public class AutoEmailAccountManager extends Service implements Handler.Callback {
    /* Message sent back using intents when the account configuration finishes */
    public final static int MSG_ACCOUNT_CREATED_SUCCESS = 0;
    /**
     * These values go out as the "result" extra of the FINISHED broadcast. MSG_ACCOUNT_DELETE
     * instead selects the DELETE_FINISHED broadcast. MSG_ACCOUNT_FAILED_ALREADY_ADDING is the only
     * failure that leaves SetupData's auto-setup flag set.
     */
    public final static int MSG_ACCOUNT_DUPLICATED_ACCOUNT = 1;
    public final static int MSG_ACCOUNT_PARAMETERS_ISSUE = 2;
    public final static int MSG_ACCOUNT_FAILED = 3;
    public final static int MSG_ACCOUNT_DELETE = 4;
    public final static int MSG_ACCOUNT_FAILED_ALREADY_ADDING = 5;
    public final static int MSG_ACCOUNT_WRONG_USER_PWD = 6;

    private static final String LOG_TAG = "Email_AEAManager";

    /* YAHOO specific SERVERS */
    private static final String YAHOO_TOKEN_SERVER_IN = "moto-android.imap.mail.yahoo.com";
    /**
     * In upgrade mode, an address that exactly equals one of the token server hosts is replaced by
     * the android server host for the same direction.
     */
    private static final String YAHOO_TOKEN_SERVER_OUT = "moto-android.smtp.mail.yahoo.com";
    private static final String YAHOO_ANDROID_SERVER_IN = "android.imap.mail.yahoo.com";
    private static final String YAHOO_ANDROID_SERVER_OUT = "android.smtp.mail.yahoo.com"; 

    /* Arrays Indexes for Auth parameters */
    private static final int INCOMING = 0;
    /**
     * Selects whether setAuthParameters reads the in_ or the out_ extras, and whether it fills the
     * receive or the send HostAuth.
     */
    private static final int OUTGOING = 1;

    /**
     * Internal message that never reaches a requester. getAccountPolicies posts it, carrying the
     * start intent, once the policy check passes, and handleMessage then calls
     * finishAndCommitAccount. Its value stays clear of the result codes 0 to 6.
     */
    private static final int MSG_ACCOUNT_POLICIES_CHECKED = 100;

    /**
     * The different server types and server sub-types that this app knows how to handle
     */
    private static final int STORE_SCHEME_IMAP = 0;
    /**
     * Values that createAccount stores in mServerType when the server_type extra is "imap", "pop3"
     * or "eas".
     */
    private static final int STORE_SCHEME_POP3 = 1;
    private static final int STORE_SCHEME_EAS = 2;

    /**
     * Cleared when a start intent carries requester equal to 1. While it is true, sendEDMStatus
     * reports each result code.
     */
    private boolean mEdmRequester = true;

    /**
     * Set by createAccount before any other step reads it. It picks the branches in
     * setAuthParameters, getPop3ImapServerType, populateSetupData and finishAndCommitAccount.
     */
    private int mServerType;

    /**
     * Assigned at the very start of createAccount, so a failure for missing parameters still
     * echoes whatever was received, possibly null, in the "email" extra.
     */
    private String mEmail;
    /**
     * Holds the addresses from the last delete request and is echoed back as "email_array" in the
     * DELETE_FINISHED broadcast.
     */
    private String[] mEraseList;

    /**
     * Built on the thread that creates the service, so handleMessage runs there. Background
     * runnables report back by posting messages to it.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Default poll interval in minutes, replaced in populateSetupData by ResourceManager's value
     * when an instance is available.
     */
    private int mDefaultAccountCheckInterval = 15; //15 min default

    /**
     * Passed to MailService.setupAccountManagerAccount as the last stage of creation. A successful
     * result goes on to optionsComplete, which saves and reports success; a cancel, I/O or
     * authenticator exception falls through to MSG_ACCOUNT_FAILED.
     */
    AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle;
                // getResult throws the caught exceptions when the add did not complete.
                bundle = future.getResult();

                bundle.keySet();

                // The early return keeps the failure message below from also being sent after a
                // success.
                optionsComplete();

                return;
            } catch (OperationCanceledException e) {
                Log.e(LOG_TAG, "addAccount was canceled");
            } catch (IOException e) {
                Log.e(LOG_TAG, "addAccount failed: " + e);
            } catch (AuthenticatorException e) {
                Log.e(LOG_TAG, "addAccount failed: " + e);
            }

            mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED);
        }
    };

    /**
     * Send the completion message back to requester app using the proper EDMSDK of use brodcasting of intents for non EDM
     */
    @Override
    public boolean handleMessage(Message msg) {
        Intent res;

        // The policy-check message carries the original intent as obj, so the commit step can
        // still read the aes_* extras.
        if (msg.what == MSG_ACCOUNT_POLICIES_CHECKED) {
            finishAndCommitAccount((Intent) msg.obj);
        } else {
            // Deletion gets its own broadcast with the requested addresses. Every other code goes
            // out as a FINISHED broadcast with the result and the address.
            if (msg.what == MSG_ACCOUNT_DELETE) {
                res = new Intent("com.motorola.email.AutoEmailAccountManager.DELETE_FINISHED");
                res.putExtra("email_array", mEraseList);
            } else {
                res = new Intent("com.motorola.email.AutoEmailAccountManager.FINISHED");
                res.putExtra("result", msg.what);
                res.putExtra("email", mEmail);
            }

            // Failures report -4001, a duplicate reports -4000 and success reports 0. A delete
            // reports -4003 when no id array came back and 0 otherwise.
            switch (msg.what) {
                case MSG_ACCOUNT_FAILED_ALREADY_ADDING:
                    Log.e(LOG_TAG, "Error adding account: " + (String) msg.obj);
                    sendEDMStatus(-4001);
                    break;
                case MSG_ACCOUNT_WRONG_USER_PWD:
                    Log.e(LOG_TAG, "Wrong user/password when adding account: " + (String) msg.obj);
                    sendEDMStatus(-4001);
                    break;
                case MSG_ACCOUNT_PARAMETERS_ISSUE:
                    Log.e(LOG_TAG, "Error adding account: " + (String) msg.obj);
                    sendEDMStatus(-4001);
                    break;
                case MSG_ACCOUNT_FAILED:
                    sendEDMStatus(-4001);
                    break;
                case MSG_ACCOUNT_DUPLICATED_ACCOUNT:
                    sendEDMStatus(-4000);
                    break;
                case MSG_ACCOUNT_CREATED_SUCCESS:
                    // obj is the new account id boxed by saveAccountAndFinish.
                    Long accId = (Long)msg.obj;
                    Log.i(LOG_TAG, "Account successfully added! id=" + accId);

                    res.putExtra("acc_id", accId);
                    sendEDMStatus(0);
                    break;
                case MSG_ACCOUNT_DELETE:
                    // obj is null when no addresses were supplied or none matched a stored
                    // account, so the "deleted_ids" extra is then null as well.
                    Long accts[] = (Long[])msg.obj;
                    res.putExtra("deleted_ids", accts);

                    if (accts == null) {
                        sendEDMStatus(-4003);
                    } else {
                        sendEDMStatus(0);
                    }
                    break;
                default:
                    Log.w(LOG_TAG, "Should not get here");
                    break;
            }

            // Sent for every message handled here; only MSG_ACCOUNT_POLICIES_CHECKED skips it.
            sendBroadcast(res);

            // A rejected duplicate start must not release the flag, because another creation still
            // owns it. A delete never took the flag.
            if (msg.what != MSG_ACCOUNT_FAILED_ALREADY_ADDING && msg.what != MSG_ACCOUNT_DELETE) {
                //Reset EAS AutoSetup
                SetupData.setAutoSetup(false);
            }

            // If a creation is still running, for example after a delete or an already-adding
            // reply, the service keeps running so that creation can report.
            if (!SetupData.isAutoSetup()) {
                stopSelf();
            }
        }

        return true;
    }

    /**
     * Does nothing when the requester asked not to use this channel. NoClassDefFoundError is
     * caught so the service keeps working when EdmErrorCode is absent at runtime.
     */
    private void sendEDMStatus(int result) {
        if (mEdmRequester) {
            try {
                EdmErrorCode edmErrorCode = new EdmErrorCode(this);
                edmErrorCode.returnEdmStatus(result, null);
            } catch (NoClassDefFoundError e){
                Log.e(LOG_TAG, "EdmErrorCode not found, ignoring.");
            }
        } 
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = START_STICKY;

        if (Email.DEBUG) {
            Log.d(LOG_TAG, "onStartCommand");
        }

        if (intent == null) {
            // A null intent arrives when the system restarts this sticky service after its process
            // died. With no request to serve, it stops and asks not to be restarted.
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Any other value, or a missing extra, leaves the current setting unchanged.
        if (intent.getIntExtra("requester", -1) == 1) {
            mEdmRequester = false;
        }

        /* Set displaying settings common to all accounts */
        if (intent.getBooleanExtra("email_settings", false)) {
            // Display settings are applied before the action dispatch, so they take effect even
            // when the action is unknown or the account request later fails.
            setEmailCommonSettings(intent);
        }

        // Only these two actions do work. Any other action produces a parameters-issue broadcast
        // and a non-sticky return.
        if ("com.motorola.email.AUTO_CREATE_ACCOUNT".equals(intent.getAction())) {
            createAccount(intent);
        } else if ("com.motorola.email.DELETE_ACCOUNT".equals(intent.getAction())) {
            deleteAccount(intent);
        } else {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "No parameters suplied for the service.");
            ret = START_NOT_STICKY;
        }

        return ret;
    }

    /**
     * Set Messaging Settings for common displaying Email settings
     */
    private void setEmailCommonSettings(Intent intent) {
        MotorolaPreferences motEmailPrefs = MotorolaPreferences.getPreferences(this);
        Preferences.getPreferences(this);

        // Defaults to 3 preview lines when the extra is absent.
        int num = intent.getIntExtra("settings_adj_line", 3);
        motEmailPrefs.setNumberOfLines(num);

        try{
            // Expects "availability;rightToLeft;leftToRight". A missing extra or fewer than three
            // fields throws, and the exception is caught and logged, but fields set before the
            // throw remain. For example, "true;x" applies availability and right-to-left before it
            // fails.
            String gestArr[] = intent.getStringExtra("settings_gestures").split(";");
            boolean avail = Boolean.parseBoolean(gestArr[0]);
            motEmailPrefs.setGesturesAvailability(avail);
            motEmailPrefs.setGesturesRightToLeft(gestArr[1]);
            motEmailPrefs.setGesturesLeftToRight(gestArr[2]);
        } catch (Exception e) {
            Log.w(LOG_TAG, "error parsing gestures settings");
        }

        // Marks the preview cache stale so it is rebuilt with the new line count.
        MessagePreviewSettings.setMessagePreviewIsStale(true);
    }

    /**
     * Interpret and store received intent data in the SetupData singleton
     * 
     */
    private void createAccount(Intent intent) {
        //Mandatory fields
        mEmail = intent.getStringExtra("email");
        String userName = intent.getStringExtra("user_name");
        String prettyName = intent.getStringExtra("pretty_name");
        // The default of 3 is handed to SimpleEncryptUtil.decryptBasedOnPolicy in setLogin for
        // both servers.
        int passEncoding = intent.getIntExtra("pass_encrypted", 3);
        String serverType = intent.getStringExtra("server_type");

        // pretty_name is optional; it falls back to the address further down.
        if (TextUtils.isEmpty(mEmail) || TextUtils.isEmpty(userName) || TextUtils.isEmpty(serverType)) {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Missing email, username or server type parameters.");
            return;
        }

        //Type of server to connect to
        if ("imap".equals(serverType)) {
            mServerType = STORE_SCHEME_IMAP;
        } else if ("pop3".equals(serverType)) {
            mServerType = STORE_SCHEME_POP3;
        } else if ("eas".equals(serverType)) {
            mServerType = STORE_SCHEME_EAS;
        } else {
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Wrong server type.");
            return;
        }

        // The flag acts as a single-creation lock. SetupData.init replaces the shared account, so
        // a second request must not run while one is in progress.
        if (SetupData.isAutoSetup()) {
            sendHandlerMessage(MSG_ACCOUNT_FAILED_ALREADY_ADDING, "account already being added, please wait!");
            return;
        } else {
            //Init the setupData and initiates it with an empty account
            SetupData.init(4);

            //Block configuration of two simultaneous account during the adding flow
            SetupData.setAutoSetup(true);
        }

        // Every later step, from the auth records through the policy check to the commit, works on
        // this same shared account object.
        Account acct = SetupData.getAccount();
        acct.setSenderName(userName);
        acct.setEmailAddress(mEmail);

        if (prettyName == null) {
            prettyName = mEmail;
        }

        acct.setDisplayName(prettyName);

        //Authentication data for incoming server -- configured for all accounts
        if (!setAuthParameters(INCOMING, intent, passEncoding)) {
            // The lock is already held at this point. handleMessage releases it when it processes
            // this parameters-issue message.
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Missing or wrong incoming login or password parameters.");
            return;
        }

        //Authentication data for outgoing server -- different for EAS accounts as they receive the same data
        if ((mServerType != STORE_SCHEME_EAS) && (!setAuthParameters(OUTGOING, intent, passEncoding))) {
            // For EAS the incoming call has already filled both the receive and the send records,
            // so no out_ extras are required.
            sendHandlerMessage(MSG_ACCOUNT_PARAMETERS_ISSUE, "Missing or wrong outgoing login or password parameters.");
            return;
        } 

        populateSetupData(intent);

        // In upgrade mode EAS accounts skip the server policy check and are committed at once.
        boolean isUpgrade = intent.getBooleanExtra("upgrademode", false);

        // The policy check runs in the background and continues through
        // MSG_ACCOUNT_POLICIES_CHECKED. The other paths commit directly on this thread.
        if (mServerType == STORE_SCHEME_EAS && !isUpgrade) {
            getAccountPolicies(intent);
        } else {
            finishAndCommitAccount(intent);
        }
    }

    /**
     * Configures a HostAuth
     * 
     */
    private boolean setAuthParameters(int serverType, Intent intent, int passEncrType) {
        // Returns false for a bad direction, an empty login, password or address, an unknown
        // security type, or an unmapped upgrade auth type. Otherwise it fills the HostAuth and
        // returns true.
        boolean ret = false;
        String login;
        String password;
        String serverAddress;
        int serverPort;
        int securityType;
        int authType;

        Account acct = SetupData.getAccount();
        HostAuth hostAuth = null;

        switch (serverType) {
            case INCOMING:
                hostAuth = acct.getOrCreateHostAuthRecv(this);
                login = intent.getStringExtra("in_login");
                password = intent.getStringExtra("in_password");
                serverAddress = intent.getStringExtra("in_server_address");
                // A missing port stays -1 and is stored as given.
                serverPort = intent.getIntExtra("in_server_port", -1);
                // A missing security extra stays -1 and reaches the default case below, which
                // returns false, so the caller must always send this extra.
                securityType = intent.getIntExtra("in_security", -1);
                // Used only by the IMAP/POP3 upgrade branch; EAS records never get an auth method
                // set here.
                authType = intent.getIntExtra("in_auth_type", 1);
                break;
            case OUTGOING:
                hostAuth = acct.getOrCreateHostAuthSend(this);
                login = intent.getStringExtra("out_login");
                password = intent.getStringExtra("out_password");
                serverAddress = intent.getStringExtra("out_server_address");
                serverPort = intent.getIntExtra("out_server_port", -1);
                securityType = intent.getIntExtra("out_security", -1);
                authType = intent.getIntExtra("out_auth_type", 1);

                break;
            default:
                /* Calling function is wrong */
                Log.e(LOG_TAG, "setAuthParameters wrong server type = " + serverType);
                return ret;
        }

        //is the data valid?
        if ((!TextUtils.isEmpty(login)) && (!TextUtils.isEmpty(password)) && (!TextUtils.isEmpty(serverAddress))) {
            // ret is set before the security and auth checks, which return false directly on
            // failure.
            ret = true;

            boolean upgradeMode = intent.getBooleanExtra("upgrademode", false);
            boolean yahooDomain = false;

            int flags = 0;

            switch (securityType) {
                case 0:
                    flags |= 0;
                    break;
                case 1:
                    //SSL/TLS
                    flags |= 0x1;
                    break;
                case 2:
                    //SSL/TLS, accepting all certificates
                    flags |= 0x9;
                    break;
                case 3:
                    //STARTTLS
                    flags |= 0x2;
                    break;
                case 4:
                    //STARTTLS, accepting all certificates
                    flags |= 0xa;
                    break;
                default:
                    Log.e(LOG_TAG, "setAuthParameters wrong security type = " + securityType);
                    return false;
            }

            if (upgradeMode) {
                //Yahoo token servers are replaced by the Yahoo Android servers in upgrade mode
                yahooDomain = checkYahooServerInUpgrade(serverType, serverAddress);

                Log.i(LOG_TAG, "Upgrade mode on, yahoo " + yahooDomain + " | security=" + securityType);
            }

            switch (mServerType){
                case STORE_SCHEME_IMAP:
                case STORE_SCHEME_POP3:
                    if (upgradeMode) {
                        // Clearing both values makes setLogin store null credentials for this
                        // outgoing record.
                        if ((authType == 0) &&  (serverType == OUTGOING)) {
                            /*
                             * Auth type 0 on the outgoing server sends no login data
                             */
                            login = null;
                            password = null;
                        }

                        //Map the received auth type to the HostAuth authentication method
                        authType = getAuthModeInUpgrade(authType, mServerType, serverType);
                        // -1 means getAuthModeInUpgrade found no mapping for the received type.
                        if (authType == -1) {
                            return false;
                        }

                        //No security received in upgrade mode
                        if (securityType == 0) {
                            // In upgrade mode, security 0 gains bits 0x3, so the stored flags
                            // differ from a normal setup, where 0 leaves flags at 0.
                            flags |= 0x3;
                        }
                    }

                    // Outgoing records always use "smtp". Incoming records use "imap" or "pop3"
                    // according to mServerType.
                    String pop3ImapServerType = getPop3ImapServerType(serverType);

                    if (yahooDomain) {
                        // Only reached in upgrade mode, since yahooDomain stays false otherwise.
                        serverAddress = getYahooServerAddressInUpgrade(serverAddress, serverType);
                    }

                    hostAuth.setConnection(pop3ImapServerType, serverAddress, serverPort, flags);
                    hostAuth.setAuthenticationMethod(authType);
                    setLogin(hostAuth, login, password, passEncrType);
                    break;
                case STORE_SCHEME_EAS:
                    // Both records get the same login, address, port and flags, and the "eas"
                    // protocol, whichever direction was requested.
                    HostAuth hostAuthRecv = acct.getOrCreateHostAuthRecv(this);
                    setLogin(hostAuthRecv, login, password, passEncrType);
                    hostAuthRecv.setConnection("eas", serverAddress, serverPort, flags);

                    HostAuth hostAuthSend = acct.getOrCreateHostAuthSend(this);
                    setLogin(hostAuthSend, login, password, passEncrType);
                    hostAuthSend.setConnection("eas", serverAddress, serverPort, flags);
                    break;
                default:
                    break;
            }

            // Logs the record chosen at the top of the method for this direction.
            printAuthDebugInfo(hostAuth);
        }

        return ret;
    }

    private void printAuthDebugInfo(HostAuth hostA) {
        Log.i(LOG_TAG, "add account: protocol=" + hostA.mProtocol + " | port=" + hostA.mPort + " | login=" +
                hostA.mLogin + " | serverAddress=" + hostA.mAddress + " | flags=" + hostA.mFlags + " | authType=" +
                hostA.mAuthMethod);
    }

    /**
     * Exact, case-sensitive match through compareTo. The caller has already checked that the
     * address is not empty.
     */
    private boolean checkYahooServerInUpgrade(int serverType, String serverAddress) {
        boolean ret = false;    

        switch(serverType) {
            case INCOMING:
                if (serverAddress.compareTo(YAHOO_TOKEN_SERVER_IN) == 0) {
                    ret = true;
                }
                break;
            case OUTGOING:
                if (serverAddress.compareTo(YAHOO_TOKEN_SERVER_OUT) == 0) {
                    ret = true;
                }
                break;
        }

        return ret;
    }

    /**
     * Any direction other than INCOMING or OUTGOING returns the address unchanged.
     */
    private String getYahooServerAddressInUpgrade(String serverAddress, int serverType){
        String server;

        switch(serverType){
            case INCOMING:
                 server = YAHOO_ANDROID_SERVER_IN;
                 break;
            case OUTGOING:
                 server = YAHOO_ANDROID_SERVER_OUT;
                 break;
            default:
                 server = serverAddress;
                 break;
        }

        return server;
    }

    /**
     * serverType here is a STORE_SCHEME value and type is INCOMING or OUTGOING. Any outgoing
     * record and any IMAP incoming record share the first table. For example, IMAP incoming 3 maps
     * to 1, any outgoing 40 maps to 5, POP3 incoming 1 maps to 7, and EAS incoming maps to -1.
     */
    private int getAuthModeInUpgrade(int authType, int serverType, int type) {
        // Returned unchanged when the received type is 13.
        int authMode = 3;

        //IMAP incoming and SMTP outgoing share the same auth type mapping
        if (serverType == STORE_SCHEME_IMAP || type == OUTGOING) {
            switch (authType) {
                case 0:
                    authMode = 0;
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    authMode = 1;
                    break;
                case 10:
                    authMode = 4;
                    break;
                case 11:
                    authMode = 5;
                    break;
                case 12:
                    authMode = 6;
                    break;
                case 13:
                    //keeps the default mode
                    break;
                case 40:
                    authMode = 5;
                    break;
                default:
                    Log.e(LOG_TAG, "Unsupported authentication type during upgrade: "
                            + "authType=" + authType
                            + " | serverType=" + serverType
                            + " | type=" + type);
                    authMode = -1;
                    break;
            }
        } else if (serverType == STORE_SCHEME_POP3) {
            //POP3 incoming
            switch (authType) {
                case 1:
                case 12:
                    authMode = 7;
                    break;
                case 10:
                    authMode = 4;
                    break;
                case 13:
                    //keeps the default mode
                    break;
                case 20:
                    authMode = 2;
                    break;
                default:
                    Log.e(LOG_TAG, "Unsupported authentication type for upgrade: " + authType);
                    authMode = -1;
                    break;
            }
        } else {
            authMode = -1;
        }

        return authMode;
    }

    private void setLogin(HostAuth hostAuth, String login, String password, int passEncrType) {
        // The password first goes through decryptBasedOnPolicy with the pass_encrypted code, and
        // the result is stored with the login.
        String configuredPassord = SimpleEncryptUtil.decryptBasedOnPolicy(passEncrType, password, null);
        hostAuth.setLogin(login, configuredPassord);
    }

    private String getPop3ImapServerType(int serverType) {
        // For example, OUTGOING always gives "smtp", INCOMING with IMAP gives "imap", and INCOMING
        // with any other scheme gives "pop3".
        String pop3ImapServerType = (serverType == OUTGOING)? "smtp":
            (mServerType == STORE_SCHEME_IMAP) ? "imap": 
                "pop3";

        return pop3ImapServerType;
    }

    private void populateSetupData(Intent intent) {
        Account acct = SetupData.getAccount();

        //Objects to be treated internally
        acct.setDeletePolicy(2);

        // The resource value, when available, becomes the fallback used both for a missing
        // sync_interval and for a rejected one.
        ResourceManager mResourceLoader = ResourceManager.getInstance(this);
        if (mResourceLoader != null) {
            mDefaultAccountCheckInterval = mResourceLoader.getDefaultCheckFreq();
        }

        //Internal calculation
        int interval = intent.getIntExtra("sync_interval", mDefaultAccountCheckInterval);
        // Accepts -2, -1 or a positive value. For example, -5 or 0 becomes the default, while -1
        // is kept.
        if (interval < -2 || interval == 0) {
            interval = mDefaultAccountCheckInterval;
        }
        acct.setSyncInterval(interval);

        // Starts from the account's current flags and changes only the bits below. The whole value
        // is written back once, after all changes.
        int flags = acct.getFlags();

        // Clears bits 0x100 and 0x1 so that download_wifi and notify alone decide them.
        flags &= (~0x101);

        boolean sync = intent.getBooleanExtra("download_wifi", true);
        if (sync) {
            // download_wifi defaults to true, so the 0x100 bit is set unless the extra is
            // explicitly false.
            flags |= 0x100;
        }

        //Email specific Settings
        sync = intent.getBooleanExtra("sync_wifi_only", Account.getDefaultSyncWifiSetting(this));
        acct.setMotorolaSyncWifi(sync);

        if (mServerType == STORE_SCHEME_IMAP) {
            // Only IMAP accounts get bit 0x800.
            flags |= 0x800;
        }

        //Notify on new mail
        boolean enableNotification = intent.getBooleanExtra("notify", true);
        if (enableNotification) {
            flags |= 0x1;
        } else {
            flags &= (~0x1);
        }

        boolean vibrate = intent.getBooleanExtra("vibrate", false);
        if (vibrate) {
            flags |= 0x2;
        } else {
            flags &= (~0x2);
        }

        acct.setRingtone(Account.getDefaultRingtone(this));

        acct.setFlags(flags);

        String sig = intent.getStringExtra("signature_b64");
        if (sig != null) {
            // new String uses the platform default charset. Malformed Base64 makes Base64.decode
            // throw IllegalArgumentException, which this method does not catch.
            byte[] tmp = Base64.decode(sig, Base64.DEFAULT);
            acct.setSignature(new String(tmp));
            // Marks the signature as changed, which is done only when a signature came in the
            // request.
            acct.setAutoSignatureChanged(true);
        }
        else{
            acct.setSignature(Account.getDefaultSignature(this));
        }

        /* Msg Suggestions at MESSAGING setting */
        acct.setSuggestions(true);
    }

    /**
     * Checks for EAS Policies and stores it in the SetupData to be write with the account creation
     */
    private void getAccountPolicies(final Intent intent) {
        // Runs on the serial background executor because checkSettings contacts the server. The
        // result comes back to the main thread only through mHandler.
        final Context context = AutoEmailAccountManager.this;
        final Account account = SetupData.getAccount();

        if (Email.DEBUG) {
            Log.d(LOG_TAG, "getAccountPolicies");
        }

        EmailAsyncTask.runAsyncSerial(new Runnable() {
            @Override
            public void run() {
                Message msg = null;

                try {
                    Store mStore = Store.getInstance(account, context);
                    Bundle bundle = mStore.checkSettings();
                    // A null bundle leaves the code at 0, which reaches the default case and fails
                    // the creation.
                    int resultCode = 0;
                    if (bundle != null) {
                        resultCode = bundle.getInt("validate_result_code");
                    }

                    Log.i(LOG_TAG, "getAccountPolicies resultCode=" + resultCode);

                    switch (resultCode) {
                        case 7:
                            // The fetched policy waits in SetupData until finishAndCommitAccount
                            // attaches it to the account.
                            SetupData.setPolicy(Policy.fromSuper(bundle.getParcelable("validate_policy_set")));
                            break;
                        case 8:
                            Log.e(LOG_TAG, "getAccountPolicies policies unsupported");
                            msg = mHandler.obtainMessage(MSG_ACCOUNT_FAILED);
                            break;
                        case 5:
                            Log.e(LOG_TAG, "getAccountPolicies username/password incorrect");
                            msg = mHandler.obtainMessage(MSG_ACCOUNT_WRONG_USER_PWD);
                            break;
                        // This code, like the policy case, leaves msg null, so creation continues.
                        case -1:
                            break;
                        default:
                            Log.e(LOG_TAG, "getAccountPolicies Error errorMessage = " + 
                                    (bundle != null ? bundle.getString("validate_error_message") : null) + 
                                    " | resultCode =" + resultCode);
                            msg = mHandler.obtainMessage(MSG_ACCOUNT_FAILED);
                            break;
                    }
                } catch (MessagingException e) {
                    Log.e(LOG_TAG, "Exception getting EAS policies: " + e.getMessage());
                    msg = mHandler.obtainMessage(MSG_ACCOUNT_FAILED);
                }

                if (msg == null) {
                    // Carries the start intent on to finishAndCommitAccount on the handler thread.
                    msg = mHandler.obtainMessage(MSG_ACCOUNT_POLICIES_CHECKED, intent);
                }

                mHandler.sendMessage(msg);
            }
        });
    }


    /**
     * After the server settings have been validated, and policies if available, this function finishes account steps 
     * and saves it to the providers. Finally, sends an intent to notify requester app.
     */
    private void finishAndCommitAccount(Intent intent) {
        // Reached directly from createAccount or through the handler after the policy check, so it
        // runs on the service's main thread either way.
        final Account acct = SetupData.getAccount();

        HostAuth recvAuth = acct.getOrCreateHostAuthRecv(this);
        // A missing receive address means setAuthParameters never filled the shared account.
        if (recvAuth.mAddress == null) {
            //We should never get here
            Log.e(LOG_TAG, "Error: user entered Email app without finishing account adding process");
            mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED);
            return;
        }

        // Bit 0x10 is a temporary setup flag; saveAccountAndFinish clears it after a successful
        // registration.
        acct.mFlags |= 0x10;

        boolean email = true;
        boolean calendar = false;
        boolean contacts = false; 
        boolean tasks = false;

        if (mServerType == STORE_SCHEME_EAS){
            if (SetupData.getPolicy() != null) {
                // Bit 0x20 is also temporary and is set only when a policy was fetched.
                acct.mFlags |= 0x20;
                acct.mPolicy = SetupData.getPolicy();
            }

            // Each aes_* extra defaults to true, and the lookback defaults to 2. Non-EAS accounts
            // sync only email.
            calendar = intent.getBooleanExtra("aes_sync_calendar", true);
            contacts = intent.getBooleanExtra("aes_sync_contacts", true);
            email = intent.getBooleanExtra("aes_sync_email", true);
            tasks = intent.getBooleanExtra("aes_sync_tasks", true);

            acct.setSyncLookback(intent.getIntExtra("aes_sync_amount", 2));
        }

        // Final copies let the background runnable read the chosen sync options.
        final boolean syncEmail = email;
        final boolean syncCalendar = calendar;
        final boolean syncContacts = contacts;
        final boolean syncTasks = tasks;

        EmailAsyncTask.runAsyncSerial(new Runnable() {
            @Override
            public void run() {
                Context context = AutoEmailAccountManager.this;
                boolean rejectPopImapAccount = !SecurityPolicy.getInstance(getBaseContext()).isPolicyAllowed(8);
                boolean rejectPersonalAccount = !SecurityPolicy.getInstance(getBaseContext()).isPolicyAllowed(10);

                // A non-EAS account is refused when either policy check 8 or 10 is disallowed; EAS
                // accounts pass regardless.
                if ((rejectPopImapAccount || rejectPersonalAccount) && !acct.isEasAccount(getBaseContext())) {
                    Log.e(LOG_TAG, "Trying to add POP/IMAP account when only EAS account is allowed: " + acct.getEmailAddress());
                    mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED);
                } else {
                    // Search for duplicate account 
                    HostAuth recvAuth = acct.getOrCreateHostAuthRecv(context);
                    // A duplicate is a stored account with the same receive address and login.
                    com.android.emailcommon.provider.Account existingAccount = Utility.findExistingAccount(context, -1L, recvAuth.mAddress, recvAuth.mLogin);

                    if (existingAccount != null) {
                        Log.e(LOG_TAG, "Trying to add duplicate account: " + acct.getEmailAddress());
                        mHandler.sendEmptyMessage(MSG_ACCOUNT_DUPLICATED_ACCOUNT);
                    } else {
                        try {
                            // Commits the account, then hands off to the account manager.
                            // Completion continues in mAccountManagerCallback rather than here.
                            AccountSettingsUtils.commitSettings(context, acct);
                            MailService.setupAccountManagerAccount(context, acct, syncEmail, syncCalendar, 
                                    syncContacts, syncTasks, mAccountManagerCallback);
                        } catch (IllegalArgumentException e) {
                            Log.e(LOG_TAG, "Error commiting account: " + e.getMessage());
                            mHandler.sendEmptyMessage(MSG_ACCOUNT_FAILED);
                        }
                    }
                }
            }
        });
    }

    private void optionsComplete() {
        // Answers a pending authenticator response once, then clears it so a later setup cannot
        // reply to it again.
        AccountAuthenticatorResponse accountAuthenticatorResponse = SetupData.getAccountAuthenticatorResponse();
        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onResult(null);
            SetupData.setAccountAuthenticatorResponse(null);
        }

        saveAccountAndFinish();
    }

    /**
     * Removes the flags used temporary during the setup and informs the user of the success of the account adding.
     * 
     */
    private void saveAccountAndFinish() {
        // Still the shared SetupData account that finishAndCommitAccount committed.
        Account acct = SetupData.getAccount();

        //remove temporary flags
        acct.mFlags &= (~0x10);
        acct.mFlags &= (~0x20);

        // A second commit stores the account with the temporary bits cleared.
        AccountSettingsUtils.commitSettings(this, acct);
        Email.setServicesEnabledSync(this);

        EmailServiceUtils.startExchangeService(this);

        //Notify the caller with the new account id
        Message msg = mHandler.obtainMessage(MSG_ACCOUNT_CREATED_SUCCESS, new Long(acct.mId));
        mHandler.sendMessage(msg);
    }

    /**
     * Delete email accounts
     * 
     */
    private void deleteAccount(Intent intent) {
        // An empty or missing list goes straight to the handler with a null obj, which reports
        // -4003.
        mEraseList = intent.getStringArrayExtra("email_array");

        if (mEraseList == null || mEraseList.length == 0) {
            Log.e(LOG_TAG, "deleteAccount: no accounts provided");
            mHandler.sendEmptyMessage(MSG_ACCOUNT_DELETE);
            return;
        }

        EmailAsyncTask.runAsyncSerial(new Runnable() {
            public void run() {

                Long acctLs[] = null;
                String text;
                Context context = AutoEmailAccountManager.this;
                ContentResolver resolver = getContentResolver();
                // "_id" is column 0, which getLong(0) below relies on.
                final String[] ACCT_IDS = new String[] { //lookup the account ID by email address
                        "_id", "emailAddress"};

                Cursor c = resolver.query(Account.CONTENT_URI, ACCT_IDS, null, null, null);

                ArrayList<Long> temp = new ArrayList<Long>();//only used for temporary storage

                if (c != null) {
                    try {
                        // Despite its name, this column index points at the emailAddress column.
                        int displayNameColumn = c.getColumnIndexOrThrow(ACCT_IDS[1]);
                        //For each account on the device
                        while (c.moveToNext()) {
                            text = c.getString(displayNameColumn);
                            for (String email : mEraseList) {
                                // Case-insensitive match. The break adds each stored account at
                                // most once, even if its address is listed twice.
                                if (text.equalsIgnoreCase(email)) {
                                    temp.add(c.getLong(0));
                                    break;
                                }
                            }
                        }
                    } finally {
                        c.close();
                    }
                }

                if (!temp.isEmpty()) {
                    int i = 0;
                    acctLs = new Long[temp.size()];
                    for (Long long1 : temp) {
                        Log.i(LOG_TAG, "deleteAccount: deleting account id = " + long1);

                        // Notifications for the account are suspended before it is deleted.
                        NotificationController.getInstance(context).suspendMessageNotification(true, long1);
                        Controller.getInstance(context).deleteAccount(long1);
                        acctLs[i++] = long1;
                    }
                } else {
                    Log.w(LOG_TAG, "deleteAccount: no account found to delete");
                }

                // acctLs stays null when nothing matched, which becomes the -4003 status.
                Message msg = mHandler.obtainMessage(MSG_ACCOUNT_DELETE, acctLs);
                mHandler.sendMessage(msg);

                //Notify that the accounts have been removed
                AutoEmailAccountUtils.notifyAccountDeleted(mEraseList, AutoEmailAccountManager.this);
            }
        });
    }

    /**
     * Helper class function for sending handler messages
     * 
     */
    private void sendHandlerMessage(int message, String messageString) {
        // obj is the text that handleMessage logs for the failure cases.
        Message msg = mHandler.obtainMessage(message, messageString);
        mHandler.sendMessage(msg);
    }
}
