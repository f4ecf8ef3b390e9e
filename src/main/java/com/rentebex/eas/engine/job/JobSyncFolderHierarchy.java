/*
 * Runs one folder-hierarchy sync round for an account. makeupEASCommand sends the account's stored
 * sync key, and handleResponse checks the reply and passes it to parseElement. parseElement turns
 * the server's update, delete and add entries into one batch of mailbox operations, with matching
 * changes in the tasks, calendars and contacts folder helpers. An empty or "0" old key first wipes
 * the account's PIM data and most of its mailboxes; a bad-key status wipes them, caches
 * per-mailbox sync options and sets the key to "0" for the next round. After a non-empty batch is
 * applied, a background runnable recomputes parent keys and flags and calls the Callback, and the
 * new key is written to the account.
 */
package com.rentebex.eas.engine.job;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.AccountServiceProxy;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.google.common.annotations.VisibleForTesting;
import com.rentebex.eas.Email;
import com.rentebex.eas.Exceptions;
import com.rentebex.eas.LogWriter;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.CommandStatusException;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.job.adapter.AbstractJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.CalendarJobSyncAdapter.CalendarsFolderOperations;
import com.rentebex.eas.engine.job.adapter.ContactsJobSyncAdapter.ContactsFolderOperations;
import com.rentebex.eas.engine.job.adapter.FolderOperations;
import com.rentebex.eas.engine.job.adapter.NotesJobSyncAdapter;
import com.rentebex.eas.engine.job.adapter.TasksJobSyncAdapter.TasksFolderOperations;
import com.rentebex.eas.engine.protocol.EASResponseException;
import com.rentebex.eas.engine.protocol.EASVersionException;
import com.rentebex.eas.engine.protocol.PolicyException;
import com.rentebex.eas.engine.protocol.client.EASClientException;
import com.rentebex.eas.engine.protocol.client.request.EASRequest;
import com.rentebex.eas.engine.protocol.client.response.EASResponse;
import com.rentebex.eas.engine.protocol.client.response.ResponseFolderSync;
import com.rentebex.eas.engine.protocol.command.CommandFolderSync;
import com.rentebex.eas.engine.protocol.command.EASCommandBase;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.AddElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.eas.engine.protocol.namespace.FolderHierarchy.UpdateElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.provider.MailboxUtilities;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class JobSyncFolderHierarchy extends Job {
    /**
     * Acceptable folder types
     */
    public static final List<Integer> mValidFolderTypes = Arrays.asList(
            2, 3, 4, 5, 6, 12, 8, 9, 7, 13, 15, 14, 10, 17);

    
    /**
     * Columns that commit reads as indexes 0, 1 and 2 to find the mailbox to drop, along with its
     * server id and type.
     */
    private static final String[] MAILBOX_ID_COLUMNS_PROJECTION = {
        "_id", "serverId", "type"
    };
    /**
     * The update and delete paths read these by position: 0 is the row id, 1 the local mailbox
     * type and 2 the parent server id. The order here must match those getLong, getInt and
     * getString calls.
     */
    public static final String[] ID_AND_TYPE_PROJECTION = { "_id",
        "type", "parentServerId" };
    /**
     * The default parent key to use for mailboxes that do not yet have their real parent key
     * determined.
     */
     private static final ContentValues UNINITIALIZED_PARENT_KEY = new ContentValues();
     static {
         // parentKey 0 is the same value the update path writes into a moved mailbox before its
         // real parent key is recomputed in the background.
         UNINITIALIZED_PARENT_KEY.put("parentKey", 0L);
     }
    
    private static final String[] MAILBOX_STATE_PROJECTION = {
        "serverId", "syncInterval",
        "syncLookback" };

    /**
     * Indexes into MAILBOX_STATE_PROJECTION. Changing that projection's column order means
     * changing these three together.
     */
    private static final int MAILBOX_SERVER_ID_COLUMN = 0;
    private static final int MAILBOX_SYNC_INTERVAL_COLUMN = 1;
    private static final int MAILBOX_SYNC_LOOKBACK_COLUMN = 2;
    
    /**
     * Two-slot selection arguments shared by several queries. Slot 0 is the server id or display
     * name being matched, and slot 1 is the account id. Most users fill both slots right before
     * their query. commit and restoreMailboxSyncOptions set slot 1 once and then change only slot
     * 0, so nothing may reuse the array in between. Two calls running at once on one instance
     * would overwrite each other's arguments.
     */
    private String[] mBindArguments = new String[2];

    /**
     * Server ids of parents whose flags, and whose children's parentKey, must be recomputed after
     * the batch commits. Being a set, it drops duplicates, so a parent touched by several entries
     * is handled once per round. The background runnable works on a copy.
     */
    private HashSet<String> mParentFixupsNeeded = new HashSet<String>();
    /**
     * Set when any mailbox was added or re-parented. It tells the runnable to call
     * fixupUninitializedParentKeys.
     */
    private boolean mFixupUninitializedNeeded = false;
    
    protected EasSyncService mService;
    protected ContentResolver mContentResolver;
    protected Mailbox mMailbox;
    protected Account mAccount;
    private long mAccountId;
    /**
     * Account email address; in the shown code it appears only in log lines.
     */
    private String mRequriedAccountName;

    /**
     * Account id in the string form used as a selection argument.
     */
    private String mAccountIdAsString;
    private Callback mCallback;
    protected AbstractJobSyncAdapter mAdapter;
    
    /**
     * Interval and lookback of one mailbox, kept across a folder reset and keyed by server id.
     */
    private static class SyncOptions {
         private final int mInterval;
         private final int mLookback;

         private SyncOptions(int interval, int lookback) {
             mInterval = interval;
             mLookback = lookback;
         }
     }

    /**
     * Mailbox sync options cached by {@link #saveMailboxSyncOptions()} before the
     * mailboxes are deleted on a folder reset, and restored by
     * {@link #restoreMailboxSyncOptions()} during an initial sync.
     */
    @VisibleForTesting
    final HashMap<String, SyncOptions> mSyncOptionsMap = new HashMap<String, SyncOptions>();
    
    /**
     * A folder list change wakes ExchangeService, which then starts the new mailboxes.
     */
    public JobSyncFolderHierarchy(Context context, EASCommandBase.CommandNotifier monitor, AbstractJobSyncAdapter adapter) {
        this(context, monitor, adapter, new Callback() {
            @Override
            public void changedFolders(boolean initial) {
                ExchangeService.kick("folder list changed");
            }
        });
    }

    /**
     * Takes the service, its mailbox and its account from the adapter. The account must already be
     * set, because its id and address are read here, and the id string is cached for later
     * selection arguments.
     */
    public JobSyncFolderHierarchy(Context context, EASCommandBase.CommandNotifier monitor, AbstractJobSyncAdapter adapter, Callback callback) {
        super(context, monitor);

        mAdapter = adapter;
        mService = adapter.mService;
        mContentResolver = mContext.getContentResolver();
        
        mMailbox = mService.mMailbox;
        
        mAccount = mService.mAccount;
        mAccountId = mAccount.mId;
        mAccountIdAsString = Long.toString(mAccountId);
        mCallback = callback;
        
        mRequriedAccountName = mAccount.mEmailAddress;
    }

    /**
     * Rebuilds the cache from the account's mailboxes whose interval is not -1 or whose lookback
     * is not 0, so mailboxes still at both of those values are not stored. Rows are keyed by
     * server id, so two rows with the same id leave the later row's values. A null cursor leaves
     * the map empty.
     */
    @VisibleForTesting
     void saveMailboxSyncOptions() {
         mSyncOptionsMap.clear();
         Cursor c = mContentResolver.query(Mailbox.CONTENT_URI,
                 MAILBOX_STATE_PROJECTION,
                 "accountKey=? AND (syncInterval!=-1 OR syncLookback!=0)",
                 new String[] { mAccountIdAsString }, null);
         if (c != null) {
             try {
                 while (c.moveToNext()) {
                     String name = c.getString(MAILBOX_SERVER_ID_COLUMN);
                     mSyncOptionsMap.put(name, new SyncOptions(c.getInt(MAILBOX_SYNC_INTERVAL_COLUMN),
                             c.getInt(MAILBOX_SYNC_LOOKBACK_COLUMN)));
                 }
             } finally {
                 c.close();
             }
         }
     }

     /**
      * Writes each cached interval and lookback back to the account's mailbox with the same server
      * id. A mailbox whose server id changed across the reset gets nothing, and an update that
      * matches no row changes nothing. The finally block clears the cache even when an update
      * throws, so the options are applied at most once. The same ContentValues is reused, and both
      * keys are overwritten on every pass.
      */
     @VisibleForTesting
     void restoreMailboxSyncOptions() {
         try {
             ContentValues cv = new ContentValues();
             mBindArguments[1] = mAccountIdAsString;
             for (String serverId: mSyncOptionsMap.keySet()) {
                 SyncOptions syncOptions = mSyncOptionsMap.get(serverId);
                 cv.put("syncInterval", syncOptions.mInterval);
                 cv.put("syncLookback", syncOptions.mLookback);
                 mBindArguments[0] = serverId;
                 mContentResolver.update(Mailbox.CONTENT_URI, cv, "serverId=? and accountKey=?", mBindArguments);
             }
         } finally {
             mSyncOptionsMap.clear();
         }
     }
     
     /**
      * The exception is not inspected. Retrying depends only on whether the service was stopped,
      * read under the same synchronizer that parseElement holds when deciding whether to save the
      * sync key.
      */
     @Override
     public boolean isTrySyncAtException(Exception e) {

         boolean syncAllowed;
         // Retry only while the service has not been asked to stop
         synchronized (mService.getSynchronizer()) {
             if (!mService.isStopped()) syncAllowed = true;
             else syncAllowed = false;
         }
         
         return syncAllowed;
     }

     /**
      * Builds a FolderSync command carrying the account's current sync key, which is empty or "0"
      * on a first or reset round. mbGoogleHost is set from the Host property, using an empty
      * string when the property is absent, and parseElement reads it later. An OutOfMemoryError
      * while logging the request is swallowed, so a huge log line does not stop the sync.
      */
     @Override
     protected EASCommandBase makeupEASCommand(Properties prop) throws IllegalArgumentException, EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException, Exceptions.StorageNotReadyException, Exceptions.UnSupportedJobException {
         EASCommandBase command;
         
         FolderSyncElement req = new FolderSyncElement(new SyncKeyElement(mAccount.mSyncKey));

         command = new CommandFolderSync(mContext, prop, req);

         String uriString = prop.getProperty("Host", "");

         mbGoogleHost = Utils.isGoogleHost(uriString);
         
         try {
             LogWriter.p("JobFolderSyncHierarchy", " === FolderHierarchy request body ===\n"
                 + "Account:" + mRequriedAccountName + "\n"
                 + "Version:0.7.4\n", req);
         } catch (OutOfMemoryError e) {
         }
         
         return command;
     }

     /**
      * A response without a top FolderSync element throws before any data is changed. Otherwise
      * the element is logged and parseElement's status code becomes the result.
      */
     @Override
     protected int handleResponse(EASRequest request, EASResponse response) throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EASClientException {
         
         ResponseFolderSync resp = (ResponseFolderSync)response;

         FolderSyncElement folderSync = resp.getTopElement();
         if (folderSync == null) {
             throw new EASResponseException("Empty FolderSync response.");
         }

         try {
             LogWriter.p("JobFolderSyncHierarchy", " === Sync response body === \n"
                 + "Account:" + mRequriedAccountName + "\n"
                 + "Version:0.7.4\n", folderSync);
         } catch (OutOfMemoryError e) {
         }
         
         return parseElement(folderSync);
     }
     
     
    /**
     * Queries the mailbox with the given server id in this account.
     * @param serverId server id of the mailbox
     */
    private Cursor getServerIdCursor(String serverId) {
        // Overwrites both shared bind slots. The returned cursor may be null, and callers close it
        // themselves.
        mBindArguments[0] = serverId;
        mBindArguments[1] = mAccountIdAsString;

        return mContentResolver.query(Mailbox.CONTENT_URI, 
                ID_AND_TYPE_PROJECTION,
                "serverId=? and accountKey=?", 
                mBindArguments, 
                null);
    }
    
    /** True when the current account is on a GMail / Google server. */
    private boolean mbGoogleHost = false;
    /**
     * Field copy of initialSync, read by commit() and copied for the background runnable before
     * it is queued.
     */
    private boolean mInitialSync = false;
    
    /**
     * Applies one FolderSync response and returns its status code. The order of steps is: status
     * check, helper setup, a wipe when the old key is empty or "0", then the success or bad-key
     * branch, and last the key save under the service lock. On success, updates, deletes and adds
     * are collected into ops and committed together. Any other non-success status throws
     * EASResponseException and saves nothing.
     */
    public int parseElement(TopLevelElement topLevelElement) throws EASResponseException {
        FolderSyncElement folderSync = (FolderSyncElement)topLevelElement;
        // initialSync is used within this call. The field mInitialSync mirrors it for commit,
        // which takes no parameter for it.
        boolean initialSync = false;
        boolean resetFolders = false;
        
        StatusElement status = ResponseFolderSync.getStatus(folderSync);
        // A missing status is treated as a malformed response. Throwing here happens before any
        // wipe or delete below.
        if (status == null) {
            throw new EASResponseException("Null FolderSync status.");
        }
        // The account color is passed to the tasks, calendars and contacts helpers, which receive
        // folder changes alongside the mailbox rows.
        AccountServiceProxy proxyAccountService = new AccountServiceProxy(mContext);
        int accountColor = proxyAccountService.getAccountColor(mAccount.mId);
        TasksFolderOperations mFolderOperationsTasks = new TasksFolderOperations(mAccount.mEmailAddress, accountColor);
        CalendarsFolderOperations mFolderOperationsCalendars = new CalendarsFolderOperations(mAccount.mEmailAddress, accountColor);
        ContactsFolderOperations mFolderOperationsContacts = new ContactsFolderOperations(mAccount.mEmailAddress, accountColor);
        mFolderOperationsTasks.setHasProvider(mContentResolver);//--- for checking if there is a provider
        mFolderOperationsCalendars.setHasProvider(mContentResolver);//--- for checking if there is a provider
        mFolderOperationsContacts.setHasProvider(mContentResolver);//--- for checking if there is a provider

        // The old key is kept to decide, at the end, whether the account row needs writing. An
        // empty or "0" key resets the helpers' sync keys, drops PIM data and deletes mailboxes
        // before any entry is read, so the adds below rebuild the folder list. For example, the
        // "0" stored by a bad-key reset in the previous round lands here.
        String oldSyncKey = mAccount.mSyncKey;
        //-- Check if it is the initial time or the reset, it must sync all data types
        if ("0".equals(oldSyncKey) || TextUtils.isEmpty(oldSyncKey)) {
            mFolderOperationsTasks.setInitialSyncKey(mContentResolver);
            mFolderOperationsCalendars.setInitialSyncKey(mContentResolver);
            mFolderOperationsContacts.setInitialSyncKey(mContentResolver);
            // if it is the inital Sync, we must delete all calendar, contacts, notes, tasks, etc...
            ExchangeService.deleteAccountPIMData(mAccountId);
            
            // Every mailbox of the account is deleted except those of type 68 and the Outbox (its
            // queued mail goes with it; the server's Outbox reuses it), so the adds below insert
            // fresh rows.
            mContentResolver.delete(Mailbox.CONTENT_URI, "accountKey=? and type!=68 and type!=4",
                    new String[] {Long.toString(mAccountId)});
            
            // The field copy lets commit know to restore cached sync options. The runnable takes
            // its own copy before it is queued.
            initialSync = true;
            mInitialSync = true;

            LogWriter.w("JobFolderSyncHierarchy", "FolderHierarchy: accountId=" + mAccount.mId + ", color=" + accountColor);
        } else {
            mInitialSync = false;
        }

        // Set only when a non-empty batch was committed. The key matching those committed rows is
        // then stored even if the service stopped meanwhile.
        boolean ignoreStop = false;

        // Entries are handled as updates, then deletes, then adds. All three look up the database
        // as it was before this batch, because ops is applied only after the adds are read.
        if (status == StatusElement.SUCCESS) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            AddElement[] adds = ResponseFolderSync.getAdd(folderSync);
            DeleteElement[] deletes = ResponseFolderSync.getDelete(folderSync);
            UpdateElement[] updates = ResponseFolderSync.getUpdate(folderSync);

            // Handle Add, Delete, Update
            // On add and delete, we'll use the serverId
            // On Add, we'll create the mailboxes that don't exist yet
            // On Delete, we'll delete any mailboxes found in our query
            // On Update, we'll update mailboxes using the _id
            if (updates != null) {
                for (UpdateElement update: updates) {

                    String serverId = update.mServerId.value();
                    String displayName = update.mDisplayName.value();
                    String parentId = update.mParentId.value();
                    int folderType = update.mType.enumValue();
                    // An update needs a server id plus a new name or a new parent; an update with
                    // neither is skipped.
                    if (serverId != null && (displayName != null || parentId != null)) {
                        Cursor c = getServerIdCursor(serverId);
                        // Checks whether the update's parent is this account's trash mailbox
                        // (local type 6). The result matters only when the folder is unknown
                        // locally.
                        boolean isDeletedFolder = isDeletedFolder(parentId);
                        if (c != null) {
                            try {
                                // Known folder: the name and parent are written only when the
                                // server sent them. parentKey is zeroed so the background pass
                                // recomputes it from parentServerId.
                                if (c.moveToFirst()) {
                                    ContentValues cv = new ContentValues();
                                    if (displayName != null) {
                                        cv.put("displayName", displayName);
                                    }
                                    if (parentId != null) {
                                        cv.put("parentServerId", parentId);
                                    }
                                    cv.put("parentKey", 0L);
                                    if (!TextUtils.isEmpty(parentId)) {
                                        // We'll track those mailboxes that specify a parent
                                        // After we've reconciled changes below, we'll update
                                        // these records appropriately
                                        mParentFixupsNeeded.add(parentId);
                                    }
                                    // And, we'll track the mailbox's old parent
                                    String oldParent = c.getString(2);
                                    // The old parent loses a child, so its flags need recomputing
                                    // too. Column 2 is parentServerId from ID_AND_TYPE_PROJECTION.
                                    if (!TextUtils.isEmpty(oldParent)) {
                                        mParentFixupsNeeded.add(oldParent);
                                    }
                                    ops.add(ContentProviderOperation
                                            .newUpdate(
                                                    ContentUris.withAppendedId(
                                                            Mailbox.CONTENT_URI, c.getLong(0)))
                                            .withValues(cv).build());
                                    // Handle name, parentId, and type
                                    //--- for Tasks, Calendars, Contacts
                                    mFolderOperationsTasks.updateFolder(folderType, serverId, parentId, displayName);
                                    mFolderOperationsCalendars.updateFolder(folderType, serverId, parentId, displayName);
                                    mFolderOperationsContacts.updateFolder(folderType, serverId, parentId, displayName);
                                    mFixupUninitializedNeeded = true;
                                } else if (!isDeletedFolder && mValidFolderTypes.contains(folderType)) {
                                    // ignore the new folder if parent folder doesn't exist in device
                                    boolean ignoreFolder = (!"0".equals(parentId) && !hasParentFolder(parentId)) ? true : false;
                                    // Unknown folder: the update is handled like an add, but only
                                    // when its parent is not the trash, its type is valid, and its
                                    // parent is the root "0" or already exists locally. For
                                    // example, parentId "P" with no local row for "P" sets
                                    // ignoreFolder, and the entry is dropped.
                                    if (!ignoreFolder && setupMailboxType(folderType, displayName, serverId, parentId, ops)) {
                                        mFolderOperationsTasks.addFolder(folderType, serverId, parentId, displayName);
                                        mFolderOperationsCalendars.addFolder(folderType, serverId, parentId, displayName);
                                        mFolderOperationsContacts.addFolder(folderType, serverId, parentId, displayName);
                                        //--- if the parent folder is 0, it doesn't need to update
                                        if (!parentId.equals("0") && !initialSync) {
                                            // On an initial sync no parent is recorded here,
                                            // though the fixupUninitializedParentKeys pass is
                                            // still requested below.
                                            mParentFixupsNeeded.add(parentId);
                                        }
                                        mFixupUninitializedNeeded = true;
                                    }
                                }
                            } finally {
                                c.close();
                            }
                        }
                    }
                }
            }

            // Each delete removes the mailbox row by id in the batch. Its attachment files,
            // however, are deleted immediately, before the batch is committed.
            if (deletes != null) {
                for (DeleteElement delete: deletes) {
                    String serverId = delete.mServerId.value();
                    if (serverId != null) {
                        Cursor c = getServerIdCursor(serverId);
                        if (c != null) {
                            try {
                                if (c.moveToFirst()) {
                                    ops.add(ContentProviderOperation
                                            .newDelete(
                                                    ContentUris.withAppendedId(
                                                            Mailbox.CONTENT_URI, c.getLong(0)))
                                            .build());
                                    AttachmentUtilities.deleteAllMailboxAttachmentFiles(mContext,
                                            mAccountId, c.getLong(0));
                                    // Column 1 is the local mailbox type, which the helpers
                                    // receive along with the server id.
                                    int type = c.getInt(1);
                                    // Delete dependencies if there is a mirror PIM database
                                    mFolderOperationsTasks.deleteFolder(type, serverId);
                                    mFolderOperationsCalendars.deleteFolder(type, serverId);
                                    mFolderOperationsContacts.deleteFolder(type, serverId);
                                    // Parents are not tracked during an initial sync.
                                    if (!initialSync) {
                                        String parentId = c.getString(2);
                                        if (!TextUtils.isEmpty(parentId)) {
                                            mParentFixupsNeeded.add(parentId);
                                        }                                        
                                    }
                                }
                            } finally {
                                c.close();
                            }
                        }
                    }
                }
            }

            if (adds != null) {
                // Keep track of id's that are ignored
                ArrayList<String> ignorable = new ArrayList<String>();
                // Server id of the trash folder
                String skipId = null;
                // First pass: finds the server id of the first add with server type 4, which
                // setupMailboxType maps to local trash type 6. If there is none, the existing
                // local trash mailbox is used instead.
                for (AddElement add: adds) {
                    int type = add.mType.enumValue();
                    if (type == 4) {
                        skipId = add.mServerId.value();
                        break;
                    }
                }

                if (skipId == null) {
                    skipId = getDeletedFolder();
                }

                // Second pass: children of the trash, and children of any folder already ignored,
                // are skipped and remembered in ignorable. This works only when a parent entry
                // comes before its children in the array. For example, with trash "T", then "A"
                // under "T", then "B" under "A": "A" is skipped as a direct child, and "B" is
                // skipped because "A" is in ignorable. An entry whose parent is neither is
                // processed normally, including the trash add itself.
                for (AddElement add: adds) {
                    String name = add.mDisplayName.value();
                    String serverId = add.mServerId.value();
                    String parentId = add.mParentId.value();
                    int type = add.mType.enumValue();
                    if (mValidFolderTypes.contains(type)) {
                        if (skipId != null) {
                            // Ignore sub-folders of the deleted folder
                            if (skipId.equals(parentId)) {
                                ignorable.add(serverId);
                                continue;
                            } else if (ignorable.contains(parentId)) {
                                ignorable.add(serverId);
                                continue;
                            }
                        }
                        // Skip folders that already exist
                        if (hasExistFolder(serverId, initialSync)) {
                            continue;
                        }
                        // An add that is not syncable produces no operation and reaches none of
                        // the helpers.
                        if (!setupMailboxType(type, name, serverId, parentId, ops)) {
                            continue;
                        }
                        mFolderOperationsTasks.addFolder(type, serverId, parentId, name);
                        mFolderOperationsCalendars.addFolder(type, serverId, parentId, name);
                        mFolderOperationsContacts.addFolder(type, serverId, parentId, name);
                        if (!parentId.equals("0") && !initialSync) // root folder's parent id is "0", if the new folde is in the root level, don't update the parent
                            mParentFixupsNeeded.add(parentId);
                        // Any accepted add makes the runnable run fixupUninitializedParentKeys,
                        // including during an initial sync.
                        mFixupUninitializedNeeded = true;
                    }
                }

            }

            // Get the new syncKey for folder hierarchy
            mAccount.mSyncKey = ResponseFolderSync.getSyncKey(folderSync).value();

            // Commit the mailbox changes and apply them to the PIM folders
            if (!ops.isEmpty()) {
                // Mailbox changes are opened here and closed by endMailboxChanges in the
                // runnable's finally block, so the pair spans two threads. Between them, the batch
                // is applied through the email provider authority, trash subfolders are cleaned
                // for the three helpers, and each helper executes its queued changes.
                MailboxUtilities.startMailboxChanges(mContext, mAccount.mId);
                Utils.dividerCommit(mContentResolver, ops, "com.android.email.provider");
                Utils.cleanupTrashSubFolder(mContext, mAccountId, new FolderOperations[] {
                        mFolderOperationsTasks, mFolderOperationsCalendars, mFolderOperationsContacts });
                mFolderOperationsTasks.execute(mContext);
                mFolderOperationsCalendars.execute(mContext);
                mFolderOperationsContacts.execute(mContext);//--- for contacts
                // commit runs after the batch, so a restore of cached options during an initial
                // round sees the newly inserted mailboxes.
                commit(mFolderOperationsTasks, mFolderOperationsCalendars);
                // Snapshots taken so the runnable sees this round's values even if a later parse
                // changes the fields before it runs.
                final HashSet<String> parentFixupsNeeded = new HashSet<String>(mParentFixupsNeeded);
                final boolean fixupUninitializedNeeded = mFixupUninitializedNeeded;
                final boolean initialSyncForRun = mInitialSync;
                EmailAsyncTask.runAsyncParallel(new Runnable() {
                    @Override
                    public void run() {
                        // Locking on this instance keeps the runnables from two rounds of one job
                        // from interleaving their parent passes.
                        synchronized (JobSyncFolderHierarchy.this) {
                            // The callback fires before the parent passes run, with the initial
                            // flag captured for this round.
                            mCallback.changedFolders(initialSyncForRun);
                            Cursor c = null;
                            try {
                                if (fixupUninitializedNeeded) {
                                    MailboxUtilities.fixupUninitializedParentKeys(mContext, "accountKey=" + 
                                            mAccount.mId);
                                }
                                //--- update parent's flag
                                // For mailboxes that had parents, let's clean up parentKey, flags
                                StringBuilder where = new StringBuilder("accountKey=");
                                where.append(mAccount.mId);
                                // For each recorded parent that still has a row, its flags and its
                                // children's parentKey are recomputed. A parent deleted in this
                                // batch has no row and is skipped.
                                for (String parentServerId : parentFixupsNeeded) {
                                    c = mContentResolver.query(Mailbox.CONTENT_URI,
                                            Mailbox.CONTENT_PROJECTION,
                                            "serverId=? and accountKey=?", 
                                            new String[] {
                                            parentServerId, 
                                            String.valueOf(mAccount.mId)  
                                            }, 
                                            null);
                                    
                                    try {
                                        if (c.moveToFirst()) {
                                            MailboxUtilities.setFlagsAndChildrensParentKey(
                                                    mContext, c, where.toString());
                                        }
                                    } finally {
                                        c.close();
                                    }
                                }
                            } finally {
                                // Closes the change window opened before the commit, even if a
                                // query or update above throws.
                                MailboxUtilities.endMailboxChanges(mContext, mAccount.mId);
                            }
                            // Runs only on a Google host after an initial round. Bit 0x10 is
                            // cleared on mailboxes with these two server ids and the other bits
                            // are kept; for example, flags 0x19 become 0x09.
                            if (mbGoogleHost && initialSyncForRun) {
                                c = mContentResolver.query(Mailbox.CONTENT_URI,
                                        new String[] { "_id", "flags" },
                                        "serverId in (?,?)", 
                                        new String[] {
                                            "Mail:^all",
                                            "Mail:^sync_gmail_group"
                                        }, 
                                        null);
                                
                                if (c != null) {
                                    try {
                                        if (c.moveToFirst()) {
                                            ContentValues cv = new ContentValues();
                                            do {
                                                long id = c.getLong(0);
                                                long flags = c.getLong(1);
                                                // Clear flag 0x10 on these Gmail folders
                                                flags &= ~0x10L;
                                                cv.clear();
                                                cv.put("flags", flags);
                                                mContentResolver.update(
                                                        ContentUris.withAppendedId(
                                                        Mailbox.CONTENT_URI, id), cv, null, null);
                                            } while (c.moveToNext());
                                        }
                                    } finally {
                                        c.close();
                                    }
                                }
                            }
                        }
                    }
                });
                
                // Marks that rows matching the new key were committed, so the key is saved below
                // even after a stop.
                ignoreStop = true;
            }
        } else {
            // Handle errors that cause the sync key to be deleted
            Email.e(mContext, "JobFolderSyncHierarchy",
                    "FolderSync failed: " + status);
            // A bad sync key resets the account. This covers the INVALID_SYNC_KEY status or any
            // code that isBadSyncKey accepts. The key becomes "0", the tasks and calendars keys
            // are reset, PIM data is dropped, options are cached, every mailbox except type 68 is
            // deleted, and the account's other mailbox syncs are stopped. The next round then
            // arrives with key "0" and takes the initial path.
            if (status == StatusElement.INVALID_SYNC_KEY
                    || (status != null
                    && CommandStatusException.CommandStatus.isBadSyncKey(status.enumValue()))) {
                // Set the syncKey to "0" and we'll do a reset.
                mAccount.mSyncKey = "0";
                Email.e(mContext, "JobFolderSyncHierarchy",
                        "Bad sync key; RESET and delete all folders");
                mFolderOperationsTasks.setInitialSyncKey(mContentResolver);
                mFolderOperationsCalendars.setInitialSyncKey(mContentResolver);
                ExchangeService.deleteAccountPIMData(mAccountId);
                // Save options that might have been set in previous boxes
                saveMailboxSyncOptions();
                // Delete all mailboxes
                mContentResolver.delete(Mailbox.CONTENT_URI, "accountKey=? and type!=68",
                        new String[] {Long.toString(mAccountId)});
                // Stop the syncs of the account's other mailboxes
                ExchangeService.stopNonAccountMailboxSyncsForAccount(mAccountId);
                // resetFolders forces the key write below, even if the service was stopped and
                // even if the key was already "0".
                resetFolders = true;
                // Restores options only if this round began with an empty or "0" key. Otherwise
                // the cache saved just above waits for the next initial round's commit.
                commit(mFolderOperationsTasks, mFolderOperationsCalendars);
                
            } else {
                // Use delays for other errors
                Email.e(mContext, "JobFolderSyncHierarchy", "Throwing IOException; will retry later");
                // Any other failure status throws before the key is saved, leaving the stored key
                // unchanged for the retry.
                throw new EASResponseException("Folder status error");
            }
        }

        // Save the syncKey
        synchronized (mService.getSynchronizer()) {
            // The key is written while the service is still running, or regardless of a stop after
            // a reset or a committed batch. A null key is never written, and an unchanged key is
            // written only on a reset. For example, old "4" and new "5" writes; old "5" and new
            // "5" without a reset skips.
            if (!mService.isStopped() || resetFolders || ignoreStop) {
                ContentValues cv = new ContentValues();
                cv.put("syncKey", mAccount.mSyncKey);
                if (mAccount.mSyncKey != null) {
                    if (!TextUtils.equals(oldSyncKey, mAccount.mSyncKey) || resetFolders) {
                        mAccount.update(mContext, cv);
                    }
                }
            }
        }

        // The caller receives the server's status code, such as the SUCCESS value's code.
        return status.enumValue();
    }

    /**
     * Checks whether a folder with the given server id already exists for this account.
     *
     * @param serverId the server id of the folder
     * @param isDuringInitialSync true during an initial sync, when no folder is looked up
     * @return true if the folder already exists for this account; false otherwise
     */
    private boolean hasExistFolder(String serverId, boolean isDuringInitialSync) {
        boolean hasExistingFolder = false;
        // During an initial sync this returns false without a query.
        if (!isDuringInitialSync) {
            Cursor c = getServerIdCursor(serverId);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        hasExistingFolder = true;
                    }
                } finally {
                    c.close();
                }
            }
        }
        return hasExistingFolder;
    }

    /**
     * True when this account has a mailbox with the given server id; a null cursor gives false.
     * Overwrites both shared bind slots.
     */
    private boolean hasParentFolder(String serverId) {
        mBindArguments[0] = serverId;
        mBindArguments[1] = mAccountIdAsString;

        Cursor c = mContentResolver.query(Mailbox.CONTENT_URI, ID_AND_TYPE_PROJECTION,
                "serverId=? and accountKey=?",
                mBindArguments, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    c.close();
                    return true;
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

     /**
      * Builds a mailbox for a folder from the server and adds the operation that stores it.
      * @param folderType the folder type sent by the server
      * @param displayName the folder name
      * @param serverId the folder's server id
      * @param parentId the parent folder's server id, "0" for the root
      * @param ops the operations to add to
      * @return true if the mailbox can be synchronized and was added; false otherwise.
      */
     private boolean setupMailboxType(int folderType, String displayName, String serverId, String parentId, ArrayList<ContentProviderOperation> ops) {
         // bUpdate stays false, meaning no operation was added, when Email.isSyncableMailbox
         // rejects the box.
         boolean bUpdate = false;
         
         // Map the server folder type to the local mailbox type
         Mailbox box = new Mailbox();
         box.mDisplayName = displayName;
         box.mServerId = serverId;
         box.mAccountKey = mAccountId;
         // Defaults for any type without its own case, server type 12 included: local type 1 and
         // interval -1.
         box.mType = 1;
         box.mSyncInterval = -1;
         // Each case maps a server type to a local type. Cases that set an interval copy the
         // account's interval and set scheduled method 1. For example, server type 5 gives local
         // type 5 with the account interval, while server type 3 gives local type 3 and keeps
         // interval -1.
         switch (folderType) {
             case 2:
                 box.mType = 0;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 3:
                 box.mType = 3;
                 break;
             case 4:
                 box.mType = 6;
                 break;
             case 5:
                 box.mType = 5;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 6:
                 box.mType = 4;
                 break;
             case 7:
                 box.mType = 67;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 8:
                 box.mType = 65;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 9:
                 box.mType = 66;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 13:
                 box.mType = 70;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 14:
                 box.mType = 80;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 15:
                 box.mType = 71;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             case 10:
             case 17:
                 // Server type 10 maps to local 72, and 17 maps to 73.
                 box.mType = folderType == 10 ? 72 : 73;
                 box.mSyncInterval = mAccount.mSyncInterval;
                 box.mScheduledMethod = 1;
                 break;
             default:
                 break;
         }

         // A rejected box is only logged, and the caller then skips the helpers for it.
         if (!Email.isSyncableMailbox(box)) {
             LogWriter.w("JobFolderSyncHierarchy", "This folder can not be synchronized. : " + box.mDisplayName);
         } else {
         
         // Create/Update the mailbox
         box.mFlagVisible = box.mType < 64;
         // parentId must be non-null here. The root "0" leaves mParentServerId unset, while the
         // line above marks only local types below 64 as visible, so type 0 is shown and type 65
         // is not.
         if (!parentId.equals("0")) {
             box.mParentServerId = parentId;
         }
         long existMailboxId = -1;
         // Drafts and outbox reuse an existing mailbox of the same type
         if (box.mType == 3 || box.mType == 4) {
             // For local types 3 and 4, an existing mailbox of that type is updated in place
             // rather than inserting a second one; -1 means none was found. This is how the Outbox
             // kept by the initial wipe is reused.
             existMailboxId = Mailbox.findMailboxOfType(mContext, mAccountId, box.mType);
         }
         if (existMailboxId == -1) {
             ops.add(ContentProviderOperation.newInsert(Mailbox.CONTENT_URI)
                     .withValues(box.toContentValues()).build());
         } else {
             Uri uri = ContentUris.withAppendedId(Mailbox.CONTENT_URI, existMailboxId);
             ops.add(ContentProviderOperation.newUpdate(uri)
                     .withValues(box.toContentValues()).build());
         }
        
         bUpdate = true;
         }
         
        return bUpdate;
    }
     
    /**
     * Checks whether the folder with the given server id is the trash folder of this account.
     * @param serverId server id of the folder
     */
    private boolean isDeletedFolder(String serverId) {
        // True only when this account's mailbox with that server id has local type 6, the same
        // type getDeletedFolder looks for. Overwrites both shared bind slots.
        mBindArguments[0] = serverId;
        mBindArguments[1] = mAccountIdAsString;

        Cursor c = 
            mContentResolver.query(Mailbox.CONTENT_URI, 
                   ID_AND_TYPE_PROJECTION, 
                   "serverId=? and accountKey=? and type=6", 
                   mBindArguments, 
                   null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    c.close();
                    return true;
                }
            } finally {
                c.close();
            }
        }
        return false;
    }


    /**
     * Returns the server id of the first local type-6 mailbox in the account, or null when none
     * exists or the cursor is null. Used when the response adds no trash folder.
     */
    private String getDeletedFolder() {
        String serverId = null;

        Cursor c = mContentResolver.query(Mailbox.CONTENT_URI, 
                new String[] { "serverId" },
                "accountKey=? and type=6", 
                new String[] { mAccountIdAsString }, 
                null);
        
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    serverId = c.getString(0);
                }
            } finally {
                c.close();
            }
        }

        return serverId;
    }
    
    /**
     * Removes the first mailbox in this account displayed as "Sync Issues": its row, its entries
     * in the tasks and calendars helpers, and the mailboxes whose parentServerId names it
     * directly. Grandchildren are not matched by that selection. Afterward, when mInitialSync is
     * set, cached sync options are restored.
     */
    public void commit(TasksFolderOperations foTasks, CalendarsFolderOperations foCalendars) {
        String serverid = null;
        long id = 0;
        int type = 0;
        mBindArguments[0] = "Sync Issues";
        mBindArguments[1] = mAccountIdAsString;
        Cursor c = 
            mContentResolver.query(Mailbox.CONTENT_URI,
                    MAILBOX_ID_COLUMNS_PROJECTION,
                    "displayName=? and accountKey=?",
                    mBindArguments,
                    null);
                
        if (c != null) {                
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    serverid = c.getString(1);
                    type = c.getInt(2);
                }
            } finally {
                c.close();
            }
        }
        // A null server id means no such mailbox was found, so nothing is deleted.
        if (null != serverid) {
            mContentResolver.delete(ContentUris.withAppendedId(Mailbox.CONTENT_URI, id), null, null);
            foTasks.removeSyncFailFolder(mContentResolver, type, serverid);
            foCalendars.removeSyncFailFolder(mContentResolver, type, serverid);
            // Slot 1 still holds the account id set above, so only this account's children are
            // matched.
            mBindArguments[0] = serverid;
            mContentResolver.delete(Mailbox.CONTENT_URI,
                    "parentServerId=? and accountKey=?", mBindArguments);
        }
        if (mInitialSync)
            restoreMailboxSyncOptions();
    } 
    
    /**
     * Resets the tasks folder sync key and deletes all of the account's mailboxes except those of
     * type 68 and the Outbox. A null resolver does nothing, and any exception is printed and
     * swallowed.
     */
    public static void clearTaskFolder(ContentResolver resolver, long account,
            String emailAddress, final int color) {
        if (resolver == null) {
            return;
        }
        try {
            
            // The helper checks the resolver for a provider before its sync key is reset.
            TasksFolderOperations foFolders = new TasksFolderOperations(emailAddress, color);
            foFolders.setHasProvider(resolver);
            foFolders.setInitialSyncKey(resolver);

            resolver.delete(Mailbox.CONTENT_URI, "accountKey=? and type!=68 and type!=4",
                    new String[] { Long.toString(account) });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * clearTaskFolder, then the account's notes folders go the same way.
     */
    public static void clearTaskAndNoteFolder(ContentResolver resolver, long account,
            String emailAddress, final int color) {
        // The task reset and mailbox delete run first. The null check is repeated because
        // clearTaskFolder returns silently on null.
        clearTaskFolder(resolver, account, emailAddress, color);
        if (resolver == null) {
            return;
        }
        try {
            // Resets the notes helper's sync key. As in clearTaskFolder, any exception is printed
            // and swallowed.
            NotesJobSyncAdapter.NotesFolderOperations notes =
                    new NotesJobSyncAdapter.NotesFolderOperations(emailAddress, color);
            notes.setHasProvider(resolver);
            notes.setInitialSyncKey(resolver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Callback that is called to indicate that the folder list has changed. */
    public interface Callback {
        /**
         * Notifies the callback that the folder list has changed and it should
         * now re-load the list.
         * @param inital true if the change comes from an initial sync
         */
        public void changedFolders(boolean inital);
    }
}
