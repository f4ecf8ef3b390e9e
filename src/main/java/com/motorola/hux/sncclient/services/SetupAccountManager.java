/*
 * Builds, refreshes and deletes an email account record for a user, using the server settings and
 * token kept in SncAccountPrefs. updateAccount fills both outgoing and incoming server entries
 * with the same user name (the phone MDN), token and flags, then saves under the
 * "com.verizon.hux.email" type and returns the stored id. removeAccount and updateAccountToken act
 * only on an id already known, and -1 is the shared marker for "no setup account".
 */
package com.motorola.hux.sncclient.services;

import android.content.Context;
import android.util.Log;

import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncUtils;

/**
 * This class is responsible for Token updation in the email Setup DB on every
 * token refresh. It also take care of adding and removal of hux account from
 * email SetUp DB.
 */
public class SetupAccountManager {

    private static final String TAG = "SetupAccountManager";

    private static final boolean DEBUG = true;

    private static final String HUX_PROVIDER_PREFIX = "hux_";

    private Context mContext;

    public SetupAccountManager(Context context) {
        mContext = context;
    }

    /**
     * @return the id of the saved account
     */
    public long updateAccount(UserEndpoint user, long setupAccountId) {
        long accountId;
        EmailAccount emailAccount = null;
        EmailAccount.ServerInfo serverInfo;
        // With no known id, any account already stored under this type for the same address is
        // removed before a fresh one is created, so a second entry for that address is not left
        // behind.
        if (setupAccountId == -1L) {
            
            //add new account 
            emailAccount = EmailAccount.getAccount(mContext, "com.verizon.hux.email", user.mEmailAddress);
            if (emailAccount != null) {
                
                //remove stale account 
                emailAccount.remove(mContext);
            }
            
            // create a new account
            emailAccount = EmailAccount.newAccount();
        } else {
            //update existing account
            emailAccount = EmailAccount.getAccount(mContext, setupAccountId);
            // A given id that no longer resolves falls back to a new account rather than failing,
            // so the returned id may differ from setupAccountId.
            if (emailAccount == null) {
                emailAccount = EmailAccount.newAccount();
            }
        }
        
        // The MDN becomes the login name for both servers and the token their password, so both
        // must be in place before this call.
        String mdn = SncUtils.getPhoneMdn(mContext);
        
        String token = SncAccountPrefs.getToken(mContext);
        String smtpServer = SncAccountPrefs.getSmtpServer(mContext);
        int smtpPort = SncAccountPrefs.getSmtpPort(mContext);
        String imapServer = SncAccountPrefs.getImapServer(mContext);
        int imapPort = SncAccountPrefs.getImapPort(mContext);
        // Only the exact string "true" turns SSL on; any other value, such as "TRUE", leaves it
        // off.
        boolean useSsl =SncAccountPrefs.getUseSsl(mContext).equals("true") ? true : false;
       
        //Prepare Mail server info
        int mailServerFlags = 8 | 4;
        int authMethod = 1;
        
        // Update Outgoing Server info
        serverInfo = emailAccount.getOutgoingServer(mContext);
        serverInfo.setHost(smtpServer);
        serverInfo.setPort(smtpPort);
        serverInfo.setUserName(mdn);
        serverInfo.setPassword(token);
        serverInfo.setProtocol(HUX_PROVIDER_PREFIX+"smtp");
        // The SSL choice sets the low bit on top of 8 | 4, so the flags come out as 13 with SSL
        // and 12 without.
        serverInfo.setFlags(mailServerFlags | (useSsl ? 1:0));
        serverInfo.setAuthMethod(authMethod);

        // Update Incoming Server info
        serverInfo = emailAccount.getIncomingServer(mContext);
        serverInfo.setHost(imapServer);
        serverInfo.setPort(imapPort);
        serverInfo.setUserName(mdn);
        serverInfo.setPassword(token);
        serverInfo.setProtocol(HUX_PROVIDER_PREFIX+"imap");
        serverInfo.setFlags(mailServerFlags | (useSsl ? 1:0));
        serverInfo.setAuthMethod(authMethod);

        emailAccount.setEmailAddress(user.mEmailAddress);
        // A null or empty display name falls back to the email address, and so does a null or
        // empty account name below.
        if(user.mDisplayName!=null && !user.mDisplayName.isEmpty()){
            emailAccount.setUserName(user.mDisplayName);
        }else{
            emailAccount.setUserName(user.mEmailAddress);
        }
        if(user.mAccountName!=null && !user.mAccountName.isEmpty()){
            emailAccount.setAccountName(user.mAccountName);
        }else{
            emailAccount.setAccountName(user.mEmailAddress);
        }

        emailAccount.save(mContext, "com.verizon.hux.email");
        // The id is read only after save, and it is what callers pass back as setupAccountId
        // later.
        accountId = emailAccount.getAccountId();
        
        if (DEBUG) {
            Log.i(TAG, "Account added in SetUp DB, accountId = " + accountId);
        }

        return accountId;
    }

    public void removeAccount(long setupAccountId) {
        // An id of -1, or one with no stored account, makes this a silent no-op.
        if (setupAccountId != -1L) {
            EmailAccount emailAccount = EmailAccount.getAccount(mContext, setupAccountId);
            if (emailAccount != null) {
                emailAccount.removeFromAccountsDb(mContext, emailAccount.getEmailAddress());
                if (DEBUG) {
                Log.i(TAG, "Account removed in SetUp DB, accountId = " + setupAccountId);
                }
            }
        }
    }

    /**
     * Only the two passwords are rewritten; host, port, protocol and flags keep their saved
     * values.
     */
    public void updateAccountToken(long setupAccountId) {
        if (setupAccountId != -1L) {
            EmailAccount emailAccount = EmailAccount.getAccount(mContext, setupAccountId);
            EmailAccount.ServerInfo serverInfo;
            if (emailAccount != null ) {

                String token = SncAccountPrefs.getToken(mContext);
                // Update Outgoing Server info
                serverInfo = emailAccount.getOutgoingServer(mContext);
                serverInfo.setPassword(token);
                
                // Update Incoming Server info
                serverInfo = emailAccount.getIncomingServer(mContext);
                serverInfo.setPassword(token);
                emailAccount.save(mContext, "com.verizon.hux.email");
            }
        }
    }
}
