package com.rentebex.eas.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.utility.Utility;
import com.rentebex.eas.Eas;
import com.rentebex.eas.Email;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.job.JobOption;
import com.rentebex.eas.engine.job.JobProvision;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.protocol.NoSupportPolicyException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.command.CommandFolderSync;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier {

    public static final String EAS_2_POLICY_TYPE = "MS-WAP-Provisioning-XML";

    public static final String EAS_12_POLICY_TYPE = "MS-EAS-Provisioning-WBXML";

    private static final int PING_MAXIMUM_LIMITED = 2390000;
    private static final int PING_FALLBACK_INBOX = 5;
    private static final int PING_FALLBACK_PIM = 25;
    private static final int PING_FALLBACK_MAILBOX = 15;
    private static final int PING_MINUTES = 60;
    /**
     * 3 * 60 = 180.
     */
    private static final int PING_HEARTBEAT_INCREMENT = 3 * PING_MINUTES;
    /**
     * 10,000 ms.
     */
    private static final int POST_LOCK_TIMEOUT = 10 * 1000;

    private static final String WHERE_PUSH_HOLD_NOT_ACCOUNT_MAILBOX = "accountKey=? and syncInterval=-5";
    private static final String WHERE_PEAK_HOLD_NOT_ACCOUNT_MAILBOX = "accountKey=? and syncInterval=-6";
    private static final String WHERE_ACCOUNT_KEY_AND_SERVER_ID = "accountKey=? and serverId=?";
    public static final String AND_FREQUENCY_PING_PUSH_PEAK_PING_AND_NOT_ACCOUNT_MAILBOX =
            " AND (syncInterval IN (-4,-2,-3,-7)) AND type!=\"68\"";
    public static final int MESSAGE_FLAG_MOVED_MESSAGE = 1 << 9;
    private static final int WATCHDOG_TIMEOUT_ALLOWANCE = 30000; // 30 seconds

    private static final int WAITING_TIME_DURATION_COMPLETE_SYNC = 480000;

    private static final int INTERNAL_SERVER_ERROR_CODE = 500;
    private static final int MIN_QUERY_LENGTH = 3;
    private static final int MAX_SEARCH_RESULTS = 100;
    private static final int DEFAULT_PING_MAX = 1790;
    private static final int PROTOCOL_PING_STATUS_COMPLETED = 1;
    private static final int PING_STARTING_HEARTBEAT = 470;
    private static final int PING_FUDGE_LOW = 10;
    private static final int HTTP_NEED_PROVISIONING = 449;

    private static final int MAX_PING_FAILURES = 1;

    private static final int MAX_LOOPING_COUNT = 100;
    private static final int CHUNK_SIZE = 16 * 1024;
    /**
     * 20 * 60 * 1000 = 1,200,000 ms, the 20 minutes named in ACCOUNT_MAILBOX_SLEEP_TEXT.
     */
    private static final int ACCOUNT_MAILBOX_SLEEP_TIME = 20 * PING_MINUTES * 1000;
    private static final String ACCOUNT_MAILBOX_SLEEP_TEXT = "Account mailbox sleeping for 20m";
    public final static boolean DEBUG_GAL_SERVICE = false;

    public String mHostAddress;
    public String mUserName;
    public String mPassword;
    public String mProtocolVersion = "2.5";
    public Double mProtocolVersionDouble;
    private ArrayList<String> mPingChangeList;
    protected String mDeviceId = null;
    String mDeviceType = "Android";
    String mAuthString = null;
    private boolean mSsl = true;
    private boolean mTrustSsl = false;
    private String mClientCertAlias = null;
    /**
     * Sized for the two "?" placeholders in WHERE_ACCOUNT_KEY_AND_SERVER_ID.
     */
    private final String[] mBindArguments = new String[2];
    /**
     * Volatile, but every check-then-abort here holds the synchronizer, so the test and the abort
     * see the same request.
     */
    private volatile HttpPost mPendingPost = null;
    int mPingForceHeartbeat = 120;
    int mPingMinHeartbeat = 290;
    int mPingMaxHeartbeat = 1790;
    int mPingHeartbeat = PING_STARTING_HEARTBEAT;
    private boolean mPostAborted = false;
    private boolean mPostReset = false;
    public ContentResolver mContentResolver;

    public boolean mIsValid = true;
    public boolean mUpsyncFailed = false;

    /**
     * Creates a sync service for the given mailbox and reads the SSL settings from the
     * account's receive HostAuth. The service is marked invalid if the account or its
     * HostAuth can't be found.
     *
     * @param _context     the Context for our application
     * @param _mailbox    the Mailbox we're syncing
     */
    public EasSyncService(Context _context, Mailbox _mailbox) {
        super(_context, _mailbox);
        mContentResolver = _context.getContentResolver();

        // mContentResolver is set before this check, so it is available even on an invalid
        // service. When the account is missing, the HostAuth lookup is skipped and mSsl keeps its
        // default of true.
        if (mAccount == null) {
            mIsValid = false;
            return;
        }
        HostAuth ha = HostAuth.restoreHostAuthWithId(_context, mAccount.mHostAuthKeyRecv);
        if (ha == null) {
            mIsValid = false;
        } else {
            // Flag bit 1 selects SSL and bit 8 trusts all server certificates.
            mSsl = (ha.mFlags & 1) != 0;
            mTrustSsl = (ha.mFlags & 8) != 0;
        }
    }

    /**
     * Constructor for services that aren't bound to a mailbox, such as out-of-band use and
     * account validation
     *
     * @param prefix a String that indicates why the service is created
     */
    private EasSyncService(String prefix) {
        super(prefix);
    }

    /**
     * Creates a service for account validation.
     */
    public EasSyncService() {
        this("EAS Validation");
    }

    /**
     * Aborts the pending POST. If after a grace period the same POST is still pending and the
     * thread hasn't terminated, the service is stopped and its thread interrupted.
     *
     * @return false if the thread had to be interrupted, true otherwise
     */
    @Override
    public boolean alarm() {
        if (mThread == null) {
            return true;
        }
        String threadName = mThread.getName();
        HttpPost post;
        synchronized (getSynchronizer()) {
            post = mPendingPost;
            if (post == null) {
                Email.log(TAG, "Alert, no pending POST");
                return true;
            }
            if (Eas.USER_LOG) {
                final URI uri = post.getURI();
                if (uri != null) {
                    String query = uri.getQuery();
                    if (query == null) {
                        query = "POST";
                    }
                    Email.log(threadName, ": Alert, aborting " + query);
                } else {
                    Email.log(threadName, ": Alert, no URI?");
                }
            }
            // Set before abort() so the syncing thread can tell that the IOException it gets came
            // from this alarm.
            mPostAborted = true;
            // Calling abort() on the request should cause an IOException, which the caller
            // should handle appropriately
            post.abort();
        }

        // Give the aborted POST 10 seconds to finish
        try {
            Thread.sleep(10000L);
        } catch (InterruptedException e) {
            // This is fine with us
        }

        // If the POST is still underway, interrupt the thread
        Thread.State threadState = mThread.getState();
        if (Eas.USER_LOG) {
            Email.log(TAG, threadName + ": State = " + threadState.name());
        }

        synchronized (getSynchronizer()) {
            // Compares against the POST captured before the sleep, so a newer POST started during
            // the grace period is not mistaken for the stuck one. The thread is only stopped if
            // that same request is still pending and the thread has not terminated.
            if (threadState != Thread.State.TERMINATED && (mPendingPost != null) &&
                    (mPendingPost == post)) {
                mStop = true;
                mThread.interrupt();
                Email.log(TAG, "alarm Interrupting...");
                return false;
            }
        }
        return true;
    }

    /**
     * Wake up the account mailbox thread if it is sleeping and no POST is pending
     */
    @Override
    public void wakeUp() {
        // An interrupt is only sent when no POST is pending and the account mailbox thread is in
        // TIMED_WAITING, that is, sleeping between requests.
        synchronized (getSynchronizer()) {
            if (mPendingPost == null) {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    if (mThread != null && mThread.isAlive()) {
                        Thread.State threadState = mThread.getState();
                        if (threadState == Thread.State.TIMED_WAITING) {
                            mThread.interrupt();
                            Email.log(TAG, "Wakeup Interrupting...");
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean isPing() {
        // True only for the account mailbox while its pending POST has a query starting with
        // "Cmd=Ping".
        synchronized (getSynchronizer()) {
            if (mPendingPost != null) {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    URI uri = mPendingPost.getURI();
                    if (uri != null) {
                        String query = uri.getQuery();
                        if (query.startsWith("Cmd=Ping")) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void wakeUpAndStopInPingSleep() {
        synchronized (getSynchronizer()) {
            if (mPendingPost == null) {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    if (mThread != null && mThread.isAlive()) {
                        Thread.State threadState = mThread.getState();
                        if (threadState == Thread.State.TIMED_WAITING) {
                            // mStop is set before the interrupt so the woken thread exits instead
                            // of going back to sleep.
                            mStop = true;
                            mThread.interrupt();
                            Email.log(TAG, "WakeupAndStop Interrupting...");
                        }
                    }
                }
            } else {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    URI uri = mPendingPost.getURI();
                    if (uri != null) {
                        String query = uri.getQuery();
                        if (query.startsWith("Cmd=Ping")) {
                            Email.w(mContext, TAG, "WakeupAndStop, aborting Ping");
                            // Marks the abort as a reset rather than an alarm. Only a Ping is
                            // aborted; any other command in flight is left to finish.
                            mPostReset = true;
                            mPendingPost.abort();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        synchronized (getSynchronizer()) {
            if (mPendingPost == null) {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    if (mThread != null && mThread.isAlive()) {
                        Thread.State threadState = mThread.getState();
                        if (threadState == Thread.State.TIMED_WAITING) {
                            mThread.interrupt();
                            Email.log(TAG, "Reset Interrupting...");
                        }
                    }
                }
            } else {
                // Unlike wakeUpAndStopInPingSleep(), this branch doesn't check the mailbox type,
                // and mStop is left unchanged so the thread keeps running.
                URI uri = mPendingPost.getURI();
                if (uri != null) {
                    String query = uri.getQuery();
                    if (query.startsWith("Cmd=Ping")) {
                        Email.w(mContext, TAG, "Reset, aborting Ping");
                        mPostReset = true;
                        mPendingPost.abort();
                    }
                }
            }
        }
    }

    /**
     * Shutdown the connection to the EAS server
     */
    @Override
    public void stop() {
        // Set before taking the lock, so the syncing thread sees the stop request even while this
        // call waits for the synchronizer. Unlike reset(), any pending POST is aborted, not only a
        // Ping.
        mStop = true;
        synchronized (getSynchronizer()) {
            if (mPendingPost == null) {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    if (mThread != null && mThread.isAlive()) {
                        Thread.State threadState = mThread.getState();
                        if (threadState == Thread.State.TIMED_WAITING) {
                            mThread.interrupt();
                            Email.log(TAG, "Reset Interrupting...");
                        }
                    }
                }
            } else {
                mPendingPost.abort();
            }
        }
    }

    protected boolean isAuthError(int code) {
        return code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN;
    }

    protected boolean isProvisionError(int code) {
        // 403 counts as both a provisioning error and an auth error, so the order in which callers
        // test these decides how it is classified.
        return code == HTTP_NEED_PROVISIONING || code == HttpStatus.SC_FORBIDDEN;
    }

    private void setupProtocolVersion(EasSyncService service, String protocolVersion)
            throws MessagingException {
        // Empty or null versions give 9. A value that isn't numeric makes parseDouble throw, for
        // example "12.1" parses to 12.1 but "12.x" fails. The version is also copied to the
        // account when there is one.
        if (TextUtils.isEmpty(protocolVersion)) throw new MessagingException(9);
        service.mProtocolVersion = protocolVersion;
        service.mProtocolVersionDouble = Double.parseDouble(protocolVersion);
        if (service.mAccount != null) {
            service.mAccount.mProtocolVersion = protocolVersion;
        }
    }

    /**
     * Creates a service for the given account that isn't bound to a mailbox.
     *
     * @return the service, or null if the account is flagged 0x20, has no protocol version,
     * or the connection can't be set up
     */
    public static EasSyncService setupServiceForAccount(Context context, Account account) {
        // No service is created when account flag bit 0x20 is set or the account has no protocol
        // version.
        if ((account.mFlags & 0x20) != 0) {
            return null;
        }
        String protocolVersion = account.mProtocolVersion;
        if (protocolVersion == null) {
            return null;
        }
        EasSyncService svc = new EasSyncService("OutOfBand");
        HostAuth ha = HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
        svc.mProtocolVersion = protocolVersion;
        svc.mProtocolVersionDouble = Double.valueOf(protocolVersion);
        svc.mContext = context;
        svc.mHostAddress = ha.mAddress;
        svc.mUserName = ha.mLogin;
        svc.mPassword = ha.mPassword;
        try {
            // Bits 1 and 8 of the HostAuth flags are read as SSL and trust-all, the same as in the
            // mailbox constructor.
            svc.setConnectionParameters((ha.mFlags & 1) != 0, (ha.mFlags & 8) != 0,
                    ha.mClientCertAlias);
            svc.mDeviceId = ExchangeService.getDeviceId(context);
        } catch (IOException | CertificateException e) {
            return null;
        }
        // The account is only attached once the connection parameters and device id are set. On
        // failure the caller gets null instead of a partly built service.
        svc.mAccount = account;
        return svc;
    }

    /**
     * Validates the given server settings with an OPTIONS request, followed by a provisioning
     * check or a FolderSync. The result code and any redirect host, protocol version and
     * policy set are returned in the bundle.
     */
    @Override
    public Bundle validateAccount(HostAuth hostAuth, Context context) {
        Bundle bundle = new Bundle();
        int resultCode;
        try {
            // -1 means success. Each failure path overwrites it with a validation result code
            // before it is stored in the bundle.
            resultCode = -1;
            userLog("Testing EAS: ", hostAuth.mAddress, ", ", hostAuth.mLogin, ", ssl = ",
                    hostAuth.shouldUseSsl() ? "1" : "0");
            mContext = context;
            mHostAddress = hostAuth.mAddress;
            mUserName = hostAuth.mLogin;
            mPassword = hostAuth.mPassword;
            setConnectionParameters(hostAuth.shouldUseSsl(), hostAuth.shouldTrustAllServerCerts(),
                    hostAuth.mClientCertAlias);
            mDeviceId = ExchangeService.getDeviceId(context);
            mAccount = new Account();
            mAccount.mEmailAddress = hostAuth.mLogin;
            JobOption optionJob = new JobOption(context, mUserName, mPassword, mHostAddress,
                    hostAuth.shouldUseSsl(), hostAuth.shouldTrustAllServerCerts(), hostAuth.mClientCertAlias);
            Bundle resultOption = optionJob.run();
            int optionCode = resultOption.getInt("status_code");
            Email.i(context, TAG, "Validation (OPTIONS) response: " + optionCode);
            if (optionCode == 1) {
                String protocolVersion = resultOption.getString("protocol_version");
                String useProvision = resultOption.getString("use_provision");
                try {
                    if (protocolVersion == null) {
                        Email.i(context, TAG, "OPTIONS response without commands or versions; reporting I/O error");
                        throw new MessagingException(0);
                    }
                    setupProtocolVersion(this, protocolVersion);
                    bundle.putString("validate_protocol_version", protocolVersion);
                } catch (MessagingException e) {
                    // Any MessagingException in this block, including the I/O one thrown just
                    // above, is reported as 9 and returns at once, without a redirect host or
                    // policy set.
                    bundle.putInt("validate_result_code", 9);
                    return bundle;
                }
                // "0" asks the server for a fresh hierarchy. The stored key is reused only when an
                // account with the same host and login already exists.
                String syncKey = "0";
                Account existingAccount = Utility.findExistingAccount(context, -1L, mHostAddress, mUserName);
                if (existingAccount != null && existingAccount.mSyncKey != null) {
                    syncKey = existingAccount.mSyncKey;
                }
                if ("T".equals(useProvision)) {
                    JobProvision provisionJob = new JobProvision(context, getAuth(false));
                    // Starts at 1 so that, when canProvision throws a policy exception, the
                    // "statusCode != 1" branch below leaves the 7 or 8 set by the catch in place.
                    int statusCode = 1;
                    try {
                        try {
                            statusCode = provisionJob.canProvision();
                        } catch (Exceptions.RedirectException e) {
                            // Follow up to two redirects
                            String host = e.getRedirectString();
                            if (!TextUtils.isEmpty(host)) {
                                bundle.putString("validate_redirect_host", host);
                                mHostAddress = host;
                                try {
                                    JobProvision provision = new JobProvision(context, getAuth(false));
                                    statusCode = provision.canProvision();
                                } catch (Exceptions.RedirectException e1) {
                                    String secondHost = e1.getRedirectString();
                                    if (!TextUtils.isEmpty(secondHost)) {
                                        bundle.putString("validate_redirect_host", secondHost);
                                        mHostAddress = secondHost;
                                        statusCode = new JobProvision(context, getAuth(false)).canProvision();
                                    }
                                }
                            }
                        }
                    } catch (PolicyException e) {
                        resultCode = 7;
                        Policy policy = e.getPolicySet();
                        bundle.putParcelable("validate_policy_set", policy);
                    } catch (NoSupportPolicyException e) {
                        bundle.putParcelable("validate_policy_set", null);
                        resultCode = 8;
                    }
                    if (statusCode == -5) {
                        Email.i(context, TAG, "Wrong address or bad protocol version");
                        resultCode = 9;
                    } else if (statusCode == 404) {
                        Email.i(context, TAG, "Wrong address or bad protocol version");
                        resultCode = 9;
                    } else if (isAuthError(statusCode)) {
                        Email.i(context, TAG, "Authentication failed");
                        resultCode = 5;
                    } else if (statusCode == -108) {
                        Email.i(context, TAG, "ClientCertification failed");
                        resultCode = 16;
                    } else if (statusCode != 500 && statusCode != 400 && statusCode != 405 && statusCode != -110) {
                        if (CommandStatusException.CommandStatus.isDeniedAccess(statusCode)) {
                            userLog("Denied access: ", CommandStatusException.CommandStatus.toString(statusCode));
                            resultCode = 14;
                        } else if (CommandStatusException.CommandStatus.isTransientError(statusCode)) {
                            userLog("Transient error: ", CommandStatusException.CommandStatus.toString(statusCode));
                            resultCode = 1;
                        } else if (statusCode == 403) {
                            userLog("Denied access: ", statusCode);
                            resultCode = 14;
                        } else if (statusCode != 1) {
                            Email.i(context, TAG, "Unexpected response for Validate: " + statusCode);
                            resultCode = 0;
                        }
                    } else {
                        // The server doesn't support provisioning; validate with a FolderSync instead
                        Email.i(context, TAG, "Provision is not supported to server.");
                        try {
                            checkValidateFolderHierarchy(context, syncKey, bundle);
                        } catch (MessagingException e) {
                            resultCode = e.getExceptionType();
                        }
                    }
                } else {
                    try {
                        checkValidateFolderHierarchy(context, syncKey, bundle);
                    } catch (MessagingException e) {
                        resultCode = e.getExceptionType();
                    }
                }
                if (resultCode == -1) {
                    Email.i(context, TAG, "Validation successful");
                } else {
                    Email.i(context, TAG, "Validation failed(" + resultCode + ")");
                }
            } else if (EasResponse.isAuthError(optionCode)) {
                userLog("Authentication failed");
                resultCode = 5;
            } else if (optionCode == -108) {
                Email.i(context, TAG, "ClientCertification failed");
                resultCode = 16;
            } else if (optionCode == 500) {
                userLog("Internal server error");
                resultCode = 13;
            } else if (CommandStatusException.CommandStatus.isDeniedAccess(optionCode)) {
                userLog("Denied access: ", CommandStatusException.CommandStatus.toString(optionCode));
                resultCode = 14;
            } else if (CommandStatusException.CommandStatus.isTransientError(optionCode)) {
                userLog("Transient error: ", CommandStatusException.CommandStatus.toString(optionCode));
                resultCode = 1;
            } else {
                userLog("Unexpected response: ", CommandStatusException.CommandStatus.toString(optionCode));
                resultCode = 0;
            }
        } catch (IOException e) {
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof CertificateException) {
                userLog("CertificateException caught: ", e.getMessage());
            }
            userLog("IOException caught: ", e.getMessage());
            resultCode = 1;
        } catch (CertificateException e) {
            userLog("CertificateException caught: ", e.getMessage());
            resultCode = 17;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();
                Email.i(context, TAG, exceptionAsString);
                sw.close();
            } catch (Exception e1) {
                e.printStackTrace();
            }
            resultCode = 0;
        }
        bundle.putInt("validate_result_code", resultCode);
        return bundle;
    }

    /**
     * Sends a FolderSync with the given sync key, following up to two redirects.
     *
     * @throws MessagingException with the validation result code if the command fails
     */
    private void checkValidateFolderHierarchy(Context context, String syncKey, Bundle bundle)
            throws MessagingException {
        SyncKeyElement asSyncKey = new SyncKeyElement(syncKey);
        FolderSyncElement folderSync = new FolderSyncElement(asSyncKey);
        try {
            try {
                CommandFolderSync commandFolderSync = new CommandFolderSync(context, getAuth(false), folderSync);
                commandFolderSync.sendCommand();
            } catch (Exceptions.RedirectException e) {
                try {
                    String host = e.getRedirectString();
                    if (!TextUtils.isEmpty(host)) {
                        mHostAddress = host;
                        bundle.putString("validate_redirect_host", host);
                        CommandFolderSync commandFolderSync = new CommandFolderSync(context, getAuth(false), folderSync);
                        commandFolderSync.sendCommand();
                    }
                } catch (Exceptions.RedirectException e1) {
                    String host = e1.getRedirectString();
                    if (!TextUtils.isEmpty(host)) {
                        mHostAddress = host;
                        bundle.putString("validate_redirect_host", host);
                        CommandFolderSync commandFolderSync = new CommandFolderSync(context, getAuth(false), folderSync);
                        commandFolderSync.sendCommand();
                    }
                }
            }
        } catch (Exception e) {
            int statusCode = EasCommonException.handleException(context, TAG, e);
            if (isAuthError(statusCode)) {
                Email.i(context, TAG, "Authentication failed");
                throw new MessagingException(5);
            }
            // 0 means statusCode has no direct mapping, so the denied-access and transient checks
            // decide. If none of them matches, 0 is thrown.
            int messagingExceptionCode = MessagingException.convertRentebexToNativeCode(statusCode);
            if (messagingExceptionCode == 0) {
                if (CommandStatusException.CommandStatus.isDeniedAccess(statusCode)) {
                    userLog("Denied access: ", CommandStatusException.CommandStatus.toString(statusCode));
                    messagingExceptionCode = 14;
                } else if (CommandStatusException.CommandStatus.isTransientError(statusCode)) {
                    userLog("Transient error: ", CommandStatusException.CommandStatus.toString(statusCode));
                    messagingExceptionCode = 1;
                } else if (statusCode == 403) {
                    userLog("Denied access: ", statusCode);
                    messagingExceptionCode = 14;
                }
            }
            throw new MessagingException(messagingExceptionCode);
        }
    }

}
