/*
 * Lets a caller tell a component which account to use, by id or by Account.
 */
package com.motorola.email.provider;

import android.accounts.Account;

public interface MotorolaAccountSpecifier {

    public void setAccountId(long accountId);

    public void setAccount(Account account);

}
