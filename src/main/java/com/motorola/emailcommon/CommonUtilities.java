package com.motorola.emailcommon;

import android.os.AsyncTask;

import com.motorola.emailcommon.utility.EmailLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that contains utility methods related to email module.
 */
public final class CommonUtilities {

    /**
     * The duration to keep a thread in the thread pool alive if there
     * are no tasks waiting to be executed in that thread
     */
    private static final int KEEP_ALIVE = 1;

    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, CommonUtilities.class.getSimpleName() +
                    " AsyncTask #" + mCount.getAndIncrement());
        }
    };

    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(10000);

    private static final RejectedExecutionHandler sRejectedExecutionHandler =
            new RejectedExecutionHandler(){
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            EmailLogger.critical(" [CRITICAL]",
                    "Parallel execution rejected, falling back to serial!");
            AsyncTask.SERIAL_EXECUTOR.execute(r);
        }
    };

    private CommonUtilities() {
        // do not instantiate this class
    }

    /**
     * The thread pool executor used for task execution.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue,
            sThreadFactory, sRejectedExecutionHandler);
}
