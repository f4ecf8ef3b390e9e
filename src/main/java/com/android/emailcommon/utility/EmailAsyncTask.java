/*
 * Wraps a platform AsyncTask, InnerTask, that runs the owner's doInBackground and routes
 * completion back to the owner. The owner keeps its own volatile cancel flag, so onSuccess runs
 * only when cancel was never called, and onCancelled runs otherwise. A Tracker collects tasks
 * built with it: each task adds itself in its constructor and removes itself on completion or
 * cancellation, so an activity or fragment can cancel what is still pending. Each instance wraps
 * one AsyncTask, which can be executed only once.
 */
package com.android.emailcommon.utility;

import android.os.AsyncTask;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * An AsyncTask that reports a result only when it was not cancelled (onSuccess, else
 * onCancelled), and that can be registered with a Tracker to be cancelled with its owner.
 */
public abstract class EmailAsyncTask<Params, Progress, Result> {
    /**
     * Static, so replacing it through setParalelExecutor affects every later parallel run of every
     * task.
     */
    private static Executor sParallelExecutor = AsyncTask.THREAD_POOL_EXECUTOR;

    /** Keeps the running tasks of an owner (an activity, a fragment). */
    public static class Tracker {
        /**
         * Only touched inside this Tracker's synchronized methods.
         */
        private final LinkedList<EmailAsyncTask<?, ?, ?>> mTasks =
                new LinkedList<EmailAsyncTask<?, ?, ?>>();

        private synchronized void add(EmailAsyncTask<?, ?, ?> task) {
            mTasks.add(task);
        }

        private synchronized void remove(EmailAsyncTask<?, ?, ?> task) {
            mTasks.remove(task);
        }

        /** Cancels every task, interrupting those that run. */
        public synchronized void cancellAllInterrupt() {
            for (EmailAsyncTask<?, ?, ?> task : mTasks) {
                task.cancel(true);
            }
            // Tasks cancelled here later call remove from their callbacks, which then finds
            // nothing in the cleared list.
            mTasks.clear();
        }

        /** Cancels the other tasks of the same class as current. */
        private synchronized void cancelOthers(EmailAsyncTask<?, ?, ?> current) {
            // Iterates over a copy, because removing from mTasks while iterating it would throw
            // ConcurrentModificationException.
            for (EmailAsyncTask<?, ?, ?> task : new LinkedList<EmailAsyncTask<?, ?, ?>>(mTasks)) {
                // Compares runtime classes, so two instances of the same anonymous subclass count
                // as the same kind.
                if (task != current && task.getClass() == current.getClass()) {
                    task.cancel(true);
                    mTasks.remove(task);
                }
            }
        }
    }

    private static class InnerTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        private final EmailAsyncTask<Params, Progress, Result> mOwner;

        InnerTask(EmailAsyncTask<Params, Progress, Result> owner) {
            mOwner = owner;
        }

        @Override
        protected Result doInBackground(Params... params) {
            return mOwner.doInBackground(params);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once the inner task is cancelled, on the
         * main thread.
         */
        @Override
        protected void onCancelled(Result result) {
            mOwner.unregister();
            mOwner.onCancelled(result);
        }

        @Override
        protected void onPostExecute(Result result) {
            mOwner.unregister();
            // Also checks the owner's flag, which cancel sets before it cancels the inner task.
            if (mOwner.mCancelled) {
                mOwner.onCancelled(result);
            } else {
                mOwner.onSuccess(result);
            }
        }
    }

    private final Tracker mTracker;
    private final InnerTask<Params, Progress, Result> mInnerTask;
    /**
     * Volatile because cancel may be called on one thread while doInBackground polls isCancelled
     * on another.
     */
    private volatile boolean mCancelled;

    public EmailAsyncTask(Tracker tracker) {
        mTracker = tracker;
        // Registration happens at construction, so a task that is never executed stays in the
        // tracker until cancellAllInterrupt.
        if (tracker != null) {
            tracker.add(this);
        }
        mInnerTask = new InnerTask<Params, Progress, Result>(this);
    }

    /** The executor of the parallel runs (set by the application at start). */
    public static void setParalelExecutor(Executor executor) {
        sParallelExecutor = executor;
    }

    private void unregister() {
        if (mTracker != null) {
            mTracker.remove(this);
        }
    }

    public final void cancel(boolean mayInterruptIfRunning) {
        // The flag is set first, so a completion already on its way still reports onCancelled.
        mCancelled = true;
        mInnerTask.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled;
    }

    protected abstract Result doInBackground(Params... params);

    protected void onCancelled(Result result) {
    }

    protected void onSuccess(Result result) {
    }

    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> executeParallel(Params... params) {
        // Returns this for chaining. A second execute on the same instance is rejected by
        // AsyncTask with IllegalStateException.
        mInnerTask.executeOnExecutor(sParallelExecutor, params);
        return this;
    }

    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> executeSerial(Params... params) {
        mInnerTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, params);
        return this;
    }

    /** Cancels the tracker's earlier tasks of this class, then runs this one serially. */
    @SafeVarargs
    public final EmailAsyncTask<Params, Progress, Result> cancelPreviousAndExecuteSerial(
            Params... params) {
        // Without a tracker there is nothing to cancel, and the task just runs serially.
        if (mTracker != null) {
            mTracker.cancelOthers(this);
        }
        return executeSerial(params);
    }

    private static EmailAsyncTask<Void, Void, Void> wrap(final Runnable runnable) {
        // Passes a null tracker, so these wrapped runnables are never tracked and can be cancelled
        // only through the returned task.
        return new EmailAsyncTask<Void, Void, Void>(null) {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        };
    }

    public static EmailAsyncTask<Void, Void, Void> runAsyncParallel(Runnable runnable) {
        return wrap(runnable).executeParallel();
    }

    public static EmailAsyncTask<Void, Void, Void> runAsyncSerial(Runnable runnable) {
        return wrap(runnable).executeSerial();
    }
}
