package com.motorola.email.edit.recipients;

import android.accounts.Account;

/**
 * Interface used to pass account related settings to a recipients editor
 */
public interface MotorolaAccountSpecifier {
    /**
     * Sets the account id.
     */
    void setAccountId(long accountId);

    /**
     * Sets the account.
     */
    void setAccount(Account account);

    /**
     * Sets whether we should query groups
     */
    void shouldQueryGroups(boolean shouldQueryGroups);
}
