/*
 * Runs one EAS sync thread per mailbox, and also serves as a short-lived client without a mailbox
 * for one-off requests. run() calls setupService to reload the account, mailbox and receive
 * HostAuth, then picks a path by mailbox type: runAccountMailbox (OPTIONS, provisioning,
 * FolderSync and the long-lived Ping loop), runSearchMailbox (draining queued fetch and search
 * requests), or sync() with a contacts, calendar, notes, tasks or email adapter. Each path records
 * an mExitStatus, which the finally block of run() turns into a status callback. The request in
 * flight is kept in mPendingPost; the CommandNotifier callbacks set and clear it, and alarm,
 * wakeUp, reset and stop read it under getSynchronizer() when other threads ask to abort or wake
 * the sync thread. Static entry points such as searchGal, getFreeBusy, doSMSSync and searchMessage
 * build a separate service with setupServiceForAccount and run a single job with that service's
 * getAuth properties.
 */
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
import org.apache.http.client.methods.HttpRequestBase;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.database.Cursor;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.util.Log;
import com.android.emailcommon.TrafficFlags;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.eas.ExchangeMeetingMessage;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.android.emailcommon.service.SearchParams;
import com.android.emailcommon.service.ServiceUnavailableException;
import com.android.emailcommon.utility.SSLUtils;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.job.Job;
import com.rentebex.eas.engine.job.JobAutodiscover;
import com.rentebex.eas.engine.job.JobDevicePassword;
import com.rentebex.eas.engine.job.JobDeviceSettings;
import com.rentebex.eas.engine.job.JobEmailSearch;
import com.rentebex.eas.engine.job.JobEstimate;
import com.rentebex.eas.engine.job.JobFetchAttachment;
import com.rentebex.eas.engine.job.JobFetchSharedResources;
import com.rentebex.eas.engine.job.JobSearchSharedResources;
import com.rentebex.eas.engine.provider.SharedResourcesFolderResult;
import com.rentebex.eas.engine.job.JobFetchItemOperation;
import com.rentebex.eas.engine.job.JobFetchSMIMEItemOperation;
import com.rentebex.eas.engine.job.JobFetchSync;
import com.rentebex.eas.engine.job.JobGalSearch;
import com.rentebex.eas.engine.job.JobGetFreeBusy;
import com.rentebex.eas.engine.job.JobGetOof;
import com.rentebex.eas.engine.job.JobMeetingResponse;
import com.rentebex.eas.engine.job.JobMimeFetchSync;
import com.rentebex.eas.engine.job.JobMoveSync;
import com.rentebex.eas.engine.job.JobPing;
import com.rentebex.eas.engine.job.JobResolveRecipient;
import com.rentebex.eas.engine.job.JobSMimeFetchSync;
import com.rentebex.eas.engine.job.JobSetOof;
import com.rentebex.eas.engine.job.JobSync;
import com.rentebex.eas.engine.job.JobSyncFolderHierarchy;
import com.rentebex.eas.engine.job.JobSyncProxy;
import com.rentebex.eas.engine.job.JobValidateCert;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.AccountJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.CalendarJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.ContactsJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.EmailJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.FetchJobAdapter;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.TasksJobSyncAdapter;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersion;
import com.rentebex.eas.engine.protocol.client.DisallowedMaxRequestException;
import com.rentebex.eas.engine.protocol.client.DisallowedRequestException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.request.RequestPing;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.BodyTypeElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.DevicePasswordElement;
import com.rentebex.eas.engine.protocol.namespace.Settings.SettingsElement;
import com.rentebex.eas.engine.provider.FreeBusyResult;
import com.rentebex.eas.engine.provider.GalResult;
import com.rentebex.eas.engine.provider.MailboxUtilities;
import com.rentebex.eas.engine.smime.NativeSMIME;
import com.rentebex.eas.engine.utility.CalendarUtilities;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Pattern;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;

/**
 * Implements CommandNotifier so that command classes report each HTTP request before and after it
 * runs. Those two callbacks are the only writers of mPendingPost in this class; alarm, wakeUp,
 * reset, wakeUpAndStopInPingSleep and stop read it under the same synchronizer to decide whether
 * to abort the request or interrupt a sleeping thread.
 */
public class EasSyncService extends AbstractSyncService implements EASCommandBase.CommandNotifier {

    public static final String EAS_2_POLICY_TYPE = "MS-WAP-Provisioning-XML";

    public static final String EAS_12_POLICY_TYPE = "MS-EAS-Provisioning-WBXML";

    private static final int PING_MAXIMUM_LIMITED = 2390000;
    private static final int PING_FALLBACK_INBOX = 5;
    private static final int PING_FALLBACK_PIM = 25;
    private static final int PING_FALLBACK_MAILBOX = 15;
    private static final int PING_MINUTES = 60;
    private static final int PING_HEARTBEAT_INCREMENT = 3 * PING_MINUTES;
    private static final int POST_LOCK_TIMEOUT = 10 * 1000;

    private static final String WHERE_PUSH_HOLD_NOT_ACCOUNT_MAILBOX = "accountKey=? and syncInterval=-5";
    private static final String WHERE_PEAK_HOLD_NOT_ACCOUNT_MAILBOX = "accountKey=? and syncInterval=-6";
    private static final String WHERE_ACCOUNT_KEY_AND_SERVER_ID = "accountKey=? and serverId=?";
    /**
     * Selects mailboxes whose syncInterval is one of -4, -2, -3 or -7 and whose type isn't 68.
     * runPingLoop and isSyncing build the same filter inline, so a change to the set of pingable
     * intervals has to be made in those places too.
     */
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
    private static final int ACCOUNT_MAILBOX_SLEEP_TIME = 20 * PING_MINUTES * 1000;
    private static final String ACCOUNT_MAILBOX_SLEEP_TEXT = "Account mailbox sleeping for 20m";
    public final static boolean DEBUG_GAL_SERVICE = false;

    /**
     * Connection settings are copied from the receive HostAuth by setupService,
     * setupServiceForAccount or validateAccount. getAuth turns them into the request properties
     * and replaces a null value with an empty string.
     */
    public String mHostAddress;
    public String mUserName;
    public String mPassword;
    /**
     * The version text and its parsed value in mProtocolVersionDouble must stay in step.
     * setupProtocolVersion and setupService set both; mProtocolVersionDouble stays null until one
     * of them, or setupServiceForAccount, has run, and version checks throughout compare it
     * against 12.0 and 14.0.
     */
    public String mProtocolVersion = "2.5";
    public Double mProtocolVersionDouble;
    /**
     * Holds the folder server ids returned by the last Ping that reported CHANGES_OCCURRED;
     * runPingLoop walks this list to start a manual sync for each folder.
     */
    private ArrayList<String> mPingChangeList;
    /**
     * Sent as the DeviceId property. It is filled from ExchangeService.getDeviceId before requests
     * are made, and getAuth sends an empty value while it is still null.
     */
    protected String mDeviceId = null;
    String mDeviceType = "Android";
    String mAuthString = null;
    private boolean mSsl = true;
    private boolean mTrustSsl = false;
    /** The HostAuth's port; 0 or less leaves the standard port of http/https. */
    private int mPort = 0;
    private String mClientCertAlias = null;
    /**
     * Reused selection arguments for the "accountKey=? and serverId=?" lookup in runPingLoop. Slot
     * 0 holds the account id and slot 1 is overwritten for each changed folder.
     */
    private final String[] mBindArguments = new String[2];
    /**
     * The HTTP request currently in flight, or null. It is volatile and also guarded by
     * getSynchronizer(), because the watchdog and other threads read it and abort it while the
     * sync thread is blocked inside the request.
     */
    private volatile HttpPost mPendingPost = null;
    /**
     * Heartbeats are in seconds. mPingHeartbeat moves in 180-second steps between
     * mPingMinHeartbeat and mPingMaxHeartbeat. A forced ping uses mPingForceHeartbeat instead, and
     * pingHeartbeatReset can rewrite the bounds with a value taken from the server.
     */
    int mPingForceHeartbeat = 120;
    int mPingMinHeartbeat = 290;
    int mPingMaxHeartbeat = 1790;
    int mPingHeartbeat = PING_STARTING_HEARTBEAT;
    /**
     * Both flags are set just before another thread aborts the pending POST, and runPingLoop
     * clears them before each Ping. In its IOException handler a reset means looping again
     * quietly, while an abort leads to the heartbeat logic.
     */
    private boolean mPostAborted = false;
    private boolean mPostReset = false;
    public ContentResolver mContentResolver;

    /**
     * Becomes false when the constructor can't find the account or its receive HostAuth; the
     * constructor doesn't stop the service in that case, it only records the flag.
     */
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

        // Without an account there is no HostAuth key to look up, so the remaining connection
        // settings keep their defaults.
        if (mAccount == null) {
            mIsValid = false;
            return;
        }
        HostAuth ha = HostAuth.restoreHostAuthWithId(_context, mAccount.mHostAuthKeyRecv);
        if (ha == null) {
            mIsValid = false;
        } else {
            // Bit 1 of the HostAuth flags selects SSL and bit 8 selects trusting all server
            // certificates; setupServiceForAccount and setupService read the same two masks.
            mSsl = (ha.mFlags & 1) != 0;
            mTrustSsl = (ha.mFlags & 8) != 0;
            mPort = ha.mPort;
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
        // The pending POST is read and aborted while the synchronizer is held, so
        // onRequestExecuted can't clear it halfway. The reference is kept in post so it can be
        // compared after the grace period.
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
            // mPostAborted lets runPingLoop recognize the IOException caused by abort() and lower
            // the heartbeat instead of treating it as an ordinary network failure.
            mPostAborted = true;
            // Calling abort() on the request should cause an IOException, which the caller
            // should handle appropriately
            post.abort();
        }

        // Give the aborted POST 10 seconds to finish
        try {
            // The sleep happens outside the lock, so the sync thread can enter onRequestExecuted
            // and clear mPendingPost while the grace period runs.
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
            // The thread is interrupted only if the very same request object is still pending. If
            // a new request started during the wait, the aborted one finished and true is
            // returned.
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
        // Only an account mailbox thread with nothing in flight, which is in TIMED_WAITING (as
        // inside the sleep helper), is interrupted. sleep() swallows the InterruptedException, so
        // the ping loop simply resumes early.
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
        // Returns true only while an account mailbox has a request in flight whose query string
        // starts with Cmd=Ping; any other command, or no request, gives false.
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
        // With nothing in flight, a sleeping account mailbox thread is stopped and interrupted.
        // With a Ping in flight only the Ping is aborted and mPostReset is set, so runPingLoop
        // swallows the IOException and loops; mStop isn't set on that path.
        synchronized (getSynchronizer()) {
            if (mPendingPost == null) {
                if ((mMailbox != null) && (mMailbox.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)) {
                    if (mThread != null && mThread.isAlive()) {
                        Thread.State threadState = mThread.getState();
                        if (threadState == Thread.State.TIMED_WAITING) {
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
        // Works like wakeUpAndStopInPingSleep but never sets mStop, and it aborts a pending Ping
        // whatever the mailbox type; a pending request that isn't a Ping is left running.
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
        // mStop is set before the lock is taken, so loops that poll it can exit even while another
        // thread holds the lock. Any request in flight is aborted, not only a Ping.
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

    /**
     * HTTP 401 and 403 count as authentication errors.
     */
    protected boolean isAuthError(int code) {
        return code == HttpStatus.SC_UNAUTHORIZED || code == HttpStatus.SC_FORBIDDEN;
    }

    /**
     * HTTP 449 and 403 mean provisioning is needed, so 403 satisfies both this check and
     * isAuthError.
     */
    protected boolean isProvisionError(int code) {
        return code == HTTP_NEED_PROVISIONING || code == HttpStatus.SC_FORBIDDEN;
    }

    /**
     * Stores the version text and its parsed double on the given service and copies the text onto
     * that service's account. An empty or null version throws MessagingException(9), which
     * validateAccount reports as result code 9.
     */
    private void setupProtocolVersion(EasSyncService service, String protocolVersion)
            throws MessagingException {
        if (TextUtils.isEmpty(protocolVersion)) throw new MessagingException(9);
        service.mProtocolVersion = protocolVersion;
        // Double.parseDouble turns "12.1" into 12.1; text that isn't numeric throws
        // NumberFormatException, which isn't a MessagingException and so passes to the caller.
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
        if ((account.mFlags & 0x20) != 0) {
            return null;
        }
        String protocolVersion = account.mProtocolVersion;
        if (protocolVersion == null) {
            return null;
        }
        EasSyncService svc = new EasSyncService("OutOfBand");
        // The receive HostAuth supplies the host, login, password and port that getAuth later
        // turns into request properties.
        HostAuth ha = HostAuth.restoreHostAuthWithId(context, account.mHostAuthKeyRecv);
        svc.mProtocolVersion = protocolVersion;
        svc.mProtocolVersionDouble = Double.valueOf(protocolVersion);
        svc.mContext = context;
        svc.mHostAddress = ha.mAddress;
        svc.mUserName = ha.mLogin;
        svc.mPassword = ha.mPassword;
        svc.mPort = ha.mPort;
        try {
            // setConnectionParameters throws CertificateException when a client certificate alias
            // can't be loaded, and an IOException can come from reading the device id; either one
            // makes this method return null.
            svc.setConnectionParameters((ha.mFlags & 1) != 0, (ha.mFlags & 8) != 0,
                    ha.mClientCertAlias);
            svc.mDeviceId = ExchangeService.getDeviceId(context);
        } catch (IOException | CertificateException e) {
            return null;
        }
        // The account is attached last, so getAuth(true) on the returned service reads the
        // account's protocol version and security sync key.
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
            // -1 marks success. Every failure path overwrites it, and the final value is stored
            // under validate_result_code.
            resultCode = -1;
            userLog("Testing EAS: ", hostAuth.mAddress, ", ", hostAuth.mLogin, ", ssl = ",
                    hostAuth.shouldUseSsl() ? "1" : "0");
            mContext = context;
            mHostAddress = hostAuth.mAddress;
            mUserName = hostAuth.mLogin;
            mPassword = hostAuth.mPassword;
            mPort = hostAuth.mPort;
            setConnectionParameters(hostAuth.shouldUseSsl(), hostAuth.shouldTrustAllServerCerts(),
                    hostAuth.mClientCertAlias);
            mDeviceId = ExchangeService.getDeviceId(context);
            // This throwaway Account carries only the email address. setupProtocolVersion below
            // copies the negotiated version into it, and that is the version getAuth sends.
            mAccount = new Account();
            mAccount.mEmailAddress = hostAuth.mLogin;
            // Math.max turns a HostAuth port of 0 or less into 0 for the OPTIONS job; getAuth
            // follows the same rule by leaving Port out.
            JobOption optionJob = new JobOption(context, mUserName, mPassword, mHostAddress,
                    Math.max(mPort, 0), hostAuth.shouldUseSsl(), hostAuth.shouldTrustAllServerCerts(), hostAuth.mClientCertAlias);
            Bundle resultOption = optionJob.run();
            int optionCode = resultOption.getInt("status_code");
            Email.i(context, TAG, "Validation (OPTIONS) response: " + optionCode);
            // OPTIONS status 1 means success; the bundle then holds the protocol version and
            // whether provisioning is used ("T"). Any other status is classified in the branches
            // that follow.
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
                    bundle.putInt("validate_result_code", 9);
                    return bundle;
                }
                // FolderSync starts from key "0" unless an account with the same host and login
                // already exists, in which case its stored folder sync key is reused.
                String syncKey = "0";
                Account existingAccount = Utility.findExistingAccount(context, -1L, mHostAddress, mUserName);
                if (existingAccount != null && existingAccount.mSyncKey != null) {
                    syncKey = existingAccount.mSyncKey;
                }
                if ("T".equals(useProvision)) {
                    JobProvision provisionJob = new JobProvision(context, getAuth(false));
                    int statusCode = 1;
                    try {
                        try {
                            // Each RedirectException replaces mHostAddress and builds new auth
                            // properties, so the next JobProvision goes to the new host. The last
                            // host reached is reported as validate_redirect_host, and at most two
                            // redirects are followed here.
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
                    // Provisioning status mapping: -5 and 404 give 9, 401/403 give 5, -108 gives
                    // 16. The codes 500, 400, 405 and -110 fall back to validating with a
                    // FolderSync.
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
                    // Without provisioning, the FolderSync alone decides the result, and the type
                    // of its MessagingException becomes the result code.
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
        // The same FolderSync element is sent again after each redirect. Up to two redirects are
        // followed, and each one updates mHostAddress and validate_redirect_host before the retry.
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
            // handleException turns whatever was thrown into a status code. 401/403 become
            // MessagingException(5). Other codes go through the native-code conversion, and when
            // that yields 0 the command-status classes decide: denied access gives 14 and a
            // transient error gives 1.
            int statusCode = EasCommonException.handleException(context, TAG, e);
            if (isAuthError(statusCode)) {
                Email.i(context, TAG, "Authentication failed");
                throw new MessagingException(5);
            }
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


    public Bundle tryAutodiscover(String userName, String password, Context ctx) throws RemoteException {
        // Runs autodiscovery with the last constructor flag set to false. Only when that run
        // reports autodiscover_error_code 11 is it run once more with the flag set to true, and
        // the second bundle is returned.
        JobAutodiscover jobAutodiscover = new JobAutodiscover(ctx, userName, password, false);
        Bundle result = jobAutodiscover.run();
        if (result.getInt("autodiscover_error_code") == 11) {
            // Retry once with the alternate setting
            jobAutodiscover = new JobAutodiscover(ctx, userName, password, true);
            result = jobAutodiscover.run();
        }
        return result;
    }


    public static GalResult searchGal(Context context, long accountId, String filter,
            int rangeStart, int rangeEnd) {
        // Returns null at once when there is no network connection, before any account lookup.
        if (!Utils.isNetworkConnected(context)) {
            return null;
        }
        return searchGalLocked(context, accountId, filter, rangeStart, rangeEnd);
    }

    private static GalResult searchGalLocked(Context context, long accountId, String filter,
            int rangeStart, int rangeEnd) {
        // The account is looked up in ExchangeService's cache first and then in the provider. A
        // missing account gives GalResult(3, -102); a flagged account or a service that can't be
        // built gives null.
        Account acct = ExchangeService.getAccountById(accountId);
        if (acct == null) {
            acct = Account.restoreAccountWithId(context, accountId);
        }
        if (acct == null) {
            return new GalResult(3, -102);
        }
        // Accounts with flag 0x20 set are not searched
        if ((acct.mFlags & 0x20) != 0) {
            return null;
        }
        EasSyncService svc = setupServiceForAccount(context, acct);
        if (svc == null) {
            return null;
        }
        try {
            String protocolVersion = acct.mProtocolVersion;
            if (protocolVersion == null) {
                return new GalResult(3, -112);
            }
            // maxPicture is the width of the range, with a minimum of 1: rangeStart 0 and rangeEnd
            // 20 give 20, and rangeEnd 5 with rangeStart 5 gives 1.
            int maxPicture = rangeEnd - rangeStart;
            if (maxPicture <= 0) {
                maxPicture = 1;
            }
            GalResult r = new GalResult();
            JobGalSearch job =
                    new JobGalSearch(context, svc, filter, r, rangeStart, rangeEnd,
                            Double.valueOf(protocolVersion), true, 10240,
                            maxPicture);
            // The job's return code becomes errorCode; any value other than 1 also sets errorType
            // 2.
            r.errorCode = job.run(acct, svc.getAuth(true));
            if (r.errorCode != 1) {
                r.errorType = 2;
            }
            return r;
        } catch (IOException e) {
            Email.i(context, acct.mEmailAddress,
                    "GAL lookup exception " + e.getMessage());
            return new GalResult(3, -999);
        } catch (EasCommonException e) {
            // An EasCommonException becomes errorType 3 for client errors, 1 for network errors
            // and 2 otherwise, and its status code is kept. An IOException gives (3, -999).
            int errorType = e.isClientError() ? 3 :
                e.isNetworkError() ? 1 : 2;
            return new GalResult(errorType, e.getStatusCode());
        }

    }


    public static FreeBusyResult getFreeBusy(Context context, long accountId, String[] emailAddresses,
                             String start,
                             String end) {

        // Uses the same account lookup and error shape as searchGal, without the network check. It
        // adds a version gate: below EAS 14.0 it returns FreeBusyResult(5, -115) without
        // contacting the server.
        Account acct = ExchangeService.getAccountById(accountId);
        if (acct == null) {
            acct = Account.restoreAccountWithId(context, accountId);
        }
        if (acct == null) {
            return new FreeBusyResult(3, -102);
        }
        // Accounts with flag 0x20 set are not searched
        if ((acct.mFlags & 0x20) != 0) {
            return null;
        }
        EasSyncService svc = setupServiceForAccount(context, acct);
        if (svc == null) {
            return null;
        }
        try {
            // The version text on the account is the one checked, not the service's own field,
            // though setupServiceForAccount copied the same text.
            String protocolVersion = acct.mProtocolVersion;
            if (protocolVersion == null) {
                return new FreeBusyResult(3, -112);
            } else if ((Double.valueOf(protocolVersion) < EASVersion.EAS_14_0.doubleValue())) {
                return new FreeBusyResult(5, -115);
            }
            FreeBusyResult r = new FreeBusyResult();
            JobGetFreeBusy job =
                    new JobGetFreeBusy(context, svc, emailAddresses, start, end, r);
            r.errorCode = job.run(acct, svc.getAuth(true));
            if (r.errorCode != 1) {
                r.errorType = 2;
            }
            return r;
        } catch (IOException e) {
            Email.i(context, acct.mEmailAddress,
                    "FreeBusy lookup exception " + e.getMessage());
            return new FreeBusyResult(3, -999);
        } catch (EasCommonException e) {
            int errorType = e.isClientError() ? 3 :
                e.isNetworkError() ? 1 : 2;
            return new FreeBusyResult(errorType, e.getStatusCode());
        }

    }

    // Builds the connection properties; the policy key is added when requested
    protected Properties getAuth(boolean auth) throws IOException {
        // Returns a fresh Properties object on every call, so a host changed by a redirect or
        // setupService is picked up on the next call.
        Properties props = new Properties();
        // Null fields become empty strings because Properties, a Hashtable, throws
        // NullPointerException on null values.
        props.setProperty("User", mUserName != null? mUserName: "");
        props.setProperty("Password",  mPassword != null? mPassword: "");
        props.setProperty("Host", mHostAddress != null? mHostAddress: "");
        props.setProperty("DeviceId", mDeviceId != null? mDeviceId: "");
        props.setProperty("DeviceType", mDeviceType != null? mDeviceType: "");
        props.setProperty("ClientCertAlias", mClientCertAlias != null? mClientCertAlias: "");
        String protocolVersion = mProtocolVersion;
        // A non-empty version on the account takes precedence over mProtocolVersion. Otherwise the
        // field is sent, and it still holds "2.5" if nothing has set it.
        if (mAccount != null && !TextUtils.isEmpty(mAccount.mProtocolVersion)) {
            protocolVersion = mAccount.mProtocolVersion;
        }
        props.setProperty("MS-ASProtocolVersion", protocolVersion);
        props.setProperty("UseSSL", mSsl ? "T" : "F");
        props.setProperty("UseTrustSSL", mTrustSsl ? "T" : "F");
        // Port is added only when it is positive, which matches the field's rule that 0 or less
        // keeps the standard port of http/https.
        if (mPort > 0) {
            props.setProperty("Port", Integer.toString(mPort));
        }
        // With auth set to true, X-MS-PolicyKey carries the account's security sync key, or "0"
        // when the account is missing or its key is empty. Validation calls getAuth(false), so the
        // header isn't sent at all.
        if (auth) {
            String policyKey = "0";
            if (mAccount != null) {
                String key = mAccount.mSecuritySyncKey;
                if(!TextUtils.isEmpty(key))
                    policyKey = key;
            }
            props.setProperty("X-MS-PolicyKey", policyKey);
        }
        return props;
    }


    private void doOnlineSearchStatusCallback(long accountId, long mailbox, int status, ExchangeEmailSearchContent result) {
        // Each callback helper forwards a status to ExchangeService.callback() and drops
        // RemoteException, so a listener that has gone away never interrupts a sync.
        try {
            ExchangeService.callback().mxSearchMessagesStatus(accountId, mailbox, status, result);
        }catch (RemoteException e) {
        }
    }

    private void doSMIMEStatusCallback(long messageId, int status, boolean endLoad) {
        try {
            // endLoad maps to progress 100, otherwise 0.
            ExchangeService.callback().mxLoadSMIMEStatus(messageId, status, endLoad? 100:0);
        }catch (RemoteException e) {
        }
    }

    private void doFetchStatusCallback(long messageId, int status, boolean endLoad) {
        try {
            ExchangeService.callback().mxLoadMessageStatus(messageId, status, endLoad? 100:0);
        }catch (RemoteException e) {
        }
    }

    private void doStatusCallback(long messageId, long attachmentId, int status) {
        try {
            ExchangeService.callback().loadAttachmentStatus(messageId, attachmentId, status, 0);
        }catch (RemoteException e) {
        }
    }
    private void doProgressCallback(long messageId, long attachmentId, int progress) {
        try {
            // Progress is reported with status 36865 and a percentage; doStatusCallback sends the
            // final statuses with progress 0.
            ExchangeService.callback().loadAttachmentStatus(messageId, attachmentId, 36865, progress);
        } catch (RemoteException e) {
        }
    }

    /**
     * Returns dir/filename, or, if that file exists, the first free name-N.ext counting from 2:
     * with "a.pdf" taken it returns "a-2.pdf", then "a-3.pdf". A null dir means the app's files
     * directory, and a missing directory is created.
     */
    public File createUniqueFileInternal(String dir, String filename) {
        File directory;
        if (dir == null) {
            directory = mContext.getFilesDir();
        } else {
            directory = new File(dir);
        }
        if (!directory.exists()) {
            directory.mkdirs();
        }
        File file = new File(directory, filename);
        if (file.exists()) {
            // Get the extension of the file, if any.
            int index = filename.lastIndexOf('.');
            // The split is at the last dot, so "x.tar.gz" becomes "x.tar" plus ".gz" and the next
            // free name is "x.tar-2.gz"; a name without a dot just gets "-N" appended.
            String name = filename;
            String extension = "";
            if (index != -1) {
                name = filename.substring(0, index);
                extension = filename.substring(index);
            }
            for (int i = 2; i < Integer.MAX_VALUE; i++) {
                file = new File(directory, name + '-' + i + extension);
                if (!file.exists()) {
                    return file;
                }
            }
            return null;
        }
        return file;
    }

    /**
     * Checks whether the HTML body of a message references the given content id
     *
     * @param resolver
     * @param messageRid
     * @param contentId
     * @param contentUri
     * @return true if the body contains a "cid:" reference to the content id
     */

    private boolean replaceContentIdInBody(ContentResolver resolver, long messageRid,
                                           String contentId, String contentUri) {
        boolean replaced = false;
        // Pattern.quote makes the content id match literally, so dots or plus signs in an id
        // aren't read as regex syntax. The search is for the exact text src="cid:<id>" in the
        // stored HTML body.
        String oldTag = "src=\"cid:" + Pattern.quote(contentId) + "\"";
        String _html = EmailContent.Body.restoreBodyHtmlWithMessageId(mContext, messageRid);
        if (_html != null) {
            Pattern p = Pattern.compile(oldTag);
            if (p.matcher(_html).find()) {
                replaced = true;
            }
        }
        return replaced;
    }


    protected void loadInlineAttachment(long messageRid, Policy policy) {

        // Downloads, as inline, each attachment of the message that has a content id but no
        // content URI yet. An IOException for one attachment is dropped so the others still load.
        EmailContent.Attachment[] atts = EmailContent.Attachment.restoreAttachmentsWithMessageId(mContext, messageRid);
        if (atts != null) {
            for (EmailContent.Attachment att: atts) {
                if ( !TextUtils.isEmpty(att.mContentId) && TextUtils.isEmpty(att.mContentUri)) {
                    PartRequest req = new PartRequest(att, null, null);
                    try {
                        loadAttachment(req, policy, true);
                    } catch (IOException e) {
                    }
                }
            }
        }

    }

    /**
     * Download a single attachment.
     * @param req The attachment request
     * @throws IOException
     */
    protected int loadAttachment(final PartRequest req, Policy policy, final boolean isInline)
            throws IOException {
        double protocolVersion = mProtocolVersionDouble;
        final EmailContent.Attachment att = req.mAttachment;
        final EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, att.mMessageKey);
        if (msg == null) {
            doStatusCallback(att.mMessageKey, att.mId, 36881);
            return 1;
        }

        // The anonymous IAttachmentResponse is the job's sink: begin records the expected length,
        // work copies the stream and reports percentages, and end stores the saved file name in
        // the attachment row.
        JobFetchAttachment job =
            new JobFetchAttachment(mContext, this, protocolVersion, policy,
                    new JobFetchAttachment.IAttachmentResponse( ) {
                long contentLen = 0;
                @Override
                public boolean begin(long length) {
                    // When the server gives no positive length, the attachment's stored size
                    // becomes the divisor used for percentages.
                    contentLen = length;
                    if (contentLen <= 0) {
                        contentLen = att.mSize;
                    }
                    return true;
                }

                // Copies the attachment stream and reports the download progress
                @Override
                public void work(long totalLen, InputStream in, OutputStream out) throws IOException {

                    int n = 0;
                    byte[] buffer = new byte[16*1024];
                    long totalRead = 0;

                    long loadedLen = 0;
                    // read returns -1 at the end of the stream, which ends the loop and triggers
                    // the EOF log below. A read of 0 bytes just repeats the loop.
                    while ((n = in.read(buffer, 0, buffer.length)) >= 0) {
                        totalRead += n;
                        out.write(buffer, 0, n);

                        // Percentages use totalLen when it is positive, otherwise contentLen:
                        // 49,152 bytes read of 98,304 gives 50. Reading more than totalLen stops
                        // the copy early.
                        if (totalLen > 0) {
                            if (totalRead > totalLen) {
                                Email.d(mContext, TAG, "totalRead is greater than attachment length?");
                                break;
                            }
                            loadedLen = totalRead * 100 / totalLen;
                        } else {
                            if (contentLen > 0) {
                                loadedLen = totalRead * 100 / contentLen;
                            }
                        }

                        // Inline loads and 0% steps send no progress. For a load that isn't
                        // inline, a final 100 is sent after the loop however it ended.
                        if (!isInline && loadedLen != 0)
                            doProgressCallback(msg.mId, att.mId, (int) loadedLen);
                    } //while
                    if( n<0) {
                        Email.d(mContext, TAG, "Attachment load reached EOF, totalRead: "+totalRead);
                    }
                    if (!isInline) {
                        doProgressCallback(msg.mId, att.mId, 100);
                    }
                }

                @Override
                public void end(String filename) {
                    // The file name is written only for an attachment already saved in the
                    // provider. The in-memory copy is updated too, so the content-id check after
                    // the download sees the URI.
                    if (att.isSaved()) {
                        ContentValues cv = new ContentValues();
                        cv.put("contentUri", filename);
                        att.update(mContext, cv);
                        att.mContentUri = filename;
                    }
                }

                @Override
                public PartRequest getRequest() {
                    return req;
                }

                @Override
                public EmailContent.Attachment getAttachment() {
                    return req.mAttachment;
                }

                @Override
                public boolean isInline() {
                    return isInline;
                }

                @Override
                public long getAccountId() {
                    return mAccount.mId;
                }
            }
        );
        int statusCode = 1;
        try {
            if (!isInline) {
                doProgressCallback(msg.mId, att.mId, 0);
            }
            Email.accountLog(mContext, mAccount,  "Attachment Download has started");
            // The policy checks run before any network work. A policy that forbids attachments, or
            // a size limit below the attachment's size, throws an exception that becomes 413: a
            // limit of 10 MB with a 12 MB attachment gives 413, and a limit of 0 means no limit.
            if (policy.mDontAllowAttachments) {
                throw new DisallowedRequestException("Disallowed by policy...");
            }
            if ( policy.mMaxAttachmentSize > 0
                    && policy.mMaxAttachmentSize < req.mAttachment.mSize) {
                throw new DisallowedMaxRequestException("Disallowed Max Attachment by policy...");
            }
            statusCode = job.run(mAccount, getAuth(true));
        } catch (EasCommonException e) {
            statusCode = e.getStatusCode();
        } catch (DisallowedRequestException e) {
            statusCode = 413;
        } catch (DisallowedMaxRequestException e) {
            statusCode = 413;
        } finally {
            // A load that isn't inline reports the final status: 36864 for code 1, otherwise the
            // failing code itself. The finish is logged for inline loads too.
            if (!isInline) {
                if (statusCode != 1) {
                    doStatusCallback(msg.mId, att.mId, statusCode);

                } else {
                    doStatusCallback(msg.mId, att.mId, 36864);
                }
            }
            Email.accountLog(mContext, mAccount,  "Attachment Download has finished, statusCode :"+statusCode);
        }

        if (statusCode == 1 && mContentResolver != null) {
            // Drop the content id of an inline attachment that the body doesn't reference
            long messageRid = att.mMessageKey;

            String contentId = att.mContentId;
            String contentUri = att.mContentUri;

            // The check needs both a content id and a URI; the URI is present once end() has
            // stored the saved file name.
            if (contentId != null && contentUri != null) {
                if (isInline) {
                    boolean replaced = replaceContentIdInBody(mContentResolver, messageRid, contentId, contentUri);
                    if (!replaced) {
                        if (att.mId > 0) {
                            ContentValues cv = new ContentValues();
                            cv.putNull("contentId");
                            att.update(mContext, cv);
                        }
                    }
                }
            }
        } else {
            // Mark the attachment as too large or as failed
            ContentValues cv = new ContentValues();
            // Codes 122 and 413 write flags 512, and every other code, including -999, 400 and
            // 404, writes flags 8. The value replaces the whole flags column of the attachment.
            switch (statusCode) {
                case 122:
                case 413:
                    cv.put("flags", 512);
                    break;
                case -999:
                case 400:
                case 404:
                default:
                    cv.put("flags", 8);
                    break;
            }
            if (cv.size() > 0) {
                att.update(mContext, cv);
            }
        }

        return statusCode;
    }

    // Builds the meeting response mail from the meeting info and queues it for sending
    private void sendMeetingResponseMail(EmailContent.Message msg, int response, int cmd,
                                         ExchangeMeetingMessage meetingMessage) {
        // Builds a calendar Entity from the original message's packed meeting info plus the user's
        // edits in meetingMessage. It turns that into a reply message through
        // CalendarUtilities.createMessageForEntity and queues the reply with EasOutboxService.
        PackedString meetingInfo = new PackedString(msg.mMeetingInfo);
        boolean sendResponseNow = MeetingResponseRequest.isSendResponseNow(cmd);
        if (sendResponseNow) {
            meetingMessage.setToInit();
        }
        Address[] addrs = Address.parse(meetingInfo.get("ORGMAIL"));
        // The reply needs exactly one organizer address; when ORGMAIL parses to none or to
        // several, no mail is sent.
        if (addrs.length != 1) {
            return;
        }
        String organizerEmail = addrs[0].getAddress();
        String dtStart = meetingMessage.getStartTime();
        String dtEnd = meetingMessage.getEndTime();
        boolean proposeTime = meetingMessage.isProposeTime();
        String dtStamp = meetingInfo.get("DTSTAMP");

        String orgDtStart = meetingInfo.get("DTSTART");
        String orgDtEnd = meetingInfo.get("DTEND");
        // Proposed times are used only when proposeTime is set and both times are non-empty;
        // otherwise the original DTSTART/DTEND are kept. When a time is proposed, the original
        // times also go into orgEventBegin and orgEventEnd.
        if (!proposeTime || TextUtils.isEmpty(dtStart) || TextUtils.isEmpty(dtEnd)) {
            dtStart = orgDtStart;
            dtEnd = orgDtEnd;
        }
        String eventLocation = meetingMessage.getEventLocation();
        String title = meetingMessage.getTitle();
        String comment = meetingMessage.getComment();

        ContentValues entityValues = new ContentValues();
        Entity entity = new Entity(entityValues);
        entityValues.put("DTSTAMP", CalendarUtilities.convertEmailDateTimeToCalendarDateTime(dtStamp));
        entityValues.put("dtstart", Utility.parseEmailDateTimeToMillis(dtStart));
        entityValues.put("dtend", Utility.parseEmailDateTimeToMillis(dtEnd));

        if (proposeTime) {
            entityValues.put("orgEventBegin", Utility.parseEmailDateTimeToMillis(orgDtStart));
            entityValues.put("orgEventEnd", Utility.parseEmailDateTimeToMillis(orgDtEnd));
        }

        entityValues.put("dtend", Utility.parseEmailDateTimeToMillis(dtEnd));
        // Location and title fall back to the packed LOC and TITLE values when the user supplied
        // none.
        if (eventLocation == null) {
            eventLocation = meetingInfo.get("LOC");
        }
        entityValues.put("eventLocation", eventLocation);
        if (title == null) {
            title = meetingInfo.get("TITLE");
        }
        entityValues.put("title", title);
        entityValues.put("organizer", organizerEmail);

        // Add this account as an attendee
        ContentValues attendeeValues = new ContentValues();
        // In CalendarContract, relationship 1 is an attendee and 2 is the organizer. The account
        // is added as the attendee and the ORGMAIL address as the organizer.
        attendeeValues.put("attendeeRelationship", 1);
        attendeeValues.put("attendeeEmail", mAccount.mEmailAddress);
        entity.addSubValue(CalendarContract.Attendees.CONTENT_URI, attendeeValues);

        // Add the organizer
        ContentValues organizerValues = new ContentValues();
        organizerValues.put("attendeeRelationship", 2);
        organizerValues.put("attendeeEmail", organizerEmail);
        entity.addSubValue(CalendarContract.Attendees.CONTENT_URI, organizerValues);

        String toAddresses = meetingMessage.getToAddresses();
        String ccAddresses = meetingMessage.getCcAddresses();
        String bccAddresses = meetingMessage.getBccAddresses();

        int flag;
        // A response of 1 gives message flag 64, 3 gives 128, and any other value gives 256; the
        // flag is passed on to createMessageForEntity.
        switch (response) {
            case 1:
                flag = 64;
                break;
            case 3:
                flag = 128;
                break;
            default:
                flag = 256;
                break;
        }

        EmailContent.Message outgoingMsg =
                CalendarUtilities.createMessageForEntity(mContext, entity, flag,
                        meetingInfo.get("UID"), mAccount);

        if (outgoingMsg != null) {
            // A non-empty comment is appended after a newline, and non-empty To, Cc and Bcc lists
            // from the edit replace those of the generated message.
            if (!TextUtils.isEmpty(comment)) {
                outgoingMsg.mText += "\n" + comment;
            }
            if (ccAddresses != null && ccAddresses.length() > 0) {
                outgoingMsg.mCc = ccAddresses;
            }
            if (bccAddresses != null && bccAddresses.length() > 0) {
                outgoingMsg.mBcc = bccAddresses;
            }
            if (toAddresses != null && toAddresses.length() > 0) {
                outgoingMsg.mTo = toAddresses;
            }
            outgoingMsg.mNewMeetingInfo = meetingMessage.pack();
            EasOutboxService.sendMessage(mContext, mAccount.mId, outgoingMsg);
        }
    }

    /**
     * Fetch S/MIME message
     * @throws IOException
     */
    protected void fetchSMIME(FetchSMIMERequest req, Policy policy) throws IOException {
        NativeSMIME newSMIMEHandler = null;
        boolean smimeResult = false;
		File smimeFile = null;
		// statusCode starts at 2, so an early return for a missing message or mailbox, or for a
		// mailbox type of 64 or above, reports 2 in the finally block.
		int statusCode = 2;

		Email.accountLog(mContext, mAccount, "fetch(smime) has started");
		try {
            // 36865 is sent first with endLoad false; the finally block always sends one more
            // status with endLoad true.
            doSMIMEStatusCallback(req.mMessageId, 36865, false);
			final EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, req.mMessageId);
			if (msg == null)
				return;
			
			Mailbox mb = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
			if (mb == null)
	            return;
			if (mb.mType >= 64)
				return;
			
			// A previously downloaded S/MIME file is reused, and the message is fetched from the
			// server only when that file is missing.
			smimeFile = NativeSMIME.getSMIMEFile(mContext, mAccount.mEmailAddress, msg.mId);
			if (smimeFile == null || !smimeFile.exists()) {
				JobSyncProxy.Configure configuration = new JobSyncProxy.Configure(this, policy, false);

				String fileName = NativeSMIME.getSMIMEFileName(mAccount.mEmailAddress, msg.mId);
				Job job = null;

				// Protocol 12.0 and later use ItemOperations, older servers a Sync fetch
				if (mProtocolVersionDouble >= 12.0) {
					job = new JobFetchSMIMEItemOperation(mContext, this, configuration, mb.mServerId, msg, fileName);
				} else {
					// The Sync path needs the mailbox's current sync key, which FetchJobAdapter
					// provides.
					FetchJobAdapter fetchJobAdapter = new FetchJobAdapter(mb, this);
					
					String syncKey = fetchJobAdapter.getSyncKey();
					
					job = new JobSMimeFetchSync(mContext, this, syncKey, mb.mServerId, msg, fileName);
				}
						
				try {
					statusCode = job.run(mAccount, getAuth(true));
	
					if (statusCode != 1)
						LogWriter.e(TAG, "Sync failed[SMIME Fetch]... " + statusCode);
	
					// The file is looked up again after the job, because the job writes it under
					// fileName.
					smimeFile = NativeSMIME.getSMIMEFile(mContext, mAccount.mEmailAddress, msg.mId);					
				} catch (EasCommonException e) {
					LogWriter.e(TAG, "Sync failed[SMIME Fetch]... " + e.getStatusCode());
				} 
			} 
			
			if (smimeFile != null && smimeFile.exists()) {
				// The parser is told to save attachments unless the policy forbids attachments.
				boolean isAttachSaved = true;
				if(!policy.mDontAllowAttachments)
					isAttachSaved=true;
				else
					isAttachSaved=false;
				newSMIMEHandler = new NativeSMIME(mContext, mAccount, msg, isAttachSaved);
				
				InputStream is = new FileInputStream(smimeFile);
				try {
					boolean isSupportHtml = getAllowHtmlEmail(policy.mDontAllowHtml, false);
					// Parser codes 1 and 1006 count as success and are normalized to 1. The
					// message's smimeFlags are stored whatever the parse returned.
					statusCode = newSMIMEHandler.parse(is, isSupportHtml);
					switch (statusCode) {
					case 1:
					case 1006:
						smimeResult = true;
						statusCode = 1;
						break;
					default:
						break;
					}
							
					ContentValues values = new ContentValues();
					values.put("smimeFlags", Integer.valueOf(newSMIMEHandler.getFlags()));
					msg.update(mContext, values);					
				} finally {
					is.close();
				}
			}	
		} catch (final UnsupportedOperationException e) {
			// An UnsupportedOperationException or NumberFormatException is reported as status 1.
			e.printStackTrace();
			statusCode = 1;
		} catch (final NumberFormatException e) {
			e.printStackTrace();
			statusCode = 1;
		} finally {
			if (statusCode == 1) {
                doSMIMEStatusCallback(req.mMessageId, 36864, true);
			} else if (statusCode == -106 ||
					statusCode == -107 ) {
				doSMIMEStatusCallback(req.mMessageId, statusCode, true);
			} else {
                doSMIMEStatusCallback(req.mMessageId, statusCode, true);
			}	
			
			// The downloaded file is deleted only after a successful parse; after a failed parse
			// it stays in place, and the next call reuses it.
			if (smimeResult && smimeFile != null)
				smimeFile.delete();
			Email.accountLog(mContext, mAccount, "fetch(smime) has finished, statusCode :" + statusCode);
		}
	}

	protected void fetchItem(FetchRequest req, Policy policy) throws IOException {
		Email.accountLog(mContext, mAccount, "fetch has started");

		// HTML body only if the policy and settings allow it; Exchange 2007+ fetches through ItemOperations.
		boolean bForMimeMessage = getAllowHtmlEmail(policy.mDontAllowHtml, req.getForceHtml());
		// From version 12.0 the body is fetched with ItemOperations; older servers use a
		// Sync-based fetch.
		boolean bForMimeAttachment = (mProtocolVersionDouble >= 12.0);

		boolean bAttachmentCompleted = false;
		// Status 2 is what gets reported when the message or mailbox is missing or the mailbox
		// type is 64 or higher.
		int statusCode = 2;
		EmailContent.Message msg = null;

		try {

			doFetchStatusCallback(req.mMessageId, 36865, false);
			msg = EmailContent.Message.restoreMessageWithId(mContext, req.mMessageId);
			if (msg != null) {
				// Getting the Mailbox & target ServerId.
				Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
				if (mailbox != null) {

					if (mailbox.mType < 64) {

						Job downloadJob = null;

						JobSyncProxy.Configure adapterConfigure = new JobSyncProxy.Configure(this, policy, bForMimeMessage);
						// Set to 1 before a job is chosen, so that the cases without a job (load
						// state 4, or state 5 on the plain Sync path) end as success.
						statusCode = 1;

						if (bForMimeAttachment){
							// Exchange 2007+: fetch through ItemOperations
							downloadJob = new JobFetchItemOperation(mContext, this, adapterConfigure, mailbox.mServerId, msg);
						} else {
							FetchJobAdapter adapter = new FetchJobAdapter(mailbox, this);
                        	// Create the Sync job(JobMimeFetchSync, JobFetchSync)
	                        if (bForMimeMessage) {
	    	                	downloadJob = new JobMimeFetchSync(mContext, this, adapter.getSyncKey(), mailbox.mServerId, msg);
	        	           	} else {
	        	           		// Nothing to fetch in this load state; treated as success
	        	                if (msg.mFlagLoaded != 5) {
	     		            	    downloadJob = new JobFetchSync(mContext, this, adapter, adapterConfigure, mailbox.mServerId, msg.mServerId);
	        	                }
	            	        }
						}

 		                // Load state 4 skips the download; with ItemOperations and HTML allowed,
 		                // only the inline attachments are fetched.
 		                if (msg.mFlagLoaded == 4) {
							if (bForMimeAttachment && bForMimeMessage) {
								bAttachmentCompleted = true;
								loadInlineAttachment(msg.mId, policy);
							}
						}else if (downloadJob != null) {
                        	try {
		                        statusCode = downloadJob.run(mAccount, getAuth(true));
								if (statusCode != 1){
									LogWriter.e(TAG, "Sync failed[Fetch]... " + statusCode);
								}
	                        } catch (EasCommonException sex) {
	                            LogWriter.e(TAG, "Sync failed[Fetch]... " + sex.getStatusCode());
	                            statusCode = sex.getStatusCode();
	                        }
                        }
					}
				}
			}
		} finally {
			// On success the message is marked flagLoaded 1 and its bodyType is recorded. Inline
			// attachments load here unless the state-4 branch already loaded them.
			if (statusCode == 1){
				if (!bAttachmentCompleted && bForMimeAttachment && bForMimeMessage) {
					loadInlineAttachment(msg.mId, policy);
				}
				ContentValues cv = new ContentValues();
				cv.put("flagLoaded", 1);
				setToBodyType(cv, bForMimeAttachment, bForMimeMessage);
				msg.update(mContext, cv);
				doFetchStatusCallback(req.mMessageId, 36864, true);
			} else if (statusCode == -106|| statusCode == -107) {
				// -106 and -107 set flagsFetchError and record the body type; only -107 still
				// tries the inline attachments.
				ContentValues cv = new ContentValues();
				cv.put("flagsFetchError", 1);
				setToBodyType(cv, bForMimeAttachment, bForMimeMessage);
				msg.update(mContext, cv);
				if (statusCode == -107 && !bAttachmentCompleted && bForMimeAttachment && bForMimeMessage) {
					loadInlineAttachment(msg.mId, policy);
				}
				doFetchStatusCallback(req.mMessageId, statusCode, true);
			} else if (statusCode == -106) {
				ContentValues cv = new ContentValues();
				cv.put("flagsFetchError", 1);
				setToBodyType(cv, bForMimeAttachment, bForMimeMessage);
				msg.update(mContext, cv);
				doFetchStatusCallback(req.mMessageId, statusCode, true);
			} else {
				// Other failures mark internal requests with flagLoaded 6, and the failing code is
				// reported.
				if (req.getInternalRequest() && msg != null){
					ContentValues cv = new ContentValues();
					cv.put("flagLoaded", 6);
					msg.update(mContext, cv);
				}
				doFetchStatusCallback(req.mMessageId, statusCode, true);
			}

			Email.accountLog(mContext, mAccount, "fetch has finished, statusCode :" + statusCode);
		}
	}

    /**
     * Writes bodyType 0 when bMime is false, 2 when both flags are true, and 1 when only bMime is
     * true.
     */
    private void setToBodyType(ContentValues cv, boolean bMimeAttachment, boolean bMime) {
        if (!bMime) {
            cv.put("bodyType", 0);
        } else if (bMimeAttachment) {
            cv.put("bodyType", 2);
        } else {
            cv.put("bodyType", 1);
        }
    }

	protected void messageMoveRequest(MessageMoveRequest[] reqs) throws IOException {
		// Groups requests by destination mailbox id and keeps only messages that still exist and
		// have a server id. It then sends one JobMoveSync per destination; a failure for one
		// destination is logged and the others still run.
		HashMap<Long, ArrayList<EmailContent.Message>> moves = new HashMap<Long, ArrayList<EmailContent.Message>>();
		ArrayList<EmailContent.Message> moveReq;

		// split reqs for each mailbox
		for (MessageMoveRequest r : reqs) {
			moveReq = moves.get(r.mMailboxId);
			if (moveReq == null) {
				moveReq = new ArrayList<EmailContent.Message>();
			}

			EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, r.mMessageId);
			if (msg != null) {
				if (!TextUtils.isEmpty(msg.mServerId)) {
					moveReq.add(msg);
				}
			}
			// put runs for every request, so a destination whose messages were all skipped maps to
			// an empty list, and the isEmpty check below skips it.
			moves.put(r.mMailboxId, moveReq);
		}

		Iterator<Map.Entry<Long, ArrayList<EmailContent.Message>>> it = moves.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, ArrayList<EmailContent.Message>> entry = it.next();

			Long mailboxId = entry.getKey();
			ArrayList<EmailContent.Message> items = entry.getValue();
			Mailbox dstMailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);

			if (dstMailbox != null && !items.isEmpty()) {
				// Auth properties are built per destination, outside the try, so an IOException
				// from getAuth ends the whole batch.
				Properties prop = getAuth(true);
				try {
					JobMoveSync job = new JobMoveSync(mContext, this, items.toArray(new EmailContent.Message[] {}), dstMailbox);
					job.run(mAccount, prop);
				} catch (Exception e) {
					//	skip
					e.printStackTrace();
				}
			}
		}
	}

	protected void sendMeetingResponse(MeetingResponseRequest req) throws IOException {
		// The job's status stays -1 unless the job runs; only status 1 triggers the reply mail and
		// the deletion of the message.
		int statusCode = -1;

		EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(mContext, req.mMessageId);
		if (msg != null) {
			Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, msg.mMailboxKey);
			if (mailbox != null) {
				JobMeetingResponse meetingResponseJob = null;
				if (mProtocolVersionDouble >= EASVersion.EAS_14_0.doubleValue() && mailbox.mType == 8) {
					// EAS 14.0+: respond by the message's server id alone
					meetingResponseJob = new JobMeetingResponse(mContext, this, null, msg.mServerId, req.mResponse);
				}

				if (meetingResponseJob == null) {
					meetingResponseJob = new JobMeetingResponse(mContext, this, req.mResponse, mailbox.mServerId, msg.mServerId);
				}

				try {

					ContentResolver cr = mContext.getContentResolver();
					// A draft linked to the request is deleted before the server call, whatever
					// the call's outcome; -1 means no draft.
					if (req.mDraftMessageId != -1L) {
						Uri draftMessageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, req.mDraftMessageId);
						cr.delete(draftMessageUri, null, null);
					}

					statusCode = meetingResponseJob.run(mAccount, getAuth(true));

					if (statusCode == 1 && !MeetingResponseRequest.isDontSendResponse(req.mCmd)) {
						//	Only if 'DontSendResponse' is not set, then send status mail.
						sendMeetingResponseMail(msg, req.mResponse, req.mCmd, req.mMeetingMessage);
					}

					if (statusCode == 1) {
						//	Delete the message if it is success.
						Uri messageUri = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, req.mMessageId);
						cr.delete(messageUri, null, null);
					}
				} catch (EasCommonException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private String getTargetCollectionClassFromCursor(Cursor c) {
		// Column 5 holds the mailbox type
		int mailboxType = c.getInt(5);

		// Maps the mailbox type to the EAS class name placed in each Ping folder; types outside
		// the four PIM groups become Email.
		return (ExchangeService.isContactsMailboxType(mailboxType)) ? "Contacts" :
				(ExchangeService.isCalendarMailboxType(mailboxType)) ? "Calendar" :
						(ExchangeService.isNotesMailboxType(mailboxType)) ? "Notes" :
								(ExchangeService.isTasksMailboxType(mailboxType)) ? "Tasks" : "Email";
	}

	/**
	 * Exit 2 maps to 36886 and exit 4 to 36887, the same values run() uses; every other exit maps
	 * to 36864.
	 */
	private int exitStatusToServiceStatus(int exitStatus) {
		switch (exitStatus) {
			case 2:
				return 36886;
			case 4:
				return 36887;
			default:
				return 36864;
		}
	}

	public void runSearchMailbox() throws IOException {

		// Drains the request queue of a search mailbox. Each request is peeked, handled, then
		// removed, so it stays queued while it runs; the method returns when the queue is empty or
		// mStop is set.
		mExitStatus = 0;

		try {
			if (mProtocolVersionDouble < 12.0) {
				Email.i(mContext, TAG, "This feature is only available over Exchange 2007.");
				return;
			}
			// The policy is read once for the whole drain and shared by attachment, fetch and
			// S/MIME requests.
			Policy policy = Policy.restorePolicyWithIdProxy(mContext, mAccount.mPolicyKey);

			while (!mStop) {
				Request req;

				synchronized (mRequestQueue) {
					if (mRequestQueue.isEmpty()) {
						return;
					}
					req = mRequestQueue.peek();
				}
				if (req instanceof OnlineSearchEmailRequest) {
					OnlineSearchEmailRequest msReq = (OnlineSearchEmailRequest) req;
					doOnlineSearch(msReq);
				} else if (req instanceof PartRequest) {
					PartRequest pReq = (PartRequest) req;
					loadAttachment(pReq, policy, false);
				} else if (req instanceof FetchRequest) {
					fetchItem((FetchRequest) req, policy);
				} else if (req instanceof FetchSMIMERequest) {
					fetchSMIME((FetchSMIMERequest) req, policy);
				} else if (
						req instanceof MeetingResponseRequest && mProtocolVersionDouble >= EASVersion.EAS_14_0.doubleValue()) {
					// Meeting responses are sent only from EAS 14.0. Older servers, and request
					// types not listed, are removed from the queue without being handled.
					sendMeetingResponse((MeetingResponseRequest) req);
				}
				synchronized (mRequestQueue) {
					mRequestQueue.remove(req);
				}
			}
		} catch (Exception e) {
			Email.errorLog(mContext, TAG, "search an mailbox due to an exception.", e);
			// An exception ends the whole drain and leaves the failing request queued. Its status
			// code sets mExitStatus: -7 or -8 give 4, 401 gives 2, a critical I/O code gives 10,
			// and anything else gives 1.
			int statusCode = EasCommonException.handleException(mContext, "searchMail", e);
			if (statusCode == -7) {
				mExitStatus = 4;
			} else if (statusCode == -8) {
				mExitStatus = 4;
			} else if (statusCode == 401) {
				mExitStatus = 2;
			} else if (EasCommonException.isCriticalIOException(statusCode)) {
				mExitStatus = 10;
			} else {
				// For some unexpected and unknown exceptions.
				mExitStatus = 1;
			}
		}
	}

	private void doOnlineSearch(OnlineSearchEmailRequest req) {
		// status starts at 2, which is reported when the search content fails validation or the
		// mailbox is gone.
		int status = 2;
		long accountId = mAccount.mId;
		long mailbox = req.mMailboxId;
		ExchangeEmailSearchContent info = req.mInfo;
		try {
			doOnlineSearchStatusCallback(accountId, mailbox, 36865, null);
			if (info.checkValidate()) {
				Mailbox box = Mailbox.restoreMailboxWithId(mContext, mailbox);
				if (box != null) {
					String mailboxId = box.mServerId;
					String query = info.mQuery;
					long startDate = info.mStartDate;
					long endDate = info.mEndDate;
					int startRange = info.mStartRange;
					int endRange = info.mEndRange;
					boolean deepTraversal = info.mDeepTraversal;
					boolean removeLastResultBeforeSearch = info.mRemoveLastResultsBeforeSearch;
					JobEmailSearch emailJob = new JobEmailSearch(mContext, this,
							accountId, new String[] { mailboxId }, query,
							startDate, endDate, deepTraversal, startRange,
							endRange, removeLastResultBeforeSearch);
					// On success the job's result range and total count are copied into info
					// before the callback returns it.
					status = emailJob.run(mAccount, getAuth(true));
					if (JobEmailSearch.isSuccess(status)) {
						info.mResultStartRange = emailJob.getStartIndex();
						info.mResultEndRange = emailJob.getEndIndex();
						info.mResultTotalCount = emailJob.getTotalCount();
					}
				}
			}
		} catch (IOException e) {
			// An IOException becomes -16, an EasCommonException its own code, and any other
			// exception -999; the finally block reports that status with null data.
			status = -16;
			Email.e(mContext, TAG, "IOException in OnlineSearchEmail");
		} catch (EasCommonException e) {
			status = e.getStatusCode();
			Email.e(mContext, TAG, "EasCommonException in OnlineSearchEmail["
					+ status + "]");
		} catch (Exception e) {
			status = -999;
			Email.e(mContext, TAG, "Exception in OnlineSearchEmail");
		} finally {
			// Report the search result, whatever way the search ended
			if (JobEmailSearch.isSuccess(status)) {
				doOnlineSearchStatusCallback(accountId, mailbox, 36864, info);
			} else {
				doOnlineSearchStatusCallback(accountId, mailbox, status, null);
			}
		}
	}

	private boolean hasHoldMailbox(String accountConstraint, int syncInterval) {
		// Appends an equality on syncInterval to accountConstraint. The constraint must contain
		// exactly one ? for the account id, as the output of buildWhereInSchedule does.
		String where = accountConstraint + " and syncInterval="
				+ syncInterval;
		Cursor cursor = mContentResolver.query(Mailbox.CONTENT_URI,
				new String[] { "count(*)" }, where,
				new String[] { Long.toString(mAccount.mId) }, null);

		boolean bool;
		if (cursor != null) {

			try {
				if ((cursor.moveToFirst())
						&& (cursor.getLong(0) > 0L)) {
					bool = true;

					return bool;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	private static boolean checkedIsSyncable(Context context,
			long accountKey, android.accounts.Account accountManagerAccount,
			int mailboxType, String authority) {
		// Returns false when the account has no mailbox of the given type. In that case it also
		// turns off automatic sync and syncability for the authority, if the authority was marked
		// syncable (1); an existing mailbox leaves the settings untouched.
		boolean isSyncable = true;
		long mailboxId = Mailbox.findMailboxOfType(context, accountKey,
				mailboxType);
		if (mailboxId == -1L) {
			if (ContentResolver.getIsSyncable(accountManagerAccount,
					authority) == 1) {
				ContentResolver.setSyncAutomatically(accountManagerAccount,
						authority, false);
				ContentResolver.setIsSyncable(accountManagerAccount,
						authority, 0);
			}
			isSyncable = false;
		}
		return isSyncable;
	}

	protected void setConnectionParameters(boolean ssl, boolean trustCertificates,
			String clientCertAlias) throws CertificateException {
		// Stores the SSL settings. A non-empty alias is loaded once from KeyChain and the result
		// is discarded, so the call only checks that the certificate can be read;
		// CertificateException is logged and rethrown so setup fails.
		mSsl = ssl;
		mTrustSsl = trustCertificates;
		mClientCertAlias = clientCertAlias;
		if (!TextUtils.isEmpty(mClientCertAlias)) {
			try {
				SSLUtils.KeyChainKeyManager.fromAlias(mContext, clientCertAlias);
			} catch (CertificateException e) {
				Log.e(TAG, "CertificationError " + e.getMessage());
				throw e;
			}
		}
	}

	public void runAccountMailbox() throws IOException {

		// Checks mailbox consistency for the account before the OPTIONS and folder work begins;
		// the ping loop repeats the same check each round.
		com.rentebex.eas.engine.provider.MailboxUtilities
				.checkMailboxConsistency(mContext, mAccount.mId);

		this.mExitStatus = 0;

		try {
			try {
				// Reports 36865 for the mailbox list first. The list's next status is sent after
				// each successful FolderSync, or with 36864 from the IOException handler.
				ExchangeService.callback().syncMailboxListStatus(
						this.mAccount.mId, 36865, 0);
			} catch (RemoteException e) {
				// PIM sync get error
			}

			// A null folder sync key is written back as "0", so firstSync is true and the
			// FolderSync below starts from scratch.
			if (this.mAccount.mSyncKey == null) {
				mAccount.mSyncKey = "0";
				Email.w(this.mContext, this.TAG, "Account syncKey INIT to 0");
				ContentValues cv = new ContentValues();
				cv.put("syncKey", mAccount.mSyncKey);
				mAccount.update(mContext, cv);
			}
			boolean firstSync = mAccount.mSyncKey.equals("0");
			if (firstSync) {
				Email.w(this.mContext, this.TAG, "Initial FolderSync");
			}

			ContentValues cv = new ContentValues();
			// OPTIONS runs again when no version is known, on the first sync, or when the account
			// mailbox last synced more than 93,600,000 ms (26 hours) ago.
			if ((mAccount.mProtocolVersion == null)
					|| (firstSync)
					|| (((System.currentTimeMillis() - this.mMailbox.mSyncTime) > 93600000L))) {

				Email.d(this.mContext, this.TAG, "Determine EAS protocol version");
				try {
					JobOption option = new JobOption(this.mContext,
							this.mUserName, this.mPassword, this.mHostAddress,
							Math.max(this.mPort, 0), this.mSsl, this.mTrustSsl, this.mClientCertAlias);

					Bundle myBundle = option.run();
					int result = myBundle.getInt("status_code");
					Email.d(this.mContext, this.TAG,
							"OPTIONS response: " + result);
					// A failed OPTIONS ends the run: a critical I/O code or 500 gives exit 10, 401
					// gives 2, and anything else gives 1.
					if (result != 1) {
						errorLog("OPTIONS command failed; throwing IOException");
						if (EasCommonException.isCriticalIOException(result)
								|| result == 500) {
							this.mExitStatus = 10;
							return;
						}
						if (401 == result) {
							this.mExitStatus = 2;
							return;
						}
						this.mExitStatus = 1;
						return;
					}
					String protocolVersions = myBundle
							.getString("protocol_version");
					String isProvisioned = myBundle
							.getString("use_provision");
					String isSetSetting = myBundle
							.getString("use_setting");
					String isUseFolderSync = myBundle
							.getString("use_ping");
					// The old version decides whether this counts as a fresh account, and it is
					// passed to restoreOutboxFolder after the flags are saved.
					String oldProtocolVersion = this.mAccount.mProtocolVersion;
					setupProtocolVersion(
							this,
							myBundle.getString("protocol_version"));

					// A fresh setup, with no earlier version or no folder sync key yet, runs
					// cleanup, provisioning and device settings. Later OPTIONS runs only refresh
					// the version and flags.
					if ((oldProtocolVersion == null)
							|| (TextUtils.isEmpty(this.mAccount.mSyncKey))
							|| ("0".equals(this.mAccount.mSyncKey))) {

						if ((TextUtils.isEmpty(this.mAccount.mSyncKey))
								|| ("0".equals(this.mAccount.mSyncKey))) {
							// Without a folder sync key the task and note folders are cleared
							// first, so the initial FolderSync rebuilds them.
							JobSyncFolderHierarchy
									.clearTaskAndNoteFolder(
											this.mContext.getContentResolver(),
											this.mAccount.mId,
											this.mAccount.mEmailAddress, 0);
						}

						// Provision
						if ("T".equals(isProvisioned) && (!this.mStop)) {
							try {
								try {
									// The new version is saved on the account before provisioning,
									// so the stored version matches the one getAuth sends even if
									// provisioning then fails.
									cv.clear();
									cv.put("protocolVersion",
											this.mProtocolVersion);
									this.mAccount.update(this.mContext, cv);

									// tryProvision returning false ends the run with exit 4. Each
									// RedirectException stores the new host on the service and the
									// account and retries, up to two redirects.
									if (!JobProvision.tryProvision(
											this.mContext, this.mAccount,
											getAuth(true))) {
										Email.d(this.mContext, this.TAG,
												"provision error = "
														+ protocolVersions);
										this.mExitStatus = 4;
										return;
									}
								} catch (Exceptions.RedirectException e) {
									try {
										String redirectAddr = e
												.getRedirectString();
										if (!TextUtils.isEmpty(redirectAddr)) {
											this.mHostAddress = redirectAddr;
											mAccount.updateHostAddress(
													mContext, redirectAddr);
											if (!JobProvision.tryProvision(
													this.mContext,
													this.mAccount,
													getAuth(true))) {
												Email.d(this.mContext,
														this.TAG,
														"provision error = "
																+ protocolVersions);
												this.mExitStatus = 4;
												return;
											}
										}
									} catch (Exceptions.RedirectException e1) {
										String redirectAddr = e1
												.getRedirectString();
										if (!TextUtils.isEmpty(redirectAddr)) {
											this.mHostAddress = redirectAddr;
											mAccount.updateHostAddress(
													mContext, redirectAddr);
											if (!JobProvision.tryProvision(
													this.mContext,
													this.mAccount,
													getAuth(true))) {
												Email.d(this.mContext,
														this.TAG,
														"provision error = "
																+ protocolVersions);
												this.mExitStatus = 4;
												return;
											}
										}
									}
								}
							} catch (EASResponseException e) {
								e.printStackTrace();
								int statusCode = e.getStatusCode();
								LogWriter.e(TAG, "Initialize Error : "
										+ statusCode);
								// EASResponseException codes: 401 gives exit 2, 129/130 give 7,
								// 177 gives 6, and 500, 400, 405, -110 and -999 give 0, which lets
								// setup continue without provisioning. Any other code gives 8.
								switch (statusCode) {
								case 401:
									mExitStatus = 2;
									break;
								case 129:
								case 130:
									mExitStatus = 7;
									break;
								case 500:
									mExitStatus = 0;
									break;
								case 177:
									mExitStatus = 6;
									break;
								case 400:
									mExitStatus = 0;
									break;
								case 405:
									mExitStatus = 0;
									break;
								case -110:
									mExitStatus = 0;
									break;
								case -999:
									mExitStatus = 0;
									break;
								default:
									mExitStatus = 8;
									break;
								}
								if (mExitStatus != 0) {
									return;
								}
							} catch (Exception e) {
								// Any other exception during provisioning ends the run with exit
								// 8.
								e.printStackTrace();
								LogWriter
										.e(TAG, "Initialize Error : " + e.getMessage());
								mExitStatus = 8;
								return;
							}
						}

						//Set device settings
                        if ((("T".equals(isSetSetting)) && (this.mProtocolVersionDouble.doubleValue() >= 12.0D))
                                && (!this.mStop)) {
                            // Device settings are sent from 12.0 when OPTIONS reported use_setting
                            // "T"; SMS support is claimed only from 14.0 and only when the account
                            // syncs SMS.
                            boolean supportSMS = this.mProtocolVersionDouble.doubleValue() >= 14.0D && this.mAccount.mSyncSMS;
                            new JobDeviceSettings(this.mContext, getAuth(true), supportSMS, true).run();
                        }

						// Flag 8192 is set on a fresh account when use_ping isn't "T", and the
						// check below clears it (mask -8193) whenever use_ping is "T". runPingLoop
						// skips every mailbox while 0x2000 (8192) is set.
						if (!"T".equals(isUseFolderSync)) {
							this.mAccount.mFlags |= 8192;
						}

					}

					if (true == "T".equals(isUseFolderSync)) {
						this.mAccount.mFlags &= -8193;
					}

					cv.clear();
					cv.put("protocolVersion", this.mProtocolVersion);
					// For 12.0 and later, flags 128, 2048, 4096 and 16384 are set. The check after
					// this block sets them for a 12.0+ account that lacks 2048, which covers runs
					// that skipped OPTIONS.
					if (this.mProtocolVersionDouble.doubleValue() >= 12.0D) {
						this.mAccount.mFlags |= 128;
						this.mAccount.mFlags |= 2048;
						this.mAccount.mFlags |= 4096;
						this.mAccount.mFlags |= 16384;
					}
					cv.put("flags", Integer
							.valueOf(this.mAccount.mFlags));
					this.mAccount.update(this.mContext, cv);
					cv.clear();
					// The account mailbox's syncTime feeds the 26-hour check above on the next
					// run.
					cv.put("syncTime",
							Long.valueOf(System.currentTimeMillis()));
					this.mMailbox.update(this.mContext, cv);
					ExchangeService.restoreOutboxFolder(this.mAccount.mId,
							oldProtocolVersion);
				} catch (MessagingException e) {
					// A MessagingException here, such as an empty version, becomes an IOException
					// without a message.
					throw new IOException();
				}
			}
			if ((mProtocolVersionDouble.doubleValue() >= 12.0D)
					&& ((this.mAccount.mFlags & 2048) == 0)){
				cv.clear();

				this.mAccount.mFlags |= 128;
				this.mAccount.mFlags |= 2048;
				this.mAccount.mFlags |= 4096;
				this.mAccount.mFlags |= 16384;
				cv.put("flags", Integer
						.valueOf(this.mAccount.mFlags));
				this.mAccount.update(this.mContext, cv);
			}

			String syncKey = this.mAccount.mSecuritySyncKey;
			if (TextUtils.isEmpty(syncKey)) {
			}

			boolean forceRunHierarchyFolderSync = false;
			boolean forceReloadFolderList = false;

			// Pending refresh requests for this account
			ExchangeService.RefreshFolder refreshInfo = ExchangeService.getRefreshInfoAndClearByAccountId(mAccount.mId);
			// The refresh info is cleared as it is read. refreshFolderHierarchy forces a
			// FolderSync, and refreshFolders reloads the folder list and widens the schedule
			// updates below.
			if (refreshInfo != null) {
				forceRunHierarchyFolderSync = refreshInfo.refreshFolderHierarchy;
                forceReloadFolderList = refreshInfo.refreshFolders;
			}

			android.accounts.Account accountManagerAccount = new android.accounts.Account(
					mAccount.mEmailAddress, "com.android.exchange");

			// The per-authority auto-sync settings of the platform account limit which mailbox
			// types the schedule updates and hold checks touch.
			boolean tasksSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.motorola.blur.tasks.provider");
			boolean notesSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.rentebex.eas.providers.notes");
			boolean calendarSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.android.calendar");
			boolean contactsSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.android.contacts");
			boolean emailSyncable = ContentResolver.getSyncAutomatically(
					accountManagerAccount, "com.android.email.provider");

			String accountWhere = this.buildWhereInSchedule(emailSyncable, contactsSyncable , calendarSyncable,
					tasksSyncable, notesSyncable);
			// When the account interval is -2, every mailbox of an enabled type is set to -2.
			// Unless a reload is forced, boxes already at -4 or -2 keep their value, and a mailbox
			// still at -5 forces a FolderSync.
			if (this.mAccount.mSyncInterval == -2) {

				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-2));
				// True when at least one authority syncs automatically. With none enabled,
				// accountWhere has no type filter, so the update is skipped instead of touching
				// every mailbox of the account.
				if (1 == (emailSyncable || contactsSyncable || calendarSyncable
						|| tasksSyncable || notesSyncable ? 1
						: 0)) {
					String partWhere = accountWhere;

					if (!forceReloadFolderList) {
						partWhere += " AND syncInterval not in (-4,-2)";
					}
					// reset all "held" mailboxes in account
					int count = mContentResolver.update(Mailbox.CONTENT_URI,
							cv, partWhere,
							new String[] { Long.toString(this.mAccount.mId) });
					if (count > 0) {
						Email.i(this.mContext, this.TAG,
								"Push account; set pushable boxes to push...");
					}
				}
				if (hasHoldMailbox(accountWhere, -5)) {
					forceRunHierarchyFolderSync = true;
				}
			} else if (this.mAccount.mSyncInterval == -3) {

				// When the interval is -3 the same steps run with -3: boxes at -7 or -3 are left
				// alone unless a reload is forced, and a box at -6 forces a FolderSync.
				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-3));

				if (1 == (emailSyncable || contactsSyncable || calendarSyncable
						|| tasksSyncable || notesSyncable ? 1
						: 0)) {
					String partWhere = accountWhere;

					if (!forceReloadFolderList) {
						partWhere += " AND syncInterval not in (-7,-3)";
					}
					// reset all "held" mailboxes in account
					int count = mContentResolver.update(Mailbox.CONTENT_URI,
							cv, partWhere,
							new String[] { Long.toString(this.mAccount.mId) });
					if (count > 0) {
						Email.i(this.mContext, this.TAG,
								"Peak account; set peakable boxes to peak...");
					}
				}

				if (hasHoldMailbox(accountWhere, -6)) {
					forceRunHierarchyFolderSync = true;
				}

			}

			// A forced reload hands the account's interval and type filter to ExchangeService to
			// rebuild the schedule of mailboxes that aren't pushed.
			if (forceReloadFolderList) {
				ExchangeService.reloadMailboxNotPushSchedule(
						this.mContext, mAccount.mSyncInterval, this.mAccount.mId, mAccount.mEmailAddress, accountWhere);
			}

			// skipHierarchy and lastHierarchySyncTimeLimit let a FolderSync run at most once per
			// 2,390,000 ms (about 40 minutes) unless something forces it.
			boolean skipHierarchy = false;
			long lastHierarchySyncTimeLimit = 0L;
			while (!this.mStop) {
				// Each round moves mailboxes from -6 to -3 and from -5 to -2, and any changed row
				// forces a FolderSync.
				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-3));
				int count = mContentResolver.update(Mailbox.CONTENT_URI, cv,
						"accountKey=? and syncInterval=-6",
						new String[] { Long.toString(this.mAccount.mId) });
				if (count > 0) {
					forceRunHierarchyFolderSync = true;
					Email.i(this.mContext, this.TAG,
							"Set peak boxes to peak...");
				}

				cv.clear();
				cv.put("syncInterval", Integer.valueOf(-2));
				count = mContentResolver.update(Mailbox.CONTENT_URI, cv,
						"accountKey=? and syncInterval=-5",
						new String[] { Long.toString(this.mAccount.mId) });
				if (count > 0) {
					forceRunHierarchyFolderSync = true;
					Email.i(this.mContext, this.TAG,
							"Set push/hold boxes to push...");
				}

				MailboxUtilities.checkMailboxConsistency(mContext,
						this.mAccount.mId);

				// A missing or "0" folder sync key always forces the FolderSync.
				if ((this.mAccount.mSyncKey == null)
						|| ("0".equals(this.mAccount.mSyncKey))) {
					forceRunHierarchyFolderSync = true;
				}

				if ((lastHierarchySyncTimeLimit > 0L)
						&& (System.currentTimeMillis() > lastHierarchySyncTimeLimit)) {
					skipHierarchy = false;
				}

				// The initial folder sync runs regardless of the auto-sync settings
				boolean checkAutoSync = true;
				if ((TextUtils.isEmpty(this.mAccount.mSyncKey))
						|| ("0".equals(this.mAccount.mSyncKey))) {
					checkAutoSync = false;
				}

				// The loop returns when auto-sync is off for the account or globally (checked only
				// once a folder sync key exists), or when a FolderSync that was needed returns
				// false. runFolderHierarchy sets mExitStatus on most failures.
				if ((checkAutoSync
						&& (!ExchangeService.canAutoSync(this.mAccount) || !ContentResolver
								.getMasterSyncAutomatically()))
						|| ((!skipHierarchy || forceRunHierarchyFolderSync)
								&& !runFolderHierarchy(forceRunHierarchyFolderSync))) {
					return;
				}
				// The next FolderSync that isn't forced waits until this time has passed.
				lastHierarchySyncTimeLimit = System.currentTimeMillis() + 2390000L;
				forceRunHierarchyFolderSync = false;
				skipHierarchy = true;

				try {
					// Reports the mailbox list status mapped from mExitStatus, which is 0 unless
					// an earlier step changed it.
					ExchangeService.callback().syncMailboxListStatus(
							this.mAccount.mId,
							exitStatusToServiceStatus(this.mExitStatus),
							0);
				} catch (RemoteException e) {
					// PIM sync get error
				}

				// With a security key present, a stored policy that isn't active resets the
				// security settings. ServiceUnavailableException is logged with the current thread
				// state, and the loop continues.
				syncKey = this.mAccount.mSecuritySyncKey;
				if (!TextUtils.isEmpty(syncKey)) {
					try {
						Policy policy = Policy.restorePolicyWithId(
								this.mContext, this.mAccount.mPolicyKey);
						if ((policy != null)
								&& (!SecurityPolicyDelegate.isActive(
										this.mContext, policy))) {
							Log.e(this.TAG, "reset security!!");
							resetSecurityPolicies();
						}
					} catch (ServiceUnavailableException e) {
						Thread thread = Thread.currentThread();
						String sts = null;
						if (thread != null) {
							Thread.State state = thread.getState();
							if (state != null) {
								sts = state.toString();
							}
						}
						if (TextUtils.isEmpty(sts)) {
							sts = "unknown";
						}
						Email.errorLog(this.mContext, this.TAG,
								"Exception in isActive("
										+ sts + "), stop : "
										+ this.mStop, e);
					}
				}


				// The ping loop may rename the thread, so the old name is restored in the finally
				// block.
				String oldThreadName = Thread.currentThread().getName();
				try {
					this.runPingLoop();
				} catch (StaleFolderListException e) {
					Email.i(this.mContext, this.TAG,
							"Ping interrupted; folder list requires sync...");
					Log.i(this.TAG, "ping.stop(stale folderList)");
					forceRunHierarchyFolderSync = true;
				} catch (IllegalHeartbeatException e) {
					Log.i(this.TAG, "ping.stop(heartbeat)");
					int heartbeat = e.mLegalHeartbeat;
					this.pingHeartbeatReset(heartbeat);
				} catch (SecurityException e) {
					Log.i(this.TAG, "ping.stop(security exception)");
					this.mExitStatus = 4;
					return;
				} catch (IOException e) {
					// An IOException from the ping falls back to polling via
					// failOverToPollWhenPushFaileds(…, 10, false). It ends the run with exit 10
					// when the message contains CRITICAL_ERROR; otherwise it is rethrown to the
					// outer handler.
					String message = (e != null) ? e.getMessage() : null;
					boolean hasMessage = (message != null) ? true : false;
					ExchangeService
							.failOverToPollWhenPushFaileds(this.mAccount.mId,
									10, false);

					if ((hasMessage)
							&& (message.contains("CRITICAL_ERROR"))) {
						this.mExitStatus = 10;
						return;
					}

					throw e;
				} finally {
					Thread.currentThread().setName(oldThreadName);
				}
			}

			return;

		} catch (IOException e) {
			// An IOException that isn't caused by a stop reports 36864 for the mailbox list before
			// it is rethrown.
			if (!this.mStop) {
				try {
					ExchangeService.callback().syncMailboxListStatus(
							this.mAccount.mId, 36864, 0);
				} catch (RemoteException e1) {
					// PIM sync get error
				}
			}
			throw e;
		}
	}

	/**
	 * Performs FolderSync
	 *
	 * @param isInitCall run the folder sync even if the account is already initialized
	 * @return false if the folder sync failed or was stopped, true otherwise
	 * @throws java.io.IOException
	 */
	private boolean runFolderHierarchy(boolean isInitCall) throws IOException {
		// An initialized account with push or a periodic interval skips the folder sync
		// for sync reasons 1 and 2
		if (!isInitCall) {
			// An account at -3 is judged by the converted interval of its current peak schedule.
			long syncInterval = mAccount.mSyncInterval;
			if (syncInterval == -3L){
				syncInterval = ExchangeService.convertInterval(ExchangeService.getCurrentPeakScheduleSyncInterval(mContext, mAccount.mId));
			}
			// The skip applies only to sync reasons 1 and 2, with an interval of -1 or a positive
			// one, once a folder sync key exists.
			if ((mSyncReason == 2 || mSyncReason == 1) &&
					(syncInterval == -1L || syncInterval > 0L) &&
					!"0".equals(mAccount.mSyncKey)) {
				return true;
			}
		}
		Email.i(mContext, TAG, "Sending Account syncKey: " + mAccount.mSyncKey);

		try {
			JobSyncFolderHierarchy job = new JobSyncFolderHierarchy(mContext, this, new AccountJobSyncAdapter(mMailbox, this));
			// A stop requested while the job was being built returns false before any request is
			// sent.
			if (mStop) return false;
			// bInitSync is read before the job runs, so the first-sync branch below depends on the
			// key as it was before this sync.
			boolean bInitSync = "0".equals(mAccount.mSyncKey);
			int status = job.run(mAccount, getAuth(true));
			// INVALID_SYNC_KEY returns false without setting an exit status. Any other status that
			// isn't success throws, and the IOException handler below replaces it with a new
			// "Folder status error" IOException.
			if (status != StatusElement.SUCCESS.enumValue()) {
				if (status == StatusElement.INVALID_SYNC_KEY.enumValue()) {
					Email.w(mContext, TAG, "invalid sync key. Folder Sync");
					return false;
				} else {
					Email.w(mContext, TAG, "Folder Sync response error (" + status + ")");
					throw new IOException("Folder status error");
				}
			}
			
			Email.i(mContext, TAG, "succeed. Folder Sync");

			android.accounts.Account account = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
			if(bInitSync) {
				// Set whether or not the account's mailboxes are syncable
				long id = mAccount.mId;
				// After the first folder sync, each type and authority pair in these calls is
				// checked, and an authority whose mailbox type is missing is switched off. A
				// missing type-0 mailbox is then created.
				checkedIsSyncable(mContext, id, account, 67, "com.motorola.blur.tasks.provider");
				checkedIsSyncable(mContext, id, account, 66, "com.android.contacts");
				checkedIsSyncable(mContext, id, account, 72, "com.rentebex.eas.providers.notes");
				checkedIsSyncable(mContext, id, account, 65, "com.android.calendar");
				if (!checkedIsSyncable(mContext, id, account, 0, "com.android.email.provider")) {
					EasOutboxService.findOrCreateMailboxOfType(mContext, id, 0);
				}
				Utils.contactSettingForDisplayGroup(mContext, mAccount.mEmailAddress);

			} else {
				// Later syncs restore the calendar, contacts, tasks and notes folder state under
				// the platform account name.
				CalendarJobSyncAdapter.CalendarsFolderOperations.restore(mContext, mAccount.mId, account.name);
				ContactsJobSyncAdapter.ContactsFolderOperations.restore(mContext, mAccount.mId, account.name);
				TasksJobSyncAdapter.TasksFolderOperations.restore(mContext, mAccount.mId, account.name);
				NotesJobSyncAdapter.NotesFolderOperations.restore(mContext, mAccount.mId, account.name);
			}
		} catch (IOException e) {
			Email.e(mContext, TAG, "IOException in Folder Sync");
			throw new IOException("Folder status error");
		} catch (EasCommonException e){
			// -7 or -8 give exit 4, -6 gives 3, 401 gives 2, a network error gives 10 when
			// critical or 500 and otherwise 1, and any other code gives 3. All of these return
			// false.
			int errorCode = e.getStatusCode();
			if (errorCode == -7 || errorCode == -8) {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (provision error)");
				mExitStatus = 4;
			} else if(errorCode == -6){
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (invalild eas response)");
				mExitStatus = 3;
			} else if (errorCode == 401) {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (login failure)");
				mExitStatus = 2;
			} else if (e.isNetworkError()) {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync (network error)");
				if(EasCommonException.isCriticalIOException(errorCode) || errorCode == 500){
					mExitStatus = 10;
				} else {
					mExitStatus = 1;
				}
				 
			} else {
				Email.e(mContext, TAG, "EasCommonException in Folder Sync("+ errorCode + ")");
				mExitStatus = 3;
			}
			return false;
		} catch (Exception e) {
			// Any other exception is logged, and the method returns true.
			Email.errorLog(mContext, TAG, "Exception in Folder Sync", e);
			return true;
		}
		
		return true;
	}

    private String buildWhereInSchedule(boolean enabledEmail, boolean enabledContacts, boolean enabledCalendar, boolean enabledTasks, boolean enabledNotes){
    	// Builds "accountKey=? " plus a type list for the enabled authorities: with email and
    	// calendar on the result is "accountKey=?  and type in (0, 65) ". With none enabled only
    	// the account filter remains.
    	StringBuffer sb = new StringBuffer();   	
    	sb.append("accountKey=? ");

    	boolean isCloudSync = enabledEmail || enabledContacts || enabledCalendar || enabledTasks || enabledNotes;
    	if(isCloudSync){
    		sb.append(" and type in (");
    		if(enabledEmail)
    			sb.append(0).append(", ");
    		if(enabledContacts)
    			sb.append(66).append(", ");
    		if(enabledCalendar)
    			sb.append(65).append(", ");
    		if(enabledTasks)
    			sb.append(67).append(", ");
    		if(enabledNotes)
    			sb.append(72).append(", ");
    		// Drop the trailing ", "
    		String temp = sb.substring(0, sb.length() - 2);
    		sb = new StringBuffer(temp);
    		sb.append(") ");
    	}
    	return sb.toString();
    }

	private boolean isLikelyNatFailure(final String message) {
		// A message containing "reset by peer" is handled like an abort in runPingLoop's heartbeat
		// logic.
		return null != message && message.contains("reset by peer");
	}

    /**
     * Loop to run the Ping command
     * @throws java.io.IOException
     * @throws StaleFolderListException if the server requires a folder sync
     * @throws IllegalHeartbeatException if the heartbeat is outside of range
     * @throws SecurityException if the account is on security hold
     */
    private void runPingLoop() throws IOException, StaleFolderListException, IllegalHeartbeatException, SecurityException {
    	// pingHeartbeat is a local copy that only changes through the increase and decrease
    	// helpers; the job itself reads getPingHeartbeatInterval each time.
    	int pingHeartbeat = getPingHeartbeatInterval(false);
    	Email.accountLog(mContext, mAccount, "runPingLoop pingHeartbeat :" + pingHeartbeat);

    	// One call pings for at most 2,390,000 ms, then returns so that runAccountMailbox can
    	// recheck auto-sync, policies and the FolderSync timer.
    	long endTime = System.currentTimeMillis() + 2390000L;
    	int pingWaitCount = 0;
    	// Per folder server id, counts how many consecutive CHANGES_OCCURRED pings the folder's
    	// status row reported with a zero change count.
    	HashMap<String, Integer> pingErrorMap = new HashMap<String, Integer>();
    	ArrayList<String> readyMailboxes = new ArrayList<String>();
    	ArrayList<String> notReadyMailboxes = new ArrayList<String>();
    	// Counts consecutive rounds restarted because mailbox intervals were changed; more than 5
    	// forces a ping.
    	int countNeedRestart = 0;
    	ArrayList<JobPing.PingFolder> foldersToPing = new ArrayList<JobPing.PingFolder>();
    	while(System.currentTimeMillis() < endTime && !mStop) {
			MailboxUtilities.checkMailboxConsistency(mContext, mAccount.mId);
			// Check whether we're still syncable
			if(!Account.isValidId(mContext, mAccount.mId)){
				Log.e(TAG, "The account has been deleted!!");
				return;
			} else
				mAccount.refresh(mContext);

			// A missing folder sync key throws an IOException, which goes back to
			// runAccountMailbox.
			if(mAccount.mSyncKey == null || "0".equals(mAccount.mSyncKey))
				throw new IOException();

			// Waits up to 480,000 ms (8 minutes), checking each minute while any pingable mailbox
			// is still in ping status 1.
			waitDuringCompleteSync(mAccount.mId, mAccount.mSyncInterval, 480000L);

			// pingBoxes counts candidate mailboxes, notPingable counts those waiting for an
			// initial sync, and pingErrorBoxes counts those added to foldersToPing.
			int pingBoxes = 0, notPingable = 0, pingErrorBoxes = 0;
			boolean needsRequest = false;
			
			Cursor c = mContentResolver.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION,
					"accountKey=" + mAccount.mId + " AND (syncInterval IN (-4,-2,-3,-7)) AND type!=\"68\"", null, null);
			notReadyMailboxes.clear();
			readyMailboxes.clear();
			foldersToPing.clear();
			int maxPingFoldersInPingBulk = mAccount.mMaxPingFolder;
			if (c != null) {
				try {
					android.accounts.Account account = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
					long peakSchedule = ExchangeService.getCurrentPeakScheduleSyncInterval(mContext, mAccount.mId);
					long peakSyncInterval = ExchangeService.convertInterval(peakSchedule);
					while (c.moveToNext()) {
						// A mailbox is skipped when manual sync applies while roaming, when
						// account flag 0x2000 is set, when the account has fallen back to polling,
						// or when it is a peak mailbox while the peak interval is -1.
						if(ExchangeService.isManualSyncWhenRoaming(mContext, mAccount.mId))
							continue;
						if((mAccount.mFlags & 0x2000) > 0)
							continue;
						
						// 동기화 대상이 아니라면, 
						if(ExchangeService.isFailOverToPollWhenPushFaileds(peakSyncInterval, mAccount.mId))
							continue;

						long syncInterval = c.getLong(9);
						if(ExchangeService.isPeakInterval(syncInterval) && peakSyncInterval == -1L)
							continue;

						int type = c.getInt(5);
						long mailboxId = c.getLong(0);
						String serverId = c.getString(2);
						// The same isPingAble test is run again inside the not-ready branch below,
						// so it holds there as well.
						if (isPingAble(account, type, serverId)){
							++pingBoxes;
							int pingStatus = ExchangeService.pingStatus(mailboxId);
							String mailboxName = c.getString(1);
							if (pingStatus == 0) {
								// Status 0 with column 7 null or "0" can't be pinged yet. A box at
								// -7 moves to -3 and one at -4 moves to -2, and a changed row sets
								// needsRequest.
								String m = c.getString(7);
								if (m == null || m.equals("0")) {
									// Can't ping yet
									--pingBoxes;
									if(isPingAble(account, type, serverId)){
										++notPingable;
										if(syncInterval == -7L) {
											ContentValues cv = new ContentValues();
											cv.put("syncInterval", -3); 
											int returnValue = mContentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv, null, null);
											if (returnValue > 0) needsRequest = true;
										} else if (syncInterval == -4L){
											ContentValues cv = new ContentValues();
											cv.put("syncInterval", -2); 
											int returnValue = mContentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv, null, null);
											if (returnValue > 0) needsRequest = true;
										}
									}
									continue;
								}
								// Otherwise, we're going to be in a ping...
								++pingErrorBoxes;
								foldersToPing.add(new JobPing.PingFolder(c.getString(2), getTargetCollectionClassFromCursor(c)));
								readyMailboxes.add(mailboxName);
							}
							else if (pingStatus == 1) {
								// Ping statuses 1 and 2 leave the box not ready. Status 3 removes
								// it from the candidate count, so it doesn't block an all-ready
								// ping.
								notReadyMailboxes.add(mailboxName);
							} else if (pingStatus == 2) {
								notReadyMailboxes.add(mailboxName);
							} else if (pingStatus == 3) {
								--pingBoxes;
								Email.d(mContext, mailboxName, " in error state; ignore");
							}
						}
					}
				} finally {
					c.close();
				}
			}
			
			// After more than 5 waits with some boxes not ready, the ping is forced with the ready
			// subset.
			boolean forcePingNow = (!notReadyMailboxes.isEmpty() && pingWaitCount > 5);
			if(needsRequest){
				// After an interval change ExchangeService is kicked and the round restarts. After
				// 5 restarts in a row the ping is forced instead, and the counter resets.
				ExchangeService.kick("change peak_ping boxes to peak");
				countNeedRestart ++;
				if(countNeedRestart <= 5) continue;
				
				forcePingNow = true;
			}
			
			countNeedRestart = 0;
			
			if(Eas.USER_LOG){
				if (!notReadyMailboxes.isEmpty()){
					Email.log(TAG, "Ping not ready for: " + notReadyMailboxes);
				}
				if(!readyMailboxes.isEmpty()){
					Email.log(TAG, "Ping ready for: " + readyMailboxes);
				}
			}

			// A ping runs when every candidate is ready, or when it is forced and at least one box
			// is ready.
			if(pingErrorBoxes > 0 && (pingErrorBoxes == pingBoxes || forcePingNow)) {
				// Reset the abort and reset flags for this ping
				pingWaitCount = 0;
				mPostAborted = false;
				mPostReset = false;

				// Check for stop here
				if (mStop) {
					Email.i(mContext, mAccount.mDisplayName, "Stopping pingLoop");
					return;
				} else if ((mAccount.mFlags & 0x20) != 0) {
					Email.i(mContext, mAccount.mDisplayName, "Stopping pingLoop (security hold)");
					throw new SecurityException();
				}

				// Start timing now for the NAT failure check below
				long pingTime = SystemClock.elapsedRealtime();
				// Timing starts here so the handler can measure how fast a NAT-type failure came
				// back.
				String pingError = null;
				boolean forcePingResend = false;
				try {
					// A forced ping uses mPingForceHeartbeat (120 s at first) instead of the
					// adaptive heartbeat, and forcePingResend changes how INTERVAL_EXPIRED is
					// handled.
					if(forcePingNow){
						Email.i(mContext, TAG, "Forcing ping after waiting for all boxes to be ready");
						forcePingNow = false;
						forcePingResend = true;
					}
					
					Email.i(mContext, mAccount.mDisplayName, "Ping ready for: " + readyMailboxes + ", Heartbeat :" + getPingHeartbeatInterval(forcePingResend));
					// The folder list is trimmed to the account's maximum folder count, which
					// TOO_MANY_FOLDERS updates.
					foldersToPing = JobPing.limitedPingFolder(foldersToPing, maxPingFoldersInPingBulk); 
					JobPing job = new JobPing(mContext, this, getAuth(true), getPingHeartbeatInterval(forcePingResend), foldersToPing);
					job.run();
					int pingResult = job.getStatus();
					Email.i(mContext, mAccount.mDisplayName, "Ping response (if status <= 0, it is exception): " + pingResult);
					// A status of 0 or less means the job ended with an exception. -2 and -12 are
					// retried, -2 after a 120-second sleep; other codes throw, and NoHttpResponse,
					// -13 and -3 first fall back to polling.
					if(pingResult <= 0){
						// The ping command failed; check the exception it ended with
						Exception exception = job.getException();
						if(exception == null)
							throw new IOException();
						else {
							int status = EasCommonException.handleException(mContext, TAG, exception);
							boolean recoverable = (status == -2) || (status == -12);
							if(!recoverable){
								if((exception instanceof NoHttpResponseException) || (status == -13) ||
										(status == -3)){
									ExchangeService.failOverToPollWhenPushFaileds(mAccount.mId, 0, true);
								} 

								throw new IOException(exception.getMessage());
							} else {
								if(status == -2)
									sleep(120000L, true);
							}
						}
					} else {
						ExchangeService.removeFromSyncErrorMap(mMailboxId);
						
						// INTERVAL_EXPIRED after a normal ping raises the heartbeat by 180 s up to
						// the maximum, so 470 becomes 650. After a forced ping the loop simply
						// starts the next round.
						if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.INTERVAL_EXPIRED.enumValue()){
							if(forcePingResend) continue;
							
							pingHeartbeat = pingHeartbeatIncrease();
							Email.d(mContext, TAG, "Increasing ping heartbeat to " + pingHeartbeat + "s");
						} else if (pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.TOO_MANY_FOLDERS.enumValue()){
							// The server's maximum folder count is stored on the account, in
							// memory and in the provider, so the next ping sends fewer folders.
							mAccount.mMaxPingFolder = job.getMaxFolders();
							ContentValues cv = new ContentValues();
							cv.put("maxPingFolder", mAccount.mMaxPingFolder);
							ContentResolver cr = mContext.getContentResolver();
							cr.update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId), cv, null, null);
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.CHANGES_OCCURRED.enumValue()){
							// Every changed folder gets a manual sync. When its row's status type
							// is 3, a positive change count clears its error entry, and a zero
							// count is recorded: the first and second zero still sync, the third
							// falls back from push and skips the sync.
							mBindArguments[0] = Long.toString(mAccount.mId);
							mPingChangeList = job.getFolderList();
							for(String serverId: mPingChangeList) {
								mBindArguments[1] = serverId;
								Cursor inboxMailbox = mContentResolver.query(Mailbox.CONTENT_URI,
										Mailbox.CONTENT_PROJECTION,
										"accountKey=? and serverId=?",
										mBindArguments, null);
								if (inboxMailbox == null) continue;
								try {
									if (!inboxMailbox.moveToFirst()) continue;
									// Column 14 holds a status string that ExchangeService parses
									// into a type and a change count.
									String status = inboxMailbox.getString(14);
									int type = ExchangeService.getStatusType(status);
									// Status type 3 is the ping status
									if (type == 3) {
										int changeCount = ExchangeService.getStatusChangeCount(status);
										if (changeCount > 0) {
											pingErrorMap.remove(serverId);
										} else if (changeCount == 0) {
											// Retry once more before falling back from push for this mailbox
											String mailboxName = inboxMailbox.getString(1);
											Integer failures = pingErrorMap.get(serverId);
											if (failures == null) {
												Email.i(mContext, TAG, "Last ping reported changes in error for: " + mailboxName);
												pingErrorMap.put(serverId, 1);
											} else if (failures > 1) {
												ExchangeService.pushFallback(inboxMailbox.getLong(0));
												Email.e(mContext, TAG, "push faillback!! : " + mailboxName);
												continue;
											} else {
												Email.i(mContext, TAG, "Last ping reported changes in error for: " + mailboxName);
												pingErrorMap.put(serverId, failures + 1);
											}
										}
									}
									try {
										ExchangeService.startManualSync(inboxMailbox.getLong(0), 3, null);
									} catch (Exceptions.RequestSyncFailException e) {
										LogWriter.i(TAG, "Sync has failed[ping status:changes occurred]");
									}
								} finally {
									inboxMailbox.close();
								}
							}
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.FOLDER_SYNC_REQUIRED.enumValue()
								|| pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.REQUEST_ERROR.enumValue()){
							// FOLDER_SYNC_REQUIRED and REQUEST_ERROR end the loop so
							// runAccountMailbox forces a FolderSync.
							throw new StaleFolderListException();
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.INTERVAL_OUT_OF_RANGE.enumValue()){
							// The exception carries the server's heartbeat value, which
							// runAccountMailbox passes to pingHeartbeatReset.
							throw new IllegalHeartbeatException(job.getHeartbeatInterval());
						} else if(pingResult == com.rentebex.eas.engine.protocol.namespace.Ping.StatusElement.NOT_ENOUGH_PARAMETER.enumValue()){
							// NOT_ENOUGH_PARAMETER falls back to polling, and CRITICAL_ERROR makes
							// runAccountMailbox end with exit 10.
							ExchangeService.failOverToPollWhenPushFaileds(mAccount.mId, 0, true);
							throw new IOException("CRITICAL_ERROR");
						} else {
							// Unknown status
							throw new IOException();
						}
					}
				} catch(IOException e) {
					// The IOException handler: mPostReset loops quietly. An abort or "reset by
					// peer" lowers the heartbeat by 180 s down to the minimum; at the minimum an
					// abort just retries, and a NAT-type failure within 2 s rethrows.
					IOException ee = e;
					pingError = ee.getMessage();
					boolean hasMessage = (pingError != null);
					Email.d(mContext, TAG, "IOException runPingLoop: " + (hasMessage ? pingError : "[no message]"));
					if (mPostReset) {
						// Don't throw an exception; just loop around
					} else if (mPostAborted || isLikelyNatFailure(pingError)) {
						long pingLength = SystemClock.elapsedRealtime() - pingTime;
						if (pingHeartbeat > mPingMinHeartbeat) {
							pingHeartbeat = pingHeartbeatDecrease();
							Email.d(mContext, TAG, "Decreased ping heartbeat to " + pingHeartbeat + "s");
						} else if (mPostAborted) {
							// Nothing to do in this case
							Email.i(mContext, TAG, "Ping aborted; retry");
						} else if (pingLength < 2000L) {
							Email.i(mContext, TAG, "Abort or NAT type return < 2 seconds; throwing IOException");
							throw ee;
						} else {
							Email.i(mContext, TAG, "NAT type IOException");
						}
					} else {
						// A message mentioning a broken pipe or an aborted or existing connection
						// loops again. Forbidden or unauthorized sleeps 20 minutes, falls back to
						// polling and throws CRITICAL_ERROR; anything else, or no message, is
						// rethrown.
						if (!hasMessage) {
							throw ee;
						} else if (pingError.contains("roken pipe") ||
								pingError.contains("Connection already") ||
								pingError.contains("Request already aborted")) {
							// Loop around and ping again
						} else if (pingError.contains("Request Forbidden") ||
								pingError.contains("Unauthorized")) {
							// Wait, then fall back from push to polling
							Email.d(mContext, TAG, "Account mailbox sleeping for 20m");
							sleep(1200000L, true);
							ExchangeService.failOverToPollWhenPushFaileds(mAccount.mId, 0, true);
							throw new IOException("CRITICAL_ERROR");
						} else
							throw ee;
					}
				}
			} else if(forcePingNow) {
				// Forced, but no box was ready: waits 60 s.
				Email.d(mContext, TAG, "pingLoop waiting 60s for any pingable boxes");
				sleep(60000L, true);
			} else if(pingBoxes > 0){
				// There's at least one pingable mailbox that isn't ready yet
				sleep(120000L, true);
				// Boxes exist but aren't ready: waits 120 s and counts the wait toward forcing a
				// ping.
				pingWaitCount++;
			} else if(notPingable > 0){
				Email.d(mContext, TAG, "pingLoop waiting for initial sync of " + notPingable + " box(es)");
				// Only boxes waiting for their initial sync: rechecks after 10 s. With no
				// candidates at all the thread sleeps 20 minutes.
				sleep(10000L, true);
			} else { // 아무것도 없다면!!!
				Email.d(mContext, TAG, "Account mailbox sleeping for 20m");
				sleep(1200000L, true);
			}
		}
    }
	
	private int setPingDefaultHeartbeat() {
		// Uses 470 s when that lies within [min, max], otherwise the minimum plus a tenth of the
		// range: with min 290 and max 400 the result is 290 + 111/10 = 301.
		int pingDefaultHeartbeat = 470;
		if (pingDefaultHeartbeat >= mPingMinHeartbeat && pingDefaultHeartbeat <= mPingMaxHeartbeat)
			mPingHeartbeat = pingDefaultHeartbeat;
		else {
			int gap = mPingMaxHeartbeat+1 - mPingMinHeartbeat;
			mPingHeartbeat = mPingMinHeartbeat + gap/10;
		}
		return mPingHeartbeat;
	}
	
	private int getPingHeartbeatInterval(boolean bForceHeartbeatValue) {
		// A forced ping uses the fixed force value; otherwise the adaptive heartbeat is used.
		if (bForceHeartbeatValue)
			return mPingForceHeartbeat;
		else
			return mPingHeartbeat;
	}

	private int pingHeartbeatIncrease() {
		// Adds 180 s and caps at mPingMaxHeartbeat: 1700 becomes 1790 with the default maximum.
		int gap = 180;
	    mPingHeartbeat += gap;
	    if (mPingHeartbeat > mPingMaxHeartbeat)
	    	mPingHeartbeat = mPingMaxHeartbeat;
	    return mPingHeartbeat;
	}

	private int pingHeartbeatDecrease() {
		// Subtracts 180 s and floors at mPingMinHeartbeat: 400 becomes 290 with the default
		// minimum.
		int gap = 180;
	    mPingHeartbeat -= gap;
	    if (mPingHeartbeat < mPingMinHeartbeat)
	    	mPingHeartbeat = mPingMinHeartbeat;
		return mPingHeartbeat;
	  }

	private int pingHeartbeatReset(int newPingHeartbeat) {
		// Adopts the server's legal heartbeat. A value at or above the current one becomes the
		// current, forced and minimum value; a lower one becomes the current and maximum value.
		// With current 470 and server 600, the minimum becomes 600, so later decreases stop there.
		if (newPingHeartbeat >= mPingHeartbeat) {
			mPingHeartbeat = mPingForceHeartbeat = mPingMinHeartbeat = newPingHeartbeat;
		} else {
			mPingHeartbeat = mPingMaxHeartbeat = newPingHeartbeat;
		}
		return mPingHeartbeat;
	  }
	
	private boolean isSyncing(android.accounts.Account account, long accountId, long accountSyncInterval, long accountCheckedInterval) {
		// Returns true when any pingable mailbox of the ping set is in ping status 1. Peak
		// mailboxes count only when the account interval is -3 and the converted peak schedule is
		// -2.
		String selection = "accountKey=" + accountId +
		" AND " +
		"(syncInterval IN (-4,-2,-3,-7))" +
		" AND " +
		"type!=\"68\"";
		Cursor c = mContentResolver.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION, selection, null, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					do {
						long syncInterval = c.getLong(9);
						if (accountSyncInterval != -3L && ExchangeService.isPeakInterval(syncInterval))
							continue;
						if (accountCheckedInterval != -2L && ExchangeService.isPeakInterval(syncInterval))
							continue;
						long mailboxId = c.getLong(0);
						int mailboxType = c.getInt(5);
						String pimId = c.getString(2);
						if (isPingAble(account, mailboxType, pimId)) {
							if (ExchangeService.pingStatus(mailboxId) == 1)
								return true;
						}
					} while (c.moveToNext());
				}
			} finally {
				c.close();
			}
		}
		return false;
	}
	
	private void waitDuringCompleteSync(long accountId, int mailboxSyncInterval, long waitingTime) {
		// Returns at once when manual sync applies while roaming. Otherwise it polls every 60 s
		// until nothing is syncing, waitingTime passes or mStop is set; an exception ends the
		// wait.
		if (ExchangeService.isManualSyncWhenRoaming(mContext, accountId)) {
			return;
		}
		android.accounts.Account account = new android.accounts.Account(mAccount.mEmailAddress, "com.android.exchange");
		long accountSyncInterval = mailboxSyncInterval;
		long accountCheckedInterval = -1L;
		
		if (accountSyncInterval == -3) {
			accountCheckedInterval = ExchangeService.getCurrentPeakScheduleSyncInterval(mContext, mAccount.mId);
			accountCheckedInterval = ExchangeService.convertInterval(accountCheckedInterval);
		}
		// The peak schedule is read once, so a schedule change during the wait isn't seen until
		// the next call.
		long endTime = System.currentTimeMillis() + waitingTime;
		try {
			while ((endTime > System.currentTimeMillis()) && !mStop) {
				if (!isSyncing(account, accountId, accountSyncInterval, accountCheckedInterval))
					break;
				sleep(60 * 1000, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private boolean isPingAble(android.accounts.Account account, int mailboxType, String pimId) {
		boolean pingAble = false;
    	// Types 0, 1, 5, 6 and 7 follow the email authority, 65/70 the calendar one, 66/80 the
    	// contacts one, 67/71 the tasks one and 72/73 the notes one. Calendar, tasks and notes
    	// also need the folder's own sync setting, and types 3, 4 and unknown types are never
    	// pinged.
    	switch (mailboxType) {
    		case 0:
    		case 1:
    		case 5:
    		case 6:
    		case 7:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.android.email.provider");
    			break;
    		case 65:
    		case 70:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.android.calendar");
    			if (!CalendarSyncEnabler.isSyncEnable(mContext, account.name, pimId))
    				pingAble = false;
    			break;
    		case 66:
    		case 80:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.android.contacts");
    			break;
    		case 3:
    		case 4:
    			pingAble = false;
    			break;
    		case 67:
    		case 71:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.motorola.blur.tasks.provider");
    			if (!TasksJobSyncAdapter.isSyncEnable(mContext, account.name, pimId))
    				pingAble = false;
    			break;
    		case 72:
    		case 73:
    			pingAble = ContentResolver.getSyncAutomatically(account, "com.rentebex.eas.providers.notes");
    			if (!NotesJobSyncAdapter.isSyncEnable(mContext, account.name, pimId))
    				pingAble = false;
    			break;
    		default:
    			break;
		}
    	if (!pingAble)
    		return false;
		return true;
	}

	private void sleep(long ms, boolean runAsleep) {
		// With runAsleep set, the service is registered with ExchangeService.runAsleep for ms plus
		// 5,000 ms and marked awake in finally, even after an interrupt.
		if (runAsleep) {
			ExchangeService.runAsleep(mMailboxId, ms + 5000L);
		}
		try {
			// An interrupt from wakeUp, reset or stop ends the sleep early; the exception is
			// swallowed, so callers just continue their loop.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// This is fine; we just won't sleep the full time
		} finally {
			if (runAsleep) {
				ExchangeService.runAwake(mMailboxId);
			}
		}
	}
    
    public int getBodyTruncateSize() {
		return mAccount.mBodyTruncationSize;
	}
 	
	public int getCalendarFilter(int calendarFilterLimit) {
		int calendarFilter;
		// Account calendar intervals 0, 5, 6 and 7 pass through, and any other value becomes 4.
		switch (mAccount.mCalendarInterval) {
	        case 0:
	        	calendarFilter = 0;
	            break;
	        case 5:
	        	calendarFilter = 5;
	            break;
	        case 6:
	        	calendarFilter = 6;
	            break;
	        case 7:
	            calendarFilter = 7;
	            break;
			default:
				calendarFilter = 4;
				break;
		}
		// A positive limit smaller than the filter caps it: interval 7 with limit 5 returns 5. A
		// limit of 0 or below means no cap.
		if (calendarFilterLimit != 0 && calendarFilter > calendarFilterLimit && calendarFilterLimit >= 0) {
			calendarFilter = calendarFilterLimit;
		}
		return calendarFilter;
	}
    
    public boolean isAutoFilter() {
    	// The mailbox's lookback applies unless it is 0 or the mailbox type is 0, in which case
    	// the account's lookback is used; the method returns true only for -2.
    	int lookback = mMailbox.mSyncLookback;
    	if (lookback == 0 || mMailbox.mType == 0) {
    		lookback = mAccount.mSyncLookback;
    	}
    	return (lookback == -2);
    }
    
	public int getEmailFilter(int emailFilterLimit) {
    	int lookback = mMailbox.mSyncLookback;
    	if (lookback == 0 || mMailbox.mType == 0) {
    		lookback = mAccount.mSyncLookback;
    	}
		return getEmailFilter(lookback, emailFilterLimit);
	}
	
	public static int getEmailFilter(int lookback, int emailFilterLimit) {
        // Lookbacks -2 and 2 give 2, while 1, 3, 4 and 5 pass through. 6 gives 0, and any other
        // value keeps 2.
        int emailFilter = 2;
		switch (lookback) {
			case -2:
			case 2:
                emailFilter = 2;
                break;
			case 1:
                emailFilter = 1;
                break;
			case 3:
                emailFilter = 3;
                break;
			case 4:
                emailFilter = 4;
                break;
			case 5:
                emailFilter = 5;
                break;
			case 6:
        		emailFilter = 0;
                break;
			default:
				break;
		}
		// A positive smaller limit caps the result: lookback 5 with limit 3 returns 3.
		if (emailFilterLimit != 0 && emailFilter > emailFilterLimit && emailFilterLimit >= 0) {
			emailFilter = emailFilterLimit;
		}
		return emailFilter;
	}
	
    public void sync(AbstractJobSyncAdapter target) throws IOException {
    	// Runs sync rounds for one collection until nothing more is available and no requests are
    	// queued, or until stop. Each round drains the queue, sends locally moved messages, then
    	// runs JobSync and decides from its result whether to run another round.
    	Mailbox mailbox = target.mMailbox;
        boolean moreAvailable = true;
        boolean limitedSync = false;
        int maxLooping = 0;
        int moreAvailableTimes = 0;
        boolean isFirstSyncing = false;
        int syncTimes = 0;
        // A missing or "0" sync key marks the first sync, which allows one extra round below when
        // it returns no changes.
        if (TextUtils.isEmpty(target.getSyncKey()) || "0".equals(target.getSyncKey())) {
        	isFirstSyncing = true;
        }
        
        while (!mStop && (moreAvailable || hasPendingRequests())) {
            // Without connectivity, every queued attachment, fetch and S/MIME request is told
            // 36864, and the sync ends with exit 9.
            if (!hasConnectivity()) {
                Email.w(mContext, TAG, "No connectivity in sync; finishing sync");
                callTheCallbackOfRequest(36864);
            	mExitStatus = 9;
            	target.stopSync("network error.");
                return;
            }

            // Refresh the account (for syncKey)
            mAccount.refresh(mContext);
            String mailboxName = target.getCollectionName();
            String syncKey = target.getSyncKey();

            // The policy is read again on every round, so changes made by provisioning take effect
            // for later requests.
            Policy policy = Policy.restorePolicyWithIdProxy(mContext, mAccount.mPolicyKey);

            // Loop through our pending requests, executing each one
            while (true) {
                Request req;
                // Each request is peeked, handled, then removed, so it stays visible in the queue
                // while it runs.
                synchronized (mRequestQueue) {
                    if (mRequestQueue.isEmpty())
                        break;
                    req = mRequestQueue.peek();
                }
                
                if (req instanceof PartRequest) {
        		    // Attachment traffic is tagged separately, and the tag is set back to the sync
        		    // flags afterwards.
        		    TrafficStats.setThreadStatsTag(TrafficFlags.getAttachmentFlags(mContext, mAccount));
                    loadAttachment((PartRequest)req, policy, false);
                    TrafficStats.setThreadStatsTag(TrafficFlags.getSyncFlags(mContext, mAccount));
                } else if (req instanceof MeetingResponseRequest) {
                    sendMeetingResponse((MeetingResponseRequest)req);
                } else if (req instanceof MessageMoveRequest) {
                	MessageMoveRequest r = (MessageMoveRequest) req;
                	messageMoveRequest(new MessageMoveRequest[] {r});
                } else if (req instanceof FetchRequest) {
                	fetchItem((FetchRequest) req, policy);
                } else if (req instanceof FetchSMIMERequest) {
                	fetchSMIME((FetchSMIMERequest) req, policy);
                }
                synchronized (mRequestQueue) {
                    mRequestQueue.remove(req);
                }
            }
            // A null server id returns without changing mExitStatus.
            if (mailbox.mServerId == null) {
            	Email.w(mContext, TAG, "sync,error servierid is null, className : " + mailboxName + " syncKey: " + syncKey);
            	return;
            }

            if (!target.isSyncable()) {
            	target.stopSync("Target is not syncable.");
            	mExitStatus = 9;
            	return;
            }
            
            // doMoveMessageTo returns 3 once its moves are sent, or -1 when offline. Its result
            // matters only on the first round: reason 9 with an unsuccessful result sets an exit
            // status and stops, and reason 8 stops with exit 0 after the moves, without a JobSync.
            int processType = doMoveMessageTo(mContext, mailbox.mId);
            if (moreAvailable && moreAvailableTimes > 0) {
            	// The result of the move is only checked before further sync rounds have started
            } else if (mSyncReason == 9) {
            	if (!JobMoveSync.isSuccess(processType)) {
            		if (processType == -7 || processType == -8) {
            			mExitStatus = 4;
            		} else if (processType == 401) {
            			mExitStatus = 2;
            		} else if (EasCommonException.isCriticalIOException(processType)) {
                		mExitStatus = 10;
            		} else {
            			mExitStatus = 1;
            		}
            		return;
            	}
            } else if (mSyncReason == 8) {
            	mExitStatus = 0;
            	return;
            }

            if (moreAvailable) {

                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has started, syncKey as "+target.getSyncKey());
                // limitedSync is true only on the single retry after -106, because syncTimes is
                // reset to 0 after every round that doesn't throw.
                limitedSync = (syncTimes > 0);

                JobSyncProxy.Configure conf = new JobSyncProxy.Configure(this, policy, limitedSync, false);
                conf.config(mailboxName);
                
                Properties auth = getAuth(true);
                int syncStartStatus = 0;
                JobSync job = new JobSync(mContext, this, target, mailbox.mServerId, mailbox.mType, conf, mProtocolVersionDouble);
                try {
                	syncStartStatus = job.run(mAccount, auth);
                	// A protocol error during a MIME sync sets the account's messageFormat to 0,
                	// in the provider and in memory, and runs the job once more with the same
                	// auth.
                	if (true == job.isProtocolErrorDuringSyncMIME(syncStartStatus, mailboxName)) {
                		ContentValues cvAccount = new ContentValues();
                		cvAccount.put("messageFormat", Integer.valueOf(0));
                		mContentResolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, mAccount.mId),
                				cvAccount, null, null);
                		mAccount.mMessageFormat = 0;
                		syncStartStatus = job.run(mAccount, auth);
                	}
                	moreAvailable = job.isMoreAvailable();
                    // Failure codes: 4, 5 and 13-16 give exit 10, and 177 gives 6. 7 and unmatched
                    // codes leave moreAvailable false, so the loop ends normally unless requests
                    // are queued. Denied access gives 7 and a transient error gives 1.
                    if (!job.isSuccess(syncStartStatus)) {
                    	target.stopSync("Sync failed(" + syncStartStatus + ")");
                    	moreAvailable = false;
                        switch(syncStartStatus) {
                            case 4:
                            case 5:
                            case 13:
                            case 14:
                            case 15:
                            case 16:
                            	mExitStatus = 10;
                                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                            	return;
                            case 7:
                            	break;
                            case 177:
                            	mExitStatus = 6;
                                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                            	return;
                            default: 
                            	if (CommandStatusException.CommandStatus.isDeniedAccess(syncStartStatus)) {
                                    mExitStatus = 7;
                                    Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                                    return;
                            	} else if (CommandStatusException.CommandStatus.isTransientError(syncStartStatus)) {
                            	    mExitStatus = 1;
                            	    Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                                
                            	    return;
                            	}
                                break;
                        }                    	
                    }
                    
                    // Items that still need fetching keep the loop going, even when the sync
                    // itself reported nothing more.
                    if (job.isSuccess(syncStartStatus) && job.canFetchItems(this, mailboxName, mMailbox.mId)) {
                    	moreAvailable = true;
                    }
                    
                    // An adapter with more local items forces another round. If the adapter asks
                    // for a limit, more than 100 such rounds stop it.
                    if (job.isSuccess(syncStartStatus) && !moreAvailable && target.hasMoreItemToSync()) {
                    	moreAvailable = true;
                    	if (target.isLimitedMaximumLooping()) {
	                    	//Breaks the dead locking if it has been looped more than 100 times.
	                    	maxLooping++;
	                    	if (maxLooping > 100) {
	                    		moreAvailable = false;
	                    	}
                    	}
                    }
                    
                    if (job.isSuccess(syncStartStatus)) {
                    	target.setAutomaticLookback();
                    }
                    
                    // Some servers return no items on the first sync; retry once for these collections
                    if (job.isSuccess(syncStartStatus) && isFirstSyncing && mChangeCount == 0 && !moreAvailable) {
                		isFirstSyncing = false;
                		Boolean needsRetry;                		
                		String hostAddress = mHostAddress;
                		if (TextUtils.isEmpty(hostAddress)) {
                			needsRetry = false;
                		} else {
	                		// The retry applies only to hosts ending in the suffix checked below,
	                		// after trimming and lowercasing, and only to the Email, Calendar and
	                		// Contacts collections.
	                		hostAddress = hostAddress.trim().toLowerCase();
	                		needsRetry = hostAddress.endsWith(".google.com") ? true : false;
                		}
                		if (needsRetry) {
	                		String clssName = target.getCollectionName();
	                		if ("Email".equals(target.getCollectionName()) || 
	                				"Calendar".equals(target.getCollectionName()) ||
	                				"Contacts".equals(target.getCollectionName())) {
	                			Log.w(TAG, "retry..." + clssName);
	                			
	                            moreAvailable = true;
	                    	}
                		}
                	}
                    
                    if (moreAvailable)
                    	moreAvailableTimes++;
                    // Any round that doesn't throw resets syncTimes, so the -106 retry is
                    // available again on the next failure.
                    syncTimes = 0;
                    
                    // More than 100 looping rounds in a row stop the sync; a round that isn't
                    // looping resets the counter.
                    if (job.isLooping()) {
                    	maxLooping++;
                    	Email.d(mContext, TAG, "** Looping: " + maxLooping);
                    	if (moreAvailable && maxLooping > 100) {
                    		Email.d(mContext, TAG, "** Looping force stopped");
                    		moreAvailable = false;
                    	}
                    } else {
                    	maxLooping = 0;
                    }
                    Email.mailboxLog(mContext, mAccount, mailbox, "Sync has finished, moreAvailable :" + moreAvailable
                    		+ ", statusCode :" + syncStartStatus);
                    
                } catch (EasCommonException e) {
                	e.printStackTrace();
                	// -7/-8 give exit 4, 401 gives 2, a critical I/O code gives 10, needing
                	// provisioning gives 4, denied access gives 5, a transient error gives 1, a
                	// fatal network error gives 3, and anything else gives 1.
                	syncStartStatus = e.getStatusCode();
	                Email.mailboxLog(mContext, mAccount, mailbox, "Sync has failed, statusCode :" + syncStartStatus);                    
	                if (syncStartStatus == -7 || syncStartStatus == -8) {
	                	mExitStatus = 4;
	                } else if (syncStartStatus == 401) {
	                	mExitStatus = 2;
	                } else if (EasCommonException.isCriticalIOException(syncStartStatus)) {
	                	mExitStatus = 10;
	                } else if (CommandStatusException.CommandStatus.isNeedsProvisioning(syncStartStatus)) {
	                    mExitStatus = 4;
	                } else if (CommandStatusException.CommandStatus.isDeniedAccess(syncStartStatus)) {
	                    mExitStatus = 5;
	                } else if (CommandStatusException.CommandStatus.isTransientError(syncStartStatus)) {
	                	mExitStatus = 1;
	                } else if (CommandStatusException.CommandStatus.isFatalNetworkError(syncStartStatus)) {
	                	mExitStatus = 3;
	                } else {
	                	mExitStatus = 1;
	                }
	                target.stopSync("EasCommonException(" + syncStartStatus + ")");
                	// -106 on the first attempt retries once with a limited sync; any other
                	// exception ends the sync with the exit status set above.
                	if (syncStartStatus == -106 && syncTimes == 0) {
                		Email.d(mContext, TAG, "** sync error (out_of_memory) and then retry only once.");
                		syncTimes++;
                		moreAvailable = true;
                	} else {
                		return;
                	}
                } 
            }
        }
        // Reached only when the loop ends without returning, including when stop was requested.
        mExitStatus = 0;
    }
	
	private void callTheCallbackOfRequest(int errorCode) {
		// Reports errorCode to every queued attachment, fetch and S/MIME request without removing
		// them; the queue's lock is held for the whole iteration.
		synchronized (mRequestQueue) {
            if (!mRequestQueue.isEmpty()) {
            	for (Request req: mRequestQueue) {
            		if (req instanceof PartRequest) {
                        PartRequest partReq = (PartRequest)req;
                        if (partReq.mAttachment != null) {
                            doStatusCallback(partReq.mMessageId, partReq.mAttachment.mId, errorCode);
                        }
            		} else if (req instanceof FetchRequest){
            			doFetchStatusCallback(req.mMessageId, errorCode, true);
            		} else if (req instanceof FetchSMIMERequest){
            			doSMIMEStatusCallback(req.mMessageId, errorCode, true);
            		}
            	}
        	}
		}
	}
    
    protected boolean setupService() {
        // Set up our thread
        synchronized (getSynchronizer()) {
            // The thread is recorded under the synchronizer because alarm, wakeUp and stop read
            // mThread from other threads.
            mThread = Thread.currentThread();
            // Runs at background priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // TAG becomes the thread name, so every later log line of this service carries it.
            TAG = mThread.getName();
        }
        
        // Get our account object, ready it, register it as mAccount
        mAccount = Account.restoreAccountWithId(mContext, mAccount.mId);
        if (mAccount == null)
            return false;
        
        // Get our Mailbox, set up ContentValues
        mMailbox = Mailbox.restoreMailboxWithId(mContext, mMailbox.mId);
        if (mMailbox == null)
            return false;
        
        // Get the HostAuth (we might have been changed while starting up...)
        HostAuth ha = HostAuth.restoreHostAuthWithId(mContext, mAccount.mHostAuthKeyRecv);
        if (ha == null)
            return false;
        
        // Settings are read again from the provider, so an edit made while the service was
        // starting is used.
        mHostAddress = ha.mAddress;
        mUserName = ha.mLogin;
        mPassword = ha.mPassword;
        mPort = ha.mPort;

        try {
            // Set up our connection parameters
            setConnectionParameters((ha.mFlags & 1) != 0,
                    (ha.mFlags & 8) != 0, ha.mClientCertAlias);
        } catch (CertificateException e1) {
            // A client certificate that can't be loaded reports 36897 for the mailbox, and the
            // service doesn't start.
            userLog("Couldn't retrieve certificate for connection");
            try {
                ExchangeService.callback().syncMailboxStatus(
                        mMailboxId, 36897, 0/*statusCode*/);
            } catch (RemoteException ignore) {}
            return false;
        }

        // Set up our protocol version from the Account
        mProtocolVersion = mAccount.mProtocolVersion;
        // A missing version defaults to "2.5", so mProtocolVersionDouble is never null after
        // setup.
        if (mProtocolVersion == null) {
            mProtocolVersion = "2.5";
        }
        mProtocolVersionDouble = Double.parseDouble(mProtocolVersion);
        
        Policy policy = Policy.restorePolicyWithId(mContext, mAccount.mPolicyKey);
        // A policy that requires external encryption but isn't active resets the account's
        // security state before any sync.
        if (policy != null && policy.mRequireEncryptionExternal &&
                !SecurityPolicyDelegate.isActive(mContext, policy)) {
            resetSecurityPolicies();
        }
        return true;
    }
	
    private void resetSecurityPolicies() {
        // Clears securityFlags and securitySyncKey in the provider, so after the account is
        // refreshed getAuth(true) sends policy key "0". SecurityPolicyDelegate is then told that
        // policies are required.
        ContentValues cv = new ContentValues();
        cv.put("securityFlags", 0);
        cv.putNull("securitySyncKey");
        long accountId = mAccount.mId;
        mContentResolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, accountId), cv, null, null);
        SecurityPolicyDelegate.policiesRequired(mContext, accountId);
    }

	@Override
	public void onRequestPrepared(HttpRequestBase connection, int commandTimeout) {
		synchronized (getSynchronizer()) {
            // The cast assumes every command is sent as an HTTP POST.
            mPendingPost = (HttpPost) connection;
            // The timer fires commandTimeout plus 30,000 after the request starts. A Ping
            // registers through runAsleep, any other command through the watchdog, and a timeout
            // of -1 sets no watchdog.
            long alarmTime = commandTimeout + 30000;
            if (connection instanceof RequestPing)
                // Ping requests wait asleep; the alarm fires 30 seconds after
                // the ping timeout if no response has arrived
                ExchangeService.runAsleep(mMailboxId, alarmTime);
            else if (-1 != commandTimeout)
                ExchangeService.setWatchdogAlarm(mMailboxId, alarmTime);
        }
	}

	@Override
	public void onRequestExecuted(HttpRequestBase connection, HttpResponse resp, int commandTimeout) {
		synchronized (getSynchronizer())
        {
            // Undoes the timer that onRequestPrepared set and clears mPendingPost under the same
            // lock, which is what alarm's final check compares against.
            if (connection instanceof RequestPing) {
                ExchangeService.runAwake(mMailboxId);
            } else
                ExchangeService.clearWatchdogAlarm(mMailboxId);
            mPendingPost = null;
        }

	}

	@Override
	public void onResponsePrepared(HttpRequestBase connection,
			EASResponse response) {
		// Do Nothing;

	}

	@Override
	public void run() {
	    // The thread's entry point. After setupService it dispatches by mailbox type, and the
	    // finally block always calls ExchangeService.done, maps mExitStatus to a status, writes
	    // syncTime and syncStatus on success, and reports the status.
	    try {
            if (!setupService())
				return;
			if (mStop)
				return;
			try {
                // The device id is read once per run, before any request.
                mDeviceId = ExchangeService.getDeviceId(mContext);
                // Contacts and calendar OR their own bits (0x40000, 0x80000) onto the sync traffic
                // flags; the account mailbox and email use the flags unchanged.
                int trafficFlags = TrafficFlags.getSyncFlags(mContext, mAccount);
                if ((mMailbox == null) || (mAccount == null))
                    return;
                else if (ExchangeService.isAccountMailboxType(mMailbox.mType)) {
                    TrafficStats.setThreadStatsTag(trafficFlags | 0);
                    runAccountMailbox();
                }
                else if (ExchangeService.isSearchMailboxType(mMailbox.mType))
                    runSearchMailbox();
                else {
					AbstractJobSyncAdapter target = null;
					// Each PIM type needs its provider: notes also need EAS 14.0, and a missing
					// provider gives exit 11 with no adapter, which run() reports as 36864.
					if(ExchangeService.isContactsMailboxType(mMailbox.mType)) {
                        TrafficStats.setThreadStatsTag(trafficFlags | 0x40000);
                        target = new ContactsJobSyncAdapter(this);
                    } else if(ExchangeService.isCalendarMailboxType(mMailbox.mType)) {
                        TrafficStats.setThreadStatsTag(trafficFlags | 0x80000);
                        target = new CalendarJobSyncAdapter(this);
                    }
                    else if (ExchangeService.isNotesMailboxType(mMailbox.mType)) {
                        if (isSupportNotes()) {
                            if(Utils.hasNotesProvider(mContentResolver)) {
                                target = new NotesJobSyncAdapter(this);
                            }
                            else {
                                mExitStatus = 11;
                            }
                        } else {
                            mExitStatus = 11;
                        }
                    }
                    else if (ExchangeService.isTasksMailboxType(mMailbox.mType)) {
                        if (TasksJobSyncAdapter.hasTasksProvider(mContentResolver)) {
                            target = new TasksJobSyncAdapter(this);
                        }
                        else {
                            mExitStatus = 11;
                        }
                    }
                    else if(ExchangeService.isEmailMailboxType(mMailbox.mType)) {
                        TrafficStats.setThreadStatsTag(trafficFlags | 0);
                        target = new EmailJobSyncAdapter(this);
                    }

                    // No adapter means the mailbox has nothing to sync
                    if (target != null) {
                        // sync runs again while isMessageRequest sees queued requests or a user
                        // request time and the last exit was 0.
                        do {
                            if (mRequestTime != 0) {
                                Email.d(mContext, TAG, "Looping for user request...");
                                mRequestTime = 0;
                            }
                            String syncKey = target.getSyncKey();
                            // Report the sync start for upsync reasons and initial syncs
                            if (mSyncReason >= 6
                                    || "0".equals(syncKey)) {
                                try {
                                    ExchangeService.callback().syncMailboxStatus(
                                            mMailboxId, 36865, 0);
                                } catch (RemoteException e) {
                                    // It's all good
                                }
							    sync(target);
                            } else {
                                sync(target);
                            }
                        } while (isMessageRequest());
                    }
                }
            } catch (EasAuthenticationException e) {
                userLog("Caught authentication error");
                mExitStatus = 2;
            } catch (IOException e) {
                // An IOException is classed through handleException: critical I/O gives exit 10,
                // and everything else gives 1.
                String message = e.getMessage();
				Email.e(mContext, TAG, "Caught IOException: " + (message == null ? "No message" : message));
				if (null != e) {
                    int exceptionId = EasCommonException.handleException(mContext, mAccount.mDisplayName, e);
                    if (EasCommonException.isCriticalIOException(exceptionId)) {
                        mExitStatus = 10;
                    } else {
                        mExitStatus = 1;
                    }
                }
				e.printStackTrace();
			} catch (Exception e) {
                e.printStackTrace();
				Email.errorLog(mContext, TAG, "Uncaught exception in EasSyncService", e);
			} finally {
				// done is called before the status is reported, whether the run ended normally,
				// with an exception or by stop.
				ExchangeService.done(this);
				int status;
                // Exit 0 and 9 give 36864 and write syncStatus "S<reason>:36864:<changes>", so
                // reason 3 with 5 changes gives "S3:36864:5". 1 and 10 give 36896, 2 gives 36886,
                // 4 gives 36887, 5 gives 36889, 11 gives 36864, and anything else gives 36885.
                if (!mStop) {
					Email.i(mContext, TAG, "Sync finished");
                    // Map the exit status to the status reported to the callback
                    switch (mExitStatus) {
					case 0:
					case 9:
                        status = 36864;
                        ContentValues cv = new ContentValues();
                        cv.put("syncTime", System.currentTimeMillis());
                        String s = "S" + mSyncReason + ':' + status + ':' + mChangeCount;
                        cv.put("syncStatus", s);
                        mContentResolver.update(ContentUris.withAppendedId(Mailbox.CONTENT_URI, mMailboxId), cv, null, null);
                        break;
					case 1:
					case 10:
                        status = 36896;
                        break;
					case 2:
                        status = 36886;
                        break;
                    case 4:
                        status = 36887;
                        break;
                    case 5:
                        status = 36889;
                        break;
                    case 11:
                        status = 36864;
                        break;
					default:
                        status = 36885;
						Email.d(mContext, TAG, "Sync ended due to an exception.");
						break;
					}
				} else {
					// A stopped sync always reports 36864. If the mailbox has since been deleted,
					// its wake lock is reset through ExchangeService.
					Email.i(mContext, TAG, "Stopped sync finished.");
                    status = 36864;

					if (Mailbox.restoreMailboxWithId(mContext, mMailbox.mId) == null) {
                        // mailbox deleted
						ExchangeService.resetWakeLockIfNeed(mMailbox.mId);
					}
				}
				try {
                    // Connection errors are reported only for sync reason 7
                    if (mSyncReason != 7
                            && status == 36896) {
                        status = 36864;
                    }
                    // RemoteException is ignored; after reporting, ExchangeService is kicked so it
                    // can reschedule.
                    ExchangeService.callback().syncMailboxStatus(mMailboxId, status,
                            0);
                } catch (RemoteException e) {
                    // Status updates are best effort
                }
				ExchangeService.kick("sync finished");
			}
		} catch (ProviderUnavailableException e) {

			// A provider that became unavailable during setup or the finally block ends the thread
			// with only a log line.
			Log.e(TAG, "EmailProvider unavailable; sync ended prematurely");
		}
	}

	/*
	 * Whether a pending user request should make the sync loop run again
	 */
	private boolean isMessageRequest() {
        // Returns false after a stop or a failed run. mRequestTime is cleared in finally whatever
        // the result, so one user request time gives at most one extra loop.
        try {
            if ((mRequestQueue == null) || mStop || !(mExitStatus == 0)) {
                return false;
            }
            synchronized (mRequestQueue) {
                return !mRequestQueue.isEmpty() || (mRequestTime != 0);
            }
        } finally {
            mRequestTime = 0;
        }
    }

	private boolean isSupportNotes() {
		// Notes sync needs EAS 14.0 or later.
		return mProtocolVersionDouble >= EASVersion.EAS_14_0.doubleValue() ? true : false;
	}

		private int doMoveMessageTo(Context context, long destFolderId)
            throws IOException {
        // Returns -1 when offline without touching the provider; otherwise 3 after all moves have
        // been sent.
        int retCount = 3;
        if (!Utils.isNetworkConnected(context)) {
            retCount = -1;
            return retCount;
        }

        ContentResolver cr = context.getContentResolver();

        /**
         * Updated rows of messages whose original mailbox is the given one
         */
        Cursor c = cr.query(EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.LIST_PROJECTION, "mailboxKey=" + destFolderId,
                null, null);
        if (c == null)
            return retCount;
		try {
			ArrayList<MessageMoveRequest> reqs = new ArrayList<MessageMoveRequest>();
			while (c.moveToNext()) {
                // For each row of the updated-message table for this mailbox, the live message row
                // is read. If its current mailbox differs from the updated row's column 9, a move
                // request to the current mailbox is added.
                long id = c.getLong(0);
                Cursor currentCursor =
                        cr.query(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id),
                                new String[]{"mailboxKey"}, null, null, null);
                if (currentCursor == null)
                    continue;
				try {
					if (!currentCursor.moveToFirst()) {
                        continue;
                    }
                    long mailbox = currentCursor.getLong(0);
                    // Only messages whose current mailbox differs need a move request
                    if (mailbox != c.getLong(9)) {
                        reqs.add(new MessageMoveRequest(id, mailbox));
                    }
                } finally {
                    currentCursor.close();
                }
            }
			// Split huge request to smaller ones
			ArrayList<MessageMoveRequest> moveReqs = new ArrayList<MessageMoveRequest>();
			// Requests go out in batches of 10, so 23 moves make calls of 10, 10 and 3.
			int count = 0;
			for (MessageMoveRequest o : reqs) {
				count++;
				moveReqs.add(o);
				if (count == 10) {
					messageMoveRequest(moveReqs.toArray(new MessageMoveRequest[0]));
					count = 0;
					moveReqs.clear();
				}
			}
			if (!moveReqs.isEmpty())
				messageMoveRequest(moveReqs.toArray(new MessageMoveRequest[0]));
		} finally {
            c.close();
        }

        return retCount;
    }

	/**
	 * Fetches the out-of-office settings of an account.
	 */
	protected Bundle getOOF(Context context, long account_id,
			int bodyTypePreference) throws RemoteException {
		// Only body types 0 and 1 are accepted; any other value returns oof_status 3 without
		// further checks.
		Bundle ret_bundle = new Bundle();

        // input parameter check
        switch (bodyTypePreference) {
		case 0:
		case 1:
			break;
		default:
			// invalid argument
			ret_bundle.putInt("oof_status", 3);
			Email.d(mContext, TAG, "unknown body type: " + bodyTypePreference);
			return ret_bundle;
		}

		// Status codes: -101 for low memory, 4 below EAS 12.0, 5 for a missing account, version or
		// service, 2 when offline or on any failure, and 1 with oof_data on success.
		Account acct = Account.restoreAccountWithId(context, account_id);
        if ((acct != null) && (acct.mProtocolVersion != null)) {
            if (!Utils.isEnoughInternalMemory()) {
                Email.log(TAG, "The internal memory is not enough because sync can't.");
                ret_bundle.putInt("oof_status", -101);
            } else {
                double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion).doubleValue();
                if (protocolVersionDouble < EASVersion.EAS_12_0.doubleValue()) {
				    ret_bundle.putInt("oof_status", 4);
                } else {
				    Email.d(context, TAG, "get OOF message");
				    try {
                        EasSyncService service = setupServiceForAccount(context, acct);
					    if (service == null) {
                            ret_bundle.putInt("oof_status", 5);
					    } else {
						    if (!Utils.isNetworkConnected(context)) {
							    ret_bundle.putInt("oof_status", 2);
						    } else {
                                JobGetOof getOoFJob = new JobGetOof(context, service, bodyTypePreference);
                                int requestStatus = getOoFJob.run(acct, service.getAuth(true));

                                // Only SUCCESS fills the result; any other Settings status reports
                                // 2 without data.
                                if (requestStatus == SettingsElement.StatusElement.SUCCESS.enumValue()) {
                                    ExchangeContent.OofSettings out_data = new ExchangeContent.OofSettings();
                                    out_data.mOofState = getOoFJob.mOofState;
                                    out_data.mStartTime = getOoFJob.mOofStartTime;
                                    out_data.mEndTime = getOoFJob.mOofEndTime;
                                    out_data.mInternalEnabled = getOoFJob.mAppliesToInternalEnabled ? 1 : 0;
                                    out_data.mInternalReplyMessage = getOoFJob.mInternalReplyMessage;
                                    // Each body type becomes 1 when the server's value equals the
                                    // HTML body type, otherwise 0; each enabled flag becomes 1 or
                                    // 0.
                                    out_data.mInternalBodyType = (getOoFJob.mInternalReplyBodyType.equals(BodyTypeElement.HTML.value())) ? 1 : 0;
                                    out_data.mExternalEnabled = getOoFJob.mAppliesToExternalKnownEnabled ? 1 : 0;
                                    out_data.mExternalReplyMessage = getOoFJob.mExternalKnownReplyMessage;
                                    out_data.mExternalBodyType = (getOoFJob.mExternalKnownReplyBodyType.equals(BodyTypeElement.HTML.value())) ? 1 : 0;
                                    out_data.mExternalUnknownEnabled = getOoFJob.mAppliesToExternalUnknownEnabled ? 1 : 0;
                                    out_data.mExternalUnknownReplyMessage = getOoFJob.mExternalUnknownReplyMessage;
                                    out_data.mExternalUnknownBodyType = (getOoFJob.mExternalUnknownReplyBodyType.equals(BodyTypeElement.HTML.value())) ? 1 : 0;

                                    ret_bundle.putInt("oof_status", 1);
                                    ret_bundle.putParcelable("oof_data", out_data);
							    } else {
								    ret_bundle.putInt("oof_status", 2);
							    }
						    }
					    }

				    } catch (IOException e) {
					    ret_bundle.putInt("oof_status", 2);
					    Email.e(context, TAG, "IOException in Settings");
				    } catch (EasCommonException e) {
					    int error_code = e.getStatusCode();
					    ret_bundle.putInt("oof_status", 2);
					    Email.e(context, TAG, "EasCommonException in Settings : "
							    + error_code);
				    } catch (Exception e) {
					    e.printStackTrace();
					    ret_bundle.putInt("oof_status", 2);
					    Email.errorLog(context, TAG, "Exception in Settings : ", e);
				    }
			    }
            }
		} else {
            ret_bundle.putInt("oof_status", 5);
        }
		return ret_bundle;
	}

	/**
	 * Sets the out-of-office settings of an account.
	 */
	protected int setOOF(Context context, long account_id, ExchangeContent.OofSettings oof_data)
            throws RemoteException {

        // 2 is the default outcome; the branches below replace it with 1 only on SUCCESS.
        int request_status = 2;

        if (oof_data == null) {
			request_status = 3;
			Email.d(mContext, TAG, "input param(oof) is null");
        } else {
            // check account

			Account acct = Account.restoreAccountWithId(context, account_id);

            // Returns 3 for null input, 5 for a missing account, version or service, 4 below 12.0,
            // 1 on SUCCESS, and 2 for everything else, including being offline and exceptions.
            if ((acct != null) && (acct.mProtocolVersion != null)) {
                double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion).doubleValue();
                if (protocolVersionDouble < EASVersion.EAS_12_0.doubleValue()) {
					request_status = 4;
                } else {
					Email.d(context, TAG, "set OOF message");
					try {
                        EasSyncService service = setupServiceForAccount(context, acct);
						if (service == null) {
							request_status = 5;
						} else if (!Utils.isNetworkConnected(context)) {

							request_status = 2;
						} else {
                            JobSetOof setOofJob = new JobSetOof(context, service
									, oof_data.mOofState
									, oof_data.mStartTime
									, oof_data.mEndTime
									, oof_data.mInternalEnabled
									, oof_data.mInternalReplyMessage
									, oof_data.mInternalBodyType
									, oof_data.mExternalEnabled
									, oof_data.mExternalReplyMessage
									, oof_data.mExternalBodyType
									, oof_data.mExternalUnknownEnabled
									, oof_data.mExternalUnknownReplyMessage
									, oof_data.mExternalUnknownBodyType);

                            int requestStatus = setOofJob.run(acct, service.getAuth(true));

                            if (requestStatus == SettingsElement.StatusElement.SUCCESS.enumValue())
                                request_status = 1;
							else
								request_status = 2;
						}

					} catch (IOException e) {
						request_status = 2;
						Email.e(context, TAG, "IOException in Settings");
					} catch (EasCommonException e) {
						int error_code = e.getStatusCode();
						request_status = 2;
						Email.e(context, TAG, "EasCommonException in Settings :"
								+ error_code);
					} catch (Exception e) {
						request_status = 2;
						Email.errorLog(context, TAG, "Exception in Settings :",
								e);
					}
				}

            }else
				request_status = 5;

        }

        return request_status;

    }

	protected Bundle doResolveRecipientJob(Context context, long account_id,
			ArrayList<String> mailAddresses) throws RemoteException {
		// rr_status is 1 with rr_data on success, -101 on low memory, and 5 in every other case.
		Bundle ret_bundle = new Bundle();

		// input
		if (mailAddresses == null || mailAddresses.size() == 0) {
            ret_bundle.putInt("rr_status", 5);
			Email.d(context, TAG, "mailAddressses is NULL or Zero count");
		}

		Account acct = Account.restoreAccountWithId(context, account_id);
        if ((acct != null) && (acct.mProtocolVersion != null)) {
            if (!Utils.isEnoughInternalMemory()) {
                Email.log(TAG, "The internal memory is not enough because sync can't.");
                ret_bundle.putInt("rr_status", -101);
            } else {
			    try {
                    EasSyncService service = setupServiceForAccount(context, acct);
                    if (service == null) {
                        ret_bundle.putInt("rr_status", 5);
				    } else {
					    if (!Utils.isNetworkConnected(context)) {
						    ret_bundle
								    .putInt("rr_status", 5);
					    } else {
                            JobResolveRecipient resolveRecipient = new JobResolveRecipient(context, service, mailAddresses);
                            int requestStatus = resolveRecipient
                                    .run(acct, service.getAuth(true));

                            if (requestStatus == com.rentebex.eas.engine.protocol.namespace.ResolveRecipients.StatusElement.SUCCESS.enumValue()) {
                                ret_bundle.putInt("rr_status", 1);
                                ArrayList<ExchangeContent.ResolveRecipients> out_data = new ArrayList<ExchangeContent.ResolveRecipients>();
                                // Nests the server data into ExchangeContent objects: each address
                                // result holds its recipients, and each recipient holds its
                                // certificates.
                                for (JobResolveRecipient.ResolveRecipientsData rrData : resolveRecipient.getAddressCheckResult()) {
                                    ArrayList<ExchangeContent.Recipient> recipientList = new ArrayList<ExchangeContent.Recipient>();
                                    for (JobResolveRecipient.RecipientData rData : rrData.recipients) {
                                        ArrayList<ExchangeContent.Certificate> certificateList = new ArrayList<ExchangeContent.Certificate>();
									    for (JobResolveRecipient.CertificateData cData : rData.certificates) {
                                            ExchangeContent.Certificate certificate = new ExchangeContent.Certificate(
                                                    cData.certificateCount,
												    cData.recipientCount,
												    cData.status,
												    cData.certificate,
												    cData.miniCertificate);
                                            certificateList.add(certificate);
									    }
                                        ExchangeContent.Recipient recipient = new ExchangeContent.Recipient(
                                                rData.type, rData.displayName,
											    rData.emailAddress, certificateList);
                                        recipientList.add(recipient);
                                    }
                                    ExchangeContent.ResolveRecipients resolveRecipients = new ExchangeContent.ResolveRecipients(
                                            rrData.status, rrData.to,
                                            rrData.recipientCount, recipientList);
								    out_data.add(resolveRecipients);
							    }
							    ret_bundle.putParcelableArrayList("rr_data", out_data);
						    } else {
							    ret_bundle
									    .putInt("rr_status", 5);
						    }
					    }
				    }
			    } catch (IOException e) {
                    ret_bundle.putInt("rr_status", 5);
				    Email.d(context, TAG, "IOException in ResolveRecipient");

			    } catch (EasCommonException e) {
                    int error_code = e.getStatusCode();
				    ret_bundle.putInt("rr_status", 5);
				    Email.d(context, TAG, "EasCommonException in ResolveRecipient :"
						    + error_code);

			    } catch (Exception e) {
				    e.printStackTrace();
				    ret_bundle.putInt("rr_status", 5);
				    Email.errorLog(context, TAG, "Exception in ResolveRecipient", e);

			    }
            }
		} else {
            ret_bundle.putInt("rr_status", 5);
        }
		return ret_bundle;
	}

	protected Bundle doValidateCertJob(Context context, long account_id,
			String[] certificate_chain, String[] certificate)
            throws RemoteException {
        // vc_status is 1 with vc_data on success and the job's own status on failure. It is -102
        // for a missing account or version, -101 for low memory, 0 without a service, -1 offline,
        // and 2 on exceptions.
        Bundle ret_bundle = new Bundle();
		Account acct;
		// input
		if (certificate == null) {
			ret_bundle.putInt("vc_status", 0);
			Email.d(context, TAG, "certificate is NULL");
		}

		acct = Account.restoreAccountWithId(context, account_id);
        if ((acct != null) && (acct.mProtocolVersion != null)) {
            if (!Utils.isEnoughInternalMemory()) {
			    Email.log(TAG,
					    "The internal memory is not enough because sync can't.");
			    ret_bundle
					    .putInt("vc_status", -101);
		    } else {
			    try {
                    EasSyncService service = setupServiceForAccount(context, acct);
				    if (service == null) {
					    ret_bundle
							    .putInt("vc_status", 0);
				    } else {
					    if (!Utils.isNetworkConnected(context)) {
						    ret_bundle
								    .putInt("vc_status", -1);
					    } else {
						    JobValidateCert validateJob = new JobValidateCert(context, service, certificate_chain, certificate, 0);
                            int requestStatus = validateJob.run(acct, service.getAuth(true));

                            // On success vc_data is the job's mCerts list of integers; any other
                            // status is passed back as vc_status unchanged.
                            if (requestStatus == com.rentebex.eas.engine.protocol.namespace.ValidateCert.StatusElement.SUCCESS.enumValue()) {
							    ret_bundle
									    .putInt("vc_status", 1);
                                ret_bundle.putIntegerArrayList("vc_data", validateJob.mCerts);
						    } else {
                                ret_bundle.putInt("vc_status", requestStatus);
						    }
					    }
				    }
			    } catch (IOException e) {
				    ret_bundle
						    .putInt("vc_status", 2);
				    Email.d(context, TAG, "IOException in ValidateCert");
			    } catch (EasCommonException e) {
				    if (e.isNetworkError()) {
					    ret_bundle
							    .putInt("vc_status", 2);
				    }
				    ret_bundle
						    .putInt("vc_status", 2);
				    Email.d(context, TAG, "EasCommonException in ValidateCert :"
						    + e.getStatusCode());
			    } catch (Exception e) {
				    e.printStackTrace();
				    ret_bundle
						    .putInt("vc_status", 2);
				    Email.errorLog(context, TAG, "Exception in ValidateCert", e);
			    }
            }
		} else {
			ret_bundle
					.putInt("vc_status", -102);
		}
		return ret_bundle;
	}

    protected int doDevicePasswordSettings(Context context, long accountId, String password) throws RemoteException {
        // 6 is returned when the account, version or service is missing. A null password gives 3,
        // below 12.0 gives 5, low memory gives -101, and offline gives -12.
        int result = 6;
        if(password == null){
        	Email.d(context, TAG, "password is NULL.");
        	return 3;
        }

        Account acct = Account.restoreAccountWithId(context, accountId);
        if(acct == null || acct.mProtocolVersion == null)return result;

        double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion);
        if (protocolVersionDouble < EASVersion.EAS_12_0.doubleValue()) {
            return 5;
        }

        if(!Utils.isEnoughInternalMemory()){
        	Email.log(TAG, "The internal memory is not enough because sync can't.");
        	return -101;
        }

        EasSyncService service = setupServiceForAccount(context, acct);
        if(service == null) return result;

		// ret stays 2 until the job returns, so an exception thrown before that returns 2, and one
		// thrown later returns the job's status.
		int ret = 2;
		try {
			if(!Utils.isNetworkConnected(context))
				return -12;

			JobDevicePassword job = new JobDevicePassword(context, service, password);
			ret = job.run(acct, service.getAuth(true));
			// SUCCESS, PROTOCOL_ERROR, INVALID_ARGUMENTS and DENIED_BY_POLICY map to 1-4.
			if (ret == DevicePasswordElement.StatusElement.SUCCESS.enumValue()) {
				result = 1;
			} else if( ret == DevicePasswordElement.StatusElement.PROTOCOL_ERROR.enumValue() ) {
				result = 2;
			} else if( ret == DevicePasswordElement.StatusElement.INVALID_ARGUMENTS.enumValue() ) {
				result = 3;
			} else if( ret == DevicePasswordElement.StatusElement.DENIED_BY_POLICY.enumValue() ) {
				result = 4;
			} else {
				// unknown status codes are passed through unchanged
				result = ret;
			}
		} catch( Exception e ) {
			Email.errorLog(context, TAG, "Exception in Password", e);
			result = ret;
		}
        return result;
    }

    public static boolean doSMSSync(Context context, long accountId, boolean syncSMS){
    	final String TAG = "doSMSSync";

    	// Returns true only when the device settings request reports status_code 1; every failed
    	// precondition or exception returns false.
    	boolean result = false;
    	Account acct = Account.restoreAccountWithId(context, accountId);
    	if(acct == null || acct.mProtocolVersion == null || !Utils.isEnoughInternalMemory()) return result;
        double protocolVersionDouble = Double.valueOf(acct.mProtocolVersion);
        if (protocolVersionDouble < EASVersion.EAS_14_0.doubleValue()) return result;

    	if(!Utils.isEnoughInternalMemory()){
    		Email.log(TAG, "The internal memory is not enough because sync can't.");
    		return result;
    	}

    	EasSyncService service = setupServiceForAccount(context, acct);
        if(service == null) return result;

        try {
        	if( !service.hasConnectivity() )
    	    	return result;

			// The last argument is false here, whereas runAccountMailbox passes true when it sends
			// device settings during setup.
			JobDeviceSettings job = new JobDeviceSettings(context, service.getAuth(true), syncSMS, false);
			Bundle response = job.run();
			if (response != null) {
				int statusCode = response.getInt("status_code");
				if(statusCode == 1){
					result = true;
				}else{
					Email.i(context, TAG,"[failed]SMSSync set "+syncSMS);
				}
			}
        } catch( Exception e ) {
			Email.errorLog(context, TAG, "Exception in SMSSync", e);
        }
    	return result;
    }

    /**
     * Fetches a linked document (serverId is its link) into pathName and reports the saved file
     * through mxLoadSharedResourcesStatus.
     */
    protected int doLoadSharedResources(long accountId, long sharedId, String serverId,
			String range, String pathName, String fileName){
    	int status;
    	String savedPath = null;
    	// The linked document is fetched with the service's own credentials; an IOException
    	// becomes -999 and an EasCommonException its code.
    	try {
    		JobFetchSharedResources job = new JobFetchSharedResources(mContext, this, serverId,
    				pathName, mUserName, mPassword);
    		status = job.run(mAccount, getAuth(true));
    		savedPath = job.getSavedPath();
    	} catch (IOException e) {
    		status = -999;
    	} catch (EasCommonException e) {
    		status = e.getStatusCode();
    	}
    	try {
    		// Status 1 is reported as 36864 together with the saved path, and other statuses are
    		// reported as themselves; the job's status is also passed separately.
    		ExchangeService.callback().mxLoadSharedResourcesStatus(accountId, sharedId,
    				status == 1 ? 36864 : status, status, savedPath);
    	} catch (RemoteException e) {
    		// Status updates are best effort
    	}
    	return status;
    }

    /**
     * Lists the document library folder at serverUrl (a DocumentLibrary Search). The result's
     * status is 2 when the search succeeded, else 3 with the job's code.
     */
    public static SharedResourcesFolderResult doLoadSharedResourcesFoler(Context context,
            long accountId, String userName, String password, String serverUrl) {
        SharedResourcesFolderResult result = new SharedResourcesFolderResult();
        Account account = Account.restoreAccountWithId(context, accountId);
        // A missing account or service gives (3, -102) without any request.
        EasSyncService svc = account == null ? null : setupServiceForAccount(context, account);
        if (svc == null) {
            result.setStatus(3, -102);
            return result;
        }
        int status;
        JobSearchSharedResources job = new JobSearchSharedResources(context, svc, serverUrl, 0);
        try {
            status = job.run(account, svc.getAuth(true));
        } catch (IOException e) {
            status = -999;
        } catch (EasCommonException e) {
            status = e.getStatusCode();
        }
        // The job's search info is set even when the search failed.
        result.setStatus(status == 1 ? 2 : 3, status);
        result.setResult(job.getSerchInfo());
        return result;
    }

	public void clearRequest() {
		// Clears every queued request without any callback; callers that need to report them use
		// callTheCallbackOfRequest first.
		synchronized (mRequestQueue) {
			mRequestQueue.clear();
		}
	}

    public boolean getAllowHtmlEmail(boolean dontAllowHtmlEmail, boolean forceHtml) {
        boolean bDontAllowHtmlEmail = dontAllowHtmlEmail;
        boolean bForceHtml = forceHtml;
        // Mailbox type 3 always gets plain text, whatever the policy or the request asks for.
        if(mMailbox != null && mMailbox.mType == 3) {
            bDontAllowHtmlEmail = true;
            bForceHtml = false;
        }
        return getAllowHtmlEmail(mAccount, bDontAllowHtmlEmail, bForceHtml);
    }

	public static boolean getAllowHtmlEmail(Account account, boolean dontAllowHtmlEmail, boolean forceHtml) {
	    // Without an account only the policy flag counts. With one, HTML needs the user's
	    // permission, no policy ban, and either forceHtml or messageFormat 1: a user who allows
	    // HTML with format 0 and no force gets false.
	    boolean bRes = true;

		if(account == null) {
	        if(dontAllowHtmlEmail) {
	            bRes = false;
	        }
		} else {
	        if(!account.mUserAllowHtmlEmail) {
	            bRes = false;
	        }

	        if(!forceHtml && account.mMessageFormat != 1) {
	            bRes = false;
	        }

	        if(dontAllowHtmlEmail) {
	            bRes = false;
	        }
		}

	    return bRes;
	}

	public static int searchMessage(Context context, long accountId
			, SearchParams searchParams
			, long destMailboxId) {
		final String TAG = "searchMessage";

		// Returns the server's total match count, or 0 on any failure. It rejects a limit outside
		// 0-100, a negative offset and a filter shorter than 3 characters, and in the finally
		// block always reports 36864 with progress 100 for the destination mailbox.
		int offset = searchParams.mOffset;
		int limit = searchParams.mLimit;
		String filter = searchParams.mFilter;

		int nRespLimit = 0;		// total count of matches

		try{
			if( limit < 0 || limit > 100 || offset < 0
				) return 0;

			if( filter == null || filter.length() < 3 ) {
				return 0;
			}

			Account acct = Account.restoreAccountWithId(context, accountId);
			if(acct == null ||acct.mProtocolVersion == null) return 0;

			EasSyncService service = setupServiceForAccount(context, acct);
	        if(service == null) return 0;

        	Mailbox mySearchMailbox = Mailbox.restoreMailboxWithId(context, destMailboxId);
	        if(mySearchMailbox == null) {
				return 0;
	        }
	        service.mMailbox = mySearchMailbox;
	        service.mAccount = acct;

	        long nMailboxId = searchParams.mMailboxId;
	        Mailbox mailbox = Mailbox.restoreMailboxWithId(context, nMailboxId);
	        // A mailbox of type 8 is searched as the account's type-0 mailbox, and types 3, 4 and
	        // 8 are never searched.
	        if(mailbox != null && mailbox.mType == 8) mailbox = Mailbox.restoreMailboxOfType(context, accountId, 0);
	        if(mailbox == null) return 0;
	        if(mailbox.mType != 4 && mailbox.mType != 3 && mailbox.mType != 8) {
        		String  mailboxId = mailbox.mServerId;

    			// The range runs from offset to offset+limit-1: offset 20 with limit 10 asks for
    			// results 20 to 29.
    			JobEmailSearch job = new JobEmailSearch(context, service, accountId
    					, new String[]{mailboxId}, filter
    					, -1L, -1L, searchParams.mIncludeChildren, offset, offset+limit-1, false);
    			if(JobEmailSearch.isSuccess(job.run(acct, service.getAuth(true)))) {
    				nRespLimit = job.getTotalCount();
    			}
			}
		} catch (IOException e) {
			Email.e(context, TAG, "IOException in searchMessage");
		} catch (EasCommonException e) {
			int nStatusCode = e.getStatusCode();
			Email.e(context, TAG, "EasCommonException in searchMessage["+nStatusCode+"]");
		} catch (Exception e) {
			Email.e(context, TAG, "Exception in searchMessage");
		} finally {
			try {
				ExchangeService.callback().syncMailboxStatus(destMailboxId, 36864, 100);
			} catch (RemoteException e) {
			}

		}

		return nRespLimit;
	}

	public int getEstimate(int filterId) {
		final String TAG = "getEstimate";
		Mailbox mailbox = mMailbox;
		try {
			// Returns the job's estimate when the status is 1, otherwise -1, including after any
			// exception.
			JobEstimate job = new JobEstimate(mContext, this, mProtocolVersionDouble, mailbox, filterId);
			int status = job.run(mAccount, getAuth(true));
			if (status == 1)
				return job.getEstimate();
		} catch (IOException e) {
			Email.e(mContext, TAG, "IOException in getEstimate");
		} catch (EasCommonException e) {
			int statusCode = e.getStatusCode();
			Email.e(mContext, TAG, "EasCommonException in getEstimate["+statusCode+"]");
		} catch (Exception e) {
			Email.e(mContext, TAG, "Exception in getEstimate");
		}

		return -1;
	}

}
