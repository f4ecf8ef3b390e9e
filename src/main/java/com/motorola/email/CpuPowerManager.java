package com.motorola.email;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;

import com.motorola.emailcommon.utility.EmailLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is an email specific wrapper for single CPU wake lock.
 */
public class CpuPowerManager {

    private static final String LOG_ID = "Email/CpuPowerManager";
    private static final String WEAK_CPU_TAG = "weak_cpu";
    /**
     * Volatile because getExistingInstance reads it without taking the class lock.
     */
    private static volatile CpuPowerManager sInstance = null;
    //Timer object to implement timeout-based wake lock release
    private Handler mHandler;
    private PowerManager.WakeLock mWakeLock;
    private PowerManager mPowerManager;
    /**
     * Both are milliseconds since mRefTime and appear only in log lines, to show the gap between
     * calls.
     */
    private long mLastAcquireTime;
    private long mLastReleaseTime;
    /**
     * This is the nanoTime origin for currentTimeMillis; nanoTime is monotonic, so wall-clock
     * changes do not skew the logged deltas.
     */
    private final long mRefTime;

    /**
     * Holds one entry per tag. The device wake lock is acquired when the first holder goes in and
     * released when releaseCpuLocked removes the last one.
     */
    private HashMap<String, WakeLockHolder> mWakeLockHolderMap;

    /**
     * Private Constructor
     */
    private CpuPowerManager(Context context) {
        mLastAcquireTime = 0;
        mLastReleaseTime = 0;
        mRefTime = System.nanoTime();

        mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "Email/CpuPowerManager");
        // Not reference counted, so one release() frees it however many acquires came first;
        // counting is done per tag in mWakeLockHolderMap instead.
        mWakeLock.setReferenceCounted(false);
        // Timeout runnables posted on this handler therefore run on the main thread.
        mHandler = new Handler(context.getMainLooper());
        mWakeLockHolderMap = new HashMap<String, WakeLockHolder>();
    }

    /**
     * getInstance() Returns an instance of CpuPowerManager.
     */
    synchronized static public CpuPowerManager getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding an Activity; contexts
            // passed on later calls are ignored.
            sInstance = new CpuPowerManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * returns the current instance of CpuPowerManager.
     *
     * @return the existing instance, or null if none was created yet
     */
    static public CpuPowerManager getExistingInstance() {
        // Null until getInstance has run once.
        return sInstance;
    }

    /**
     * Acquires CPU and holds it for the default timeout value.
     * Internally maintains a reference count for number of times acquired
     * and released
     */
    synchronized public void acquireCpu(String tag) {
        acquireCpuLocked(tag, Thread.currentThread().getId(), WakeLockHolder.DEFAULT_TIMEOUT);
    }

    /**
     * Acquires CPU and holds it for the passed timeout value.
     * Internally maintains a reference count for number of times acquired
     * and released
     */
    synchronized public void acquireCpu(String tag, long timeout) {
        acquireCpuLocked(tag, Thread.currentThread().getId(), timeout);
    }

    /**
     * Acquires Weak CPU lock.
     */
    synchronized public void acquireWeakCpu() {
        // Uses thread id 0 and a fixed 5000 ms timeout, so it lasts at most five seconds unless an
        // ordinary acquire drops it sooner.
        acquireCpuLocked(WEAK_CPU_TAG, 0l, 5000);
    }

    /**
     * Acquires CPU and holds it for the passed timeout value.
     * Internally maintains a reference count for number of times acquired
     * and released
     */
    private void acquireCpuLocked(String tag, long threadId, long timeout) {
        //Acquire lock first time
        if (mWakeLockHolderMap.isEmpty()) {
            mWakeLock.acquire();
            EmailLogger.debug(LOG_ID, "WakeLock acquired!");
        }

        //Release Weak WakeLock
        if (!tag.equals(WEAK_CPU_TAG)) {
            // Drops one weak reference without releasing the device lock; the holder for this tag
            // is added just below, so the map is non-empty again.
            releaseWeakCpuLock();
        }

        WakeLockHolder wakeLockHolder = getWakeLockHolderForTag(tag);
        // Restarts this tag's timer from now, so its deadline follows the latest acquire.
        int count = wakeLockHolder.hold(mHandler, threadId, timeout);

        //Time stamp for logs
        long currentTime = currentTimeMillis();
        String newTag = safeTag(tag);
        EmailLogger.debug(LOG_ID, newTag + "acquireCpu() - Count[" + newTag + "]:" + count
                + " | HolderMap size:" + mWakeLockHolderMap.size()
                + " | LA:" + mLastAcquireTime + " | LR:" + mLastReleaseTime + " | C:" + currentTime
                + " | tid:" + threadId);
        mLastAcquireTime = currentTime;
    }

    /**
     * Removes one thread-0 reference from the weak holder, if there is one.
     */
    private void releaseWeakCpuLock() {
        int count = 0;
        boolean updateCount = false;
        long currentTime = currentTimeMillis();

        WakeLockHolder weakWakeLockHolder = getWakeLockHolderForTag(WEAK_CPU_TAG);
        if (weakWakeLockHolder.countReferencesForThreadId(0) > 0) {
            count = weakWakeLockHolder.release(mHandler, 0);
            updateCount = true;
        }

        // Also removes an empty holder that the lookup above just created.
        if (count == 0) {
            mWakeLockHolderMap.remove(WEAK_CPU_TAG);
        }

        if (updateCount) {
            String newTag = safeTag(WEAK_CPU_TAG);
            EmailLogger.debug(LOG_ID, newTag + "releaseWeakCpuLock() - Count[" + newTag + "]:"
                    + count + " | HolderMap size:" + mWakeLockHolderMap.size()
                    + " | LA:" + mLastAcquireTime + " | LR:" + mLastReleaseTime
                    + " | C:" + currentTime + " | tid:" + 0);
        }
    }

    /**
     * Hold the wake lock for the thread for the specified timeout, or
     * until an explicit call to resetThreadTimeout() is made
     */
    synchronized public Object setThreadTimeout(long timeout) {
        long threadId = Thread.currentThread().getId();
        // Sets a timeout on device run-lock.
        Long token = threadId;
        long now = SystemClock.uptimeMillis();

        // Fires after timeout ms of uptime; for example, 30000 fires 30 s later, not counting time
        // the device spends in deep sleep.
        mHandler.postAtTime(new ThreadTimeoutExec(threadId), token, (now + timeout));
        EmailLogger.debug(LOG_ID, "setThreadTimeout() timeout=" + timeout + ", tid=" + threadId);
        // Pass this same object to resetThreadTimeout, because the handler matches tokens by
        // reference and a newly boxed Long of equal value may not cancel the callback.
        return token;
    }

    /**
     * De-schedule a previously set thread timeout
     */
    synchronized public void resetThreadTimeout(Object token) {
        // A null or non-Long token only logs an error and cancels nothing.
        if (token instanceof Long) {
            // Cancels even when the token belongs to another thread; the mismatch is only logged.
            mHandler.removeCallbacksAndMessages(token);
            long token_int = (Long) token;
            long tid = Thread.currentThread().getId();
            if (token_int != tid) {
                EmailLogger
                        .warn(LOG_ID,
                                "resetThreadTimeout() token=" + token + " is not current tid=" + tid);
            } else {
                EmailLogger.debug(LOG_ID, "resetThreadTimeout() tid=token=" + token);
            }
        } else {
            EmailLogger.error(LOG_ID, "resetThreadTimeout() invalid token");
        }
    }

    /**
     * Releases the CPU and stops timer task if no pending requests
     */
    synchronized public void releaseCpu(String tag) {
        releaseCpuLocked(tag, Thread.currentThread().getId());
    }

    /**
     * Releases the CPU and stops timer task if no pending requests
     */
    private void releaseCpuLocked(String tag, long threadId) {
        // Unknown tags are ignored, so an extra release can neither drive a count below zero nor
        // release the device lock.
        if (mWakeLockHolderMap.containsKey(tag)) {
            WakeLockHolder wakeLockHolder = getWakeLockHolderForTag(tag);
            int count = wakeLockHolder.release(mHandler, threadId);

            // A holder at zero is removed, so every holder left in the map holds at least one
            // reference.
            if (count == 0) {
                mWakeLockHolderMap.remove(tag);
            }

            //Release device if last reference is removed
            if (mWakeLockHolderMap.isEmpty()) {
                mWakeLock.release();
                EmailLogger.debug(LOG_ID, "WakeLock released!");
            }

            //Time stamp for logs
            long currentTime = currentTimeMillis();

            String newTag = safeTag(tag);
            EmailLogger.debug(LOG_ID, newTag + "releaseCpu() - Count[" + newTag + "]:"
                    + count + " | HolderMap size:" + mWakeLockHolderMap.size()
                    + " | LA:" + mLastAcquireTime + " | LR:" + mLastReleaseTime
                    + " | C:" + currentTime + " | tid:" + threadId);

            //Set last time after logging first to get the actual delta.
            mLastReleaseTime = currentTime;
        }
    }

    /**
     * Creates and stores a holder when the tag is absent; callers that must not create one check
     * containsKey first.
     */
    private WakeLockHolder getWakeLockHolderForTag(String tag) {
        WakeLockHolder wakeLockHolder;
        if (mWakeLockHolderMap.containsKey(tag)) {
            wakeLockHolder = mWakeLockHolderMap.get(tag);
        } else {
            wakeLockHolder = new WakeLockHolder(tag);
            mWakeLockHolderMap.put(tag, wakeLockHolder);
        }
        return wakeLockHolder;
    }

    /**
     * For example, "sync" becomes "sync:" and null becomes an empty string.
     */
    private String safeTag(String tag) {
        if (tag == null) {
            return "";
        }

        return tag + ":";
    }

    /**
     * Returns milliseconds since this instance was created; for example, 2,500,000,000 ns elapsed
     * gives 2500.
     */
    private long currentTimeMillis() {
        long nsRawTime = System.nanoTime();
        return (nsRawTime - mRefTime) / 1000000;
    }

    /**
     * Time-out handler that releases every wake lock reference held by a thread.
     */
    private class ThreadTimeoutExec implements Runnable {
        private final long mThreadId;

        public ThreadTimeoutExec(long tid) {
            mThreadId = tid;
        }

        @Override
        public void run() {
            //Grab the lock
            synchronized (CpuPowerManager.this) {
                // Releases are collected first because releaseCpuLocked removes holders from the
                // map, and that would break the iteration over values().
                class ToRelEntry {
                    public String mTag;
                    public int mCount;

                    public ToRelEntry(String tag, int count) {
                        mTag = tag;
                        mCount = count;
                    }
                };
                ArrayList<ToRelEntry> to_release = new ArrayList<ToRelEntry>();
                int total_count = 0;
                for (WakeLockHolder wlh : mWakeLockHolderMap.values()) {
                    int count = wlh.countReferencesForThreadId(mThreadId);
                    if (count > 0) {
                        total_count += count;
                        to_release.add(new ToRelEntry(wlh.mTag, count));
                    }
                }
                EmailLogger.debug(LOG_ID, "Thread timeout fired! tid=" + mThreadId +
                        " refs to release:" + total_count);
                for (ToRelEntry tr : to_release) {
                    for (int i = 0; i < tr.mCount; i++) {
                        // Release each reference held by the thread
                        releaseCpuLocked(tr.mTag, mThreadId);
                    }
                }
            }
        }
    }

    /**
     * Private class to hold timer and CPU locks
     */
    private class WakeLockHolder {
        public static final long DEFAULT_TIMEOUT = 10 * 60 * 1000L; // default timeout of 10 mins
        /**
         * Holds one entry per hold, so a thread appears once for each reference it still holds.
         */
        private ArrayList<Long> mThreadIds;
        private Runnable mReleaser;
        private final String mTag;
        private int mRefCount;

        public WakeLockHolder(String tag) {
            mTag = (tag == null) ? "Unknown" : tag;
            mReleaser = new WakeLockReleaser();
            mRefCount = 0;
            mThreadIds = new ArrayList<Long>();
        }

        /* Acquire the lock */
        public int hold(Handler handler, long tid, long timeout) {
            mRefCount++;
            // The tag has a single timer, so it times out only after timeout ms pass with no
            // further hold.
            handler.removeCallbacks(mReleaser);
            // Hold the CPUAWAKE for a certain time period.
            handler.postDelayed(mReleaser, timeout);
            mThreadIds.add(tid);
            return mRefCount;
        }

        /* Release the lock */
        public int release(Handler handler, long tid) {
            boolean foundtid = false;
            // Find thread id in releasing list.
            for (int i = 0; i < mThreadIds.size(); i++) {
                long tmp_tid = mThreadIds.get(i);
                if (tmp_tid == tid) {
                    // Only the first matching entry is removed, one per release.
                    mThreadIds.remove(i);
                    foundtid = true;
                    break;
                }
            }
            if (!foundtid) {
                EmailLogger.debug(LOG_ID, "Requested tid (" + tid
                        + ") not found in WakeLockHolder");
            }
            // Decremented even when the thread id was not found.
            mRefCount--;

            if (mRefCount == 0) {
                handler.removeCallbacks(mReleaser);
            }

            return mRefCount;
        }

        public int countReferencesForThreadId(long tid) {
            int ret = 0;
            for (Long ltid : mThreadIds)
                if (ltid == tid) {
                    ret++;
                }
            return ret;
        }

        /**
         * The Runnable to execute upon the timer firing.
         */
        private class WakeLockReleaser implements Runnable {

            @Override
            public void run() {
                // sInstance is the manager that owns this holder, so this takes the same lock as
                // the synchronized methods.
                synchronized (sInstance) {
                    EmailLogger.error(LOG_ID, "TIMEOUT in " + mTag + "! Count was: " + mRefCount);
                    // Forces the count to 1 so the release below brings it to 0 and removes the
                    // whole holder, whatever the count was.
                    mRefCount = 1;
                    sInstance.releaseCpu(mTag);
                }
            }
        }
    }
}
