/*
 * Service that watches device accounts and deletes folders and tags in the vendor tasks provider
 * that belong to accounts no longer on the device. It registers with AccountManager in onCreate
 * and unregisters in onDestroy. Each callback starts its own background thread. That thread
 * collects the current accounts, reads the distinct accounts of folders with sync_type=2, and
 * deletes folders and tags for each one missing from the device. The binder exposes no methods.
 */
package com.rentebex.eas.engine.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.VendorEasTasks;
import android.text.TextUtils;

import com.rentebex.eas.Utils;

import java.util.HashSet;

public class VendorEasTasksAccountsServices extends Service implements OnAccountsUpdateListener {
    /**
     * Created on the thread that constructs the service, so account callbacks are posted to that
     * thread's looper.
     */
    private Handler mHandler = new Handler();
	public VendorEasTasksAccountsServices() {
	}
    public class LocalBinder extends Binder {
        
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Passing true makes AccountManager call onAccountsUpdated at once with the current
        // accounts, so stale data is also cleared at service start.
        AccountManager.get(getApplication()).addOnAccountsUpdatedListener(this, mHandler, true);        
    }
    
    @Override
    public void onDestroy() {
        AccountManager.get(getApplication()).removeOnAccountsUpdatedListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onAccountsUpdated(final Account[] accounts) {
        // Provider queries and deletes run off the callback thread; each update starts a separate
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                //Delete Task data from VendorEASTasks
                HashSet<Account> accountSet = new HashSet<Account>();
                for (Account account: accounts) {
                    // The set holds one entry per name and type pair, and contains() below matches
                    // Account by those two fields.
                    accountSet.add(new Account(account.name, account.type));
                }
                ContentResolver cr = getContentResolver();
                Cursor c = null;
                try {
                    // When this check fails nothing is deleted; the finally block still runs with
                    // c null.
                    if (!Utils.existMotorolaTaskApp(VendorEasTasksAccountsServices.this)) {
                        return;
                    }
                    // DISTINCT applies to the whole projected row, so each name and type pair is
                    // returned once.
                    c = cr.query(
                            VendorEasTasks.Folders.CONTENT_URI,
                            new String[] { "DISTINCT account_name", "account_type" },
                            "sync_type=2", null, null);
                    if (c != null && c.moveToFirst()) {
                        do {
                            String accountName = c.getString(c.getColumnIndex("account_name"));
                            String accountType = c.getString(c.getColumnIndex("account_type"));
                            
                            // Rows with an empty name or type are skipped and their data is never
                            // deleted here.
                            if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(accountType)) {
                                final Account currAccount = new Account(accountName, accountType);
                                
                                // Example: the device has a@x while the cursor yields a@x and b@x,
                                // so only the folders and tags of b@x are deleted.
                                if (!accountSet.contains(currAccount)) {
                                    cr.delete(VendorEasTasks.Folders.CONTENT_URI,
                                            "account_name=? AND account_type=?",
                                            new String[] {currAccount.name, currAccount.type});
                                    cr.delete(VendorEasTasks.Tags.CONTENT_URI,
                                            "account_name=? AND account_type=?",
                                            new String[] {currAccount.name, currAccount.type});
                                }
                            }
                        } while (c.moveToNext());
                    }
                } catch (Exception e) {
                    // Any exception ends the loop; accounts not yet checked wait for the next
                    // update.
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including the early return and exceptions.
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }).start();
    } 
}
