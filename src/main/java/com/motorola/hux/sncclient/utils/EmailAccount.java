/*
 * Wraps one row of the email provider's Account table together with its incoming and outgoing
 * HostAuth records, and keeps a matching Android AccountManager entry whose "_id" user data holds
 * the provider row id. Instances come from newAccount or the getAccount lookups. Setters on the
 * wrapper and on its ServerInfo objects update cached fields and record only real changes in
 * ContentValues. save then either inserts a new account and registers it with AccountManager, or
 * updates just the changed columns of an existing one. restoreIncompleteAccounts re-creates
 * missing AccountManager entries for flagged IMAP accounts, and remove deletes both sides.
 */
package com.motorola.hux.sncclient.utils;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;

import java.util.ArrayList;
import java.util.List;

public class EmailAccount {

    private static final String TAG = "EmailAccount";

    private long mAccountId;
    private String mDisplayName;
    private String mSenderName;
    private String mEmailAddress;
    private boolean mIsDefault;
    /**
     * The provider object this wrapper reads from and, for new accounts, saves through. The cached
     * fields below start as copies of its values.
     */
    private Account mAccount = null;
    private ServerInfo mIncomingServer;
    private ServerInfo mOutgoingServer;
    /**
     * Pending edits keyed by provider column name. Setters add an entry only when the value really
     * changes, and save sends these entries as the update for an existing row and then clears
     * them.
     */
    private ContentValues mDatabaseChanges = new ContentValues();

    /**
     * The copied values are the baseline that the setters compare against, so a setter called with
     * the current value records nothing.
     */
    private EmailAccount(Account account) {
        this.mAccount = account;
        this.mAccountId = account.mId;
        this.mDisplayName = account.mDisplayName;
        this.mEmailAddress = account.mEmailAddress;
        this.mIsDefault = account.mIsDefault;
        this.mSenderName = account.mSenderName;
    }

    /**
     * isNew treats the wrapper as unsaved only while the fresh Account's id is at most zero, so
     * save takes the insert path for it.
     */
    public static EmailAccount newAccount() {
        Account a = new Account();
        return new EmailAccount(a);
    }

    /**
     * Throws rather than returning null, so remove either gets a usable resolver or stops before
     * deleting anything.
     */
    private static ContentResolver getContentResolver(Context context) {
        if (context == null) {
            throw new IllegalStateException("Cannot get application context");
        } else {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                return resolver;
            } else {
                throw new IllegalStateException("Cannot get content resolver");
            }
        }
    }

    /**
     * Ids of zero or below return null without querying the provider. A positive id with no
     * matching row also returns null.
     */
    public static EmailAccount getAccount(Context context, long accountId) {
        EmailAccount emailAccount = null;
        if (accountId > 0) {
            Account account = Account.restoreAccountWithId(context, accountId);
            if (account != null) {
                emailAccount = new EmailAccount(account);
                return emailAccount;
            }
        } else {
            emailAccount = null;
        }
        return emailAccount;
    }

    /**
     * Finds the AccountManager entry by exact name, then follows its "_id" user data (written by
     * addToAccountsDb) to the provider row. The loop stops at the first name match, so a match
     * with a missing or empty id returns null instead of trying later entries. A non-numeric id
     * makes Long.parseLong throw NumberFormatException.
     */
    public static EmailAccount getAccount(Context context, String accountType, String userName) {

        EmailAccount emailAccount = null;
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] accountsArray = am.getAccountsByType(accountType);

        for (android.accounts.Account acc : accountsArray) {
            if (acc.name.equals(userName)) {
                String idStr = am.getUserData(acc, "_id");
                if (idStr != null && idStr.length() != 0) {
                    long id = Long.parseLong(idStr);
                    emailAccount = getAccount(context, id);
                }
                break;
            }
        }

        return emailAccount;
    }

    /**
     * Returns the first entry of the given type whose name equals userName exactly, or null when
     * none does.
     */
    public static android.accounts.Account getGamsAccount(Context context, String accountType,
            String userName) {

        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] accountsArray = am.getAccountsByType(accountType);

        for (android.accounts.Account acc : accountsArray) {
            if (acc.name.equals(userName)) {
                return acc;
            }
        }

        return null;
    }

    /**
     * Builds one wrapper per restored provider row; if restoreAccounts returns no rows, the list
     * is empty.
     */
    public static List<EmailAccount> getAccounts(Context context) {
        ArrayList<EmailAccount> emailAccounts = new ArrayList<EmailAccount>();
        EmailAccount emailAccount = null;

        Account[] accounts = Account.restoreAccounts(context);
        for (Account account : accounts) {
            emailAccount = new EmailAccount(account);
            emailAccounts.add(emailAccount);
        }
        return emailAccounts;
    }

    /**
     * Sets the new default first, then clears the old one, skipping that second step when there
     * was no previous default (-1) or it is the same row. For example, with old default 5 and new
     * 7, row 7 is set true and then row 5 is set false; between the two updates both rows are
     * flagged.
     */
    public static void setDefaultAccount(Context context, long accountId) {
        long oldDefault = Account.getDefaultAccountId(context);

        ContentValues cv = new ContentValues(1);
        cv.put("isDefault", true);
        Account.update(context, Account.CONTENT_URI, accountId, cv);

        if (oldDefault != -1 && oldDefault != accountId) {
            cv = new ContentValues(1);
            cv.put("isDefault", false);
            Account.update(context, Account.CONTENT_URI, oldDefault, cv);
        }
    }

    /**
     * Deletes the provider row by the cached id, then removes AccountManager entries named by the
     * cached email address. An address changed with setEmailAddress but not yet saved is the one
     * used here.
     */
    public void remove(Context context) {
        Uri uri = ContentUris.withAppendedId(Account.CONTENT_URI, mAccountId);
        getContentResolver(context).delete(uri, null, null);

        removeFromAccountsDb(context, mEmailAddress);
    }

    /**
     * Removes every entry of HUX_ACCOUNT_TYPE with this exact name, whatever type save registered
     * it under. AccountManager.removeAccount runs asynchronously, and with no callback this method
     * returns without waiting for the removal.
     */
    public void removeFromAccountsDb(Context context, String accountName) {
        Log.d(TAG, "Revoming account " + accountName);
        AccountManager am = AccountManager.get(context);
        android.accounts.Account[] accountsArray = am.getAccountsByType(Consts.HUX_ACCOUNT_TYPE);
        for (android.accounts.Account acc : accountsArray) {
            if (acc.name.equals(accountName)) {
                am.removeAccount(acc, null, null);
            }
        }
    }

    /**
     * Stores the provider row id as the string user data "_id", which is how getAccount(context,
     * type, name) later finds the row. It then marks the entry syncable and auto-syncing for the
     * "com.android.email.provider" authority.
     */
    private static void addToAccountsDb(Context context, String emailAddress,
            String mPassword, long id, String accountType) {

        Log.d(TAG, "Adding account " + emailAddress + " with id " + id);

        AccountManager am = AccountManager.get(context);

        android.accounts.Account acc =
                new android.accounts.Account(emailAddress, accountType);

        Bundle userData = new Bundle();
        userData.putString("_id", Long.toString(id));

        am.addAccountExplicitly(acc, mPassword, userData);

        ContentResolver.setIsSyncable(acc, "com.android.email.provider", 1);
        ContentResolver.setSyncAutomatically(acc, "com.android.email.provider", true);
    }

    /**
     * For every provider row whose flags contain bit 0x10 (the bit save sets on new accounts) and
     * whose protocol is HUX_IMAP, this makes sure an AccountManager entry of HUX_ACCOUNT_TYPE
     * exists and then calls SncUtils.notifyNewAccount for it. Rows without the bit or with another
     * protocol are skipped.
     */
    public static void restoreIncompleteAccounts(Context context) {
        Cursor c = null;
        long accId = 0;
        // check the SNC extension bit on all accounts
        c = context.getContentResolver().query(Account.CONTENT_URI,
                Account.ACCOUNT_FLAGS_PROJECTION, null, null, null);
        // An empty result makes moveToFirst false, so the else branch closes the cursor and logs
        // that nothing needs reconciling.
        if (c != null && c.moveToFirst() && c.getCount() > 0) {
            do {
                // Column 0 is read as the id and column 1 as the flags, following the order of
                // ACCOUNT_FLAGS_PROJECTION.
                accId = c.getLong(0);
                int flags = c.getInt(1);
                Log.d(TAG, "Checking account " + accId + ":" + flags);
                // Example: flags 0x11 & 0x10 = 0x10, so the row is checked; flags 0x01 & 0x10 = 0,
                // so it is skipped.
                if ((flags & 0x10) != 0) { // If
                                           // extension
                                           // bit is set
                    Account omapAcc = Account.restoreAccountWithId(context,
                            accId);
                    if (omapAcc != null
                            && Consts.HUX_IMAP.equals((omapAcc
                                    .getProtocol(context)))) { // get the IMAP
                                                               // account
                        android.accounts.Account acc = EmailAccount
                                .getGamsAccount(context,
                                        Consts.HUX_ACCOUNT_TYPE,
                                        omapAcc.mEmailAddress);
                        // A missing entry is re-created from the account's receive HostAuth
                        // password, and the new account is announced only if that HostAuth was
                        // obtained. An existing entry is announced without change.
                        if (acc == null) { // acc not present in the database,
                                           // try to synchronize GB/AM
                                           // accounts
                            HostAuth hInRecv = omapAcc
                                    .getOrCreateHostAuthRecv(context);
                            if (hInRecv != null) {
                                // add entry to GB/AM databases
                                EmailAccount.addToAccountsDb(context,
                                        omapAcc.mEmailAddress,
                                        hInRecv.mPassword, omapAcc.mId,
                                        Consts.HUX_ACCOUNT_TYPE);

                                SncUtils.notifyNewAccount(context, accId);
                            }
                        } else {
                            SncUtils.notifyNewAccount(context, accId);
                        }
                    }
                }
            } while (c.moveToNext());
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            Log.d(TAG, "Nothing to reconcile");
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as equal to each other, while non-empty
     * strings are compared exactly. For example, equals(null, "  ") is true, equals("a", null) is
     * false, and equals("a", "a ") is false.
     */
    public static boolean equals(String s1, String s2) {
        if (isEmpty(s1)) {
            return isEmpty(s2) ? true : false;
        } else {
            return s1.equals(s2);
        }
    }

    public static boolean isEmpty(String s) {
        return ((s == null) || (s.length() == 0) || (s.trim().length() == 0)) ? true : false;
    }

    public long getAccountId() {
        return mAccountId;
    }

    public String getAccountName() {
        return mDisplayName;
    }

    public String getUserName() {
        return mSenderName;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    /**
     * Because equals treats null and "" alike, replacing null with "" records no change and leaves
     * the cached field null.
     */
    public void setAccountName(String accountName) {
        if (!equals(mDisplayName, accountName)) {
            mDisplayName = accountName;
            mDatabaseChanges.put("displayName", accountName);
        }
    }

    public void setUserName(String userName) {
        if (!equals(mSenderName, userName)) {
            mSenderName = userName;
            mDatabaseChanges.put("senderName", userName);
        }
    }

    public void setEmailAddress(String emailAddress) {
        if (!equals(mEmailAddress, emailAddress)) {
            mEmailAddress = emailAddress;
            mDatabaseChanges.put("emailAddress", emailAddress);
        }
    }

    /**
     * Only ever sets the flag and never clears it. Unlike setDefaultAccount, it does not unset the
     * previous default row when saved.
     */
    public void setAsDefault() {
        if (!mIsDefault) {
            mIsDefault = true;
            mDatabaseChanges.put("isDefault", true);
        }
    }

    /**
     * The ServerInfo is created once and then cached. Later calls return the same object, which
     * keeps the edits made through it until save.
     */
    public ServerInfo getIncomingServer(Context context) {
        if (mIncomingServer == null) {
            mIncomingServer = new ServerInfo(mAccount.getOrCreateHostAuthRecv(context));
        }

        return mIncomingServer;
    }

    /**
     * This setter and the two after it write straight to the Account object and add nothing to
     * mDatabaseChanges. They reach the database through mAccount.save, which save calls only for
     * new accounts; for an existing account, the update sends only mDatabaseChanges.
     */
    public void setSyncInterval(int syncInterval) {
        mAccount.setSyncInterval(syncInterval);
    }

    public void setSyncLookBack(int lookBack) {
        mAccount.setSyncLookback(lookBack);
    }

    public void setFlags(int flags) {
        mAccount.setFlags(flags);
    }

    public ServerInfo getOutgoingServer(Context context) {
        if (mOutgoingServer == null) {
            mOutgoingServer = new ServerInfo(mAccount.getOrCreateHostAuthSend(context));
        }

        return mOutgoingServer;
    }

    /**
     * Returns true only when an existing account had recorded changes and the update touched at
     * least one row. A newly created account returns false even on success, and a failed creation
     * throws IllegalStateException instead.
     */
    public boolean save(Context context, String accountType) {
        ContentResolver resolver = context.getContentResolver();
        boolean result = false;

        // For a HostAuth with no id yet, ServerInfo.save only loads the cached values into the
        // HostAuth object and writes nothing itself. Calling it here puts those values in place
        // before mAccount.save runs.
        getIncomingServer(context).save(resolver);
        getOutgoingServer(context).save(resolver);

        if (isNew()) {
            mAccount.mDisplayName = mDisplayName;
            mAccount.mIsDefault = mIsDefault;
            mAccount.mEmailAddress = mEmailAddress;
            mAccount.mSenderName = mSenderName;
            // OR keeps the existing flag bits and adds 0x10, the bit restoreIncompleteAccounts
            // looks for when reconciling AccountManager entries.
            mAccount.mFlags = mAccount.mFlags | 0x10;
            mAccount.setDeletePolicy(2);
            mAccount.save(context);

            mAccountId = mAccount.mId;

            if (mAccountId <= 0) {
                throw new IllegalStateException("The account cannot be created!");
            }
            // mIncomingServer is not null here because getIncomingServer cached it at the start of
            // this method.
            addToAccountsDb(context, mEmailAddress, mIncomingServer.mPassword,
                    mAccountId, accountType);
        } else {
            if (hasChanged()) {
                int rows = Account.update(context, Account.CONTENT_URI, mAccountId, mDatabaseChanges);
                if (rows != 0) {
                    result = true;
                }
            }
        }
        // Clearing on both paths means a second save with no new edits sends no update and returns
        // false.
        mDatabaseChanges.clear();
        return result;
    }

    private boolean isNew() {
        return mAccountId <= 0;
    }

    public boolean hasChanged() {
        return mDatabaseChanges.size() > 0;
    }

    /**
     * Mirrors one HostAuth record. Its setters, like the outer class's, record only columns whose
     * value actually changed.
     */
    public static final class ServerInfo {
        private String mProtocol;
        private String mAddress;
        private int mPort;
        private String mLogin;
        private String mPassword;
        private int mFlags;
        private int mAuthMethod;

        private ContentValues mHostAuthChanges = new ContentValues();
        private HostAuth mHostAuth = null;

        ServerInfo(HostAuth auth) {
            this.mHostAuth = auth;
            this.mProtocol = auth.mProtocol;
            this.mAddress = auth.mAddress;
            this.mPort = auth.mPort;
            this.mLogin = auth.mLogin;
            this.mPassword = auth.mPassword;
            this.mFlags = auth.mFlags;
            this.mAuthMethod = auth.mAuthMethod;
        }

        boolean isNew() {
            return mHostAuth.mId <= 0;
        }

        boolean hasChanged() {
            return mHostAuthChanges.size() > 0;
        }

        /**
         * For a HostAuth with no id yet, every cached field is pushed into the object and
         * mHostAuthChanges is ignored. For an existing one, only the changed columns are written
         * to its row by id. The returned id is whatever mHostAuth holds, so it stays at or below
         * zero when this call alone has not stored the record.
         */
        public long save(ContentResolver resolver) {
            if (isNew()) {
                mHostAuth.setLogin(mLogin, mPassword);
                mHostAuth.setConnection(mProtocol, mAddress, mPort, mFlags);
                mHostAuth.setAuthenticationMethod(mAuthMethod);
            } else {
                if (hasChanged()) {
                    Uri uri = ContentUris.withAppendedId(HostAuth.CONTENT_URI, mHostAuth.mId);
                    resolver.update(uri, mHostAuthChanges, null, null);
                }
            }
            mHostAuthChanges.clear();
            return mHostAuth.mId;
        }

        public String getProtocol() {
            return mProtocol;
        }

        public String getHost() {
            return mAddress;
        }

        public int getPort() {
            return mPort;
        }

        public String getUserName() {
            return mLogin;
        }

        public String getPassword() {
            return mPassword;
        }

        public int getFlags() {
            return mFlags;
        }

        public int getAuthMethod() {
            return mAuthMethod;
        }

        public void setProtocol(String protocol) {
            if (!EmailAccount.equals(mProtocol, protocol)) {
                mProtocol = protocol;
                mHostAuthChanges.put("protocol", protocol);
            }
        }

        public void setHost(String host) {
            if (!EmailAccount.equals(mAddress, host)) {
                mAddress = host;
                mHostAuthChanges.put("address", mAddress);
            }
        }

        /**
         * Int fields are compared with !=, so unlike the string setters there is no folding of
         * empty values. Setting 0 over 0 records nothing, while any other change is recorded.
         */
        public void setPort(int port) {
            if (mPort != port) {
                mPort = port;
                mHostAuthChanges.put("port", port);
            }
        }

        public void setUserName(String userName) {
            if (!EmailAccount.equals(mLogin, userName)) {
                mLogin = userName;
                mHostAuthChanges.put("login", userName);
            }
        }

        public void setPassword(String password) {
            if (!EmailAccount.equals(mPassword, password)) {
                mPassword = password;
                mHostAuthChanges.put("password", password);
            }
        }

        public void setFlags(int flags) {
            if (mFlags != flags) {
                mFlags = flags;
                mHostAuthChanges.put("flags", flags);
            }
        }

        public void setAuthMethod(int authMethod) {
            if (mAuthMethod != authMethod) {
                mAuthMethod = authMethod;
                mHostAuthChanges.put("authMethod", authMethod);
            }
        }
    }
}
