package com.motorola.email.utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.motorola.emailcommon.CommonUtilities;
import com.motorola.motoemail.Email;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Wrapper class of AsyncTask for making the background task retain
 * changes of configuration.
 * Progress updates and the post execute callback that arrive while the activity is not
 * available are stored and delivered in onResume(). Once the task is done or cancelled,
 * the fragment removes itself from its fragment manager.
 */
public abstract class AsyncTaskFragment<Params, Progress, Result> extends Fragment {
    private static final String TAG = "AsyncTaskFragment";

    /*
     * It can be in multiple states, during its progress:
     * ------> CREATED: fragment's constructor was called
     * ------> NEW: the fragment was added through a fragment manager
     * ------> EXECUTING: the async task is being executed
     *    |-------> EXECUTED: the async task finished while the activity was not available,
     *              the result is stored until onResume()
     *       |--> CANCELED: fragment was explicitly cancelled by calling cancel() method
     * ------> DONE: post execute code was called, after that, the fragment is not useful anymore
     *
     * Note that it is not possible to ask for the task state after it is DONE, as the fragment
     * itself is deleted in these cases.
     */
    private enum State {
        CREATED, NEW, EXECUTING, EXECUTED, CANCELED, DONE
    }

    /**
     * Forwards every AsyncTask callback to the fragment's overridable methods. AsyncTask runs all
     * of these except doInBackground on the main thread, so mProgress and mActivityAvailable are
     * only touched there.
     */
    private AsyncTask<Params, Progress, Result> mTask = new AsyncTask<Params, Progress, Result>() {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            AsyncTaskFragment.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTaskFragment.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Holds the mutex so a cancel() from another thread cannot change the state between
            // the check below and the state update.
            synchronized (mStateMutex) {
                if (mState == State.CANCELED) {
                    // The fragment was explicitly cancelled through cancel() method. It is not
                    // alive anymore so the result must be processed internally.
                    AsyncTaskFragment.this.onCancelled(result);
                } else {
                    // If the activity is paused at this moment, we store the result and
                    // process it in onResume().

                    if (mActivityAvailable) {
                        // Activity is available, so let's deliver the post execute callback.
                        mState = State.DONE;
                        // The state is set to DONE before the callback, so a cancel() made from
                        // inside onPostExecute returns false.
                        AsyncTaskFragment.this.onPostExecute(result);

                        removeSelfFromFragmentManager();
                    } else {
                        // onResume() picks up this state and mResult and delivers them once the
                        // activity is back.
                        mState = State.EXECUTED;
                        mResult = result;
                    }
                }
            }
        }

        @Override
        protected void onCancelled(Result result) {
            // AsyncTask calls this instead of onPostExecute once mTask.cancel() has run, for
            // example after cancel() in the EXECUTING state.
            super.onCancelled();
            AsyncTaskFragment.this.onCancelled(result);
        }

        @Override
        protected void onProgressUpdate(Progress... values) {
            // Progress that arrives while the activity is away is queued. notifyProgress() replays
            // it in arrival order on the next resume.
            if (mActivityAvailable) {
                AsyncTaskFragment.this.onProgressUpdate(values);
            } else {
                // We cannot update progress if the activity is not available. Store progress
                // in array to update when it is available again.
                mProgress.add(values);
            }
        }
    };


    private Executor mExecutor;
    private Params[] mParams;
    private Result mResult;           // holds the result when the fragment is alive, but
                                      // activity is not available to deliver the result
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private ArrayList<Progress[]> mProgress = new ArrayList<>();
    /**
     * True only between onResume() and the next onSaveInstanceState(), onDetach(), onDestroy() or
     * removeSelfFromFragmentManager(). While it is false, callbacks are stored instead of
     * delivered.
     */
    private boolean mActivityAvailable;

    final private Object mStateMutex = new Object(); // guards the state

    // The state may only mutate while holding mStateMutex
    private volatile State mState = State.CREATED;


    public AsyncTaskFragment() {
        // A retained fragment survives configuration changes with its running task, so the task is
        // neither restarted nor lost on rotation.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume() runs after every pause. The state machine only runs when availability was
        // lost since the last resume, so a result is delivered once.
        if (!mActivityAvailable) {
            mActivityAvailable = true;
            synchronized (mStateMutex) {

                if (Email.DEBUG) {
                    Log.e(TAG, "onResume(): state: " + mState);
                }

                switch (mState) {
                    case CREATED:
                        // Reaching CREATED here means the fragment was added by hand. The executor
                        // and params would then be unset.
                        throw new IllegalStateException("AsyncTaskFragment instances should be" +
                                " added to a fragment manager only by calling execute() or"+
                                " executeOnExecutor().");
                    case NEW:
                        // The task has not been started yet, so run it now.
                        mState = State.EXECUTING;
                        // The task starts on the first resume after the transaction is processed,
                        // not inside executeOnExecutor(). This way onPreExecute always runs with
                        // the activity available.
                        mTask.executeOnExecutor(mExecutor, mParams);
                        break;
                    case EXECUTING:
                        // Replays progress queued while the activity was unavailable; the task
                        // keeps running.
                        notifyProgress();
                        break;
                    case EXECUTED:
                        // The task finished while the activity was not available and
                        // could not deliver the post execute callback. Deliver it now.
                        notifyProgress();
                        // DONE is set before the callback for the same reason as in the task's
                        // onPostExecute.
                        mState = State.DONE;
                        onPostExecute(mResult);
                        // Must run while mActivityAvailable is still true.
                        // removeSelfFromFragmentManager() does nothing otherwise.
                        removeSelfFromFragmentManager();
                        break;
                    case DONE:
                        // fall through
                    case CANCELED:
                        // Nothing left to deliver, just remove the fragment.
                        removeSelfFromFragmentManager();
                        break;
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (Email.DEBUG) {
            Log.e(TAG, "onSaveInstanceState(): state: " + mState);
        }

        // Once state is saved, plain fragment commits throw. Clearing the flag makes later results
        // and progress wait for onResume().
        mActivityAvailable = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (Email.DEBUG) {
            Log.e(TAG, "onDetach(): state: " + mState);
        }

        mActivityAvailable = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Email.DEBUG) {
            Log.e(TAG, "onDestroy(): state: " + mState);
        }

        // When the fragment was removed after DONE or CANCELED, the cancel below only returns
        // false. It has an effect only when the fragment is destroyed mid-task.
        mActivityAvailable = false;
        // Cancels, but does not interrupt, the task.
        cancel(false);
    }

    protected void onPreExecute() {}

    protected void onProgressUpdate(Progress... values) {}

    protected void onPostExecute(Result result) {}

    /**
     * Called when the task is cancelled.
     * @param result the result of the task, if any
     */
    protected void onCancelled(Result result) {}

    protected abstract Result doInBackground(Params... params);

    /**
     * Executes this task on the CommonUtilities.THREAD_POOL_EXECUTOR executor.
     * @param fragmentManager The fragment manager that will hold the fragment.
     * @param params the parameters of the task
     * @return this instance of AsyncTaskFragment.
     */
    public final AsyncTaskFragment<Params, Progress, Result> execute(
            FragmentManager fragmentManager, Params... params) {
        return executeOnExecutor(fragmentManager, CommonUtilities.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Executes this task on the specified executor.
     *
     * @param fragmentManager The fragment manager that will hold the fragment.
     * @param exec The executor tasks will be run on.
     * @param params The parameters of the task.
     * @return This instance of AsyncTaskFragment.
     */
    public final AsyncTaskFragment<Params, Progress, Result> executeOnExecutor(
            FragmentManager fragmentManager, Executor exec, Params... params) {
        synchronized (mStateMutex) {
            // An instance runs exactly one task; a second execute call throws.
            if (mState != State.CREATED) {
                throw new IllegalStateException("Illegal worker fragment state: " + mState);
            }

            // State, executor and params are set before the commit, which is processed later on
            // the main thread. The onResume() that follows then finds NEW with everything it
            // needs.
            mState = State.NEW;
            mExecutor = exec;
            mParams = params;

            // Add the fragment in the activity
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Every instance uses the same tag, so the tag does not identify one task.
            transaction.add(this, "AsyncTaskFragment");
            transaction.commit();

            return this;
        }
    }

    public final boolean cancel(boolean mayInterruptIfRunning) {
        synchronized (mStateMutex) {

            if (Email.DEBUG) {
                Log.e(TAG, "cancel(): state: " + mState);
            }

            // Kept because the original state still matters after mState is overwritten with
            // CANCELED below.
            State initialState = mState;
            switch (initialState) {
                case EXECUTING:
                    // In CREATED or NEW the task has not started, so only the state changes. A NEW
                    // fragment is then removed by onResume() without running.
                    mTask.cancel(mayInterruptIfRunning);
                    // fall through
                default:
                    mState = State.CANCELED;
                    // The cleanup touches mProgress and fragment transactions, so it must run on
                    // the main thread.
                    Runnable cleanupRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mProgress.clear();
                            removeSelfFromFragmentManager();
                        }
                    };

                    // Run the cleanup directly on the main thread, otherwise post it there
                    Looper mainLooper = Looper.getMainLooper();
                    if (Thread.currentThread() == mainLooper.getThread()) {
                        cleanupRunnable.run();
                    } else {
                        mHandler.post(cleanupRunnable);
                    }

                    if (initialState == State.EXECUTED) {
                        // The task already finished while in background, but its result was
                        // not delivered yet. Deliver it through onCancelled() instead of
                        // onPostExecute().
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted even on the main thread, so it runs after cancel()
                                // returns and after the cleanup above.
                                onCancelled(mResult);
                            }
                        });
                    }

                    return true;
                // Returns false when the fragment was already cancelled or finished.
                case CANCELED:
                    // fall through
                case DONE:
                    // This fragment can't be cancelled, as it is already done or cancelled.
                    return false;
            }
        }
    }

    /**
     * Delivers the queued updates in arrival order, then empties the queue so none is delivered
     * twice.
     */
    private void notifyProgress() {
        for (Progress[] progress : mProgress) {
            onProgressUpdate(progress);
        }

        mProgress.clear();
    }

    private void removeSelfFromFragmentManager() {
        // The flag doubles as a once-only guard, since the first call clears it. When the activity
        // is away, onResume() removes the fragment later through its DONE/CANCELED branch.
        if (mActivityAvailable) {
            // Remove ourselves from the fragment manager so the callbacks are delivered only once.
            mActivityAvailable = false;

            FragmentManager manager = getFragmentManager();
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(this);

            // The activity may already have saved its state, but we do not want the transaction
            // to crash
            transaction.commitAllowingStateLoss();
        }
    }
}
