package com.motorola.email.command;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.motorola.email.CpuPowerManager;
import com.motorola.motoemail.Email;

import java.util.ArrayList;

/**
 * This class represents the engine that executes emails commands on a separate
 * looper thread in order to avoid blocking the user interface.
 * <p/>
 * There are also supported reversible commands. Basically these can be executed
 * as any other command but considered reversible from the listeners point of view.
 * A reversible command has both commit and rollback behavior. This means that it
 * can be "committed" effectively performing the command to be executed or
 * "rollback" in which case there is no effect of the execution. The difference
 * between a regular command and a reversible one is that a reversible can be
 * undone by the user in the period between its execution and its commit. An
 * example is a move operation to the trash folder that can be "rollbacked" if
 * the user decides to undo the move. A listener registered later gets updated
 * with the current state at the time of registration.
 * <p/>
 * At a given time there is at most one reversible command which has been executed
 * but not "committed" or "rollbacked" yet. Executing another command commits the
 * pending one first. The access to the listeners is protected by one lock, the
 * execution related state is protected by another lock.
 */
public class CommandExecutionEngine {

    /**
     * Also used as the wake-lock tag held by the execution thread between ACQUIRE and RELEASE
     * messages.
     */
    private static final String TAG = CommandExecutionEngine.class.getSimpleName();

    /**
     * The handler for an execution engine instance.
     */
    private Handler mExecHandler;

    /**
     * The listeners of command execution events.
     */
    private final ArrayList<CommandExecutionListener> mListeners =
            new ArrayList<CommandExecutionListener>();

    /**
     * The handler for notifying command execution related events. It runs on
     * the main thread.
     */
    private final Handler mNotificationHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NOTIFY_STARTED: {
                    // A null description is stored but not announced; only a reversible command
                    // with text reaches listeners.
                    mCurrentCommandDescription = (String) msg.obj;
                    // Check if we have a reversible command in progress.
                    if (mCurrentCommandDescription != null) {
                        // Callbacks run while iterating the list under its lock, so a callback
                        // must not register another listener; the list would change during
                        // iteration.
                        synchronized (mListeners) {
                            for (CommandExecutionListener observer : mListeners) {
                                observer.onReversibleCommandStarted(mCurrentCommandDescription);
                            }
                        }
                    }
                } break;

                case MSG_NOTIFY_DISMISSED: {
                    mCurrentCommandDescription = null;
                    synchronized (mListeners) {
                        for (CommandExecutionListener observer : mListeners) {
                            observer.onReversibleCommandDismissed();
                        }
                    }
                } break;

                // Replayed on the main thread so the new listener gets the current state in order
                // with the other notifications posted before it.
                case MSG_NOTIFY_REGISTRATION: {
                    CommandExecutionListener listener = (CommandExecutionListener) msg.obj;
                    synchronized (mListeners) {
                        // Ignore registration of unregistered listeners.
                        if (!mListeners.contains(listener)) {
                            // Returning from handleMessage has the same effect as break.
                            return;
                        }
                    }
                    // Bring the new listener up to date with the long operation state.
                    if (mLongOperationNotified) {
                        listener.onLongOperationStarted();
                    } else {
                        listener.onLongOperationEnded();
                    }
                    // Bring the new listener up to date with the pending reversible command.
                    if (mCurrentCommandDescription != null) {
                        listener.onReversibleCommandStarted(mCurrentCommandDescription);
                    } else {
                        listener.onReversibleCommandDismissed();
                    }
                } break;

                case MSG_NOTIFY_LONG_OPERATION_STARTED:
                    // mLongOperationNotified is only read and written on the main thread, so it
                    // needs no lock.
                    mLongOperationNotified = true;
                    synchronized (mListeners) {
                        for (CommandExecutionListener listener : mListeners) {
                            listener.onLongOperationStarted();
                        }
                    }
                    break;

                case MSG_NOTIFY_LONG_OPERATION_ENDED:
                    mLongOperationNotified = false;
                    synchronized (mListeners) {
                        for (CommandExecutionListener listener : mListeners) {
                            listener.onLongOperationEnded();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Text for the current pending reversible command. This is used to notify
     * listeners registered later of a pending command, as the observers are
     * otherwise notified only for commands executed after their registration.
     */
    private volatile String mCurrentCommandDescription;

    /**
     * Represents whether a command with long operation is being executed.
     */
    private boolean mIsRunningLongOperation;

    /**
     * Represents whether we have notified listeners of long operation being executed.
     */
    private boolean mLongOperationNotified;

    /**
     * The manager for cpu power.
     */
    private CpuPowerManager mCpuManager;

    /**
     * Creates an instance of this engine running in the provided looper's thread.
     *
     * @param executionLooper The looper to control the execution thread.
     */
    public CommandExecutionEngine(Looper executionLooper, Context context) {
        // The handler must exist before any public method runs, since they all post to it or lock
        // on it.
        initExecutionHandler(executionLooper);
        mCpuManager = CpuPowerManager.getInstance(context);
    }

    /**
     * Initializes the handler for the command execution thread.
     *
     * @param executionLooper The looper to control the execution thread.
     */
    private synchronized void initExecutionHandler(Looper executionLooper) {
        // Besides posting work, mExecHandler is the lock guarding mIsRunningLongOperation; the
        // listener list uses its own lock.
        mExecHandler = new Handler(executionLooper) {

            /**
             * The pending reversible command if any.
             */
            private ReversibleCommand mCommand;

            @Override
            public void handleMessage(Message msg) {
                int message = msg.what;
                switch (message) {
                    // With the timeouts below, a command executed at 0 s is shown as dismissed at
                    // 8 s and committed at 11 s, unless a rollback, flush or new command acts
                    // first.
                    case MSG_DISMISS_REVERSIBLE_COMMAND: {
                        // Schedule the commit of the pending reversible command
                        // and notify listeners that it is dismissed.
                        sendEmptyMessageDelayedWake(MSG_RESUME_PENDING_REVERSIBLE_COMMAND,
                                REVERSIBLE_CMD_DISMISS_TIMEOUT_MILLIS);
                        notifyReversibleCommandDismissal();
                    } break;

                    case MSG_FLUSH_COMMAND:
                    case MSG_ROLLBACK_REVERSIBLE_COMMAND:
                    case MSG_FLUSH_ALL: {
                        // If the object is different than our command - ignore.
                        if (msg.obj != null && msg.obj != mCommand) {
                            if (message == MSG_FLUSH_ALL) {
                                // Notify listeners if any.
                                notifyIfRunningLongOperation();
                            }
                            break;
                        }
                        if (message == MSG_ROLLBACK_REVERSIBLE_COMMAND) {
                            // At this point all reversible command messages should be processed.
                            removeMessages(MSG_DISMISS_REVERSIBLE_COMMAND);
                            removeMessages(MSG_RESUME_PENDING_REVERSIBLE_COMMAND);

                            // If a command is pending rollback it.
                            if (mCommand != null) {
                                // Save to local variable since rollback() could be time consuming.
                                final boolean hasLongRollback = mCommand.hasLongRollback();
                                synchronized (mExecHandler) {
                                    mIsRunningLongOperation = hasLongRollback;
                                    // Notify listeners if any.
                                    notifyIfRunningLongOperation();
                                }
                                // Runs outside the lock so callers of executeCommand are not
                                // blocked while a long rollback runs.
                                mCommand.rollback();
                                mCommand = null;
                                // Notify listeners if any.
                                notifyIfLongOperationEnded();
                                // Notify listeners of reversible command dismissal if any.
                                notifyReversibleCommandDismissal();
                            }
                            break;
                        }
                    } //$FALL-THROUGH$

                    // Reached by MSG_EXECUTE_COMMAND, by the delayed commit, and by flushes whose
                    // object matches or is null. In every case a pending reversible command is
                    // committed before anything else runs.
                    default: {
                        // If we have a reversible command pending commit it first.
                        if (mCommand != null) {
                            // Save to local variable since commit() could be time consuming.
                            final boolean hasLongCommit = mCommand.hasLongCommit();
                            // Update the state so the listeners get notified if needed.
                            synchronized (mExecHandler) {
                                mIsRunningLongOperation = hasLongCommit;
                                switch (message) {
                                    case MSG_EXECUTE_COMMAND: {
                                        // A new reversible command takes over silently
                                        // unless the commit is a long operation.
                                        if (msg.obj instanceof ReversibleCommand
                                                && !mIsRunningLongOperation) {
                                            break;
                                        }
                                        // Notify listeners of reversible command dismissal if any.
                                        notifyReversibleCommandDismissal();
                                        // Notify listeners if any.
                                        notifyIfRunningLongOperation();
                                    } break;
                                    // Listeners were already told of the dismissal by
                                    // MSG_DISMISS_REVERSIBLE_COMMAND; a long commit is announced
                                    // only if executions are queued behind it.
                                    case MSG_RESUME_PENDING_REVERSIBLE_COMMAND: {
                                        // Check if there are commands waiting to be executed.
                                        if (hasMessages(MSG_EXECUTE_COMMAND)) {
                                            // Notify listeners if any.
                                            notifyIfRunningLongOperation();
                                        }
                                    } break;
                                    case MSG_FLUSH_COMMAND:
                                    case MSG_FLUSH_ALL: {
                                        if (message == MSG_FLUSH_ALL
                                                || hasMessages(MSG_EXECUTE_COMMAND)) {
                                            // Notify listeners if any.
                                            notifyIfRunningLongOperation();
                                        }
                                        // Stop timing since command is explicitly committed
                                        removeMessages(MSG_DISMISS_REVERSIBLE_COMMAND);
                                        removeMessages(MSG_RESUME_PENDING_REVERSIBLE_COMMAND);
                                        // Notify listeners of reversible command dismissal if any.
                                        notifyReversibleCommandDismissal();
                                    } break;
                                    default:
                                        break;
                                }
                            }

                            // Runs outside the lock for the same reason as rollback.
                            mCommand.commit();
                            mCommand = null;

                            // A command about to be executed reports the end of the
                            // long operation itself.
                            if (message != MSG_EXECUTE_COMMAND) {
                                notifyIfLongOperationEnded();
                            }
                        } else if (message == MSG_FLUSH_ALL) {
                            // Notify listeners if any.
                            notifyIfRunningLongOperation();
                        }

                        // If we have received a command execution request run it.
                        if (message == MSG_EXECUTE_COMMAND) {
                            Command command = (Command) msg.obj;

                            // Any timers left here belong to the command just committed above, so
                            // they are dropped before the new one starts its own.
                            removeMessages(MSG_DISMISS_REVERSIBLE_COMMAND);
                            removeMessages(MSG_RESUME_PENDING_REVERSIBLE_COMMAND);

                            final boolean hasLongExecution = command.hasLongExecution();

                            // If no long running command do not notify listeners.
                            if (!hasLongExecution) {
                                // Notify listeners that the current operation ended.
                                notifyIfLongOperationEnded();
                            } else {
                                // Update the state so the listeners get notified if needed.
                                synchronized (mExecHandler) {
                                    mIsRunningLongOperation = true;
                                    // Notify listeners if any.
                                    notifyIfRunningLongOperation();
                                }
                            }

                            if (command instanceof ReversibleCommand) {
                                // Store this command as it will be handy to
                                // commit or rollback later on.
                                mCommand = (ReversibleCommand) command;
                                // Execute the command and notify listeners.
                                String description = command.execute();
                                notifyReversibleCommandExecution(description);
                                // Give the user time to undo the command before
                                // it is dismissed.
                                sendEmptyMessageDelayedWake(MSG_DISMISS_REVERSIBLE_COMMAND,
                                        REVERSIBLE_CMD_INITIAL_TIMEOUT_MILLIS);
                            } else {
                                // Execute the command in a blocking manner.
                                command.execute();
                            }

                            // Notify listeners if pending if any.
                            notifyIfLongOperationEnded();
                        }
                    } break;

                    // Matches the hold taken by MSG_ACQUIRE_CPU; each wake send posts exactly one
                    // of each.
                    case MSG_RELEASE_CPU:
                        mCpuManager.releaseCpu(CommandExecutionEngine.TAG);
                        break;

                    case MSG_ACQUIRE_CPU:
                        // Hand the temporary wake lock taken by the caller over
                        // to the execution thread.
                        mCpuManager.acquireCpu(CommandExecutionEngine.TAG);
                        mCpuManager.releaseCpu(CPU_TEMP_TAG);
                        break;
                }
            }
        };
    }

    /**
     * Sends a delayed message with CPU wake.
     * @param message message
     * @param delayMillis delay millis
     * @return true or false
     */
    private boolean sendEmptyMessageDelayedWake(int message, long delayMillis) {
        // The temporary hold covers the gap on the calling thread until the execution thread
        // processes MSG_ACQUIRE_CPU and takes its own hold.
        mCpuManager.acquireCpu(CPU_TEMP_TAG);
        mExecHandler.sendEmptyMessage(MSG_ACQUIRE_CPU);
        boolean ret = mExecHandler.sendEmptyMessageDelayed(message, delayMillis);
        // Posted after the payload with the same delay, so it is handled after the payload. The
        // CPU therefore stays held for the whole timeout, e.g. 8 s for the dismissal timer.
        mExecHandler.sendEmptyMessageDelayed(MSG_RELEASE_CPU, delayMillis);
        return ret;
    }

    /**
     * Sends a message with CPU wake.
     * @param msg message
     * @return true or false
     */
    private boolean sendMessageWake(Message msg) {
        mCpuManager.acquireCpu(CPU_TEMP_TAG);
        mExecHandler.sendEmptyMessage(MSG_ACQUIRE_CPU);
        boolean ret = mExecHandler.sendMessage(msg);
        // Queued after the payload, so the execution thread holds the CPU until the payload has
        // been handled.
        mExecHandler.sendEmptyMessage(MSG_RELEASE_CPU);
        return ret;
    }

    /**
     * Checks if currently running a long operation and notifies the listeners.
     */
    private void notifyIfRunningLongOperation() {
        // The flag is written on the execution thread under this lock; reading it under the same
        // lock gives the current value.
        synchronized (mExecHandler) {
            if (mIsRunningLongOperation) {
                mNotificationHandler.sendEmptyMessage(MSG_NOTIFY_LONG_OPERATION_STARTED);
            }
        }
    }

    /**
     * Checks if started a long operation and then notifies the listeners it ended.
     */
    private void notifyIfLongOperationEnded() {
        synchronized (mExecHandler) {
            // Clearing the flag means ENDED is posted at most once per started operation, so
            // repeated calls do nothing.
            if (mIsRunningLongOperation) {
                mIsRunningLongOperation = false;
                mNotificationHandler.sendEmptyMessage(MSG_NOTIFY_LONG_OPERATION_ENDED);
            }
        }
    }

    /**
     * Notifies the reversible command execution events.
     */
    private void notifyReversibleCommandExecution(String commandDescription) {
        mNotificationHandler.sendMessage(mNotificationHandler
                .obtainMessage(MSG_NOTIFY_STARTED, commandDescription));
    }

    /**
     * Notifies the reversible command dismissal events.
     */
    private void notifyReversibleCommandDismissal() {
        mNotificationHandler.sendMessage(mNotificationHandler.obtainMessage(MSG_NOTIFY_DISMISSED));
    }

    /**
     * Flushes the pending reversible commands.
     */
    public void flushCommands(boolean notifyIfRunningLongOperation) {
        // A null command flushes whatever reversible command is pending.
        flushCommand(null, notifyIfRunningLongOperation);
    }

    /**
     * Flushes the pending reversible command.
     *
     * @param command the command to be flushed
     * @param notifyIfRunningLongOperation if notify listeners if a long operation is currently running.
     */
    public void flushCommand(Command command, boolean notifyIfRunningLongOperation) {
        if (Email.DEBUG) {
            Log.d(TAG, "flushCommand() notifyIfRunningLongOperation: "
                    + notifyIfRunningLongOperation + " command: " + command);
        }

        // Clear any pending command description.
        if (command == null) {
            // Cleared right away on the calling thread so a listener registering before the flush
            // is handled is not shown the stale command; the field is volatile for this
            // cross-thread write.
            mCurrentCommandDescription = null;
        }

        if (notifyIfRunningLongOperation) {
            // Notify listeners if running a long operation.
            notifyIfRunningLongOperation();
            sendMessageWake(mExecHandler.obtainMessage(MSG_FLUSH_ALL, command));
        } else {
            sendMessageWake(mExecHandler.obtainMessage(MSG_FLUSH_COMMAND, command));
        }
    }

    /**
     * Undoes the last pending reversible command.
     */
    public void rollbackLastCommand() {
        rollbackCommand(null);
    }

    /**
     * Undoes the given pending reversible command.
     */
    public void rollbackCommand(Command command) {
        if (Email.DEBUG) {
            Log.d(TAG, "rollbackCommand()");
        }

        // The rollback is done on the execution thread.
        sendMessageWake(mExecHandler.obtainMessage(MSG_ROLLBACK_REVERSIBLE_COMMAND, command));
    }

    /**
     * Executes the provided command on the execution thread.
     *
     * @param command The command to be executed.
     */
    public void executeCommand(Command command) {
        if (Email.DEBUG) {
            Log.d(TAG, "executeCommand()");
        }
        // The long-operation check and the enqueue happen under the lock the execution thread uses
        // to update that flag.
        synchronized (mExecHandler) {
            // Notify listeners if running a long operation before executing the command.
            notifyIfRunningLongOperation();

            sendMessageWake(mExecHandler.obtainMessage(MSG_EXECUTE_COMMAND, command));
        }
    }

    /**
     * Adds a listener for command execution events.
     *
     * @param l The listener to subscribe.
     */
    public void registerListener(CommandExecutionListener l) {
        if (Email.DEBUG) {
            Log.d(TAG, "registerListener()");
        }
        // Null listeners are rejected, and registering the same listener twice throws
        // IllegalStateException.
        if (l == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mListeners) {
            if (mListeners.contains(l)) {
                throw new IllegalStateException("Listener " + l + " is already registered.");
            }

            mListeners.add(l);
        }
        // We will notify the listener on the main thread
        mNotificationHandler.sendMessage(mNotificationHandler.obtainMessage(
                MSG_NOTIFY_REGISTRATION, l));
    }

    /**
     * How long a reversible command can be undone before it is dismissed.
     */
    private static final long REVERSIBLE_CMD_INITIAL_TIMEOUT_MILLIS = 8000;

    /**
     * How long after its dismissal the pending reversible command is committed.
     */
    private static final long REVERSIBLE_CMD_DISMISS_TIMEOUT_MILLIS = 3000;

    /**
     * The CPU temp tag.
     */
    private static final String CPU_TEMP_TAG = "CmdExecEngineTemp";

    /**
     * Messages for the execution engine handler.
     */
    private static final int MSG_EXECUTE_COMMAND = 1;
    /**
     * These codes overlap the notification codes below; each set is only ever posted to its own
     * handler.
     */
    private static final int MSG_DISMISS_REVERSIBLE_COMMAND = 2;
    private static final int MSG_RESUME_PENDING_REVERSIBLE_COMMAND = 3;
    private static final int MSG_FLUSH_COMMAND = 4;
    private static final int MSG_ROLLBACK_REVERSIBLE_COMMAND = 5;
    private static final int MSG_FLUSH_ALL = 6;
    private static final int MSG_RELEASE_CPU = 7;
    private static final int MSG_ACQUIRE_CPU = 8;

    /**
     * Messages for the handler for reporting execution events.
     */
    private static final int MSG_NOTIFY_STARTED = 1;
    private static final int MSG_NOTIFY_DISMISSED = 2;
    private static final int MSG_NOTIFY_REGISTRATION = 3;
    private static final int MSG_NOTIFY_LONG_OPERATION_STARTED = 5;
    private static final int MSG_NOTIFY_LONG_OPERATION_ENDED = 6;
}
