package com.motorola.email.command;

/**
 * Defines a CommandExecutionEngine listener.
 *
 */

public interface CommandExecutionListener {

    /**
     * A long operation has just started.
     */

    void onLongOperationStarted();

    /**
     * A long operation has just finished. It is also called when a listener is
     * registered while no long operation is running.
     */

    void onLongOperationEnded();

    /**
     * A reversible command is being performed and it can be committed or
     * rolled back, but neither has been done yet.
     *
     * @param commandDescription
     *            A description of the command being performed as provided by
     *            the command itself.
     */

    void onReversibleCommandStarted(String commandDescription);

    /**
     * A reversible command is not awaiting to be committed or rolled back
     * anymore.
     */

    void onReversibleCommandDismissed();

}
