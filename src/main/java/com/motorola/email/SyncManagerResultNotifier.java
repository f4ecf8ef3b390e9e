/*
 * Turns Controller results into ContentResolver sync requests for the AccountManager account that
 * matches an email account, under the "com.android.email.provider" authority. A failure of
 * exception type 5 requests a sync whose extras set authentication_failed and notification. A
 * successful result requests a plain sync, but only where the caller allows it: never for mailbox
 * list updates, and only at progress 100 for mailbox updates. One shared instance is obtained
 * through getInstance.
 */
package com.motorola.email;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.android.email.Controller;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.utility.EmailLogger;

import java.util.ArrayList;

public class SyncManagerResultNotifier extends Controller.Result {

    private static final String TAG = "Email/SyncManagerResultNotifier";
    private static final String AUTHORITY = "com.android.email.provider";
    
    private final Context mContext;
    /**
     * Created with the first context passed to getInstance; contexts passed later are ignored.
     */
    private static SyncManagerResultNotifier sInstance;
    
    private SyncManagerResultNotifier(Context context) {
        mContext = context;
    }
    
    public static synchronized SyncManagerResultNotifier getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SyncManagerResultNotifier(context);
        }

       return sInstance; 
    }

    @Override
    public void updateMailboxListCallback(MessagingException result, long accountKey, int progress) {
        EmailLogger.debug(TAG,
                "updateMailboxListCallback");
        // Passing false means a successful mailbox list update never requests a sync; only a
        // failure can.
        updateSyncStatus(accountKey, result, false);
    }

    @Override
    public void updateMailboxCallback(MessagingException result,
            long accountId, long mailboxId, int progress,
            int numNewMessages, ArrayList<Long> addedMessages) {
        EmailLogger.debug(TAG,
                "updateMailboxCallback");
        // A successful mailbox update requests a sync only when progress is 100, so error-free
        // callbacks at lower progress do nothing.
        updateSyncStatus(accountId, result, progress == 100);
    }
    
    /**
     * Update sync status for the Account.
     * @param accountKey account Id value.
     * @param authFailedException remote exception cause
     */
    public void updateSyncStatus(final long accountKey,
            final MessagingException authFailedException) {
        // Callers of this overload always get a sync request on success, since updateIfSuccess is
        // true.
        updateSyncStatus(accountKey, authFailedException, true);
    }
    
    private void updateSyncStatus(final long accountKey,
            final MessagingException authFailedException,
            boolean updateIfSuccess) {
        // Nothing happens if the account id is not found or no AccountManager account matches it.
        Account account = Account.restoreAccountWithId(mContext, accountKey);
        if (account != null) {
            android.accounts.Account amAccount = getAmAccount(account);
            if (amAccount != null) {
                if (authFailedException != null) {
                    // Exception types other than 5 are ignored, so only that failure requests a
                    // sync.
                    switch (authFailedException.getExceptionType()) {
                        case 5:
                            Bundle extras = new Bundle();
                            extras.putBoolean("authentication_failed", true);
                            extras.putBoolean("notification", true);
                            
                            EmailLogger.warn(TAG,
                                    "Authentication failed - accId: " + account.mId);
                            ContentResolver.requestSync(amAccount, AUTHORITY, extras);
                            break;
                        default:
                            break;
                    }
                } else if (updateIfSuccess) {
                    EmailLogger.debug(TAG,
                            "Sync completed! - accId: " + account.mId);
                    ContentResolver.requestSync(amAccount, AUTHORITY, new Bundle());
                }
            }           
        }
    }
    
    private android.accounts.Account getAmAccount(Account account) {
        String accountType;
        // EAS accounts are looked up under the "com.android.exchange" type and all others under
        // "com.android.email", so only the matching list is searched.
        if (account.isEasAccount(mContext)) {
            accountType = "com.android.exchange";
        } else {
            accountType = "com.android.email";
        }
        
        if (account != null && account.mEmailAddress != null) {
            final String email = account.getEmailAddress();
            final AccountManager am = AccountManager.get(mContext);
            final android.accounts.Account[] amAccounts = am.getAccountsByType(accountType);
            for (android.accounts.Account amAccount : amAccounts) {
                // The email address must equal the AccountManager account name exactly; the first
                // match is returned, and null means there was none.
                if (email.equals(amAccount.name)) {
                    return amAccount;
                }
            }
        }
        return null;
    }

}
