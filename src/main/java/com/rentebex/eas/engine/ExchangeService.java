/*
 * Runs one service thread that repeatedly scans the EAS accounts' mailboxes, starts a sync thread
 * for each mailbox that needs one, and sleeps until the next poll or a kick. The static sSyncLock
 * guards all shared maps, and static methods reach the live service through INSTANCE, doing
 * nothing when it is null. A sync thread ends through done, which frees its slot and wake lock,
 * sets its retry hold, wakes the account's push thread and restarts leftover requests. Binder
 * calls become requests queued through startManualSync, folder jobs run on the caller's thread, or
 * direct calls to a one-off EasSyncService.
 */
package com.rentebex.eas.engine;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.security.KeyChain;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.eas.ExchangeMeetingMessage;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.Policy;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.android.emailcommon.service.SearchParams;
import com.android.emailcommon.utility.EmailClientConnectionManager;
import com.rentebex.eas.Eas;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.engine.job.JobCreateFolder;
import com.rentebex.eas.engine.job.JobDeleteFolder;
import com.rentebex.eas.engine.job.JobUpdateFolder;
import com.rentebex.eas.engine.job.adapter.EasCommonException;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.TasksJobSyncAdapter;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The Exchange sync engine: one thread per mailbox that needs syncing (an EasSyncService, or an
 * EasOutboxService for the Outbox), started from a scan of the EAS accounts' mailboxes that runs
 * whenever something is kicked, a timer is due or the provider changes. The account mailbox's
 * thread pushes (Ping) and wakes the others through startManualSync. Alarms (MailboxAlarmReceiver)
 * are the watchdog of stuck requests and of sleeping threads, wake locks keep the CPU up while a
 * thread is awake, and failed mailboxes wait before they are tried again. Its binder is the
 * IEmailService the app calls.
 */
public class ExchangeService extends Service implements Runnable {
    private static final String TAG = "ExchangeService";
    public static final String EXCHANGE_INTENT = "com.android.email.EXCHANGE_INTENT";
    public static final String[] ACCOUNT_ID_AND_SYNC_INTERVAL_PROJECTION = {"_id", "syncInterval"};

    public static final int SYNC_SCHEDULED = 1;
    public static final int SYNC_PING = 3;
    public static final int SYNC_SERVICE_START = 4;
    public static final int SYNC_UPSYNC = 6;
    public static final int SYNC_USER_REQUEST = 7;

    static final int PING_STATUS_OK = 0;
    static final int PING_STATUS_RUNNING = 1;
    static final int PING_STATUS_WAITING = 2;
    static final int PING_STATUS_UNABLE = 3;

    /**
     * Returned by both getApiLevel and mxGetExtendedApiLevel.
     */
    private static final int API_LEVEL = 2;
    /**
     * isAbleRetry allows retries while the count is below 3. The count only resets when the
     * mailbox's error entry is removed.
     */
    private static final int MAX_RETRIES = 3;
    private static final long MINUTES = 60 * 1000L;
    /**
     * This is the cap of the doubling backoff in done: failures 1 to 5 wait 1, 2, 4, 8 and 16
     * minutes, and because the shift stops at 4, later failures also wait 16.
     */
    private static final long MAX_ERROR_HOLD = 16 * MINUTES;
    /**
     * Login, security and access-denied exits wait this long before the scan tries the mailbox
     * again.
     */
    private static final long FATAL_ERROR_HOLD = 30 * MINUTES;
    /** Push mailboxes of an account whose push keeps failing are polled this often instead. */
    private static final int FAILOVER_POLL_MINUTES = 15;
    /**
     * How long an account's push mailboxes are polled once failOverToPollWhenPushFaileds trips.
     */
    private static final long FAILOVER_TIME = 60 * MINUTES;
    /**
     * The number of push failures accumulated per account before fail-over starts.
     */
    private static final int PUSH_FAILURES_FOR_FAILOVER = 10;
    /**
     * The longest the service thread sleeps when no poll or hold ends sooner.
     */
    private static final long DEFAULT_WAIT = 30 * MINUTES;

    /**
     * Set in onCreate and cleared in onDestroy. Static helpers copy it into a local first, so it
     * cannot turn null halfway through a call.
     */
    private static volatile ExchangeService INSTANCE;
    /**
     * Guards every map below and sKicked, and it is also the monitor the service thread waits on
     * and kick notifies.
     */
    private static final Object sSyncLock = new Object();
    /**
     * The run loop keeps going only while it is this thread, so replacing the field retires an old
     * loop at its next check.
     */
    private static volatile Thread sServiceThread;
    private static volatile boolean sStop;
    /**
     * Read and written only under sSyncLock. A kick that arrives during a scan is kept, and the
     * next wait is skipped.
     */
    private static boolean sKicked;
    private static String sDeviceId;

    /**
     * Holds at most one running service per mailbox id. Being present here is what pingStatus and
     * mxIsSyncing treat as syncing.
     */
    private final HashMap<Long, AbstractSyncService> mServiceMap = new HashMap<Long, AbstractSyncService>();
    /**
     * Per-mailbox failure counts and the time until which the scan skips the mailbox.
     */
    private final HashMap<Long, SyncError> mSyncErrorMap = new HashMap<Long, SyncError>();
    /**
     * The mailboxes whose threads are awake. The wake lock is held while this set is non-empty.
     */
    private final HashSet<Long> mAwake = new HashSet<Long>();
    /**
     * Folder refresh flags per account, accumulated by reloadFolderList and taken once by
     * getRefreshInfoAndClearByAccountId.
     */
    private final HashMap<Long, RefreshFolder> mRefreshMap = new HashMap<Long, RefreshFolder>();
    /**
     * Account id mapped to the time until which its push mailboxes are polled. Expired entries are
     * removed when read.
     */
    private final HashMap<Long, Long> mFailOverUntil = new HashMap<Long, Long>();
    /**
     * Push failures counted per account below the fail-over threshold.
     */
    private final HashMap<Long, Integer> mPushFailures = new HashMap<Long, Integer>();
    /**
     * Shared by all accounts and keyed by "ssl:port", for example "true:443".
     */
    private static final HashMap<String, EmailClientConnectionManager> sConnectionManagers =
            new HashMap<String, EmailClientConnectionManager>();
    private final RemoteCallbackList<IEmailServiceCallback> mCallbackList =
            new RemoteCallbackList<IEmailServiceCallback>();
    /**
     * Made non-reference-counted in onCreate, so a single release frees it however many acquire
     * calls came before.
     */
    private PowerManager.WakeLock mWakeLock;
    private ContentObserver mObserver;

    /** What the account mailbox must redo on its next pass (see getRefreshInfoAndClearByAccountId). */
    public static class RefreshFolder {
        public boolean refreshFolderHierarchy;
        public boolean refreshFolders;
    }

    /** A mailbox's failures: retries used, failures counted, and the time it waits until. */
    private static class SyncError {
        int retries;
        int failures;
        boolean fatal;
        long holdEnd;
    }

    private interface Broadcast {
        void to(IEmailServiceCallback cb) throws RemoteException;
    }

    private static void broadcast(Broadcast b) {
        // Without a live service the status is dropped.
        ExchangeService es = INSTANCE;
        if (es == null) return;
        // Synchronized because beginBroadcast calls on one list cannot overlap. finishBroadcast
        // runs even when the loop throws, so the next broadcast can begin.
        synchronized (es.mCallbackList) {
            int n = es.mCallbackList.beginBroadcast();
            try {
                for (int i = 0; i < n; i++) {
                    try {
                        b.to(es.mCallbackList.getBroadcastItem(i));
                    } catch (RemoteException | RuntimeException e) {
                        Log.w(TAG, "callback failed: " + e);
                    }
                }
            } finally {
                es.mCallbackList.finishBroadcast();
            }
        }
    }

    /** Hands each status to every callback the app registered with setCallback. */
    private static final IEmailServiceCallback sCallbackProxy = new IEmailServiceCallback.Stub() {
        public void loadAttachmentStatus(long messageId, long attachmentId, int status, int progress) {
            broadcast(cb -> cb.loadAttachmentStatus(messageId, attachmentId, status, progress));
        }

        public void mxLoadMessageStatus(long messageId, int status, int progress) {
            broadcast(cb -> cb.mxLoadMessageStatus(messageId, status, progress));
        }

        public void mxLoadSMIMEStatus(long messageId, int status, int progress) {
            broadcast(cb -> cb.mxLoadSMIMEStatus(messageId, status, progress));
        }

        public void mxLoadSharedResourcesStatus(long accountId, long messageId, int status,
                int resourceCode, String path) {
            broadcast(cb -> cb.mxLoadSharedResourcesStatus(accountId, messageId, status,
                    resourceCode, path));
        }

        public void mxSearchMessagesStatus(long accountId, long mailboxId, int status,
                ExchangeEmailSearchContent results) {
            broadcast(cb -> cb.mxSearchMessagesStatus(accountId, mailboxId, status, results));
        }

        public void sendMessageStatus(long messageId, String subject, int status, int progress) {
            broadcast(cb -> cb.sendMessageStatus(messageId, subject, status, progress));
        }

        public void syncMailboxListStatus(long accountId, int status, int progress) {
            broadcast(cb -> cb.syncMailboxListStatus(accountId, status, progress));
        }

        public void syncMailboxStatus(long mailboxId, int status, int progress) {
            broadcast(cb -> cb.syncMailboxStatus(mailboxId, status, progress));
        }
    };

    /**
     * Callers get this single proxy, so each status reaches whichever callbacks are registered at
     * the moment it is sent.
     */
    public static IEmailServiceCallback callback() {
        return sCallbackProxy;
    }

    // ---------------------------------------------------------------- service life

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the service thread starts, since the scan and the static helpers depend on
        // it.
        INSTANCE = this;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.setReferenceCounted(false);
        // Any change under accounts, mailboxes or messages kicks a rescan, so new mail to send or
        // local edits start their mailbox without waiting for the timer.
        mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                kick("provider changed");
            }
        };
        ContentResolver cr = getContentResolver();
        cr.registerContentObserver(Account.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(Mailbox.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(EmailContent.Message.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(EmailContent.Message.SYNCED_CONTENT_URI, true, mObserver);
        // onStartCommand and onBind call it again, and it only starts a thread when none is
        // running.
        startServiceThread();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServiceThread();
        kick("start command");
        // The system restarts the service after killing it, and onCreate then resumes the scans.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        startServiceThread();
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Set before the kick, so the woken loop sees it and leaves instead of scanning again.
        sStop = true;
        getContentResolver().unregisterContentObserver(mObserver);
        kick("destroy");
        ArrayList<AbstractSyncService> services;
        synchronized (sSyncLock) {
            services = new ArrayList<AbstractSyncService>(mServiceMap.values());
            mServiceMap.clear();
        }
        // Stopped outside sSyncLock: a stopping thread may hold its own lock and wait for sSyncLock.
        for (AbstractSyncService svc : services) {
            svc.stop();
        }
        // The lock is released however many mailboxes were still awake, since their services were
        // just stopped.
        if (mWakeLock.isHeld()) mWakeLock.release();
        // Cleared last, so done calls from the stopping threads find no service and return early.
        INSTANCE = null;
        super.onDestroy();
    }

    private void startServiceThread() {
        synchronized (sSyncLock) {
            // A new thread starts when none is alive or a stop is pending. Resetting sStop and
            // replacing the field makes any old loop exit at its next check.
            if (sStop || sServiceThread == null || !sServiceThread.isAlive()) {
                sStop = false;
                sServiceThread = new Thread(this, TAG);
                sServiceThread.start();
            }
        }
    }

    @Override
    public void run() {
        // Each pass scans, then sleeps for the time checkMailboxes returned unless a kick came in
        // between.
        while (!sStop && sServiceThread == Thread.currentThread()) {
            long wait;
            try {
                wait = checkMailboxes();
            } catch (RuntimeException e) {
                Log.e(TAG, "mailbox check failed", e);
                // A failed scan is tried again after one minute instead of ending the loop.
                wait = MINUTES;
            }
            synchronized (sSyncLock) {
                if (!sKicked && !sStop) {
                    try {
                        // At least one second, which also keeps the wait above 0. Object.wait(0)
                        // would sleep until notified rather than not at all.
                        sSyncLock.wait(Math.max(wait, 1000L));
                    } catch (InterruptedException e) {
                        // checked again
                    }
                }
                // Cleared after the wait, so kicks that arrived during it or during the scan lead
                // to exactly one more pass.
                sKicked = false;
            }
        }
        synchronized (sSyncLock) {
            // Cleared only if no newer thread has replaced this one, so startServiceThread can
            // tell that no loop is running.
            if (sServiceThread == Thread.currentThread()) sServiceThread = null;
        }
    }

    /** Wakes the service thread so that it scans the mailboxes again. */
    public static void kick(String reason) {
        if (Eas.USER_LOG) Log.d(TAG, "Kick: " + reason);
        synchronized (sSyncLock) {
            sKicked = true;
            sSyncLock.notifyAll();
        }
    }

    // ---------------------------------------------------------------- the mailbox scan

    private static boolean isPush(int interval) {
        // CHECK_INTERVAL_PUSH and the listed intervals all count as push, so the scan never polls
        // them on a timer unless fail-over is on.
        return interval == Mailbox.CHECK_INTERVAL_PUSH || interval == -3 || interval == -4 || interval == -7;
    }

    /**
     * Starts the threads the mailboxes need now: the account mailboxes, Outboxes with mail to
     * send, mailboxes with local changes, due polls and the first sync of push mailboxes.
     * @return the time until the next poll is due
     */
    private long checkMailboxes() {
        // Every mailbox that waits for a due poll or an error hold lowers next, so the service
        // thread wakes when the soonest one is due.
        long now = System.currentTimeMillis();
        long next = DEFAULT_WAIT;
        ContentResolver cr = getContentResolver();
        // Computed once per scan, for all accounts.
        HashSet<Long> upsync = mailboxesWithChanges(cr);
        ArrayList<Account> accounts = easAccounts(this);
        for (Account account : accounts) {
            // Accounts on security hold start nothing until releaseSecurityHold clears the flag.
            if ((account.mFlags & Account.FLAGS_SECURITY_HOLD) != 0) continue;
            // An account without an account mailbox gets a hidden one, which carries the account's
            // interval and starts later in this same scan.
            if (Mailbox.findMailboxOfType(this, account.mId, Mailbox.TYPE_EAS_ACCOUNT_MAILBOX)
                    == Mailbox.NO_MAILBOX) {
                Mailbox m = new Mailbox();
                m.mAccountKey = account.mId;
                m.mType = Mailbox.TYPE_EAS_ACCOUNT_MAILBOX;
                m.mServerId = "__eas";
                m.mDisplayName = "__eas";
                m.mSyncInterval = account.mSyncInterval;
                m.mFlagVisible = false;
                m.save(this);
            }
            // An account whose sync key is null or "0" counts as initial. Its account mailbox
            // starts even when auto-sync is off, and its other mailboxes wait.
            boolean initial = account.mSyncKey == null || "0".equals(account.mSyncKey);
            boolean failOver = isFailOverToPollWhenPushFaileds(account.mId);
            Cursor c = cr.query(Mailbox.CONTENT_URI, Mailbox.CONTENT_PROJECTION, "accountKey=?",
                    new String[] {Long.toString(account.mId)}, null);
            if (c == null) continue;
            try {
                while (c.moveToNext()) {
                    Mailbox m = new Mailbox();
                    m.restore(c);
                    synchronized (sSyncLock) {
                        // A running mailbox is left to its thread, and a held one is skipped until
                        // its hold ends.
                        if (mServiceMap.containsKey(m.mId)) continue;
                        SyncError err = mSyncErrorMap.get(m.mId);
                        if (err != null && err.holdEnd > now) {
                            next = Math.min(next, err.holdEnd - now);
                            continue;
                        }
                    }
                    if (m.mType == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX) {
                        if (initial || canAutoSync(account)) {
                            startService(m, SYNC_SERVICE_START, (Request) null);
                        }
                    } else if (m.mType == Mailbox.TYPE_OUTBOX) {
                        // The Outbox starts only when a message is ready to send, see
                        // hasMailToSend.
                        if (hasMailToSend(cr, m.mId)) startService(m, SYNC_UPSYNC, (Request) null);
                    } else if (m.mType == Mailbox.TYPE_SEARCH || initial) {
                        // Searches run on request; other mailboxes wait for the folder list
                    } else if (upsync.contains(m.mId)) {
                        // Local changes go up before the per-authority sync setting is checked, so
                        // they are sent even when the user has turned that kind of data off.
                        startService(m, SYNC_UPSYNC, (Request) null);
                    } else if (!ContentResolver.getSyncAutomatically(new android.accounts.Account(
                            account.mEmailAddress, "com.android.exchange"), authority(m.mType))) {
                        // The user keeps this kind of data from syncing
                    } else if (isPush(m.mSyncInterval) && !failOver) {
                        // A push mailbox starts here only for its first sync, when it has no sync
                        // key. After that the account mailbox's push starts it.
                        if (m.mSyncKey == null || "0".equals(m.mSyncKey)) {
                            startService(m, SYNC_SERVICE_START, (Request) null);
                        }
                    } else if (m.mSyncInterval > 0 || (isPush(m.mSyncInterval) && failOver)) {
                        // For example, an interval of 30 with a last sync at T is due at T plus 30
                        // minutes. A push mailbox under fail-over is polled every
                        // FAILOVER_POLL_MINUTES instead.
                        int minutes = m.mSyncInterval > 0 ? m.mSyncInterval : FAILOVER_POLL_MINUTES;
                        long due = m.mSyncTime + minutes * MINUTES;
                        if (due <= now) {
                            startService(m, SYNC_SCHEDULED, (Request) null);
                        } else {
                            next = Math.min(next, due - now);
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        return next;
    }

    /** Mailboxes with changed, moved or deleted messages that have to go to the server. */
    private static HashSet<Long> mailboxesWithChanges(ContentResolver cr) {
        // Collects the mailbox keys of updated and deleted messages. A null cursor adds nothing.
        HashSet<Long> ids = new HashSet<Long>();
        for (android.net.Uri uri : new android.net.Uri[] {EmailContent.Message.UPDATED_CONTENT_URI,
                EmailContent.Message.DELETED_CONTENT_URI}) {
            try (Cursor c = cr.query(uri, new String[] {"mailboxKey"}, null, null, null)) {
                while (c != null && c.moveToNext()) ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /** The Outbox holds a message to send whose attachments are all here. */
    private boolean hasMailToSend(ContentResolver cr, long outboxId) {
        // Only messages whose syncServerId is null or anything other than 1 count. The first one
        // with all attachments loaded makes this true, while messages still missing attachments do
        // not start the Outbox.
        try (Cursor c = cr.query(EmailContent.Message.CONTENT_URI,
                EmailContent.Message.ID_COLUMN_PROJECTION,
                "mailboxKey=? and (syncServerId is null or syncServerId!=1)",
                new String[] {Long.toString(outboxId)}, null)) {
            while (c != null && c.moveToNext()) {
                if (!com.android.emailcommon.utility.Utility.hasUnloadedAttachments(this,
                        c.getLong(0))) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Keeps the accounts whose receiving host uses the protocol "eas". An account without a
     * receiving host is skipped.
     */
    static ArrayList<Account> easAccounts(Context context) {
        ArrayList<Account> list = new ArrayList<Account>();
        try (Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                Account.CONTENT_PROJECTION, null, null, null)) {
            while (c != null && c.moveToNext()) {
                Account a = EmailContent.getContent(c, Account.class);
                HostAuth ha = HostAuth.restoreHostAuthWithId(context, a.mHostAuthKeyRecv);
                if (ha != null && "eas".equals(ha.mProtocol)) list.add(a);
            }
        }
        return list;
    }

    private void startService(Mailbox m, int reason, Request req) {
        // A null request becomes an empty list, so the service starts with an empty queue.
        startService(m, reason, req == null ? new ArrayList<Request>() : Arrays.asList(req));
    }

    /**
     * The service is built before sSyncLock is taken. An EasSyncService that reports itself not
     * valid is dropped without a thread, and the requests go into its queue before it is
     * published.
     */
    private void startService(Mailbox m, int reason, Iterable<Request> reqs) {
        AbstractSyncService svc;
        if (m.mType == Mailbox.TYPE_OUTBOX) {
            svc = new EasOutboxService(this, m);
        } else {
            EasSyncService eas = new EasSyncService(this, m);
            if (!eas.mIsValid) return;
            svc = eas;
        }
        svc.mSyncReason = reason;
        for (Request req : reqs) svc.addRequest(req);
        synchronized (sSyncLock) {
            // a destroyed service starts no more threads
            if (sStop || INSTANCE != this) return;
            // one started meanwhile (another request for the mailbox) takes the requests
            AbstractSyncService running = mServiceMap.get(m.mId);
            // The newly built service is then discarded without its thread ever starting.
            if (running != null) {
                for (Request req : reqs) running.addRequest(req);
                return;
            }
            mServiceMap.put(m.mId, svc);
            Thread t = new Thread(svc, m.mDisplayName + "(" + m.mId + ")");
            svc.mThread = t;
            // The wake lock is taken before the thread starts, so the device stays awake from the
            // first moment of the sync.
            runAwake(m.mId);
            t.start();
        }
    }

    /**
     * A sync thread ended: it leaves the map, and its exit status decides when it may run again.
     * Then the account's push thread wakes, since the mailbox may be pinged again.
     */
    public static void done(AbstractSyncService svc) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        boolean requestsLeft;
        synchronized (sSyncLock) {
            long id = svc.mMailboxId;
            // Only this service's own entry is removed. A newer service started for the mailbox
            // after stopMailbox stays in the map.
            if (es.mServiceMap.get(id) == svc) es.mServiceMap.remove(id);
            // A request queued while the thread was ending still has to run
            requestsLeft = !svc.mStop && svc.mExitStatus == AbstractSyncService.EXIT_DONE
                    && !svc.mRequestQueue.isEmpty();
            // The watchdog is no longer needed once the thread has ended.
            es.releaseWakeLock(id);
            clearWatchdogAlarm(id);
            switch (svc.mExitStatus) {
                case AbstractSyncService.EXIT_DONE:
                // Status 9 is cleared like EXIT_DONE, so nothing holds the mailbox back.
                case 9:
                    es.mSyncErrorMap.remove(id);
                    break;
                case 11: {
                    // Nothing to sync (the server or the device lacks this kind of data): neither
                    // started nor pinged until a request, a changed host or a new engine clears it
                    SyncError err = es.error(id);
                    err.fatal = true;
                    // With Long.MAX_VALUE the hold never ends by time. startManualSync,
                    // hostChanged and releaseSecurityHold remove it.
                    err.holdEnd = Long.MAX_VALUE;
                    break;
                }
                case AbstractSyncService.EXIT_LOGIN_FAILURE:
                case AbstractSyncService.EXIT_SECURITY_FAILURE:
                case AbstractSyncService.EXIT_ACCESS_DENIED: {
                    SyncError err = es.error(id);
                    err.fatal = true;
                    err.holdEnd = System.currentTimeMillis() + FATAL_ERROR_HOLD;
                    break;
                }
                default: {
                    SyncError err = es.error(id);
                    err.failures++;
                    // With failures at 3 the shift is 2, giving MINUTES << 2, which is a 4-minute
                    // hold.
                    long hold = Math.min(MAX_ERROR_HOLD, MINUTES << Math.min(err.failures - 1, 4));
                    err.holdEnd = System.currentTimeMillis() + hold;
                }
            }
        }
        // Woken once the mailbox has left the map: it counts as syncing until then
        if (svc.mMailbox != null && !isAccountMailboxType(svc.mMailbox.mType)) {
            // Only the end of a non-account mailbox wakes the push. The account mailbox's own end
            // does not look for itself.
            AbstractSyncService push = accountMailboxService(svc.mMailbox.mAccountKey);
            if (push != null) push.wakeUp();
        }
        if (requestsLeft) {
            // The restart keeps the old sync reason and a copy of the requests, and startService
            // hands them to any thread started in the meantime.
            es.startService(svc.mMailbox, svc.mSyncReason, new ArrayList<Request>(svc.mRequestQueue));
        }
    }

    private SyncError error(long mailboxId) {
        // Creates an empty entry with holdEnd 0, which counts but holds nothing back. Callers hold
        // sSyncLock.
        SyncError err = mSyncErrorMap.get(mailboxId);
        if (err == null) {
            err = new SyncError();
            mSyncErrorMap.put(mailboxId, err);
        }
        return err;
    }

    // ---------------------------------------------------------------- requests

    public static void serviceRequest(long mailboxId, int reason) {
        try {
            // A missing service or mailbox is logged and otherwise ignored.
            startManualSync(mailboxId, reason, null);
        } catch (Exceptions.RequestSyncFailException e) {
            Log.w(TAG, "service request failed for mailbox " + mailboxId);
        }
    }

    /**
     * Syncs a mailbox now, with the request added to its queue: a running thread takes it on
     * its next round, else a thread starts.
     */
    public static void startManualSync(long mailboxId, int reason, Request req)
            throws Exceptions.RequestSyncFailException {
        ExchangeService es = INSTANCE;
        // Fails when the service is not running, since no thread could take the request.
        if (es == null) throw new Exceptions.RequestSyncFailException();
        synchronized (sSyncLock) {
            AbstractSyncService svc = es.mServiceMap.get(mailboxId);
            // For a running thread this only updates the reason and the time and queues the
            // request. The thread itself is not woken here.
            if (svc != null) {
                svc.mSyncReason = reason;
                svc.mRequestTime = System.currentTimeMillis();
                if (req != null) svc.addRequest(req);
                return;
            }
            // Any error hold is cleared, even a fatal one, so an explicit request runs at once.
            es.mSyncErrorMap.remove(mailboxId);
        }
        Mailbox m = Mailbox.restoreMailboxWithId(es, mailboxId);
        // Fails when the mailbox no longer exists.
        if (m == null) throw new Exceptions.RequestSyncFailException();
        es.startService(m, reason, req);
    }

    /** Queues a request on the mailbox of a message. */
    private void messageRequest(long messageId, Request req) {
        // A message that no longer exists queues nothing.
        EmailContent.Message msg = EmailContent.Message.restoreMessageWithId(this, messageId);
        if (msg == null) return;
        try {
            startManualSync(msg.mMailboxKey, SYNC_USER_REQUEST, req);
        } catch (Exceptions.RequestSyncFailException e) {
            Log.w(TAG, "request failed for message " + messageId);
        }
    }

    private void stopMailbox(long mailboxId) {
        AbstractSyncService svc;
        synchronized (sSyncLock) {
            // Removed and unlocked under the lock and stopped outside it, as in onDestroy. Since
            // the entry is already gone, done later removes nothing.
            svc = mServiceMap.remove(mailboxId);
            releaseWakeLock(mailboxId);
        }
        if (svc != null) svc.stop();
    }

    private static void stopSyncs(long accountId, boolean accountMailboxToo) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        ArrayList<AbstractSyncService> services;
        synchronized (sSyncLock) {
            // A snapshot, so stopMailbox can change the map while the loop runs.
            services = new ArrayList<AbstractSyncService>(es.mServiceMap.values());
        }
        for (AbstractSyncService svc : services) {
            if (svc.mMailbox == null || svc.mMailbox.mAccountKey != accountId) continue;
            if (!accountMailboxToo && isAccountMailboxType(svc.mMailbox.mType)) continue;
            es.stopMailbox(svc.mMailboxId);
        }
        // The closing kick lets the scan start again whatever is still due for the account.
        kick("account syncs stopped");
    }

    public static void stopAccountSyncs(long accountId) {
        stopSyncs(accountId, true);
    }

    public static void stopNonAccountMailboxSyncsForAccount(long accountId) {
        stopSyncs(accountId, false);
    }

    private static AbstractSyncService accountMailboxService(long accountId) {
        ExchangeService es = INSTANCE;
        if (es == null) return null;
        synchronized (sSyncLock) {
            // A linear search through the running services. It returns null when the account's
            // push thread is not running.
            for (AbstractSyncService svc : es.mServiceMap.values()) {
                if (svc.mMailbox != null && svc.mMailbox.mAccountKey == accountId
                        && isAccountMailboxType(svc.mMailbox.mType)) {
                    return svc;
                }
            }
        }
        return null;
    }

    /** The push of an account ends so that it starts again with the current folders. */
    public static void stopPingGlobal(long accountId) {
        AbstractSyncService svc = accountMailboxService(accountId);
        // Without a running push thread there is nothing to stop, and the kick lets the scan start
        // one.
        if (svc != null) svc.wakeUpAndStopInPingSleep();
        kick("ping stopped");
    }

    /** The account mailbox redoes the folder list (and the folders' schedule when asked). */
    public static void reloadFolderList(Context context, long accountId, boolean force,
            boolean refreshFolders) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            RefreshFolder r = es.mRefreshMap.get(accountId);
            if (r == null) {
                r = new RefreshFolder();
                es.mRefreshMap.put(accountId, r);
            }
            // The flags are combined with OR, so calls made before the account mailbox reads them
            // add up rather than replace each other.
            r.refreshFolderHierarchy |= force;
            r.refreshFolders |= refreshFolders;
        }
        AbstractSyncService svc = accountMailboxService(accountId);
        // Only a running account mailbox is reset. Otherwise the flags wait for the next start.
        if (svc != null) svc.reset();
        kick("reload folder list");
    }

    public static RefreshFolder getRefreshInfoAndClearByAccountId(long accountId) {
        ExchangeService es = INSTANCE;
        if (es == null) return null;
        synchronized (sSyncLock) {
            // Read once and cleared. Null means nothing is pending or the service is not running.
            return es.mRefreshMap.remove(accountId);
        }
    }

    /**
     * The mailboxes the schedule covers (accountWhere binds the account id) that are not pushed
     * get the account's interval.
     */
    public static void reloadMailboxNotPushSchedule(Context context, int accountSyncInterval,
            long accountId, String emailAddress, String accountWhere) {
        // A push interval for the account leaves the mailboxes' schedules as they are.
        if (isPush(accountSyncInterval)) return;
        ContentValues cv = new ContentValues();
        cv.put("syncInterval", accountSyncInterval);
        // accountWhere must hold exactly one placeholder, which is bound to the account id.
        // Mailboxes with the excluded intervals keep their own schedule.
        context.getContentResolver().update(Mailbox.CONTENT_URI, cv,
                accountWhere + " AND syncInterval NOT IN (-2,-3,-4,-7)",
                new String[] {Long.toString(accountId)});
        kick("schedule reloaded");
    }

    /** After a protocol change the Outbox may be gone; it is made again. */
    public static void restoreOutboxFolder(long accountId, String oldProtocolVersion) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        EasOutboxService.findOrCreateMailboxOfType(es, accountId, Mailbox.TYPE_OUTBOX);
    }

    /** Removes the account's calendars, contacts, tasks and notes from their providers. */
    public static void deleteAccountPIMData(long accountId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        Account account = Account.restoreAccountWithId(es, accountId);
        if (account == null) return;
        String name = account.mEmailAddress;
        // Tasks and notes are wiped through their adapters, and calendar and contact rows through
        // their providers as the sync adapter.
        TasksJobSyncAdapter.wipeAll(es, name);
        NotesJobSyncAdapter.wipeAll(es, name);
        ContentResolver cr = es.getContentResolver();
        String[] args = {name, "com.android.exchange"};
        // Each provider is deleted on its own, so a failure with calendars does not stop the
        // contacts deletion.
        try {
            cr.delete(CalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(
                    CalendarContract.CALLER_IS_SYNCADAPTER, "true").build(),
                    "account_name=? AND account_type=?", args);
        } catch (Exception e) {
            Log.w(TAG, "calendar data not deleted: " + e);
        }
        try {
            cr.delete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(
                    ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
                    "account_name=? AND account_type=?", args);
        } catch (Exception e) {
            Log.w(TAG, "contacts data not deleted: " + e);
        }
    }

    // ---------------------------------------------------------------- alarms and wake locks

    public static void alert(Context context, final long mailboxId) {
        ExchangeService es = INSTANCE;
        // Without a live service the alarm starts one, and its onCreate begins a scan.
        if (es == null) {
            context.startService(new Intent(context, ExchangeService.class));
            return;
        }
        final AbstractSyncService svc;
        synchronized (sSyncLock) {
            svc = es.mServiceMap.get(mailboxId);
        }
        // An alarm for a mailbox that is no longer running only rescans.
        if (svc == null) {
            kick("alarm of a stopped mailbox");
            return;
        }
        // alarm runs on its own thread, so the caller returns at once. A false result is logged,
        // and a rescan follows either way.
        new Thread(new Runnable() {
            public void run() {
                if (!svc.alarm()) {
                    Log.w(TAG, "Alarm interrupted the sync of mailbox " + mailboxId);
                }
                kick("alarm");
            }
        }).start();
    }

    private static PendingIntent alarmIntent(Context context, long mailboxId) {
        Intent i = new Intent(context, MailboxAlarmReceiver.class).putExtra("mailbox", mailboxId);
        // The mailbox id is the request code, so each mailbox has its own PendingIntent. Setting
        // again replaces that mailbox's alarm, and cancel finds it.
        return PendingIntent.getBroadcast(context, (int) mailboxId, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void setWatchdogAlarm(long mailboxId, long millis) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        AlarmManager am = (AlarmManager) es.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device when the time comes. Each call replaces the mailbox's
        // earlier watchdog.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis,
                alarmIntent(es, mailboxId));
    }

    public static void clearWatchdogAlarm(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        AlarmManager am = (AlarmManager) es.getSystemService(Context.ALARM_SERVICE);
        am.cancel(alarmIntent(es, mailboxId));
    }

    public static void runAwake(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            // Marks the mailbox awake, takes the shared wake lock if nobody holds it, and clears
            // the watchdog, since the thread is running.
            es.mAwake.add(mailboxId);
            if (!es.mWakeLock.isHeld()) es.mWakeLock.acquire();
        }
        clearWatchdogAlarm(mailboxId);
    }

    /** The mailbox's thread sleeps; an alarm wakes it after millis if nothing else does. */
    public static void runAsleep(long mailboxId, long millis) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        // The watchdog is set before the wake lock is let go, so a sleeping thread is always
        // covered by an alarm.
        setWatchdogAlarm(mailboxId, millis);
        synchronized (sSyncLock) {
            es.releaseWakeLock(mailboxId);
        }
    }

    private void releaseWakeLock(long mailboxId) {
        // The caller holds sSyncLock. With A and B awake, releasing A keeps the lock, and
        // releasing B frees it.
        mAwake.remove(mailboxId);
        if (mAwake.isEmpty() && mWakeLock.isHeld()) mWakeLock.release();
    }

    public static void resetWakeLockIfNeed(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            es.releaseWakeLock(mailboxId);
        }
    }

    // ---------------------------------------------------------------- push state

    /** 0: free to ping, 1: syncing, 2: waiting after an error, 3: fatal error. */
    public static int pingStatus(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return PING_STATUS_OK;
        synchronized (sSyncLock) {
            // A running thread comes before any hold. A held mailbox reports 3 when its error was
            // fatal and 2 otherwise, and an expired hold counts as free.
            if (es.mServiceMap.containsKey(mailboxId)) return PING_STATUS_RUNNING;
            SyncError err = es.mSyncErrorMap.get(mailboxId);
            if (err != null && err.holdEnd > System.currentTimeMillis()) {
                return err.fatal ? PING_STATUS_UNABLE : PING_STATUS_WAITING;
            }
        }
        return PING_STATUS_OK;
    }

    /** A mailbox whose changes never arrive through push is polled instead. */
    public static void pushFallback(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        ContentValues cv = new ContentValues();
        // Gives the mailbox a 15-minute poll, which the scan then schedules like any polled
        // mailbox.
        cv.put("syncInterval", FAILOVER_POLL_MINUTES);
        es.getContentResolver().update(
                android.content.ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId), cv,
                null, null);
        kick("push fallback");
    }

    public static boolean isAbleRetry(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return false;
        synchronized (sSyncLock) {
            SyncError err = es.mSyncErrorMap.get(mailboxId);
            return err == null || err.retries < MAX_RETRIES;
        }
    }

    public static void increaseRetryCount(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            // A missing entry is created with holdEnd 0, so counting a retry never holds the
            // mailbox back.
            es.error(mailboxId).retries++;
        }
    }

    public static void increaseFailedCount(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            es.error(mailboxId).failures++;
        }
    }

    public static void removeFromSyncErrorMap(long mailboxId) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            es.mSyncErrorMap.remove(mailboxId);
        }
    }

    /**
     * Counts push failures of an account (failures = how many, at least one); at
     * PUSH_FAILURES_FOR_FAILOVER, or at once when immediately, its push mailboxes are polled
     * for FAILOVER_TIME.
     */
    public static void failOverToPollWhenPushFaileds(long accountId, int failures,
            boolean immediately) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        synchronized (sSyncLock) {
            Integer count = es.mPushFailures.get(accountId);
            // Zero or negative failures count as 1. With 7 stored and 3 more the total is 10,
            // which reaches the threshold: fail-over starts and the counter is removed.
            int total = (count == null ? 0 : count) + Math.max(1, failures);
            if (immediately || total >= PUSH_FAILURES_FOR_FAILOVER) {
                es.mFailOverUntil.put(accountId, System.currentTimeMillis() + FAILOVER_TIME);
                es.mPushFailures.remove(accountId);
            } else {
                es.mPushFailures.put(accountId, total);
            }
        }
        kick("push failure");
    }

    public static boolean isFailOverToPollWhenPushFaileds(long accountId) {
        ExchangeService es = INSTANCE;
        if (es == null) return false;
        synchronized (sSyncLock) {
            Long until = es.mFailOverUntil.get(accountId);
            if (until == null) return false;
            // An expired fail-over is removed here, and the account's push mailboxes are pushed
            // again.
            if (until > System.currentTimeMillis()) return true;
            es.mFailOverUntil.remove(accountId);
            return false;
        }
    }

    /** As above, for a peak account whose current peak interval is given. */
    public static boolean isFailOverToPollWhenPushFaileds(long peakSyncInterval, long accountId) {
        // The fail-over counts only when the given peak interval is itself a push interval.
        return isPush((int) peakSyncInterval) && isFailOverToPollWhenPushFaileds(accountId);
    }

    // ---------------------------------------------------------------- intervals

    public static boolean isPeakInterval(long interval) {
        return interval == -3 || interval == -6 || interval == -7;
    }

    /** A peak-schedule interval (0 push, -1 never, n minutes) as a mailbox interval. */
    public static long convertInterval(long peakInterval) {
        // 0 becomes CHECK_INTERVAL_PUSH, 30 stays 30 minutes, and -1 or any other negative becomes
        // CHECK_INTERVAL_NEVER.
        if (peakInterval == 0) return Mailbox.CHECK_INTERVAL_PUSH;
        return peakInterval > 0 ? peakInterval : Mailbox.CHECK_INTERVAL_NEVER;
    }

    /**
     * The peak-schedule interval in effect for a peak account. No peak schedule is kept on this
     * device, so peak time lasts all day and its interval is push.
     */
    public static long getCurrentPeakScheduleSyncInterval(Context context, long accountId) {
        // Because this is 0, isAbleToUploadItem treats interval -3 as push through
        // convertInterval.
        return 0;
    }

    /** The policy asks for manual sync while roaming and the phone roams. */
    public static boolean isManualSyncWhenRoaming(Context context, long accountId) {
        Account account = Account.restoreAccountWithId(context, accountId);
        // An account without a policy, or whose policy cannot be loaded, never counts as
        // roaming-restricted.
        if (account == null || account.mPolicyKey == 0) return false;
        Policy policy = Policy.restorePolicyWithId(context, account.mPolicyKey);
        if (policy == null || !policy.mRequireManualSyncWhenRoaming) return false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    public static boolean canAutoSync(Account account) {
        ExchangeService es = INSTANCE;
        // False when the service is not running, when the account is on security hold or
        // restricted while roaming, or when the system-wide auto-sync setting is off.
        return es != null && (account.mFlags & Account.FLAGS_SECURITY_HOLD) == 0
                && !isManualSyncWhenRoaming(es, account.mId)
                && ContentResolver.getMasterSyncAutomatically();
    }

    /** Local items go up at once only in push mode (push, or peak while it pushes). */
    public static boolean isAbleToUploadItem(Context context, long accountId, int syncInterval) {
        // Roaming under a manual-sync policy blocks uploads before the interval is looked at.
        if (isManualSyncWhenRoaming(context, accountId)) return false;
        long interval = syncInterval == -3
                ? convertInterval(getCurrentPeakScheduleSyncInterval(context, accountId))
                : syncInterval;
        return interval == Mailbox.CHECK_INTERVAL_PUSH;
    }

    // ---------------------------------------------------------------- mailbox types

    /** The provider authority whose sync setting covers a mailbox type. */
    static String authority(int type) {
        // Types with no special authority, mail among them, use the email provider's authority.
        if (isCalendarMailboxType(type)) return CalendarContract.AUTHORITY;
        if (isContactsMailboxType(type)) return ContactsContract.AUTHORITY;
        if (isTasksMailboxType(type)) return "com.motorola.blur.tasks.provider";
        if (isNotesMailboxType(type)) return "com.rentebex.eas.providers.notes";
        return EmailContent.AUTHORITY;
    }

    public static boolean isAccountMailboxType(int type) {
        return type == Mailbox.TYPE_EAS_ACCOUNT_MAILBOX;
    }

    public static boolean isSearchMailboxType(int type) {
        return type == Mailbox.TYPE_SEARCH;
    }

    public static boolean isEmailMailboxType(int type) {
        // Every type below TYPE_NOT_EMAIL counts, except search.
        return type < Mailbox.TYPE_NOT_EMAIL && type != Mailbox.TYPE_SEARCH;
    }

    public static boolean isCalendarMailboxType(int type) {
        return type == Mailbox.TYPE_CALENDAR || type == 70;
    }

    public static boolean isContactsMailboxType(int type) {
        return type == Mailbox.TYPE_CONTACTS || type == 80;
    }

    public static boolean isTasksMailboxType(int type) {
        return type == Mailbox.TYPE_TASKS || type == 71;
    }

    public static boolean isNotesMailboxType(int type) {
        return type == 72 || type == 73;
    }

    /** The sync reason in a mailbox's syncStatus ("S reason : status : changes"), else -1. */
    public static int getStatusType(String status) {
        // "S7:0:12" splits into "S7", "0" and "12", and the first part without its letter gives 7.
        // Fewer than three parts, a first part shorter than two characters, or non-digits give -1.
        String[] parts = status == null ? null : status.split(":");
        if (parts == null || parts.length < 3 || parts[0].length() < 2) return -1;
        try {
            return Integer.parseInt(parts[0].substring(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static int getStatusChangeCount(String status) {
        String[] parts = status == null ? null : status.split(":");
        // For "S7:0:12" this is 12, and a malformed or null status gives -1.
        if (parts == null || parts.length < 3) return -1;
        try {
            return Integer.parseInt(parts[2]);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- accounts and device

    public static Account getAccountById(long accountId) {
        ExchangeService es = INSTANCE;
        return es == null ? null : Account.restoreAccountWithId(es, accountId);
    }

    /** The EAS device id of this device, made once and kept. */
    public static synchronized String getDeviceId(Context context) throws IOException {
        // Generated once: the memory cache is checked first, then the private preferences, and
        // only when both are empty is a new id made. The method is synchronized, so two first
        // callers cannot make different ids.
        if (sDeviceId == null) {
            SharedPreferences prefs = context.getSharedPreferences("exchange", Context.MODE_PRIVATE);
            sDeviceId = prefs.getString("deviceId", null);
            if (sDeviceId == null) {
                byte[] b = new byte[12];
                new SecureRandom().nextBytes(b);
                StringBuilder sb = new StringBuilder("droid");
                // The 12 random bytes become 24 lowercase hex digits after "droid". The mask keeps
                // negative bytes from printing as ffffffxx.
                for (byte x : b) sb.append(String.format("%02x", x & 0xff));
                sDeviceId = sb.toString();
                // apply writes in the background. The id is already cached in memory for this
                // process.
                prefs.edit().putString("deviceId", sDeviceId).apply();
            }
        }
        return sDeviceId;
    }

    /** The account is off security hold and syncs again. */
    public static void releaseSecurityHold(Account account) {
        ExchangeService es = INSTANCE;
        if (es == null) return;
        if ((account.mFlags & Account.FLAGS_SECURITY_HOLD) != 0) {
            account.mFlags &= ~Account.FLAGS_SECURITY_HOLD;
            ContentValues cv = new ContentValues();
            cv.put("flags", account.mFlags);
            account.update(es, cv);
        }
        synchronized (sSyncLock) {
            // Error holds are dropped for the account's mailboxes and for mailboxes that no longer
            // exist, so the kick's scan starts them at once.
            for (Long id : new ArrayList<Long>(es.mSyncErrorMap.keySet())) {
                Mailbox m = Mailbox.restoreMailboxWithId(es, id);
                if (m == null || m.mAccountKey == account.mId) es.mSyncErrorMap.remove(id);
            }
        }
        kick("security release");
    }

    /**
     * Makes the system's Exchange accounts and the provider's EAS accounts agree: a provider
     * account whose system account was removed is deleted, and a system account without a
     * provider account is removed.
     */
    public static void runAccountReconcilerSync(Context context) {
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] system = am.getAccountsByType("com.android.exchange");
        HashSet<String> names = new HashSet<String>();
        for (android.accounts.Account a : system) names.add(a.name);
        HashSet<String> provider = new HashSet<String>();
        for (Account a : easAccounts(context)) {
            provider.add(a.mEmailAddress);
            // Incomplete accounts are still added to the provider set, so their system account
            // survives, but they are never deleted here.
            if ((a.mFlags & Account.FLAGS_INCOMPLETE) != 0) continue;
            if (!names.contains(a.mEmailAddress)) {
                // Syncs stop before the row is deleted, so no thread keeps working on a removed
                // account.
                stopAccountSyncs(a.mId);
                context.getContentResolver().delete(
                        android.content.ContentUris.withAppendedId(Account.CONTENT_URI, a.mId),
                        null, null);
            }
        }
        for (android.accounts.Account a : system) {
            // A system account with no provider account of the same name is removed.
            if (!provider.contains(a.name)) am.removeAccountExplicitly(a);
        }
    }

    /** {"vic_status": 1} when the account's own certificate is valid, 19 when it isn't there. */
    public static Bundle verifyInstalledCertificate(Context context, long accountId, String alias)
            throws RemoteException {
        Bundle result = new Bundle();
        X509Certificate[] chain = null;
        try {
            // A null alias, an unreadable chain or an empty chain all end with status 19.
            chain = alias == null ? null : KeyChain.getCertificateChain(context, alias);
        } catch (Exception e) {
            Log.w(TAG, "certificate " + alias + " not readable: " + e);
        }
        if (chain == null || chain.length == 0) {
            result.putInt("vic_status", 19);
            return result;
        }
        // The first certificate is the account's own, and the rest are passed to the server as its
        // chain.
        result.putInt("vic_status", validate(context, accountId,
                Arrays.copyOfRange(chain, 1, chain.length), chain[0]));
        return result;
    }

    /**
     * Checks a signer's certificates (the first is the signer's): they must name the address,
     * then the server validates them. 1 when valid.
     */
    public static int verifySignature(Context context, long accountId, String emailAddress,
            ArrayList<X509Certificate> certs) throws RemoteException {
        // Returns 0 with no certificates or when the signer does not name the address. Otherwise
        // the server's status is returned.
        if (certs == null || certs.isEmpty()) return 0;
        X509Certificate signer = certs.get(0);
        boolean named = false;
        try {
            if (signer.getSubjectAlternativeNames() != null) {
                for (java.util.List<?> san : signer.getSubjectAlternativeNames()) {
                    // Each alternative-name entry is a pair of type and value, and any type whose
                    // value matches the address, ignoring case, names it.
                    named |= emailAddress.equalsIgnoreCase(String.valueOf(san.get(1)));
                }
            }
        } catch (CertificateException e) {
            // no alternative names
        }
        // The subject is also accepted when one of its attribute values is the address.
        named |= namesAddress(signer.getSubjectX500Principal().getName(), emailAddress);
        if (!named) return 0;
        return validate(context, accountId,
                certs.subList(1, certs.size()).toArray(new X509Certificate[0]), signer);
    }

    /** One attribute value of the distinguished name is the address. */
    private static boolean namesAddress(String dn, String address) {
        // The name is split at commas and plus signs, and each value after '=' is trimmed and
        // compared ignoring case. For example, "CN=x + E=y" gives the values "x" and "y".
        for (String part : dn.split("[,+]")) {
            int eq = part.indexOf('=');
            if (eq >= 0 && part.substring(eq + 1).trim().equalsIgnoreCase(address)) return true;
        }
        return false;
    }

    private static int validate(Context context, long accountId, X509Certificate[] chain,
            X509Certificate cert) throws RemoteException {
        try {
            String[] chainText = new String[chain.length];
            for (int i = 0; i < chain.length; i++) {
                // Each certificate is sent as its DER encoding in Base64 without line breaks.
                chainText[i] = Base64.encodeToString(chain[i].getEncoded(), Base64.NO_WRAP);
            }
            String[] certText = {Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP)};
            Bundle b = new EasSyncService().doValidateCertJob(context, accountId, chainText,
                    certText);
            // the request's status, then the certificate's own
            ArrayList<Integer> status = b.getIntegerArrayList("vc_data");
            // The first per-certificate status is used when present. Otherwise the request's own
            // status is used, and an encoding failure gives 0.
            return status == null || status.isEmpty() ? b.getInt("vc_status") : status.get(0);
        } catch (CertificateEncodingException e) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- connections

    public static EmailClientConnectionManager getClientConnectionManager(Context context,
            boolean forceNew, int port, boolean ssl, boolean trustAll, String clientCertAlias) {
        String key = ssl + ":" + port;
        synchronized (sConnectionManagers) {
            // forceNew replaces the cached manager for that SSL and port pair rather than sharing
            // it.
            EmailClientConnectionManager mgr = forceNew ? null : sConnectionManagers.get(key);
            if (mgr == null) {
                mgr = EmailClientConnectionManager.newInstance(ssl, port);
                sConnectionManagers.put(key, mgr);
            }
            // The client certificate is registered on every call that names an alias, cached
            // manager or not. A failure is logged, and the manager is returned anyway.
            if (clientCertAlias != null && clientCertAlias.length() > 0) {
                try {
                    mgr.registerClientCert(context, clientCertAlias, trustAll, port);
                } catch (CertificateException e) {
                    Log.w(TAG, "client certificate " + clientCertAlias + ": " + e);
                }
            }
            return mgr;
        }
    }

    public static void closeUnusedConnections(EmailClientConnectionManager mgr) {
        if (mgr != null) {
            mgr.closeExpiredConnections();
            // Expired connections close, as do connections idle for more than 60 seconds.
            mgr.closeIdleConnections(60, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    // ---------------------------------------------------------------- the binder

    private EasSyncService serviceFor(long accountId) {
        Account account = Account.restoreAccountWithId(this, accountId);
        // Returns null when the account no longer exists.
        return account == null ? null : EasSyncService.setupServiceForAccount(this, account);
    }

    private int runFolderJob(long accountId, FolderJob job) {
        Account account = Account.restoreAccountWithId(this, accountId);
        EasSyncService svc = serviceFor(accountId);
        // -102 when the account is missing, -999 on a network failure, and the EAS status code
        // when the job raises one. Otherwise the job's own result is returned.
        if (svc == null) return -102;
        try {
            return job.run(account, svc);
        } catch (IOException e) {
            return -999;
        } catch (EasCommonException e) {
            return e.getStatusCode();
        }
    }

    private interface FolderJob {
        int run(Account account, EasSyncService svc) throws IOException, EasCommonException;
    }

    private final IEmailService.Stub mBinder = new IEmailService.Stub() {
        public void setCallback(IEmailServiceCallback cb) {
            // Null callbacks are ignored. The registered callbacks receive everything
            // sCallbackProxy is told.
            if (cb != null) mCallbackList.register(cb);
        }

        public int getApiLevel() {
            return API_LEVEL;
        }

        public int mxGetExtendedApiLevel() {
            return API_LEVEL;
        }

        public void mxLoadSMIME(long messageId) {
            messageRequest(messageId, new FetchSMIMERequest(messageId));
        }

        public void mxSearchMessages(long accountId, long mailboxId, ExchangeEmailSearchContent info) {
            // Searches run in the account's search mailbox, which is made if missing and started
            // only by such requests.
            long searchId = EasOutboxService.findOrCreateMailboxOfType(ExchangeService.this,
                    accountId, Mailbox.TYPE_SEARCH);
            try {
                startManualSync(searchId, SYNC_USER_REQUEST, new OnlineSearchEmailRequest(mailboxId, info));
            } catch (Exceptions.RequestSyncFailException e) {
                Log.w(TAG, "search failed for account " + accountId);
            }
        }

        public void mxScheduleChanged(long accountId) {
            // A changed schedule restarts the push, so the new intervals take effect.
            stopPingGlobal(accountId);
        }

        public void mxLoadHTML(long messageId) {
            messageRequest(messageId, new FetchRequest(messageId, true));
        }

        public void mxSendMeetingResponse(int cmd, long meetingMessageId, long messageId,
                int response, ExchangeMeetingMessage msg) {
            messageRequest(meetingMessageId,
                    new MeetingResponseRequest(cmd, meetingMessageId, messageId, response, msg));
        }

        public boolean mxIsSyncing(long mailboxId) {
            return pingStatus(mailboxId) == PING_STATUS_RUNNING;
        }

        public void mxLoadMore(long messageId) {
            messageRequest(messageId, new FetchRequest(messageId));
        }

        /** 1 while a fetch of the message is queued or running, else 0. */
        public int mxGetLoadStatus(long messageId) {
            // Matches queued requests that are equal to a fresh FetchRequest for the message, so
            // the result depends on how FetchRequest defines equality.
            FetchRequest probe = new FetchRequest(messageId);
            synchronized (sSyncLock) {
                for (AbstractSyncService svc : mServiceMap.values()) {
                    if (svc.mRequestQueue.contains(probe)) return 1;
                }
            }
            return 0;
        }

        public Bundle mxGetOOF(long accountId, int bodyType) throws RemoteException {
            EasSyncService svc = serviceFor(accountId);
            return svc == null ? null : svc.getOOF(ExchangeService.this, accountId, bodyType);
        }

        public void mxUpdateFolderList(long accountId, boolean upSync) {
            reloadFolderList(ExchangeService.this, accountId, true, upSync);
        }

        public void mxLoadSharedResources(long accountId, long messageId, long itemId,
                String serverPath, String savePath) {
            EasSyncService svc = serviceFor(accountId);
            if (svc != null) {
                // Runs on the binder thread, outside any mailbox's queue.
                svc.doLoadSharedResources(accountId, messageId, serverPath, null, savePath, null);
            }
        }

        public int mxCreateFolder(long accountId, long parentMailboxId, String name, int type) {
            Mailbox parent = Mailbox.restoreMailboxWithId(ExchangeService.this, parentMailboxId);
            // Without a parent mailbox, "0" is passed as the parent server id.
            String parentServerId = parent == null ? "0" : parent.mServerId;
            return runFolderJob(accountId, (a, svc) -> new JobCreateFolder(ExchangeService.this,
                    svc, a, parentServerId, name, type).run(a, svc.getAuth(true)));
        }

        public int mxDeleteFolder(long accountId, long mailboxId, boolean moveToTrash) {
            Mailbox m = Mailbox.restoreMailboxWithId(ExchangeService.this, mailboxId);
            if (m == null) return -102;
            // The mailbox's sync stops before the folder job changes it on the server.
            stopMailbox(mailboxId);
            if (moveToTrash) {
                // Moving to trash is a folder update that makes the trash the new parent and keeps
                // the name.
                Mailbox trash = Mailbox.restoreMailboxOfType(ExchangeService.this, accountId,
                        Mailbox.TYPE_TRASH);
                return runFolderJob(accountId, (a, svc) -> new JobUpdateFolder(
                        ExchangeService.this, svc, a, m, trash, m.mDisplayName).run(a, svc.getAuth(true)));
            }
            return runFolderJob(accountId, (a, svc) -> new JobDeleteFolder(ExchangeService.this,
                    svc, a, m).run(a, svc.getAuth(true)));
        }

        public int mxRenameFolder(long accountId, long mailboxId, String newName) {
            Mailbox m = Mailbox.restoreMailboxWithId(ExchangeService.this, mailboxId);
            if (m == null) return -102;
            // A mailbox without a parent key gets a null parent.
            Mailbox parent = m.mParentKey > 0
                    ? Mailbox.restoreMailboxWithId(ExchangeService.this, m.mParentKey) : null;
            return runFolderJob(accountId, (a, svc) -> new JobUpdateFolder(ExchangeService.this,
                    svc, a, m, parent, newName).run(a, svc.getAuth(true)));
        }

        public int mxSetOOF(long accountId, ExchangeContent.OofSettings oof) throws RemoteException {
            EasSyncService svc = serviceFor(accountId);
            // 6 when the account does not exist.
            return svc == null ? 6 : svc.setOOF(ExchangeService.this, accountId, oof);
        }

        public Bundle mxGetRecipientsInfo(long accountId, String[] addresses) throws RemoteException {
            EasSyncService svc = serviceFor(accountId);
            return svc == null ? null : svc.doResolveRecipientJob(ExchangeService.this, accountId,
                    addresses == null ? null : new ArrayList<String>(Arrays.asList(addresses)));
        }

        public Bundle mxValidateCerts(long accountId, String[] chain, String[] certificate,
                boolean checkCRL) throws RemoteException {
            return new EasSyncService().doValidateCertJob(ExchangeService.this, accountId, chain,
                    certificate);
        }

        public int mxRecoveryPassword(long accountId, String password) throws RemoteException {
            EasSyncService svc = serviceFor(accountId);
            // -102 when the account does not exist.
            return svc == null ? -102
                    : svc.doDevicePasswordSettings(ExchangeService.this, accountId, password);
        }

        public void hostChanged(long accountId) {
            // The holds of the account's mailboxes and of deleted mailboxes are cleared before the
            // stop, so the rescan can start everything at once.
            synchronized (sSyncLock) {
                for (Long id : new ArrayList<Long>(mSyncErrorMap.keySet())) {
                    Mailbox m = Mailbox.restoreMailboxWithId(ExchangeService.this, id);
                    if (m == null || m.mAccountKey == accountId) mSyncErrorMap.remove(id);
                }
            }
            stopAccountSyncs(accountId);
        }

        public Bundle mxVerifyInstalledCertificate(long accountId, String alias) throws RemoteException {
            return verifyInstalledCertificate(ExchangeService.this, accountId, alias);
        }

        public void startSync(long mailboxId, boolean userRequest) {
            // A user request gets SYNC_USER_REQUEST and any other request SYNC_SCHEDULED. Both
            // clear the mailbox's error hold.
            serviceRequest(mailboxId, userRequest ? SYNC_USER_REQUEST : SYNC_SCHEDULED);
        }

        public void stopSync(long mailboxId) {
            stopMailbox(mailboxId);
        }

        public void loadAttachment(long attachmentId, boolean background) {
            EmailContent.Attachment att =
                    EmailContent.Attachment.restoreAttachmentWithId(ExchangeService.this, attachmentId);
            if (att == null) return;
            // The part request is queued on the mailbox of the attachment's message. background is
            // not used.
            messageRequest(att.mMessageKey, new PartRequest(att, null, null));
        }

        public void updateFolderList(long accountId) {
            reloadFolderList(ExchangeService.this, accountId, true, false);
        }

        public void loadMore(long messageId) {
            messageRequest(messageId, new FetchRequest(messageId));
        }

        public boolean createFolder(long accountId, String name) {
            // Creates a mail folder at the top level. Only a job result of 1 counts as success.
            return mxCreateFolder(accountId, Mailbox.NO_MAILBOX, name, Mailbox.TYPE_MAIL) == 1;
        }

        public boolean deleteFolder(long accountId, String name) {
            // An unknown name fails without a server call.
            long id = mailboxByName(accountId, name);
            return id != Mailbox.NO_MAILBOX && mxDeleteFolder(accountId, id, false) == 1;
        }

        public boolean renameFolder(long accountId, String oldName, String newName) {
            long id = mailboxByName(accountId, oldName);
            return id != Mailbox.NO_MAILBOX && mxRenameFolder(accountId, id, newName) == 1;
        }

        public Bundle validate(HostAuth hostAuth) {
            return new EasSyncService().validateAccount(hostAuth, ExchangeService.this);
        }

        public void sendMeetingResponse(long messageId, int response) {
            messageRequest(messageId, new MeetingResponseRequest(messageId, response));
        }

        public void setLogging(int flags) {
            Eas.setUserDebug(flags);
        }

        public void sendMail(long accountId) {
            long outbox = Mailbox.findMailboxOfType(ExchangeService.this, accountId,
                    Mailbox.TYPE_OUTBOX);
            // An account without an Outbox sends nothing.
            if (outbox != Mailbox.NO_MAILBOX) serviceRequest(outbox, SYNC_UPSYNC);
        }

        public int searchMessages(long accountId, SearchParams params, long destMailboxId) {
            return EasSyncService.searchMessage(ExchangeService.this, accountId, params, destMailboxId);
        }

        public void deleteAccountPIMData(long accountId) {
            ExchangeService.deleteAccountPIMData(accountId);
        }

        public Bundle autoDiscover(String userName, String password) throws RemoteException {
            return new EasSyncService().tryAutodiscover(userName, password, ExchangeService.this);
        }
    };

    private long mailboxByName(long accountId, String name) {
        try (Cursor c = getContentResolver().query(Mailbox.CONTENT_URI, Mailbox.ID_PROJECTION,
                "accountKey=? AND displayName=?", new String[] {Long.toString(accountId), name},
                null)) {
            // When several mailboxes share the name, the first row wins. No match gives
            // NO_MAILBOX.
            return c != null && c.moveToFirst() ? c.getLong(0) : Mailbox.NO_MAILBOX;
        }
    }
}
