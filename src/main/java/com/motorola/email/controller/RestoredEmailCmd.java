package com.motorola.email.controller;

import android.content.Context;

import com.motorola.email.command.ReversibleCommand;

import java.util.ArrayList;

/**
 * This reversible command is executed in the CommandExecutionEngine of
 * MotorolaController during the initialization of MotorolaController. It
 * restores the pending movement, deletion and send commands and commits or
 * rolls them back together.
 */
class RestoredEmailCmd implements ReversibleCommand {
    private final Context mContext;
    private final ArrayList<ReversibleCommand> mCommands;

    /**
     * Starts empty; execute fills the list.
     */
    RestoredEmailCmd(Context context) {
        mCommands = new ArrayList<ReversibleCommand>();
        mContext = context;
    }

    @Override
    public String execute() {
        // Restore movements, then deletions, then sends.
        ReversibleCommand cmd = EmailMovementCmd.restore(mContext);
        // A null result means there is nothing of that kind to restore, and it is skipped.
        if (cmd != null) {
            mCommands.add(cmd);
        }
        cmd = EmailDeletionCmd.restore(mContext);
        if (cmd != null) {
            mCommands.add(cmd);
        }
        cmd = SendEmailCmd.restore(mContext);
        if (cmd != null) {
            mCommands.add(cmd);
        }
        return null;
    }

    @Override
    public void commit() {
        // Commit and rollback walk the commands in restore order: movements, then deletions, then
        // sends.
        for (ReversibleCommand cmd : mCommands) {
            cmd.commit();
        }
    }

    @Override
    public void rollback() {
        for (ReversibleCommand cmd : mCommands) {
            cmd.rollback();
        }
    }

    @Override
    public boolean hasLongExecution() {
        return false;
    }

    @Override
    public boolean hasLongCommit() {
        // True if any restored command has a long commit. With nothing restored the result is
        // false.
        for (ReversibleCommand cmd : mCommands) {
            if (cmd.hasLongCommit()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hasLongRollback() {
        for (ReversibleCommand cmd : mCommands) {
            if (cmd.hasLongRollback()) {
                return true;
            }
        }
        return false;
    }
}
