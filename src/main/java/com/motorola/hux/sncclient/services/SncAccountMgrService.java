/*
 * Applies account-management intents to the local endpoint tables and to the email setup accounts.
 * Each intent carries an action string and a parcelled list of responses. onHandleIntent sorts
 * that list into provider (master endpoint) and account (user endpoint) lists, then dispatches to
 * routines that reconcile, add, modify, delete or restore rows through mAdapter and setup accounts
 * through SetupAccountManager. Provider changes also write default icon files to internal storage
 * and restart IconDownloaderService with the new list. A partial wake lock is held while each
 * intent is handled, and profile responses drive a separate path that syncs Exchange account
 * details between device and server through TransactionService.
 */
package com.motorola.hux.sncclient.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.motorola.emailcommon.provider.Account;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.db.SnCDBAdapter;
import com.motorola.hux.sncclient.protocol.EndpointServices;
import com.motorola.hux.sncclient.protocol.ExchangeInfo;
import com.motorola.hux.sncclient.protocol.ExchangeInfoSet;
import com.motorola.hux.sncclient.protocol.MasterEndpoint;
import com.motorola.hux.sncclient.protocol.MasterEndpointSet;
import com.motorola.hux.sncclient.protocol.ProfileData;
import com.motorola.hux.sncclient.protocol.SncResponse;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.protocol.UserEndpointSet;
import com.motorola.hux.sncclient.provider.SncProvider;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncUtils;
import com.motorola.huxemail.services.SncAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * mShowNotification and mAccountsToBeRemoved are instance fields set while one intent is handled
 * and read later in the same pass, by updateAccounts and broadcastSuccess.
 */
public class SncAccountMgrService extends SncBasicIntentService {

    /**
     * Set to this service in onCreate; RestoreTask keeps its own separate context field.
     */
    private Context mContext;
    /**
     * Created without reference counting, so a single release undoes any number of acquire calls.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Built once in onCreate; every create, update, token refresh and removal of a setup account
     * goes through it.
     */
    private SetupAccountManager mSetupAccountManager;
    /**
     * Setup account ids of accounts dropped by updateAccounts when updateSetupDB is true.
     * broadcastSuccess attaches them as "accountIds" and then resets the field to null.
     */
    private long mAccountsToBeRemoved[];
    /**
     * Copied from the "accmgr_notifications" extra on every intent, defaulting to false, and
     * checked by updateAccounts before posting add or delete notifications.
     */
    private boolean mShowNotification = false;

    /**
     * Maps a provider name to three drawable ids in the fixed order small, medium, large.
     * createDefaultProviderIcons reads indexes 0, 1 and 2, so each list must keep exactly three
     * entries in this order. Names missing from the map fall back to the generic launcher icons.
     */
    private final static HashMap<String, ArrayList<Integer>> defaultIconMap = new HashMap<String,ArrayList<Integer>>() {
    {
        put("AOL", new ArrayList<Integer>() {
                {
                    add(R.drawable.default_provider_icon_smallaol);
                    add(R.drawable.default_provider_icon_mediumaol);
                    add(R.drawable.default_provider_icon_largeaol);
                }
            });
        put("Yahoo", new ArrayList<Integer>() {
                {
                    add(R.drawable.default_provider_icon_smallyahoo);
                    add(R.drawable.default_provider_icon_mediumyahoo);
                    add(R.drawable.default_provider_icon_largeyahoo);
                }
            });
        put("MSN", new ArrayList<Integer>() {
                {
                    add(R.drawable.default_provider_icon_smallmsn);
                    add(R.drawable.default_provider_icon_mediummsn);
                    add(R.drawable.default_provider_icon_largemsn);
                }
            });
        put("Google", new ArrayList<Integer>() {
                {
                    add(R.drawable.default_provider_icon_smallgoogle);
                    add(R.drawable.default_provider_icon_mediumgoogle);
                    add(R.drawable.default_provider_icon_largegoogle);
                }
            });
    }};


    public SncAccountMgrService() {
        super("SncAccountMgrService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance; onHandleIntent then acquires and releases the same
        // lock for each intent.
        createWakeLock();
        mContext = this;
        mSetupAccountManager = new SetupAccountManager(mContext);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the lock if an intent left it held when the service stops.
        releaseWakeLock();
    }

    @Override
    protected void finalize() throws Throwable {
        releaseWakeLock();
        super.finalize();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        ArrayList<MasterEndpoint> masterEndPointList = null;
        ArrayList<UserEndpoint> userEndPointList = null;
        String userEndpointID = null;

        // A null intent takes no wake lock and does nothing.
        if (intent != null) {
            // Held across all database, file and broadcast work below and released at the end of
            // this block. Because the lock is not reference counted, that one release is enough.
            acquireWakeLock();

            String action = intent.getAction();

            if (action != null) {
                Log.i("SncAccountMgrService", "Received action : " + action);
                // When this extra is missing, no success broadcast is sent for the intent.
                SncActions snc_action = (SncActions)intent.getSerializableExtra("snc_action");
                mShowNotification = intent.getBooleanExtra("accmgr_notifications",false);
                // Only the last MasterEndpointSet and the last UserEndpointSet in the list are
                // kept; other response types are ignored here. The full list is still handed to
                // handleGetProfie for GET_PROFILE.
                ArrayList<? extends SncResponse> reponse =  intent.getParcelableArrayListExtra("snc_response");
                if(reponse != null && !reponse.isEmpty()){
                    for (SncResponse msr : reponse) {
                        if (msr instanceof MasterEndpointSet) {
                            masterEndPointList = ((MasterEndpointSet) msr).mMasterEndPoints;
                        }  else if (msr instanceof UserEndpointSet) {
                            userEndPointList = ((UserEndpointSet) msr).mUserEndPoints;
                        }
                    }
                }
                // The combined action reconciles accounts with updateSetupDB false, so setup
                // accounts are not created or modified. UPDATE_ACCOUNTS passes true and mirrors
                // the changes into them.
                if (action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS_ACCOUNTS")) {
                    updateProviders(masterEndPointList);
                    updateAccounts(userEndPointList, false);
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS")) {
                    updateProviders(masterEndPointList);
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_ACCOUNTS")) {
                    updateAccounts(userEndPointList, true);
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.ADD_ACCOUNT")) {
                    // For add and modify, userEndpointID ends as the id of the last endpoint in
                    // the list, and that id is the one reported in the success broadcast.
                    if(userEndPointList != null && !userEndPointList.isEmpty()){
                        for (UserEndpoint ue : userEndPointList) {
                            addAccount(ue);
                            addAccountInSetupDb(ue);
                            userEndpointID = ue.mUserEndpointId;
                        }
                    }
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.MODIFY_ACCOUNT")) {
                    if(userEndPointList != null && !userEndPointList.isEmpty()){
                        for (UserEndpoint ue : userEndPointList) {
                            modifyAccount(ue);
                            modifyAccountInSetupDb(ue);
                            userEndpointID = ue.mUserEndpointId;
                        }
                    }
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.DELETE_ALL_PROVIDERS")) {
                    // Stops any running icon download before the provider rows, and with them all
                    // accounts, are removed.
                    Intent iconDownloader = new Intent(mContext,IconDownloaderService.class);
                    mContext.stopService(iconDownloader);
                    deleteAllProviders();
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.DELETE_ALL_ACCOUNTS")) {
                    deleteAllAcounts();
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_SETUP_ACCOUNTS")) {
                    updateAccountsToSetupDB();
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_TOKEN")) {
                    updateTokenInSetupDB();
                } else if (action.equals("com.motorola.hux.RESTORE")) {
                    doRestoreIncompleteAccounts();
                } else if (action.equals("com.motorola.hux.UPGRADE_ICONS")) {
                    // Rewrites every icon file from the drawables, based on the providers already
                    // stored.
                    handleUpgradeForIcons(mContext, mAdapter);
                } else if (action.equals("com.motorola.hux.sncclient.accmgr.GET_PROFILE")) {
                    handleGetProfie(reponse);
                } else {
                    Log.i("SncAccountMgrService", "Received invalid action, do nothing");
                }

                // broadcastSuccess itself skips GET_PROFILE, whose handler sends its own
                // broadcast.
                if(snc_action != null){
                    broadcastSuccess(snc_action, userEndpointID);
                }

                // Runs after the success broadcast. The downloader is stopped and restarted so it
                // works on this new provider list. The list is null when the response held no
                // MasterEndpointSet.
                if(action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS_ACCOUNTS") ||
                        action.equals("com.motorola.hux.sncclient.accmgr.UPDATE_PROVIDERS")) {
                    //Download the logos for providers
                    Intent iconDownloader = new Intent(mContext,IconDownloaderService.class);
                    mContext.stopService(iconDownloader);
                    iconDownloader.putParcelableArrayListExtra("providers_list", masterEndPointList);
                    mContext.startService(iconDownloader);
                }
            }
            // Released in the same pass, so the lock covers only the handling of this intent.
            releaseWakeLock();
        }
    }

    /**
     * The restore runs on an AsyncTask background thread, so this returns at once and the wake
     * lock is released without waiting for it.
     */
    private void doRestoreIncompleteAccounts() {
        RestoreTask restoreTask = new RestoreTask();
        restoreTask.setContext(this);
        restoreTask.execute();
    }

    /**
     * Deletes every file in the app's internal files directory, not only icons. It then rewrites
     * default icons for each stored provider and the generic icons with the fixed numeric prefix.
     */
    private void handleUpgradeForIcons(Context context, SnCDBAdapter adapter) {
        //delete all existing icons
        String fileList[] = context.fileList();
        if (fileList != null && fileList.length > 0) {
            for (String file : fileList) {
                context.deleteFile(file);
            }
        }

        // A null or empty cursor skips the loop; the cursor is closed only when it is not null.
        Cursor allMasterEndpoints = adapter.getAllMasterEndpoints();
        if (allMasterEndpoints != null && allMasterEndpoints.moveToFirst()) {
            do {
                MasterEndpoint endpoint = new MasterEndpoint(allMasterEndpoints);
                createDefaultProviderIcons(endpoint.mProvider, endpoint.mProviderId);
            } while (allMasterEndpoints.moveToNext());
        }

        if (allMasterEndpoints != null) {
            allMasterEndpoints.close();
        }
        createDefaultIcons();
    }

    /**
     * Reconciles the provider table with the server list by provider id. For example, stored {A,
     * B} and list {B, C} modify B, add C with setup id 0 plus its default icons, and delete A. A
     * null or empty list instead deletes all providers, and deleteAllProviders also deletes all
     * accounts.
     */
    private void updateProviders(ArrayList<MasterEndpoint> masterEndPointList) {

        if (masterEndPointList != null && !masterEndPointList.isEmpty()) {
            Cursor providerList = mAdapter.getAllMasterEndpoints();
            // Holds the stored ids; each id matched by the list is removed, so the ids left
            // afterwards are exactly the providers to delete.
            ArrayList<String> cachedProviderList = new ArrayList<String>();

            while (providerList.moveToNext()) {
                cachedProviderList.add(providerList.getString(providerList
                        .getColumnIndex("provider_id")));
            }
            providerList.close();

            for (MasterEndpoint mE : masterEndPointList) {
                if (cachedProviderList.contains(mE.mProviderId)) {
                    modifyProvider(mE);
                    cachedProviderList.remove(mE.mProviderId);
                } else {
                    addProvider(mE, 0);
                    createDefaultProviderIcons(mE.mProvider, mE.mProviderId);
                }
            }
            if (cachedProviderList.size() != 0) {
                for (String pid : cachedProviderList) {
                    deleteProvider(pid);
                }
            }
        } else {
            deleteAllProviders();
        }

        // Runs in both branches, so the generic icon files exist even after every provider is
        // deleted.
        createDefaultIcons();

    }

    /**
     * Writes "<id>_small.png", "<id>_medium.png" and "<id>_large.png" into internal storage,
     * replacing any existing files. For example, provider id "12" gives "12_small.png",
     * "12_medium.png" and "12_large.png".
     */
    private void createDefaultProviderIcons(String provider,
            String setupProviderId) {
        /* Copy default icon into the app internal memory */
        ArrayList<Integer> imageList = defaultIconMap.get(provider);
        int smallImage;
        int mediumImage;
        int largeImage;

        if (imageList != null) {
            smallImage = imageList.get(0);
            mediumImage = imageList.get(1);
            largeImage = imageList.get(2);
        } else {
            smallImage = R.drawable.launcher_icon_provider_small;
            mediumImage = R.drawable.launcher_icon_provider_medium;
            largeImage = R.drawable.launcher_icon_provider_large;
        }

        copyDefaultIcon(smallImage, setupProviderId + "_small.png");
        copyDefaultIcon(mediumImage, setupProviderId + "_medium.png");
        copyDefaultIcon(largeImage, setupProviderId + "_large.png");

    }

    /**
     * Unlike the per-provider icons, each of the three files is copied only when it does not yet
     * exist, so icons already on disk under the fixed numeric prefix are kept.
     */
    private void createDefaultIcons() {

        File smallHuxIcon = new File(mContext.getFilesDir(),
                Integer.toString(2130706433) + "_small.png");

        if (!smallHuxIcon.exists()) {
            copyDefaultIcon(R.drawable.launcher_icon_provider_small,
                    Integer.toString(2130706433) + "_small.png");
        }

        File mediumHuxIcon = new File(mContext.getFilesDir(),
                Integer.toString(2130706433) + "_medium.png");

        if (!mediumHuxIcon.exists()) {
            copyDefaultIcon(R.drawable.launcher_icon_provider_medium,
                    Integer.toString(2130706433) + "_medium.png");
        }

        File largeHuxIcon = new File(mContext.getFilesDir(),
                Integer.toString(2130706433) + "_large.png");

        if (!largeHuxIcon.exists()) {
            copyDefaultIcon(R.drawable.launcher_icon_provider_large,
                    Integer.toString(2130706433) + "_large.png");
        }

    }

    /**
     * Copies a raw resource into a private internal file, replacing its contents. If the file
     * cannot be opened, the failure is logged and only the input stream is closed. Every error is
     * logged rather than thrown.
     */
    private void copyDefaultIcon(int resource, String fileName) {
        InputStream defaultHuxIcon = mContext.getResources()
                .openRawResource(resource);

        FileOutputStream fos = null;
        try {
            fos = openFileOutput(fileName, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e("SncAccountMgrService", "FileNotFoundException while opening the file "
                    + fileName, e);
        }

        try {
            byte[] buffer;

            if (fos != null) {
                // The buffer is sized from available() and filled by a single read before one
                // write.
                buffer = new byte[defaultHuxIcon.available()];
                defaultHuxIcon.read(buffer);
                fos.write(buffer);
            }
        } catch (IOException e) {
            Log.e("SncAccountMgrService", "IOException while writing to file " + fileName, e);
        } finally {
            // Each stream is closed in its own try, so a failure closing the output still lets the
            // resource stream close.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e("SncAccountMgrService", "IOException while closing fos" + fileName, e);
            }
            try {
                defaultHuxIcon.close();
            } catch (IOException e) {
                Log.e("SncAccountMgrService", "IOException while closing icon resource " + fileName, e);
            }
        }

    }

    /**
     * updateProviders passes 0 as setupId for every newly added provider.
     */
    private void addProvider(MasterEndpoint masterEndpoint, long setupId) {
        mAdapter.addMasterEndpoint(masterEndpoint, setupId);
    }

    private void modifyProvider(MasterEndpoint masterEndpoint) {
        mAdapter.modifyMasterEndpoint(masterEndpoint);
    }

    private void deleteProvider(String providerId) {
        mAdapter.removeMasterEndpoint(providerId);
    }

    /**
     * Accounts go first, including removal of their setup accounts, and the provider rows are
     * removed after them.
     */
    private void deleteAllProviders() {
        deleteAllAcounts();
        mAdapter.removeAllMasterEndpoints();
    }

    /**
     * Reconciles stored accounts by account id, the same way providers are reconciled. A null list
     * does nothing, while an empty list deletes every stored account. With updateSetupDB true,
     * each add and modify is mirrored into setup accounts. Every deleted account has its setup
     * account removed whatever the flag. Notifications follow mShowNotification.
     */
    private void updateAccounts(ArrayList<UserEndpoint> userEndPointList,
            boolean updateSetupDB) {

        if (userEndPointList != null) {
            Cursor accountList = mAdapter.getAllUserEndpoints();
            ArrayList<String> cachedAccountsList = new ArrayList<String>();

            while (accountList.moveToNext()) {
                cachedAccountsList.add(accountList.getString(accountList
                        .getColumnIndex("account_id")));
            }
            accountList.close();

            for (UserEndpoint ue : userEndPointList) {
                if (cachedAccountsList.contains(ue.mUserEndpointId)) {
                    modifyAccount(ue);
                    if(updateSetupDB) {
                        modifyAccountInSetupDb(ue);
                    }
                    // Removing the matched id leaves only the stored accounts the server no longer
                    // lists.
                    cachedAccountsList.remove(ue.mUserEndpointId);
                } else {
                    addAccount(ue);
                    if(updateSetupDB) {
                        addAccountInSetupDb(ue);
                    }
                    if(mShowNotification){
                        showNotification(ue.mEmailAddress,
                        getResources().getString(R.string.Account_create), ue.mProviderId);
                    }
                }
            }

            if (cachedAccountsList.size() != 0) {
                int counter = 0;

                // Sized to the number of leftover accounts and filled in loop order; when
                // updateSetupDB is false, the field is left as it was.
                if (updateSetupDB)
                    mAccountsToBeRemoved = new long[cachedAccountsList.size()];

                for (String pid : cachedAccountsList) {

                    if (updateSetupDB) {
                        // Read here, before deleteAccountInSetupDb and deleteAccount act on this
                        // account id below.
                        long setupAccountId = mAdapter.getSetupAccountId(pid);
                        mAccountsToBeRemoved[counter++] = setupAccountId;
                    }

                    // Email and provider are read before the row is deleted so the notification
                    // can use them. If no row is found, both stay empty and no notification is
                    // shown.
                    accountList = mAdapter.getUserEndpointDetails(pid);
                    String accountID = "";
                    String providerID = "";
                    if (accountList.moveToFirst()) {
                        accountID = accountList.getString(accountList
                                .getColumnIndex("email_address"));
                        providerID = accountList.getString(accountList
                                .getColumnIndex("provider_id"));
                    }

                    // The setup account goes first because deleteAccountInSetupDb finds its id
                    // through the local row, which deleteAccount removes.
                    deleteAccountInSetupDb(pid);
                    deleteAccount(pid);

                    if(mShowNotification && !accountID.isEmpty()){
                        showNotification(accountID, getResources().getString(R.string.Account_delete), providerID);
                    }
                    accountList.close();
                }

            }
        }
    }

    /**
     * When no accounts are stored before this insert, or the cursor is null, the upgrade status is
     * set to UPGRADE_COMPLETED unless it is UPGRADE_STARTED. The check must run before
     * addUserEndpoint, or the table would never look empty.
     */
    private void addAccount(UserEndpoint userEndPoint) {
        Cursor accountList = mAdapter.getAllUserEndpoints();
        if (accountList == null || accountList.getCount() == 0) {
            SncAccountPrefs.SncUpgradeStatus status = SncAccountPrefs
                    .getUpgradeStatus(mContext);
            if (status != SncAccountPrefs.SncUpgradeStatus.UPGRADE_STARTED) {
                SncAccountPrefs.setUpgradeStatus(this,
                        SncAccountPrefs.SncUpgradeStatus.UPGRADE_COMPLETED);
            }
        }

        if (accountList != null) {
            accountList.close();
        }

        mAdapter.addUserEndpoint(userEndPoint);
    }

    private void deleteAccount(String userEndPoint) {
        mAdapter.removeUserEndpoint(userEndPoint);
    }

    private void modifyAccount(UserEndpoint userEndPoint) {
        mAdapter.modifyUserEndpoint(userEndPoint);
    }

    private void deleteAllAcounts() {
        deleteAllAccountInSetupDb();
        mAdapter.removeAllUserEndpoints();
    }

    /**
     * Fills a missing provider name and display name on the passed endpoint from the stored
     * provider row. It then creates or updates the setup account under any recorded setup id,
     * stores the returned id back in the local row, and asks SncAdapter to add the account by that
     * id.
     */
    private void addAccountInSetupDb(UserEndpoint userEndPoint) {

        if(userEndPoint.mProvider == null){
            Cursor providerDetails = mAdapter.getMasterEndpointDetails(userEndPoint.mProviderId);
            if(providerDetails.moveToNext()){
                userEndPoint.mProvider = providerDetails.getString(providerDetails.getColumnIndex("provider"));
                userEndPoint.mProviderDisplayName = providerDetails.getString(providerDetails.getColumnIndex("provider_display_name"));
            }
            providerDetails.close();
        }

        // True only when no email accounts exist before this one; the ENABLE_SERVICES broadcast is
        // then sent before the add request.
        boolean enableSrvc = false;
        final Account[] accounts = Account.restoreAccounts(this);
        if (accounts == null || accounts.length == 0) {
            enableSrvc = true;
        }

        long setupAccountID = mAdapter
                .getSetupAccountId(userEndPoint.mUserEndpointId);
        // Receives the recorded setup id and returns the id to store, which the next call writes
        // back into the local row.
        setupAccountID = mSetupAccountManager.updateAccount(userEndPoint,
                setupAccountID);

        mAdapter.updateSetupAccountId(setupAccountID,
                userEndPoint.mUserEndpointId);

        Log.i("SncAccountMgrService", "Send add account intent to Email engine for account: " + setupAccountID);

        if(enableSrvc) {
            Intent enableService = new Intent("com.android.email.service.ENABLE_SERVICES");
            sendBroadcast(enableService);
        }

        Intent intent = new Intent("com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT");
        intent.putExtra("accountId", setupAccountID);
        SncAdapter.processRequest(this, intent);


    }

    /**
     * Follows the same steps as addAccountInSetupDb, but with no service-enable broadcast and no
     * add-account request to SncAdapter.
     */
    private void modifyAccountInSetupDb(UserEndpoint userEndPoint) {

        if(userEndPoint.mProvider == null){
            Cursor providerDetails = mAdapter.getMasterEndpointDetails(userEndPoint.mProviderId);
            if(providerDetails.moveToNext()){
                userEndPoint.mProvider = providerDetails.getString(providerDetails.getColumnIndex("provider"));
                userEndPoint.mProviderDisplayName = providerDetails.getString(providerDetails.getColumnIndex("provider_display_name"));
            }
            providerDetails.close();
        }

        long setupAccountID = mAdapter
                .getSetupAccountId(userEndPoint.mUserEndpointId);
        setupAccountID = mSetupAccountManager.updateAccount(userEndPoint,
                setupAccountID);

        mAdapter.updateSetupAccountId(setupAccountID,
                userEndPoint.mUserEndpointId);
    }

    /**
     * -1 means no setup account is recorded for this account, so nothing is removed.
     */
    private void deleteAccountInSetupDb(String accountID) {

        long setupAccountID = mAdapter.getSetupAccountId(accountID);

        if (setupAccountID != -1) {
            mSetupAccountManager.removeAccount(setupAccountID);
        }
    }

    /**
     * Passes every stored account's setupdb_account_id to removeAccount. The local rows are
     * removed afterwards by the caller.
     */
    private void deleteAllAccountInSetupDb() {

        Cursor accountList = mAdapter.getAllUserEndpoints();

        while (accountList.moveToNext()) {
            long setupAccountId = accountList.getLong(accountList
                    .getColumnIndex("setupdb_account_id"));
            mSetupAccountManager.removeAccount(setupAccountId);
        }

        accountList.close();
    }

   /**
    * Rebuilds a UserEndpoint from each stored row, joined with its provider row and its active
    * services. It pushes each to the setup accounts, stores the returned id, and sends an
    * add-account request per account. A single sync request follows when any rows exist.
    */
   private void updateAccountsToSetupDB() {
        Cursor accountList = mAdapter.getAllUserEndpoints();
        long accountId = -1;
        boolean enableSrvc = false;
        long setupAccountID = -1;

        // Checked once before the loop: when no email accounts exist yet, ENABLE_SERVICES is
        // broadcast after the first account's add request.
        final Account[] accounts = Account.restoreAccounts(this);
        if (accounts == null || accounts.length == 0) {
            enableSrvc = true;
        }

        while (accountList.moveToNext()) {
            UserEndpoint userEndPoint = new UserEndpoint();
            userEndPoint.mUserEndpointId = accountList.getString(accountList
                        .getColumnIndex("account_id"));
            userEndPoint.mEmailAddress = accountList.getString(accountList.getColumnIndex("email_address"));
            userEndPoint.mDisplayName = accountList.getString(accountList.getColumnIndex("user_nickname"));
            userEndPoint.mAccountName = accountList.getString(accountList.getColumnIndex("account_name"));
            // If the provider row is missing, the provider fields of this endpoint stay unset.
            Cursor getProviderDetails = mAdapter.getMasterEndpointDetails(accountList.getString(accountList.getColumnIndex("provider_id")));
            if(getProviderDetails.moveToFirst()){
                userEndPoint.mProviderId = getProviderDetails.getString(getProviderDetails.getColumnIndex("provider_id"));
                userEndPoint.mProvider = getProviderDetails.getString(getProviderDetails.getColumnIndex("provider"));
                userEndPoint.mProviderDisplayName = getProviderDetails.getString(getProviderDetails.getColumnIndex("provider_display_name"));
            }
            getProviderDetails.close();
            // Only services returned by getActiveServices are copied into the endpoint's service
            // list.
            Cursor endPointServices = mAdapter.getActiveServices(accountList.getString(accountList.getColumnIndex("account_id")));
            while(endPointServices.moveToNext()){
                EndpointServices smsr = new EndpointServices();
                smsr.mServiceId = endPointServices.getString(endPointServices.getColumnIndex("service_id"));
                smsr.mServiceName = endPointServices.getString(endPointServices.getColumnIndex("service_name"));
                userEndPoint.mServiceInfo.add(smsr);
            }
            endPointServices.close();
            accountId = accountList.getLong(accountList
                    .getColumnIndex("setupdb_account_id"));

            setupAccountID = mSetupAccountManager.updateAccount(userEndPoint, accountId);
            mAdapter.updateSetupAccountId(setupAccountID, accountList.getString(accountList
                    .getColumnIndex("account_id")));

            Intent intent = new Intent("com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT");
            intent.putExtra("accountId", setupAccountID);
            SncAdapter.processRequest(mContext, intent);

            if(enableSrvc) {
                Intent enableService1 = new Intent("com.android.email.service.ENABLE_SERVICES");
                sendBroadcast(enableService1);
                // Cleared so the broadcast is sent at most once per call.
                enableSrvc = false;
            }
        } // End of While loop

        accountList.moveToFirst();

        //Start sync process
        if (accountList.getCount() > 0) {
            // Sent once, only when there is at least one row, with setupAccountID holding the id
            // from the last row processed.
            Intent intent1 = new Intent("com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS");
            intent1.putExtra("accountId", setupAccountID);
            SncAdapter.processRequest(mContext, intent1);
        }

        accountList.close();
   }


    /**
     * GET_PROFILE is skipped because handleGetProfie sends its own broadcast. The broadcast needs
     * the SNC_RESPONSE permission to receive, includes removed setup account ids when present, and
     * then clears them.
     */
    private void broadcastSuccess(SncActions action, String userEndpointID) {

        if (action != SncActions.GET_PROFILE) {
            Log.i("SncAccountMgrService", "Broadcast ACTION_SNC_RESPONSE , TRANSACTION_SUCCESS");
            Intent intent = new Intent("com.motorola.hux.sncclient.SNC_RESPONSE");
            intent.putExtra("snc_action", action);
            intent.putExtra("snc_response_status", true);
            if(mAccountsToBeRemoved != null){
                intent.putExtra("accountIds", mAccountsToBeRemoved);
            }
            if(userEndpointID != null){
                intent.putExtra("user_endpoint_id", userEndpointID);
            }

            Log.i("SncAccountMgrService", "EXTRA_SNC_ACTION : " + action.toString() + " EXTRA_STATUS : true " + "EXTRA_USER_ENDPOINT_ID : " + userEndpointID);
            mContext.sendBroadcast(intent, "com.motorola.hux.sncclient.permission.SNC_RESPONSE");
            mAccountsToBeRemoved = null;
        }
    }

    /**
     * Posts an auto-cancelling notification with text "<action> : <email>" under the fixed id 1,
     * so each new one replaces the previous. Its content intent wraps an empty Intent.
     */
    private void showNotification(String emailID, String actionText, String providerId) {

        long setupProviderId = mAdapter.getSetupProviderId(providerId);
        Uri.withAppendedPath(SncProvider.Providers.IMAGE_URI, Long.toString(setupProviderId));

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String notificationText = "";

        Notification notification = new Notification();
        notification.tickerText = actionText;
        notification.when = System.currentTimeMillis();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationText =  actionText + " : " + emailID;
        notification.setLatestEventInfo(mContext, actionText, notificationText, PendingIntent.getActivity(mContext, 0, new Intent(), 0));
        notificationManager.notify(1, notification);

    }

    /**
     * Asks the setup manager to refresh the token for each stored account, keyed by its
     * setupdb_account_id.
     */
    private void updateTokenInSetupDB() {

        Cursor accountList = mAdapter.getAllUserEndpoints();

        while (accountList.moveToNext()) {
            long setupAccountId = accountList.getLong(accountList
                    .getColumnIndex("setupdb_account_id"));

            mSetupAccountManager.updateAccountToken(setupAccountId);
        }

        accountList.close();
    }

    /**
     * Synchronized and guarded by the null check, so only one lock is ever created per instance.
     */
    private synchronized void createWakeLock() {
        if (mWakeLock == null) {
            PowerManager pManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SncAccountMgrService");
            mWakeLock.setReferenceCounted(false);
        }
    }

    private synchronized void acquireWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    /**
     * The isHeld check lets onDestroy call this after onHandleIntent has already released the
     * lock.
     */
    private synchronized void releaseWakeLock() {
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    /**
     * Starts TransactionService with DELETE_PROFILE_V2 and the given value under the
     * "DeleteProfileV2" extra, so one server request is made per call.
     */
    private void DeleteExchangeAccount(String exchngId){
        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra("snc_action",SncActions.DELETE_PROFILE_V2);
        intent.putExtra("DeleteProfileV2",exchngId);
        startService(intent);
    }

    /**
     * Issues one delete request per entry, identified by the entry's order value.
     */
    private void DeleteExchangeOnServer(ExchangeInfoSet exchngSet){
        Iterator<? extends ExchangeInfo> itr = exchngSet.mExchangeInfos.iterator();
        while(itr.hasNext()){
            ExchangeInfo exchngInfo = itr.next();
            if(exchngInfo instanceof ExchangeInfo){
                DeleteExchangeAccount(exchngInfo.order);
            }
        }
    }

    /**
     * Builds a profile from the cursor's next rows, at most three, numbered "0", "1" and "2". Null
     * columns become "", and the phone MDN fills both name fields. The profile is then sent as
     * UPDATE_PROFILE through TransactionService. The cursor is read from its current position and
     * closed by the caller.
     */
    private void UpdateServerWithExchngAccntsOnDevice(Cursor cursor){
        ProfileData data = new ProfileData();
        data.mFirstName = SncUtils.getPhoneMdn(mContext);
        data.mLastName = SncUtils.getPhoneMdn(mContext);
        data.mExchangeInfoSet = new ExchangeInfoSet();

        int i = 0;
        ArrayList<ExchangeInfo> arrayList = new ArrayList<ExchangeInfo>();
        // At most three exchange accounts are shared with the server
        while(cursor.moveToNext() && i < 3) {
            ExchangeInfo exchngInfo = new ExchangeInfo();
            exchngInfo.order = String.valueOf(i);

            exchngInfo.exchangeDomain = cursor
                    .getString(cursor
                            .getColumnIndex("domain"));
            if (exchngInfo.exchangeDomain == null) {
                exchngInfo.exchangeDomain = "";
            }

            exchngInfo.exchangeEmail = cursor
                    .getString(cursor
                            .getColumnIndex("emailAddress"));
            if (exchngInfo.exchangeEmail == null) {
                exchngInfo.exchangeEmail = "";
            }

            exchngInfo.exchangeNickName = cursor
                    .getString(cursor
                            .getColumnIndex("displayName"));
            if (exchngInfo.exchangeNickName == null) {
                exchngInfo.exchangeNickName = "";
            }

            exchngInfo.exchangeServer = cursor
                    .getString(cursor
                            .getColumnIndex("address"));
            if (exchngInfo.exchangeServer == null) {
                exchngInfo.exchangeServer = "";
            }

            exchngInfo.exchangeUser = cursor
                    .getString(cursor
                            .getColumnIndex("login"));
            if (exchngInfo.exchangeUser == null) {
                exchngInfo.exchangeUser = "";
            }

            Log.d("SncAccountMgrService","exchange accunt on device ==> domain " + exchngInfo.exchangeDomain + " email " + exchngInfo.exchangeEmail +
                " displayName " + exchngInfo.exchangeNickName + " serverInfo " + exchngInfo.exchangeServer + " login " + exchngInfo.exchangeUser);
            arrayList.add(exchngInfo);
            i++;
        }// End of while loop

        data.mExchangeInfoSet.mExchangeInfos = arrayList;

        //Update server
        Intent intent = new Intent(mContext, TransactionService.class);
        intent.putExtra("snc_action",SncActions.UPDATE_PROFILE);
        intent.putExtra("snc_request", data);
        mContext.startService(intent);
    }

    /**
     * Handles the case where the device has no Exchange accounts. With server entries present, a
     * pending 401 retry deletes them on the server. A state of DELETE_ALL deletes them and marks
     * RESTORE_DONE. Otherwise they are saved to the local database and the state stays as set by
     * the caller. Without server entries, the state becomes RESTORE_DONE.
     */
    private void RestoreExchangeAccountsOnServer(ExchangeInfoSet exchngAccounts){
        Log.d("SncAccountMgrService","No Exchange a/c on device");
        //Check whether db has exchange details
        if (exchngAccounts != null && !exchngAccounts.mExchangeInfos.isEmpty()) {
             //A 401 retry is pending, remove exchange info on server
            if(SncAccountPrefs.SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(mContext))  {
                DeleteExchangeOnServer(exchngAccounts);
            } else if (SncUtils.GetExchangeAccountState(mContext).equalsIgnoreCase("DELETE_ALL")){
                //Check If "Create New Account" was opted in case of HUX setup
                Log.d("SncAccountMgrService","Create new account opted, remove exchange info on server");
                DeleteExchangeOnServer(exchngAccounts);
                SncUtils.SetExchangeAccountState(mContext, "RESTORE_DONE");
            } else {
                //Restore all db entries
                Log.d("SncAccountMgrService","Adding exchange a/c to db ");
                mAdapter.addExchangeInfoSet(exchngAccounts);
            }
        } else {
           Log.d("SncAccountMgrService","db has no info, GET_PROFILE has no info, do nothing !!");
           SncUtils.SetExchangeAccountState(mContext, "RESTORE_DONE");
        }
    }

    /**
     * Uses the last ProfileData in the response. In state NOT_RESTORED it marks
     * RESTORE_IN_PROGRESS, then either restores from the server when the device has no Exchange
     * accounts or replaces server entries with device ones and marks RESTORE_DONE; it then
     * broadcasts GET_PROFILE success. In any other state it deletes server entries and uploads
     * device accounts, and sends no broadcast.
     */
    private void handleGetProfie(ArrayList<? extends SncResponse> response){
        Log.d("SncAccountMgrService","GET_PROFILE response ==>" + response.get(0).toString());
        String firstName = null;
        String lastName = null;
        ExchangeInfoSet exchngAccounts = null;
        for (SncResponse msr : response) {
            if (msr instanceof ProfileData) {
                firstName = ((ProfileData) msr).mFirstName;
                lastName = ((ProfileData) msr).mLastName;
                exchngAccounts = ((ProfileData) msr).mExchangeInfoSet;
            }
        }
        // May be null; a null or empty cursor counts as no Exchange accounts on the device, and
        // any non-null cursor is closed at the end.
        Cursor cursor = SncUtils.getExchangeAccountIdsCursor(mContext);

        //If called when (re)start/clear, check for accounts to sync
        if(SncUtils.GetExchangeAccountState(mContext).equalsIgnoreCase("NOT_RESTORED")){
             SncUtils.SetExchangeAccountState(mContext, "RESTORE_IN_PROGRESS");
             if (cursor == null || cursor.getCount() == 0) {
                  RestoreExchangeAccountsOnServer(exchngAccounts);
             } else {
                 Log.d("SncAccountMgrService"," Exchange accounts found on device");
                 //Check whether server has exchange details
                 if(exchngAccounts != null && !exchngAccounts.mExchangeInfos.isEmpty()) {
                     Log.d("SncAccountMgrService"," ExchangeInfo on server, delete it");
                     DeleteExchangeOnServer(exchngAccounts);
                 }
                 Log.d("SncAccountMgrService"," Update server with exchange info on device");
                 //Update server with exchnage info from device
                 UpdateServerWithExchngAccntsOnDevice(cursor);
                 SncUtils.SetExchangeAccountState(mContext, "RESTORE_DONE");
            }
            //Send broadcast to UI client that db write is successful
            Log.i("SncAccountMgrService","Broadcast ACTION_SNC_RESPONSE , TRANSACTION_SUCCESS");
            Log.d("SncAccountMgrService","Sending Broadcast after db write successful");
            Intent intent = new Intent("com.motorola.hux.sncclient.SNC_RESPONSE");
            intent.putExtra("snc_action", SncActions.GET_PROFILE);
            intent.putExtra("snc_response_status", true);
            mContext.sendBroadcast(intent, "com.motorola.hux.sncclient.permission.SNC_RESPONSE");
        } else {
            Log.d("SncAccountMgrService","HandleGetProfile due to Add/Del account");
            //If called due to Add/Del account action
            //Erase server info and update server with exchange accounts on device
            if(exchngAccounts != null && !exchngAccounts.mExchangeInfos.isEmpty()){
                Log.d("SncAccountMgrService","Found exchangeInfo on server, delete it and update with device info");
                DeleteExchangeOnServer(exchngAccounts);
            }
            if (cursor == null || cursor.getCount() == 0) {
                //No exchange accounts on device, do nothing
             } else {
                Log.d("SncAccountMgrService","Exchange accounts found on device");
                UpdateServerWithExchngAccntsOnDevice(cursor);
            }
        }
        if(cursor != null) {
            cursor.close();
        }
     }

    /**
     * setContext must be called before execute, since doInBackground uses that context for
     * EmailAccount.restoreIncompleteAccounts on a background thread; the result is ignored.
     */
    class RestoreTask extends AsyncTask<Void, Void, Void> {
        Context mContext;

        public void setContext(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... values) {
            EmailAccount.restoreIncompleteAccounts(mContext);
            return null;
        }
    }

}
