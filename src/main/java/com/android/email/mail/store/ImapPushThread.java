/*
 * Keeps one IMAP folder in IDLE on its own thread and starts a mail check whenever the server
 * reports that the folder changed. run() logs in first. It then loops: take the semaphore, send
 * IDLE, drop the semaphore while blocked on the server's reply, retake it to send DONE, and then
 * either sync or stamp the inbox's sync time. Other threads stop or pause the loop through
 * prepareForExit() and suspendPushHandling(), which set the volatile flags mDone, mTerminate and
 * mResumeHandling. A paused thread waits on mResumeMonitor until resumePushHandling() or
 * prepareForExit() notifies it, and connection errors lead to keepAlive() or reconnect().
 */
package com.android.email.mail.store;

import android.content.ContentValues;

import com.android.email.Controller;
import com.android.email.NotificationController;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.email.CpuPowerManager;
import com.motorola.email.SyncManagerResultNotifier;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.utils.HuxUtils;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.utility.EmailLogger;

import java.io.IOException;
import java.util.concurrent.Semaphore;

public class ImapPushThread extends Thread {

    private final long mAccountId;
    private final ImapFolder mImapFolder;
    private final ImapStore mParent;
    private final String mRemoteFolderId;
    /**
     * Single-permit semaphore that keeps the run loop and prepareForExit() from writing IDLE/DONE
     * commands on the connection at the same time.
     */
    private final Semaphore mLock;
    // mTerminate ends the thread, mDone ends the current push handling loop.
    private volatile boolean mTerminate;
    private volatile boolean mDone;
    /**
     * Tells the finally block in run() whether this thread still holds the permit, so the permit
     * is released only when it is held.
     */
    private boolean mLockAcquired;
    /**
     * True between idle() and the matching done() or doneOnly(); whoever sends DONE clears it so
     * the other side does not send a second one.
     */
    private boolean mIdlePending;

    /**
     * Replaced in run() by getLoggerTag() once login succeeds; it is also the key for CPU holds,
     * so acquire and release calls must use the same value.
     */
    private String mTag = "Email";

    // support pause/resume push
    private final Object mResumeMonitor = new Object();
    /**
     * Inbox row id cached by doFolderSync(); -1 means not looked up yet or not found.
     */
    private long mFolderId = -1;
    /**
     * False while paused: run() waits on mResumeMonitor, and the exception handlers skip
     * keepAlive()/reconnect().
     */
    private volatile boolean mResumeHandling;

    /**
     * Builds the folder object but does not open it; run() opens it through
     * reloginUntilSuccessful().
     */
    ImapPushThread(long accountId, ImapStore parent, String remoteFolderId) {
        logWrapper("ImapPushThread() - Begin");
        mResumeHandling = true;
        mAccountId = accountId;
        mImapFolder = new ImapFolder(parent, remoteFolderId);
        mLock = new Semaphore(1);
        mParent = parent;
        mRemoteFolderId = remoteFolderId;
        logWrapper("ImapPushThread() - End");
    }

    void resumePushHandling() {
        // Only a paused thread is notified; the flag is set before notify so the waiter's recheck
        // inside the monitor lets it proceed.
        if (!mResumeHandling) {
            logWrapper("resumePushHandling()");
            mResumeHandling = true;
            synchronized (mResumeMonitor) {
                mResumeMonitor.notify();
            }
        }
    }

    void suspendPushHandling() {
        logWrapper("suspendPushHandling() - Start");
        try {
            mResumeHandling = false;
            // mDone ends the inner loop, and closing the folder ends the connection that run() may
            // be blocked on; with mResumeHandling false, run() then waits instead of reconnecting.
            mDone = true;
            // act as calling prepareForExit() but without actually exiting
            mImapFolder.close(true);
        } catch (Exception e) {
            logWrapper("suspendPushHandling() catch IOException!!! " + e.toString());
        }
        logWrapper("suspendPushHandling() - Stop");
    }

    public void prepareForExit() {
        logWrapper("prepareForExit()");
        try {
            // Holding the permit ensures DONE is not sent while run() is between its own IDLE and
            // DONE commands.
            mLock.acquire();
            endIdleMode();
        } catch (MessagingException e) {
            logWrapper("prepareForExit() caught MessagingException:" + e.toString());
        } catch (IOException e) {
            logWrapper("prepareForExit() caught IOException:" + e.toString());
        } catch (InterruptedException e) {
            // ignore
        } finally {
            mTerminate = true;
            mDone = true;
            //in case it is suspended
            if (!mResumeHandling) {
                synchronized(mResumeMonitor) {
                    mResumeMonitor.notify();
                }
            } else {
                mResumeHandling = false;
            }
            mLock.release();
        }
    }

    @Override
    public void run() {
        logWrapper("run()");
        // If login gives up through doEarlyExit(), mTerminate is already set and the outer loop
        // never runs.
        reloginUntilSuccessful();
        // Set after login, so log lines during the first login use the default tag.
        mTag = getLoggerTag(mRemoteFolderId, "/");
        while (!mTerminate) {
            if(!mResumeHandling) {
                synchronized(mResumeMonitor) {
                    try {
                        logWrapper("IMAPPushThread is suspended.");
                       //will get wakened up by resumePushHandling
                        if (!mResumeHandling && !mTerminate) {
                            mResumeMonitor.wait();
                        }
                    } catch (InterruptedException e) {
                        logWrapper("IMAPPushThread got exception in monitor.wake() "
                                + e.toString());
                    }
                }
                // Loops back so mTerminate and mResumeHandling are tested again after waking.
                continue;
            } else {
                logWrapper("IMAPPushThread resumes, entering push handling loop.");
            }
            // Reset on every entry into the push loop, since suspend and exit leave it true.
            mDone = false;
            // -1 means no count recorded yet, so the first pass skips the pre-IDLE sync.
            int prevNumMsgs = -1;
            ImapIdleResult idleResult = null;
            CpuPowerManager cpuPowerManager = CpuPowerManager.getInstance(mParent.getContext());
            while (!mDone) {
                mLockAcquired = false;
                // Each pass takes the CPU here, and the finally block gives it back.
                cpuPowerManager.acquireCpu(mTag);
                try {
                    acquireLock();
                    // mDone may have been set by prepareForExit() or suspendPushHandling() while
                    // this thread waited for the permit.
                    if (!mDone) {
                        logWrapper("IMAPPushThread checks num msgs, prev=" + prevNumMsgs
                                + ", current=" + mImapFolder.getMessageCount());
                        // For example, prevNumMsgs 10 and a current count of 12: prev becomes 12
                        // and a sync runs before IDLE starts again.
                        if ((prevNumMsgs != -1)
                                && (prevNumMsgs != mImapFolder.getMessageCount())) {
                            prevNumMsgs = mImapFolder.getMessageCount();
                            logWrapper("IMAPPushThread issues folder sync cmd before going " +
                                       "into IDLE mode.");
                            doFolderSync(null);  // always treat as nothing.
                        }
                        //do idle:
                        idleResult = mImapFolder.idle();
                        mIdlePending = true;
                        // Released while IDLE is open, so prepareForExit() can take the permit and
                        // end IDLE itself.
                        releaseLock();
                        logWrapper("IMAPPushThread returns from idle() call.");
                        //check whether another thread asked this loop to stop.
                        if (!mDone) {
                            // M: use result of idle() if it contains folder status update
                            if (idleResult.hasFolderAltered() == false) {
                                logWrapper("IMAPPushThread will be blocked in getIdleResponse.");
                                prevNumMsgs = mImapFolder.getMessageCount();
                                // The CPU is let go while blocked on the server; the finally block
                                // retakes it even if the wait throws, keeping the outer release
                                // balanced.
                                cpuPowerManager.releaseCpu(mTag);
                                try {
                                    idleResult = mImapFolder.getIdleResponse();
                                } finally {
                                    cpuPowerManager.acquireCpu(mTag);
                                }
                            }
                        }
                        logWrapper("IMAPPushThread returns from getIdleResponse() call.");
                    } else {
                        logWrapper("IMAPPushThread someone else is already using the connection.");
                        releaseLock();
                    }
                    if  (mDone) {
                        logWrapper("IMAPPushThread is asked to exit push handling loop.");
                        // break still runs the finally block, which releases the permit only if
                        // this thread holds it.
                        break;
                    }
                    // Retaken before DONE; if prepareForExit() ran meanwhile, it has cleared
                    // mIdlePending and no second DONE is sent.
                    acquireLock();
                    if (mIdlePending) {
                        mIdlePending = false;
                        ImapIdleResult doneResult = mImapFolder.done();
                        // Trigger a sync only if idle() or done() reports a folder change.
                        if (idleResult.hasFolderAltered() || doneResult.hasFolderAltered()) {
                            // M: use result of idle() if it contains folder status update
                            logWrapper("IDLE says the folder is changed. mDone=" + mDone);
                            // Taking the server's EXISTS count lets the next pass detect arrivals
                            // that came after this sync was requested.
                            prevNumMsgs = idleResult.getExistsCount();
                            doFolderSync(idleResult);
                        } else {
                            // Nothing changed: update the last sync time to show "nothing new".
                            Mailbox accountInbox = Mailbox.restoreMailboxOfType(
                                    mParent.getContext(), mAccountId, Mailbox.TYPE_INBOX);
                            if (accountInbox != null) {
                                ContentValues cv = new ContentValues();
                                long newSyncTime = System.currentTimeMillis();
                                cv.put("syncTime", newSyncTime);
                                accountInbox.update(mParent.getContext(), cv);
                                logWrapper("Sync time updated: " + newSyncTime);
                            }
                            logWrapper("IDLE says the folder is NOT changed. mDone=" + mDone);
                        }
                    }
                    releaseLock();
                } catch (IOException e) {
                    logWrapper("IMAPPushThread caught IOException:" + e.toString());
                    //check mDone before keep alive
                    if(!(mDone)) {
                        if(mResumeHandling) {
                            keepAlive();
                        }
                        //if mResumeHandling is false, we will exit immediately
                    }
                } catch (MessagingException e) {
                    logWrapper("IMAPPushThread caught MessagingException:" + e.toString());
                    //check mDone before reconnecting
                    if(!(mDone)) {
                        if(mResumeHandling) {
                            reconnect();
                        }
                        //if mResumeHandling is false, we will exit immediately
                    }
                } finally {
                    // Covers exceptions thrown while the permit was held.
                    if(mLockAcquired) {
                        releaseLock();
                        logWrapper("Finally block releases lock, # of permits="
                                + mLock.availablePermits());
                    } else {
                        logWrapper("Finally block doesn't release lock, # of permits="
                                + mLock.availablePermits());
                    }
                    cpuPowerManager.releaseCpu(mTag);
                }
            }
            logWrapper("IMAPPushThread exiting push handling loop.");
        }
        // Runs only after mTerminate is set, whether by prepareForExit(), doFolderSync() or
        // doEarlyExit().
        mImapFolder.close(false);
        logWrapper("IMAPPushThread terminated.");
    }

    //----------------------------------------
    // Helper methods:
    private void acquireLock() {
        // An interrupt leaves mLockAcquired false and the caller carries on without the permit.
        logWrapper("acquireLock()");
        try {
            mLock.acquire();
            mLockAcquired = true;
        } catch (InterruptedException e) {
            // ignore
        }
    }

    private void releaseLock() {
        logWrapper("releaseLock()");
        // Clearing the flag stops the finally block in run() from releasing a second time.
        mLock.release();
        mLockAcquired = false;
    }

    private void endIdleMode() throws IOException, MessagingException {
        // Called only from prepareForExit() while it holds the permit; doneOnly() is used there
        // instead of done().
        logWrapper("endIdleMode()");
        if (mIdlePending) {
            // quit this IDLE
            mImapFolder.doneOnly();
            mIdlePending = false;
        }
    }

    private void doFolderSync(ImapIdleResult idleResult) {
        // The idleResult argument does not affect the body; only the blocked state, the pause flag
        // and the inbox id matter.
        logWrapper("doFolderSync()");
        // Stop the current push connection if automatic sync is blocked.
        if (MotorolaController.isAutomaticSyncBlocked(mParent.getContext(), mAccountId)) {
            // This thread already holds mLock here, so it ends both loops directly.
            mTerminate = true;
            mDone = true;
        } else if(mResumeHandling) {
            // The inbox id is looked up once and cached; if the lookup yields -1, nothing is
            // triggered and the lookup is tried again on the next call.
            if (mFolderId == -1) {
                mFolderId = Mailbox.findMailboxOfType(mParent.getContext(), mAccountId,
                                                       Mailbox.TYPE_INBOX);
                logWrapper("doFolderSync(): find for INBOX db id=" + mFolderId);
            }
            if (mFolderId != -1) {
                logWrapper("doFolderSync(): try #1, trigger a sync for all folders, "
                        + "tag is set for folder =" + mFolderId);
                Controller.getInstance(mParent.getContext()).serviceCheckMail(mAccountId,
                                                                              mFolderId);
             }
        }
    }

    /**
     * Sends DONE and a NOOP to keep the socket alive.
     */
    private void keepAlive() {
        // Synchronizing on mImapFolder serializes this with reconnect(); any failure of DONE or
        // NOOP falls back to reconnect().
        logWrapper("keepAlive()");
        synchronized(mImapFolder) {
            try {
                // force sending DONE to quit IDLE and continue NOOP
                mImapFolder.done();
                mImapFolder.noop();
            } catch (IOException e) {
                logWrapper("keepAlive() caught IOException:" + e.toString());
                reconnect();
            } catch (MessagingException e) {
                logWrapper("keepAlive() caught MessagingException:" + e.toString());
                reconnect();
            }
        }
    }

    private void reconnect() {
        // DONE errors are only logged, because the connection is force-closed right after anyway.
        logWrapper("reconnect()");
        synchronized(mImapFolder) {
            try {
                // force sending DONE to quit IDLE
                mImapFolder.done();
            } catch (IOException e) {
                logWrapper("reconnect(), done() caught IOException:" + e.toString());
            } catch (MessagingException e) {
               logWrapper("reconnect(), done() caught MessagingException:" + e.toString());
            }
            mImapFolder.close(true);

            // release the CPU before logging in again
            CpuPowerManager.getInstance(mParent.getContext()).releaseCpu(mTag);
            reloginUntilSuccessful();
            // take the CPU back so the caller's finally releaseCpu() stays balanced
            CpuPowerManager.getInstance(mParent.getContext()).acquireCpu(mTag);
        }
    }

    /**
     * Keeps trying to open the IMAP folder until it succeeds
     * or this thread is told to stop.
     */
    private void reloginUntilSuccessful() {
        // Leaves the loop on a successful open or once mDone is set; an auth failure or an
        // unexpected error type sets it through doEarlyExit().
        logWrapper("reloginUntilSuccessful(), trying to do imapfolder.open()");
        int retryInterval = 2;
        // stop retrying once mDone is set
        while (!(mDone)) {
            try {
                mImapFolder.open(Folder.OpenMode.READ_WRITE);
                break;
            } catch (AuthenticationFailedException e) {
                logWrapper("reloginUntilSuccessful(), open() caught AuthenticationFailedException:"
                        + e.toString());
                if (HuxUtils.isHuxAccount(mParent.getContext(), mAccountId) == false) {
                    // no login failed notification for Hux accounts
                    NotificationController.getInstance(mParent.getContext()).
                            showLoginFailedNotification(mAccountId);
                }
                SyncManagerResultNotifier.getInstance(mParent.getContext())
                        .updateSyncStatus(mAccountId, e);
                // Sets mDone, so the loop ends without another attempt.
                doEarlyExit();
            } catch (MessagingException e) {
                logWrapper("reloginUntilSuccessful(), open() caught MessagingException:"
                        + e.toString());
                // IOERROR and type 54 are retried; any other type sets mDone, but the close and
                // sleep below still run once before the loop test sees it.
                if (e.getExceptionType() != MessagingException.IOERROR
                        && e.getExceptionType() != 54) {
                    doEarlyExit();
                }
                // force close the connection before retrying
                mImapFolder.close(true);
                try {
                    Thread.sleep(retryInterval * 1000);
                } catch (InterruptedException e1) {
                    // ignore
                }
                logWrapper("reloginUntilSuccessful(), slept "
                        + retryInterval + " secs, try again, mResumeHandling=" + mResumeHandling);
                // Sleeps run 2, 4, 8, 16, 32 and 64 seconds; after the 64 s sleep the interval is
                // capped at 60, which every later sleep uses.
                if (retryInterval >= 60) {
                    retryInterval = 60;
                } else {
                    retryInterval = retryInterval * 2;
                }
            }
        }
    }

    private void doEarlyExit() {
        logWrapper("doEarlyExit()");
        // Both loops end, and the parent store is told through pushThreadExiting() that this
        // thread is going away.
        mTerminate = true;
        mDone = true;
        mParent.pushThreadExiting(mAccountId, mRemoteFolderId);
    }

    private String getLoggerTag(String folderId, String remoteSeparator) {
        String tag = null;
        // The tag that is returned is built from the account id alone, for example
        // "Email/ImapPushThread [IMAP][5]"; outside development builds it is the fixed
        // "Email/ImapPushThread".
        if (EmailLogger.EE_DEVELOPMENT) {
            String folderName = ImapStore.encodeFolderName(folderId, mParent.mPathPrefix);
            if (folderName == null) {
                folderName = "-";
            }
            int lastSeparatorIndex = folderName.lastIndexOf(remoteSeparator);
            folderName = (lastSeparatorIndex >= 0)
                                     ? folderName.substring(lastSeparatorIndex + 1) : folderName;
            // 10: max length which is enough to help to distinguish folders.
            folderName = (folderName.length() > 10)
                                     ? folderName.substring(0, 10) : folderName;
            tag = "Email/ImapPushThread [IMAP][" + mAccountId + "]";
        } else {
            tag = "Email/ImapPushThread";
        }
        return tag;
    }

    private void logWrapper(String ...data) {
        // FOR DEBUG:
        if (EmailLogger.EE_DEVELOPMENT) {
            StringBuilder sb = new StringBuilder();
            for (String d : data) {
                sb.append(d);
            }
            EmailLogger.debug(mTag, sb.toString());
        }
    }
}
