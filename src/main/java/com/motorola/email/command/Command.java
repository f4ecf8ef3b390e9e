package com.motorola.email.command;

/**
 * Defines what is a command in the application scope. Commands should be a
 * self-contained piece of code to simplify the application state management.
 *
 * @see CommandExecutionEngine
 */

public interface Command {

    /**
     * Executes a command. It should perform all the work that needs to be done
     * regardless of the command being committed or not.
     *
     * @return A string describing the execution. It is only used for
     *         reversible commands, where <code>null</code> means no
     *         description is shown to the listeners.
     */

    public String execute();

    /**
     * A command may be a long operation to be executed and that information
     * should be available to all users of a command. Listeners are notified
     * of a long operation while such a command is being executed.
     * <p>
     * If there are shared resources being manipulated by a command execution
     * it is the command responsibility to make those resources thread-safe.
     *
     * @return <code>true</code> if it would take some time to execute a
     *         command.
     */

    public boolean hasLongExecution();

}
