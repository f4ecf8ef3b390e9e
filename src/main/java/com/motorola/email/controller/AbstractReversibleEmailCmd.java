/*
 * Reversible form of the message command. execute applies the per-message batch but does not sync.
 * The change is then either finished by commit, which applies the subclass commit operations and
 * triggers sync for the accounts recorded during execute, or undone by rollback, which applies
 * rollback operations without syncing. Each phase walks the message iterable again, and commit
 * relies on execute having run first to fill the account set.
 */
package com.motorola.email.controller;

import android.content.ContentProviderOperation;
import android.content.Context;

import com.motorola.email.command.ReversibleCommand;

import java.util.ArrayList;

abstract class AbstractReversibleEmailCmd<T extends AbstractEmailCmd.MessageInfo> extends AbstractEmailCmd<T>
        implements ReversibleCommand {

    AbstractReversibleEmailCmd(Context context, EmailIterable<T> messageInfo) {
        super(context, messageInfo);
    }

    @Override
    public String execute() {
        executeButDontSync();
        return null;
    }

    @Override
    public void commit() {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (T info : mMessageInfo) {
            commitCommandForMessage(info, ops);
        }
        applyBatch(ops);
        triggerSync();
    }

    protected abstract void commitCommandForMessage(T info, ArrayList<ContentProviderOperation> ops);

    @Override
    public void rollback() {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        for (T info : mMessageInfo) {
            rollbackCommandForMessage(info, ops);
        }
        applyBatch(ops);
    }

    protected abstract void rollbackCommandForMessage(T info, ArrayList<ContentProviderOperation> ops);

    @Override
    public boolean hasLongCommit() {
        return false;
    }

    @Override
    public boolean hasLongRollback() {
        return false;
    }

}
