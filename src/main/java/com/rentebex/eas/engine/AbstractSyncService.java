/*
 * Holds the state that one mailbox sync thread shares with ExchangeService: the mailbox and its
 * account, a volatile stop flag and sync reason, the exit status read when the thread ends, and a
 * queue that other threads add requests to while the thread runs. Subclasses supply the thread
 * body and the controls the engine calls from outside (alarm, reset, stop, the wake-ups) and also
 * account validation.
 */
package com.rentebex.eas.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.Eas;
import com.rentebex.eas.Email;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Base of the sync services ExchangeService runs, one per mailbox thread: the mailbox and
 * account, the stop flag, the exit status and the queue of user requests.
 */
public abstract class AbstractSyncService implements Runnable {

    public static String TAG = "AbstractSyncService";

    public static final int EXIT_DONE = 0;
    public static final int EXIT_IO_ERROR = 1;
    public static final int EXIT_LOGIN_FAILURE = 2;
    public static final int EXIT_EXCEPTION = 3;
    public static final int EXIT_SECURITY_FAILURE = 4;
    public static final int EXIT_ACCESS_DENIED = 5;

    public Mailbox mMailbox;
    protected long mMailboxId;
    /**
     * Starts as EXIT_EXCEPTION, so ExchangeService.done treats a thread that ends before setting a
     * status as a failure and holds the mailbox back with its error backoff.
     */
    protected int mExitStatus = EXIT_EXCEPTION;
    protected String mMailboxName;
    public Account mAccount;
    public Context mContext;
    public int mChangeCount = 0;
    /**
     * Volatile because ExchangeService.startManualSync sets it from another thread while this
     * service's own thread reads it.
     */
    public volatile int mSyncReason = 0;
    protected volatile boolean mStop = false;
    protected volatile Thread mThread;
    protected final Object mSynchronizer = new Object();
    /**
     * Set by startManualSync when it finds this service already running. It stays 0 until then.
     */
    protected volatile long mRequestTime = 0;
    /**
     * Other threads add to it through startService and startManualSync while the owning thread
     * drains it. If requests remain after a normal exit, ExchangeService.done starts the mailbox
     * again with them.
     */
    protected LinkedBlockingQueue<Request> mRequestQueue = new LinkedBlockingQueue<Request>();

    public abstract boolean alarm();

    public abstract void reset();

    public abstract void stop();

    public abstract void wakeUp();

    public abstract boolean isPing();

    public abstract void wakeUpAndStopInPingSleep();

    public abstract Bundle validateAccount(HostAuth hostAuth, Context context);

    /**
     * Caches the mailbox's id and server id and loads the account through the mailbox's account
     * key, so the mailbox must not be null.
     */
    public AbstractSyncService(Context context, Mailbox mailbox) {
        mContext = context;
        mMailbox = mailbox;
        mMailboxId = mailbox.mId;
        mMailboxName = mailbox.mServerId;
        mAccount = Account.restoreAccountWithId(context, mailbox.mAccountKey);
    }

    /** A service bound to no mailbox, for validation and out-of-band use. */
    public AbstractSyncService(String prefix) {
        // Only the name is set here. mMailbox, mAccount and mContext stay null and mMailboxId
        // stays 0, which is why ExchangeService.done checks mMailbox before reading it.
        mMailboxName = prefix;
    }

    public Object getSynchronizer() {
        return mSynchronizer;
    }

    public boolean isStopped() {
        return mStop;
    }

    /**
     * Appends the number to the text, so ("retries: ", 2) logs "retries: 2". Nothing is logged
     * unless user logging is on.
     */
    public void userLog(String str, int n) {
        if (Eas.USER_LOG) {
            userLog(str + n);
        }
    }

    /**
     * With user logging on, the exception goes to the error log whole. Otherwise it is appended to
     * the text and logged as a warning.
     */
    public void userLog(String str, Exception e) {
        if (Eas.USER_LOG) {
            Email.errorLog(mContext, TAG, str, e);
        } else {
            Email.w(mContext, TAG, str + e);
        }
    }

    public void userLog(String... strings) {
        if (Eas.USER_LOG) {
            StringBuilder sb = new StringBuilder();
            for (String s : strings) {
                sb.append(s);
            }
            Email.log(TAG, sb.toString());
        }
    }

    public void errorLog(String str) {
        Email.e(mContext, TAG, str);
    }

    /**
     * True only when an active network exists and reports itself connected. A null active network
     * counts as no connectivity.
     */
    public boolean hasConnectivity() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A request equal to one already queued is dropped, so repeating a request while it waits
     * queues it only once.
     */
    public void addRequest(Request req) {
        if (!mRequestQueue.contains(req)) {
            mRequestQueue.offer(req);
        }
    }

    public void removeRequest(Request req) {
        mRequestQueue.remove(req);
    }

    public boolean hasPendingRequests() {
        return !mRequestQueue.isEmpty();
    }
}
