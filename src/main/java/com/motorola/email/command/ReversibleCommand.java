package com.motorola.email.command;

/**
 * A {@code Command} whose action may be committed or rolled back after it has
 * been executed, which allows an undo feature.
 *
 */

public interface ReversibleCommand extends Command {

    /**
     * Performs the command by committing its action. After that call has been
     * finished it is not reversible anymore.
     */

    void commit();

    /**
     * Performs the command by rolling back its action. After that call has been
     * finished it is not reversible anymore.
     */

    void rollback();

    /**
     * A command may be a long operation to be committed and that information
     * should be available to all users of a command. Listeners are notified of
     * a long operation while such a command is being committed.
     *
     * @return {@code true} if it would take some time to commit a command.
     */

    boolean hasLongCommit();

    /**
     * A command may be a long operation to be rolled back. Listeners are
     * notified of a long operation while such a command is being rolled back.
     *
     * @return {@code true} if a command, being undone, might take some time to
     *         finish.
     */

    boolean hasLongRollback();
}
