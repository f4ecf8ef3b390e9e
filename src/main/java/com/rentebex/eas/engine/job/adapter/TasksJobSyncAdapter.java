/*
 * Synchronizes Exchange ActiveSync tasks for one folder with a device tasks content provider, in
 * both directions. On upload, the add, change and delete list methods query dirty rows of the
 * folder bound in the constructor. The add and change lists share the isFindItemToSync flag, so
 * together they pick one task per command, and they record local ids that commit later marks clean
 * or removes. On download, parse hands the server's Sync response to an inner parser that queues
 * provider operations in a TasksOperations batch and applies them in its commit. onCommandPrepare
 * resets this per-command state, while static helpers and TasksFolderOperations handle folder
 * rows, account lookup, date conversion and restoring folders from mailboxes.
 */
package com.rentebex.eas.engine.job.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.VendorEasTasks;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.service.AccountServiceProxy;
import com.rentebex.eas.Email;
import com.rentebex.eas.engine.EasSyncService;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.eas.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.CategoriesElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.CategoryElement;
import com.rentebex.eas.engine.protocol.namespace.Tasks.RecurrenceElement;
import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.utility.CalendarUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Each instance is tied to one mailbox through the service, and its lists, map and flag hold state
 * for the command in progress only.
 */
public class TasksJobSyncAdapter extends AbstractJobSyncAdapter {
    public static final String TAG = "TasksJobSyncAdapter";
    public static final String EVENT_PREFIX = "events.";
    private static final String EXCHANGE_ACCOUNT_TYPE = "com.android.exchange";
    private static final String TASKS_AUTHORITY = "com.motorola.blur.tasks.provider";
    // Marker value for "no date" in the tasks provider
    private static final long TASK_NO_DATE = 1152921504606846975L;
    private static final String SELECTION_EVENTS = "account_name=? AND account_type=? and events._sync_id=?";
    private static final String SELECTION_FOLDER = "account_name=? AND account_type=? and _sync_id=?";
    private static final String SELECTION_TAGS = "account_name=? AND account_type=? and name=?";
    private static final String SELECTION_UNTGGED = "account_name=? AND account_type=? and is_untagged=1";
    private static final String MOTOROLA_EVENT_PREFIX = "easblur_";

    /**
     * Matches every dirty, undeleted row in the bound folder, with or without a server id;
     * getAddItemList picks the new ones by inspecting _sync_id in code.
     */
    private final static String SELECTION_ADD_ITEM = "events._sync_dirty=1" +
            " and deleted=0" +
            " and folder_id=?";

    /**
     * Same condition as SELECTION_ADD_ITEM, so hasMoreItemToSync sees pending adds and pending
     * changes alike.
     */
    private final static String SELECTION_CHECK_MORE_ITEM = "events._sync_dirty=1" + 
            " and deleted=0" + 
            " and folder_id=?";
    
    /**
     * Changes need a server id to name the item; rows whose id carries MOTOROLA_EVENT_PREFIX still
     * match here but are skipped in getChangeItemList.
     */
    private final static String SELECTION_UPDATE_ITEM = "events._sync_dirty=1" +
            " and events._sync_id is not null" +
            " and deleted=0" +
            " and folder_id=?";

    /**
     * Rows flagged deleted=1 that still exist locally; only those the server knows, with a
     * non-null _sync_id, are sent, and commit then removes them.
     */
    private final static String SELECTION_DELETE_ITEM = "events._sync_dirty=1" +
            " and events._sync_id is not null" +
            " and deleted=1" +
            " and folder_id=?";

    /**
     * Local _id values of the rows sent as deletes in this command; commit deletes each of them
     * after the response is handled.
     */
    private ArrayList<Long> mDeletedIdList = new ArrayList<Long>();
    /**
     * Local _id values of the row sent as an add or change; commit clears their dirty flag unless
     * a retry status emptied the list first.
     */
    private ArrayList<Long> mUploadedIdList = new ArrayList<Long>();
    /**
     * Maps a category name to the index of a tag insert queued in the parser's operation batch
     * during this command, so several tasks can share one new tag through back references.
     */
    private HashMap<String, Integer> mTagIdList = new HashMap<String, Integer>();
    /**
     * Single selection argument holding the local folder row _id, bound to folder_id=? in every
     * upload query.
     */
    private String[] mBindServerIdArg = new String[1];
    /**
     * Set once an add or change has been chosen; both list methods stop scanning when it is true,
     * and hasMoreItemToSync reads it to spot a retried upload.
     */
    private boolean isFindItemToSync = false;
    
    public TasksJobSyncAdapter(EasSyncService service) {
        super(service.mMailbox, service);
        // Resolved once here, so the folder row must already exist in the tasks provider when the
        // adapter is built; a missing row leaves the argument null.
        mBindServerIdArg[0] = getFolderBaseId(mContext, mAccount.mEmailAddress, service.mMailbox.mServerId);
    }

    /**
     * Builds the Add list from rows with no server id, or with one starting with
     * MOTOROLA_EVENT_PREFIX, using the local _id as client id, which responseAdds later maps back
     * to the row. A query failure is swallowed and yields an empty list.
     */
    @Override
    public Vector<AddElement> getAddItemList() {
         ContentResolver cr = mService.mContentResolver;
         // The account parameters and caller_is_syncadapter scope the query to this account and
         // mark the call as coming from the sync adapter.
         Uri uri = VendorEasTasks.Events.CONTENT_URI.buildUpon()
         .appendQueryParameter("account_name", mAccount.mEmailAddress)
         .appendQueryParameter("account_type", EXCHANGE_ACCOUNT_TYPE)
         .appendQueryParameter("caller_is_syncadapter", "1")
         .build();
         Cursor c = null;
         Vector<AddElement> addItems = new Vector<AddElement>();
         try {
             // With no sort order the provider's default order decides which matching row is
             // picked first.
             c = cr.query(uri, null, SELECTION_ADD_ITEM, mBindServerIdArg, null);

         } catch (Exception e) {
             
         }

         if (c != null) {
             try {
                 if (c.moveToFirst()) {
                     do {
                         // The flag is shared with getChangeItemList, so whichever of the two
                         // picks a row first ends both scans.
                         if(isFindItemToSync) {
                             break;
                         }
                         long id = c.getLong(c.getColumnIndex("_id"));
                         final String serverId = c.getString(c.getColumnIndex("_sync_id"));
                         // A prefixed server id is treated as not yet known to the server, so such
                         // rows go out as adds rather than changes.
                         if(serverId == null || (serverId != null && serverId.startsWith(MOTOROLA_EVENT_PREFIX))) {
                             ApplicationDataElement applicationData = localChange(cr, c);
                             addItems.add(AddElement.createInstance(String.valueOf(id), applicationData));
                             // Recorded so commit can clear the row's dirty flag after the
                             // response is parsed.
                             mUploadedIdList.add(id);
                             
                             isFindItemToSync = true;
                         } 
                     } while (c.moveToNext());
                 }
             } finally {
                 c.close();
             }
         }
         return addItems;
    }

    /**
     * Converts the current cursor row into AirSync application data for an add or change. Missing
     * dates stored as TASK_NO_DATE, or as 0 for translateMillisecondsTo3339, become null so the
     * element is left out.
     */
    private ApplicationDataElement localChange(final ContentResolver cr, final Cursor c) {
        String body = c.getString(c.getColumnIndex("description"));
        // The body type is fixed at 1 for every task.
        final String bodyType = Integer.toString(1);
        final long itemId = c.getLong(c.getColumnIndex("_id"));
        // Tag names come from the associations table; an empty list leaves categories null, so no
        // Categories element is built.
        final ArrayList<String> tagNames = getCategory(cr, itemId);
        CategoriesElement categories = null;
        if(tagNames.size() > 0) {
            Vector<CategoryElement> categoryList = new Vector<CategoryElement>();
            for(String tagName: tagNames) {
                categoryList.add(CategoryElement.createInstance(tagName));
            }
            categories = CategoriesElement.createInstance(categoryList.toArray(new CategoryElement[0]));
        }
        final long dateCompleted = c.getLong(c.getColumnIndex("completed_date"));
        c.getLong(c.getColumnIndex("end_date"));
        c.getLong(c.getColumnIndex("start_date"));
        final long utcStartDate = c.getLong(c.getColumnIndex("utc_start"));
        final long utcDueDate = c.getLong(c.getColumnIndex("utc_end"));
        final long reminderTime = c.getLong(c.getColumnIndex("reminder_time"));
        final int reminderStatus = c.getInt(c.getColumnIndex("reminder_status"));
        final int priority = c.getInt(c.getColumnIndex("priority"));
        final String complete = c.getString(c.getColumnIndex("is_completed"));
        final String timezone = c.getString(c.getColumnIndex("timezone"));

        // Maps provider priority to server importance: 1 gives "2", 3 gives "1", 5 gives "0"; any
        // other value, such as 2 or 4, leaves importance null.
        String importance = null;
        switch(priority) {
        case 1:
            importance = Integer.toString(2);
            break;
        case 3:
            importance = Integer.toString(1);
            break;
        case 5:
            importance = Integer.toString(0);
            break;
        default:
            break;
        }

        // Protocol versions below 12.0 get a blank body instead of an empty one
        final boolean isExchange2003 = mService.mProtocolVersionDouble < 12.0;
        if(isExchange2003 && TextUtils.isEmpty(body)) {
            body = " ";
        }

        // utc_end and utc_start are each formatted twice, once as wall-clock time in the task's
        // zone and once as plain UTC. The completion date goes out only when is_completed is not
        // "0", and a reminder_status of 3 becomes reminder-set "0", any other status "1".
        ApplicationDataElement.TasksProperties tasks = ApplicationDataElement.TasksProperties.createInstance(
                body,
                categories,
                complete,
                !complete.equals("0") ? translateMillisecondsTo3339(dateCompleted) : null,
                translateLocalTimeMillisecondsTo3339(utcDueDate, timezone),
                importance,
                null,
                getRecurrenceElemet(c),
                Integer.toString(reminderStatus == 3 ? 0 : 1),
                translateMillisecondsTo3339(reminderTime),
                c.getBlob(c.getColumnIndex("rtf")),
                c.getString(c.getColumnIndex("sensitivity")),
                translateLocalTimeMillisecondsTo3339(utcStartDate, timezone),
                c.getString(c.getColumnIndex("title")),
                translateMillisecondsTo3339(utcDueDate),
                translateMillisecondsTo3339(utcStartDate));
        return ApplicationDataElement.createInstance(tasks, body, bodyType);
    }

    /**
     * Returns the tag names linked to the task through associations that are not the untagged one,
     * skipping empty names; a null cursor gives an empty list, never null.
     */
    private static ArrayList<String> getCategory(final ContentResolver cr, final long itemId) {
        ArrayList<String> categories = new ArrayList<String>();
        Cursor c = cr.query(VendorEasTasks.Associations.CONTENT_URI, new String[]{"name"},
                "is_untagged=0 and event_id=" + itemId, null, null);
        if(c != null) {
            try {
                if(c.getCount() > 0 && c.moveToFirst()) {
                    do {
                        final String tagName = c.getString(0);
                        if(!TextUtils.isEmpty(tagName)) {
                            categories.add(tagName);
                        }
                    } while(c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return categories;
    }
    
    /**
     * Resets per-command state; without it, ids from an earlier command would be cleaned or
     * deleted again, and a stale isFindItemToSync would block every upload.
     */
    @Override
    public boolean onCommandPrepare() {
        mDeletedIdList.clear();
        mUploadedIdList.clear();
        // Tag indexes point into one operation batch, so they cannot carry over to the next
        // command.
        mTagIdList.clear();
        isFindItemToSync = false;
        return true;
    }
 
    @Override
    public void onCommandExecuted() {
        return;
    }

    /**
     * Builds the Change list from dirty rows with a real server id, skipping prefixed ids, which
     * getAddItemList handles. The server id names the item, and the local _id is recorded for
     * commit.
     */
    @Override
    public Vector<ChangeElement> getChangeItemList() {
        ContentResolver cr = mService.mContentResolver;
        Uri uri = VendorEasTasks.Events.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", mAccount.mEmailAddress)
        .appendQueryParameter("account_type", EXCHANGE_ACCOUNT_TYPE)
        .appendQueryParameter("caller_is_syncadapter", "1")
        .build();
        Cursor c = null;
        Vector<ChangeElement> changeItems = new Vector<ChangeElement>();
        try {
            c = cr.query(uri, null, SELECTION_UPDATE_ITEM,
                    mBindServerIdArg, null);

        } catch (Exception e) {

        }

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        // Returns nothing if getAddItemList already chose a row in this command.
                        if(isFindItemToSync) {
                            break;
                        }
                        final String serverId = c
                        .getString(c.getColumnIndex("_sync_id"));
                        long id = c.getLong(c.getColumnIndex("_id"));
                        if (serverId != null && !serverId.startsWith(MOTOROLA_EVENT_PREFIX)) {
                            ApplicationDataElement applicationData = localChange(cr, c);
                            changeItems.add(ChangeElement.createInstance(
                                    String.valueOf(serverId),
                                    applicationData));
                            mUploadedIdList.add(id);

                            isFindItemToSync = true;
                        } 
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return changeItems;
    }

    /**
     * Builds the Delete list from every dirty row flagged deleted with a server id; unlike adds
     * and changes there is no one-item limit. Each local id is kept so commit can remove the row
     * after the response.
     */
    @Override
    public Vector<DeleteElement> getDeleteItemList() {
        ContentResolver cr = mService.mContentResolver;
        Uri uri = VendorEasTasks.Events.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", mAccount.mEmailAddress)
        .appendQueryParameter("account_type", EXCHANGE_ACCOUNT_TYPE)
        .appendQueryParameter("caller_is_syncadapter", "1")
        .build();
        Cursor c = null;
        Vector<DeleteElement> deleteItems = new Vector<DeleteElement>();
        try {
            c = cr.query(uri, null, SELECTION_DELETE_ITEM,
                    mBindServerIdArg, null);

        } catch (Exception e) {

        }

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        final String serverId = c
                        .getString(c.getColumnIndex("_sync_id"));
                        long id = c.getLong(c.getColumnIndex("_id"));
                        deleteItems.add(DeleteElement.createInstance(serverId));
                        mDeletedIdList.add(id);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return deleteItems;
    }

    /**
     * Wraps the response in a new parser each time, so queued operations live for one parse and
     * are applied by that parser's commit.
     */
    @Override
    public boolean parse(String collectionId, TopLevelElement topLevelElement) throws IOException {
        EasTasksSyncParser p = new EasTasksSyncParser((SyncElement)topLevelElement, this);
        return p.parse(collectionId);
    }

    @Override
    public String getCollectionName() {
        return "Tasks";
    }

    @Override
    public void cleanup() {
    }

    /**
     * Follows the account's automatic-sync setting for the tasks authority, not the folder's own
     * sync_state.
     */
    @Override
    public boolean isSyncable() {
        return ContentResolver.getSyncAutomatically(mAccountManagerAccount, 
                TASKS_AUTHORITY);
    }

    /**
     * Uses the same URI parameters as the upload queries, so it sees the rows they would pick; a
     * null cursor also reports false.
     */
    @Override
    public boolean hasMoreItemToSync() {
        ContentResolver cr = mService.mContentResolver;
        Uri uri = VendorEasTasks.Events.CONTENT_URI.buildUpon()
        .appendQueryParameter("account_name", mAccount.mEmailAddress)
        .appendQueryParameter("account_type", EXCHANGE_ACCOUNT_TYPE)
        .appendQueryParameter("caller_is_syncadapter", "1")
        .build();
        Cursor c = null;
        try {
            c = cr.query(uri, null, SELECTION_CHECK_MORE_ITEM, mBindServerIdArg, null);
            // Counts every dirty, non-deleted row, including rows sent in this command until
            // commit clears them. A query error reports false. A task that the server could not
            // take in this command waits for the next sync instead of being sent again at once.
            if (c != null && c.getCount() > 0 && !(isFindItemToSync && mUploadedIdList.isEmpty())) {
                // Example: a row was picked and responseAdds saw a retry status, so
                // mUploadedIdList is empty while the flag is set; the method then reports false
                // although the row stays dirty.
                return true;
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return false;
    }

    /**
     * Builds the Recurrence element from the row's rrule through CalendarUtilities, choosing the
     * regenerating variant when regenerate is nonzero. Returns null when there is no rrule or the
     * conversion fills no values.
     */
    private RecurrenceElement getRecurrenceElemet(Cursor c) {
        final long startTime = c.getLong(c.getColumnIndex("start_date"));
        final long utcStart = c.getLong(c.getColumnIndex("utc_start"));
        long rstart = c.getLong(c.getColumnIndex("rstart"));
       
        final String rrule = c.getString(c.getColumnIndex("rrule"));
        final String rdeadoccur = c.getString(c.getColumnIndex("deadoccur"));
        final String rregenerate = c.getString(c.getColumnIndex("regenerate"));
        final String timezone = c.getString(c.getColumnIndex("timezone"));

        // Any nonzero regenerate value counts as regenerating.
        boolean bRegenerate = false;
        int bregenerate = Integer.parseInt(rregenerate);
        if(bregenerate != 0)
            bRegenerate = true;

        ContentValues values = new ContentValues();
        if (rrule != null) {
            if(bRegenerate) {
                CalendarUtilities.regenerateRecurrenceFromRrule(rrule,
                        startTime, values);
            } else {
                CalendarUtilities.recurrenceFromRrule(rrule,
                        startTime, values);
            }
        }

        // A valid UTC start takes precedence over the stored recurrence start
        if (utcStart > 0 && utcStart != TASK_NO_DATE) {
            rstart = utcStart;
        }

        // For a regenerating task the day, week, month and until fields are left null; only type,
        // occurrences, interval, start, dead-occurrence and regenerate go out.
        if (values.size() > 0) {
            return RecurrenceElement.createInstance(
                values.getAsString("recurrence_type"),
                values.getAsString("recurrence_occurrences"),
                values.getAsString("recurrence_interval"),
                bRegenerate ? null : values.getAsString("recurrence_day_of_week"),
                bRegenerate ? null : values.getAsString("recurrence_day_of_month"),
                bRegenerate ? null : values.getAsString("recurrence_week_of_month"),
                bRegenerate ? null : values.getAsString("recurrence_month_of_year"),
                translateLocalTimeMillisecondsTo3339(rstart, timezone),
                bRegenerate ? null : translateDateFormat(values
                        .getAsString("recurrence_until"), null),
                rdeadoccur,
                rregenerate
                );
        } else {
            return null;
        }
    }

    /**
     * An absent key becomes "0", the ActiveSync key that starts a folder from scratch; the change
     * is made in memory only, and setSyncKey is what persists keys.
     */
    @Override
    public String getSyncKey() throws IOException {
        if (mMailbox.mSyncKey == null) {
            Email.d(mContext, TAG, "Reset SyncKey to 0");
            mMailbox.mSyncKey = "0";
        }

        return mMailbox.mSyncKey;
    }

    /**
     * Keeps the key in memory first, then stores it in the folder row's _sync_local_id column; a
     * failed update is only printed, so the in-memory key still advances.
     */
    @Override
    public void setSyncKey(String syncKey, boolean inCommands) throws IOException {
        mMailbox.mSyncKey = syncKey;
        final ContentResolver cr = mContext.getContentResolver();
        try {
            ContentValues values = new ContentValues();
            values.put("_sync_local_id", syncKey);
            cr.update(VendorEasTasks.Folders.CONTENT_URI, values, SELECTION_FOLDER, 
                    new String[]{mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE, mMailbox.mServerId});
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only this folder's row in the tasks provider, matched by account and server id;
     * errors are printed and ignored.
     */
    @Override
    public void wipe() {
        try {
            final ContentResolver cr = mContext.getContentResolver();
            cr.delete(VendorEasTasks.Folders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "1")
                    .build(), SELECTION_FOLDER, 
                    new String[]{mAccount.mEmailAddress, EXCHANGE_ACCOUNT_TYPE, mMailbox.mServerId});
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void wipeAll() {
        wipeAll(mContext, mAccount.mEmailAddress);
    }

    /**
     * Deletes every tasks folder row of the account; restoreFolders calls it before re-creating
     * folders. Errors are printed and ignored.
     */
    public static void wipeAll(final Context context, final String emailAddress) {
        try {
            final ContentResolver cr = context.getContentResolver();
            cr.delete(VendorEasTasks.Folders.CONTENT_URI.buildUpon()
                    .appendQueryParameter("caller_is_syncadapter", "1")
                    .build(), "account_name=? AND account_type=?", 
                    new String[]{emailAddress, EXCHANGE_ACCOUNT_TYPE});
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * True only when the folder row exists and its sync_state is 1, the value addFolder writes for
     * the default folder; a missing row or a null cursor gives false.
     */
    public static boolean isSyncEnable(final Context context, final String emailAddress, final String serverId) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(VendorEasTasks.Folders.CONTENT_URI, new String[]{"_id", "sync_state"}, 
                SELECTION_FOLDER, 
                    new String[]{emailAddress, EXCHANGE_ACCOUNT_TYPE, serverId}, null);
        if(c != null){
            try{
                if(c.moveToFirst()){
                    if(c.getLong(1) == 1){
                        return true;
                    } else {
                        return false;
                    }
                }
            }finally{
                c.close();
            }
        }
        
        return false;
    }
    
    /**
     * A non-null MIME type for the events URI shows that the tasks provider is installed; a null
     * type or any exception from the resolver gives false.
     */
    public static boolean hasTasksProvider(final ContentResolver cr) {
        boolean hasProvider = false;
        try{
            if(cr.getType(VendorEasTasks.Events.CONTENT_URI) != null) {
                hasProvider = true;
            }
        } catch (RuntimeException exx){
            hasProvider = false;
        } catch (Exception exx){
            hasProvider = false;
        }
            
        return hasProvider;
    }

    /**
     * Collects folders with sync_type 2, the value addFolder writes, narrowed to one row when
     * tasksId is 0 or more, so -1 lists all. Folders whose account_name matches no email account
     * are dropped. Any exception returns null rather than an empty list, so callers must tell the
     * two apart.
     */
    public static ArrayList<TasksFolders> getFoldersInfos(final ContentResolver cr, final long tasksId) {
        ArrayList<TasksFolders> pingAccount = new ArrayList<TasksFolders>();
        Cursor c = null;
        String selection = "sync_type=2";
        if(tasksId >= 0) {
            selection += " AND _id=" + tasksId;
        }
        
        try{
            c = cr.query(VendorEasTasks.Folders.CONTENT_URI, null, selection, null, null);
            if(c != null){
                if(c.moveToFirst()){
                    do {
                        long itemId = c.getLong(c.getColumnIndex("_id"));
                        int syncStatus = c.getInt(c.getColumnIndex("sync_state"));
                        long accountId = getAccountIdByName(cr, 
                                c.getString(c.getColumnIndex("account_name")));
                        if(accountId >= 0){
                            pingAccount.add(new TasksFolders(itemId, accountId, syncStatus));
                        }
                    } while(c.moveToNext());
                }
            }
        }catch(Exception e){
            return null;
        }finally{
            if(c != null){
                c.close();
            }
        }
        
        return pingAccount;
    }
    
    /**
     * Looks up the email account id by address, reading column 0 of the projection; -1 means not
     * found or a query error.
     */
    private static long getAccountIdByName(final ContentResolver contentResolver, final String accountName) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(Account.CONTENT_URI,
                    ExchangeService.ACCOUNT_ID_AND_SYNC_INTERVAL_PROJECTION,
                    "emailAddress=?", new String[] {accountName}, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            return -1;
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }
    
    /**
     * Returns, as a string, the local _id of the folder row matching account and server id, or
     * null when absent or on error; this id is what tasks store in folder_id.
     */
    private static String getFolderBaseId(final Context context, 
            final String account, final String serverId) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(VendorEasTasks.Folders.CONTENT_URI, new String[]{"_id"},
                    SELECTION_FOLDER, 
                    new String[]{account, EXCHANGE_ACCOUNT_TYPE, serverId}, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Returns the local _id of the task carrying this server id in any folder of the account, or
     * null.
     */
    private static String getEventBaseId(final Context context, 
            final String account, 
            final String serverId) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        try {
            c = cr.query(VendorEasTasks.Events.CONTENT_URI, new String[]{"_id"},
                    SELECTION_EVENTS, 
                    new String[]{account, EXCHANGE_ACCOUNT_TYPE, serverId}, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * A null tag name selects the account's untagged tag instead of a named one; the result is
     * null when no row matches or the query fails.
     */
    private static String getTagBaseId(final Context context, 
            final String account, 
            final String tagName) {
        final ContentResolver cr = context.getContentResolver();
        Cursor c = null;
        String selection = null;
        String[] selectionArgs = null;
        if(tagName == null) {
            selection = SELECTION_UNTGGED;
            selectionArgs = new String[]{account, EXCHANGE_ACCOUNT_TYPE};
        } else {
            selection = SELECTION_TAGS;
            selectionArgs = new String[]{account, EXCHANGE_ACCOUNT_TYPE, tagName};
        }
        
        try {
            c = cr.query(VendorEasTasks.Tags.CONTENT_URI, new String[]{"_id"},
                    selection, 
                    selectionArgs, null);
            if (c != null && c.moveToFirst()) {
                return c.getString(0);
            }
        } catch (Exception e) {
            
        } finally {
            if(c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Formats UTC milliseconds as an RFC 3339 string; both TASK_NO_DATE and 0 mean no date and
     * give null.
     */
    private static String translateMillisecondsTo3339(final long dateTime) {
        String string3339Value = null;

        if ((dateTime != TASK_NO_DATE) && (dateTime != 0)) {
            Time time = new Time(Time.TIMEZONE_UTC);
            time.set(dateTime);
            string3339Value = time.format3339(false);
        }

        return string3339Value;
    }

    /**
     * Formats the wall-clock time in the given zone, labelled as UTC.
     */
    private static String translateLocalTimeMillisecondsTo3339(final long dateTime, 
            String time_zone) {
        String string3339Value = null;
        if (dateTime == TASK_NO_DATE) {
            return null;
        } else {
            // Example: an instant at 15:00 UTC with a zone one hour ahead of UTC comes out as
            // 16:00:00.000Z on that day. Only TASK_NO_DATE gives null; 0 is formatted as a real
            // instant.
            Time time = new Time(Time.TIMEZONE_UTC);
            time.set(dateTime);
            // An empty zone leaves the time unshifted, so the output equals plain UTC.
            if(TextUtils.isEmpty(time_zone)) {
                time_zone = Time.TIMEZONE_UTC;
            }
            time.switchTimezone(time_zone);
            string3339Value = time.format("%Y-%m-%dT%H:%M:%S.000Z");
        }

        return string3339Value;
    }

    /**
     * Parses an RFC 3339 string into milliseconds; an empty string or a parse failure gives
     * TASK_NO_DATE, so callers store the no-date marker rather than 0.
     */
    private static long translate3339ToMilliseconds(final String strTime3339) {
        long dateTime = TASK_NO_DATE;
        if (!TextUtils.isEmpty(strTime3339)) {
            try {
                Time time = new Time(Time.TIMEZONE_UTC);
                time.parse3339(strTime3339);
                dateTime = time.toMillis(false);
            } catch (Exception e) {
                // Just catch the exception, this would happen while time string
                // parsing was failed.
            }
        }

        return dateTime;
    }

    /**
     * Converts the server's recurrence start into an instant by applying the gap between a paired
     * UTC date and local date. Example: UTC due 10:00 and local due 12:00 differ by two hours with
     * local ahead, so two hours are subtracted from the start; if local were behind, the gap would
     * be added.
     */
    private static long translateLocalTimeToUTCForRstart(final String strTimeUTCFormat3339, 
            final String strTimeLocalFormat3339, final String strTimeRstartFormat3339) {
        long dateTime = TASK_NO_DATE;
        long utcDateTime = TASK_NO_DATE;
        long localDateTime = TASK_NO_DATE;
        
        if (TextUtils.isEmpty(strTimeUTCFormat3339) || TextUtils.isEmpty(strTimeUTCFormat3339)) {
            // Without a UTC date only the start string is parsed, with no shift.
            dateTime = translate3339ToMilliseconds(strTimeRstartFormat3339);
        } else {
            utcDateTime = translate3339ToMilliseconds(strTimeUTCFormat3339);
            localDateTime = translate3339ToMilliseconds(strTimeLocalFormat3339);
            dateTime = translate3339ToMilliseconds(strTimeRstartFormat3339);
            // If either paired date fails to parse, the start is left unshifted; equal dates also
            // leave it unchanged.
            if((utcDateTime != TASK_NO_DATE) && (localDateTime != TASK_NO_DATE)) {
                if(utcDateTime > localDateTime) {
                    final long deltaTime = utcDateTime - localDateTime;
                    dateTime = dateTime + deltaTime;
                } else if(localDateTime > utcDateTime) {
                    final long deltaTime = localDateTime - utcDateTime;
                    dateTime = dateTime - deltaTime;
                }
            }
        }
        
        return dateTime;
    }
    
    /**
     * Converts between RFC 2445 and RFC 3339 forms in UTC: a non-empty first argument goes from
     * 2445 to 3339, otherwise a non-empty second goes from 3339 to 2445. Both empty or a parse
     * failure give null.
     */
    private static String translateDateFormat(final String from2445, final String from3339) {
        try {
            Time time = new Time(Time.TIMEZONE_UTC);
            if (!TextUtils.isEmpty(from2445)) {
                time.parse(from2445);
                return time.format3339(false);
            } else if (!TextUtils.isEmpty(from3339)) {
                time.parse3339(from3339);
                return time.format2445();
            }
        } catch (Exception e) {
            // Just catch the exception, this would happen while time string
            // parsing was failed.
        }
        return null;
    }


    /**
     * Batch of provider operations for one parse. Operations are applied in list order and back
     * references name a position in this list, so an insert's index must be read from size() just
     * before it is added.
     */
    class TasksOperations extends ArrayList<ContentProviderOperation> {

        private static final long serialVersionUID = 1L;

        public int mCount = 0;
        private static final String SELECTION_ASSOCIATION = "event_id=?";
        /**
         * Matches a task by server id within one local folder row.
         */
        private static final String SELECTION_TASKS = "events._sync_id=?" + " AND " + 
        "folder_id=?";                

        private Uri uriWithAccountAndIsSyncAdapter(Uri uri) {
            return uri.buildUpon()
                .appendQueryParameter("account_name", mAccount.mEmailAddress)
                .appendQueryParameter("account_type", EXCHANGE_ACCOUNT_TYPE)
                .appendQueryParameter("caller_is_syncadapter", "1")
                .build();
        }
        
        /**
         * Queues deletion of the task with this server id in the folder; nothing is queued when
         * the folder has no local row.
         */
        public void deleteTask(String serverId, String folderId) {
            String folderFullId = getFolderBaseId(mContext, mAccount.mEmailAddress, 
                    folderId);
            if(!TextUtils.isEmpty(folderFullId)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(
                        uriWithAccountAndIsSyncAdapter(VendorEasTasks.Events.CONTENT_URI)
                .buildUpon().build());
            builder.withSelection(SELECTION_TASKS, new String[]{serverId,
                    folderFullId});
            add(builder.build());
            }

        }

        /**
         * Queues an update of the server-identified task with the given values; skipped when the
         * folder has no local row.
         */
        public void updateTask(String serverId, String folderId, ContentValues cv) {
            final String folderFullId = getFolderBaseId(mContext, mAccount.mEmailAddress, 
                    folderId);
            if(!TextUtils.isEmpty(folderFullId)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(
                        uriWithAccountAndIsSyncAdapter(VendorEasTasks.Events.CONTENT_URI)
                .buildUpon().build());
                builder.withSelection(SELECTION_TASKS, new String[] { serverId ,
                        folderFullId});

                builder.withValues(cv);
                add(builder.build());
            }
        }

        /**
         * Queues an insert for a server task, adding the server id, the local folder id and a
         * clear dirty flag to the caller's values; the clear flag keeps the row from being
         * uploaded back as a local add.
         */
        public void newTask(final String serverId, final String folderId, ContentValues cv) {
            final String folderFullId = getFolderBaseId(mContext, mAccount.mEmailAddress, 
                    folderId);
            if(!TextUtils.isEmpty(folderFullId)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(uriWithAccountAndIsSyncAdapter(VendorEasTasks.Events.CONTENT_URI).buildUpon()
                    .build());

                cv.put("_sync_id", serverId);
                cv.put("folder_id", folderFullId);
                cv.put("_sync_dirty", 0);
                builder.withValues(cv);
                add(builder.build());
            }
        }

        /**
         * Queues an insert of a named tag that is not the untagged one, for this account; callers
         * record its index to link tasks to it.
         */
        public void newTag(final String tagName) {
            ContentValues cv = new ContentValues();
            ContentProviderOperation.Builder builder = ContentProviderOperation
            .newInsert(uriWithAccountAndIsSyncAdapter(VendorEasTasks.Tags.CONTENT_URI).buildUpon().build());
            cv.put("name", tagName);
            cv.put("is_untagged", 0);
            cv.put("account_name", mAccount.mEmailAddress);
            cv.put("account_type", EXCHANGE_ACCOUNT_TYPE);
            builder.withValues(cv);
            add(builder.build());

        }
        
        /**
         * Queues a task-to-tag link. An empty baseId means the task is inserted in this batch, so
         * event_id is back-referenced to position backRefA; an empty tagId back-references the tag
         * insert at backRefB. Example: with 3 operations queued, a new task lands at 3 and a new
         * tag at 4, so the link uses 3 and 4.
         */
        public void newAssociation(final String baseId, final int backRefA,
                final String tagId, final int backRefB) {
            ContentProviderOperation.Builder builder = ContentProviderOperation
            .newInsert(uriWithAccountAndIsSyncAdapter(
                    VendorEasTasks.Associations.CONTENT_URI).buildUpon().build());
            if(TextUtils.isEmpty(baseId)){
                builder.withValueBackReference("event_id", backRefA);
            } else {
                builder.withValue("event_id", baseId);
            }
            
            if(TextUtils.isEmpty(tagId)){
                builder.withValueBackReference("tag_id", backRefB);
            } else {
                builder.withValue("tag_id", tagId);
            }
            add(builder.build());
        }
        
        /**
         * Queues removal of every tag link of the local task, so an update can rebuild them;
         * nothing is queued if the task has no local row.
         */
        public void deleteAssocition(final String serverId) {
            final String baseId = getEventBaseId(mContext, 
                    mAccount.mEmailAddress, serverId);
            if(!TextUtils.isEmpty(baseId)) {
                ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(
                        uriWithAccountAndIsSyncAdapter(VendorEasTasks.Associations.CONTENT_URI)
                .buildUpon().build());
                builder.withSelection(SELECTION_ASSOCIATION, new String[]{baseId});
                add(builder.build());
            }
        }

        /**
         * Applies the whole batch while holding the service's synchronizer. Returns false for an
         * empty batch and, after logging, when applyBatch throws, so callers treat false as a
         * failure only when operations were queued.
         */
        public boolean execute() {
            try {
                synchronized (mService.getSynchronizer()) {
                    if(isEmpty()) {
                        return false;
                    }
                    Email.i(mContext, TAG, "Executing " + size() + " CPO's");
                    mContext.getContentResolver().applyBatch(TASKS_AUTHORITY, this);
                    return true;
                }
            } catch (RemoteException e) {
                Log.e(TAG, "problem inserting event during server update", e);
            } catch (OperationApplicationException e) {
                Log.e(TAG, "problem inserting event during server update", e);
            }

            return false;
        }

    }

    /**
     * Turns the server's Sync response into queued provider operations and, in commit, applies
     * them and finishes the upload bookkeeping for this command.
     */
    private class EasTasksSyncParser extends AbstractJobSyncParser {
        private TasksOperations mOps = new TasksOperations();

        public EasTasksSyncParser(SyncElement topLevelElement, AbstractJobSyncAdapter adapter) throws IOException {
            super(topLevelElement, adapter);
        }
        
        /**
         * Maps server task properties to provider columns, then queues an insert or an update plus
         * tag links. Most optional properties are left out of the values when missing, so an
         * update keeps the stored ones; title, reminder time and the recurrence columns are always
         * written.
         */
        public void addTask(final String serverId, final String folderId,
                ApplicationDataElement applicationData, TasksOperations ops,
                boolean isUpdate) {
            if(applicationData != null) {
                ContentValues cv = new ContentValues();
                final ArrayList<String> categories = new ArrayList<String>();
                if(applicationData.mTasks != null) {
                    ApplicationDataElement.TasksProperties tasks = applicationData.mTasks;
                    if(tasks.mBody != null) {
                        cv.put("description", tasks.mBody.value());
                    }
                    if(tasks.mCategories != null && tasks.mCategories.mCategory != null){
                        for(CategoryElement element: tasks.mCategories.mCategory) {
                            categories.add(element.value());
                        }
                    }
                    if(tasks.mComplete != null) {
                        cv.put("is_completed", tasks.mComplete.intValue());
                    }
                    if(tasks.mDateCompleted != null) {
                        cv.put("completed_date",
                                translate3339ToMilliseconds(tasks.mDateCompleted.value()));
                    }
                    // Importance 0, 1 and 2 become priority 5, 3 and 1; any other number falls
                    // back to 3.
                    if(tasks.mImportance != null) {
                        final int importance = Integer.parseInt(tasks.mImportance.value());
                        int priority = 3;
                        switch(importance) {
                        case 0:
                            priority = 5;
                            break;
                        case 1:
                            priority = 3;
                            break;
                        case 2:
                            priority = 1;
                            break;
                        }
                        cv.put("priority", priority);
                    }
                    // Without a Recurrence element all recurrence columns are cleared, so a task
                    // the server made non-recurring stops repeating locally; an rrule that cannot
                    // be built leaves them untouched.
                    if(tasks.mRecurrence != null) {
                        final String rrule = recurrenceParser(ops, tasks.mRecurrence);
                        if(rrule != null) {
                            cv.put("rrule", rrule);
                            if(tasks.mRecurrence.mStart != null) {
                                String utc = null;
                                String local = null;
                                // The due-date pair is preferred; the start-date pair is used only
                                // when the due pair is incomplete, and with neither the start goes
                                // unshifted.
                                if(tasks.mDueDate != null && tasks.mUtcDueDate != null) {
                                    utc = tasks.mUtcDueDate.value();
                                    local = tasks.mDueDate.value();
                                } else if(tasks.mStartDate != null && tasks.mUtcStartDate != null) {
                                    utc = tasks.mUtcStartDate.value();
                                    local = tasks.mStartDate.value();
                                }
                                cv.put("rstart",
                                        translateLocalTimeToUTCForRstart(utc, local, tasks.mRecurrence.mStart.value()));
                            }
                            
                            if(tasks.mRecurrence.mRegenerate != null) {
                                cv.put("regenerate",
                                        tasks.mRecurrence.mRegenerate.intValue());
                            }
                            
                            if(tasks.mRecurrence.mDeadOccur != null) {
                                cv.put("deadoccur",
                                        tasks.mRecurrence.mDeadOccur.intValue());
                            }
                        }
                    } else {
                        cv.putNull("rrule");
                        cv.putNull("rstart");
                        cv.put("regenerate", 0);
                        cv.put("deadoccur", 0);
                    }

                    if(tasks.mReminderSet != null) {
                        // Reminder-set 1 becomes status 0 and anything else becomes 3, the reverse
                        // of the mapping in localChange.
                        final int reminderSet = (tasks.mReminderSet.intValue() == 1)? 0 : 3;
                        cv.put("reminder_status", reminderSet);
                    }
                    if(tasks.mReminderTime != null) {
                        cv.put("reminder_time",
                                translate3339ToMilliseconds(tasks.mReminderTime.value()));
                    } else {
                        cv.putNull("reminder_time");
                    }
                    if(tasks.mRTF != null) {
                        cv.put("rtf",
                                tasks.mRTF.value());
                    }
                    if(tasks.mSensitivity != null) {
                        cv.put("sensitivity", tasks.mSensitivity.value());
                    }
                    // A missing subject stores an empty title rather than keeping the old one.
                    if(tasks.mSubject != null) {
                        cv.put("title", tasks.mSubject.value());
                    } else {
                        cv.put("title", "");
                    }
                    if(tasks.mUtcDueDate != null) {
                        cv.put("utc_end",
                                translate3339ToMilliseconds(tasks.mUtcDueDate.value()));
                    }
                    
                    if(tasks.mUtcStartDate != null) {
                        cv.put("utc_start",
                                translate3339ToMilliseconds(tasks.mUtcStartDate.value()));
                    }
                }
                
                // The AirSync body, when present, overrides the description taken from the task
                // properties; a body without data clears it.
                if(applicationData.mBody != null) {
                    if(applicationData.mBody.mData != null) {
                        cv.put("description",
                                applicationData.mBody.mData.value());
                    } else {
                        cv.putNull("description");
                    }
                }
               
                // backlabel is the position the new task insert will take, used by newAssociation
                // as the back reference for event_id.
                int backlabel = 0;
                String baseId = null;
                if(!isUpdate) {
                    backlabel = ops.size();
                    ops.newTask(serverId, folderId, cv);
                } else {
                    // Old links go first so the update ends with the server's categories only.
                    ops.deleteAssocition(serverId);
                    ops.updateTask(serverId, folderId, cv);
                    // For an update the existing local _id is used directly; with no local task by
                    // this server id, tag links are skipped.
                    baseId = getEventBaseId(mContext, mAccount.mEmailAddress, serverId);
                    if(TextUtils.isEmpty(baseId)) {
                        return;
                    }
                }
                
                if(categories != null && categories.size() > 0) {
                    int baseTagId = 0;
                    String tagId = null;
                    for(String category: categories) {
                        // Known tags are linked by id; an unknown one gets one queued insert per
                        // category per command, cached in mTagIdList so later tasks reuse its
                        // position.
                        tagId = getTagBaseId(mContext, mAccount.mEmailAddress, category);
                        if(TextUtils.isEmpty(tagId)) {
                            if(mTagIdList.containsKey(category)) {
                                baseTagId = mTagIdList.get(category);
                            } else {
                                baseTagId = ops.size();
                                ops.newTag(category);
                                mTagIdList.put(category, baseTagId);
                            }
                        }
                        ops.newAssociation(baseId, backlabel, tagId, baseTagId);
                    }
                } else {
                    // A task with no categories is linked to the account's untagged tag, if one
                    // exists; the back-reference position 0 is ignored because tagId is set.
                    final String tagId = getTagBaseId(mContext, mAccount.mEmailAddress, 
                            null);
                    if(!TextUtils.isEmpty(tagId)) {
                        ops.newAssociation(baseId, backlabel, tagId, 0);
                    }
                }
                
            }
        }
        
        /**
         * Queues inserts for server adds that carry task data; items without a server id or task
         * properties are skipped.
         */
        @Override
        public void commandAdds(AddElement[] addItems) throws IOException {
            TasksJobSyncAdapter.this.incrementChangeCount();
            for(AddElement addItem: addItems) {
                if(addItem != null && addItem.mServerId != null) {
                    ApplicationDataElement applicationData = addItem.mApplicationData;
                    final String serverId = addItem.mServerId.value();
                    if(applicationData!= null && applicationData.mTasks != null) {
                        addTask(serverId, mMailbox.mServerId, applicationData, mOps, false);
                    }
                }
            }            
        }

        /**
         * Hard and soft deletes both remove the local task by server id within this folder.
         */
        @Override
        public void commandDeletes(DeleteElement[] deleteItems) throws IOException {
            TasksJobSyncAdapter.this.incrementChangeCount();
            for(DeleteElement deleteItem: deleteItems) {
                if(deleteItem != null && deleteItem.mServerId != null) {
                    final String serverId = deleteItem.mServerId.value();
                    mOps.deleteTask(serverId, mMailbox.mServerId);
                }
            }            
        }

        @Override
        public void commandSoftDeletes(SoftDeleteElement[] softDeleteItems) throws IOException {
            TasksJobSyncAdapter.this.incrementChangeCount();
            for(SoftDeleteElement softDeleteItem: softDeleteItems) {
               if(softDeleteItem != null && softDeleteItem.mServerId != null) {
                   final String serverId = softDeleteItem.mServerId.value();
                   mOps.deleteTask(serverId, mMailbox.mServerId);
               }
            }            
        }

        /**
         * Server changes rebuild the task's values and tag links through the update path of
         * addTask.
         */
        @Override
        public void commandChanges(ChangeElement[] changeItems) throws IOException {
            TasksJobSyncAdapter.this.incrementChangeCount();
            for(ChangeElement changeItem: changeItems) {
                if(changeItem != null && changeItem.mServerId != null) {
                    ApplicationDataElement applicationData = changeItem.mApplicationData;
                    final String serverId = changeItem.mServerId.value();
                    if(applicationData!= null && applicationData.mTasks != null) {
                        addTask(serverId, mMailbox.mServerId, applicationData, mOps, true);
                    }
                }
            }            
        }

        /**
         * For each successful add, queues an update that stores the server id on the local row
         * named by the client id and clears its dirty flag. The client id is the local _id that
         * getAddItemList sent, so it parses as a long.
         */
        @Override
        public void responseAdds(AddElement[] addItems) throws IOException {
            if(addItems != null) {
                for(AddElement addItem: addItems) {
                    StatusElement result = addItem.getStatus();
                    // A status that is neither success nor retry queues nothing here; the id stays
                    // in mUploadedIdList, so commit still clears the row's dirty flag while it
                    // keeps its old id.
                    if(result == StatusElement.SUCCESS && addItem.mServerId != null &&
                            addItem.mClientId != null) {
                        final String clientId = addItem.mClientId.value();
                        final String serverId = addItem.mServerId.value();
                        ContentValues cv = new ContentValues();
                        cv.put("_sync_id", serverId);
                        cv.put("_sync_dirty", 0);
                        ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(
                                ContentUris.withAppendedId(
                                        VendorEasTasks.Events.CONTENT_URI
                                        .buildUpon()
                                .appendQueryParameter("caller_is_syncadapter", "1")
                                .build(), Long.valueOf(clientId)));
                        builder.withValues(cv);
                        mOps.add(builder.build());
                    } else if(isUploadToRetry(result)) {
                        // The task stays dirty and goes again at the next sync; a command carries
                        // at most one added or changed task.
                        mUploadedIdList.clear();
                    }
                }
            }
        }

        /**
         * Delete results are not checked; commit removes the rows sent as deletes either way.
         */
        @Override
        public void responseDeletes(DeleteElement[] deleteItems) throws IOException {
        }

        @Override
        public void responseSoftDeletes(SoftDeleteElement[] softDeleteItems) throws IOException {
        }

        /**
         * Successful changes need no work here; commit clears their dirty flag through
         * mUploadedIdList.
         */
        @Override
        public void responseUpdates(ChangeElement[] changeItems) throws IOException {
            if(changeItems != null) {
                for(ChangeElement changeItem: changeItems) {
                    StatusElement result = changeItem.getStatus();
                    if(isUploadToRetry(result)) {
                        // As for an add: the task stays dirty for the next sync.
                        mUploadedIdList.clear();
                    }
                }
            }            
        }

        /**
         * Runs after parsing: applies queued operations first, then clears dirty flags and removes
         * deleted rows. A failed batch throws before that bookkeeping, so uploaded rows stay dirty
         * and rows sent as deletes stay in place.
         */
        @Override
        public void commit() throws IOException {
            Email
                .i(mContext, TAG, "Tasks SyncKey saved as: "
                        + mMailbox.mSyncKey);
            // An empty batch skips execute, which would report false and be mistaken for a
            // failure.
            if(!mOps.isEmpty() && !mOps.execute()) {
                throw new IOException("Failed to apply tasks changes");
            }
            
            // Every row sent in this command, but one the server asked to have sent again, is
            // marked clean by its local id.
            if(!mUploadedIdList.isEmpty()) {
                ContentValues cv = new ContentValues();
                cv.put("_sync_dirty", 0);
                // Each id is cleaned with its own update, outside the batch.
                for(long id : mUploadedIdList) {
                    mContentResolver.update(
                            ContentUris.withAppendedId(
                                    VendorEasTasks.Events.CONTENT_URI
                            .buildUpon().appendQueryParameter("caller_is_syncadapter", "1")
                            .build(), id), cv, null, null);                                                 
                }
            }
            
            // Rows sent as deletes are removed by local _id, whatever the server answered.
            if(!mDeletedIdList.isEmpty()) {
                for(long id : mDeletedIdList) {
                    mContentResolver.delete(
                            ContentUris.withAppendedId(
                                    VendorEasTasks.Events.CONTENT_URI
                            .buildUpon().appendQueryParameter("caller_is_syncadapter", "1")
                            .build(), id), null, null);
                }
            }
        }
        
        /**
         * Reads recurrence fields from the server element, using -1 for each missing one and
         * converting until from RFC 3339 to RFC 2445, and lets CalendarUtilities build the rrule
         * string from them.
         */
        private String recurrenceParser(TasksOperations ops, RecurrenceElement recurrence) {
            int type = -1;
            int occurrence = -1;
            int interval = -1;
            int dayOfWeek = -1;
            int day_of_month = -1;
            int week_of_month = -1;
            int month_of_year = -1;
            String until = null;
            
            if(recurrence.mType != null) {
                type = Integer.valueOf(recurrence.mType.value());
            }
            if(recurrence.mOccurrences != null) {
                occurrence = Integer.valueOf(recurrence.mOccurrences.value());
            }
            if(recurrence.mInterval != null) {
                interval = Integer.valueOf(recurrence.mInterval.value());
            }
            if(recurrence.mDayOfWeek != null) {
                dayOfWeek = Integer.valueOf(recurrence.mDayOfWeek.value());
            }
            if(recurrence.mDayOfMonth  != null) {
                day_of_month = Integer.valueOf(recurrence.mDayOfMonth.value());
            }
            if(recurrence.mWeekOfMonth != null) {
                week_of_month = Integer.valueOf(recurrence.mWeekOfMonth.value());
            }
            if(recurrence.mMonthOfYear != null) {
                month_of_year = Integer.valueOf(recurrence.mMonthOfYear.value());
            }
            if(recurrence.mUntil != null) {
                until = translateDateFormat(null, recurrence.mUntil.value());
            }
            
            return CalendarUtilities.rruleFromRecurrence(type, occurrence,
                    interval, dayOfWeek, day_of_month, week_of_month,
                    month_of_year, until);
        }

    }
    
    /**
     * Holder for one row returned by getFoldersInfos: local folder id, email account id and
     * sync_state.
     */
    public static class TasksFolders{
        public long mItemId;
        public long mAccountId;
        public int mSyncStatus;

        public TasksFolders(long itemId, long accountId, int syncStatus) {
            mItemId = itemId;
            mAccountId = accountId;
            mSyncStatus = syncStatus;
        }
    }
    
    /**
     * Queues folder inserts, deletes and updates for the tasks provider under one account,
     * accepting only folder types 7 and 15; each queuing method returns without queuing when the
     * type is rejected or the provider is absent.
     */
    public static class TasksFolderOperations extends FolderOperations {

        private static final long serialVersionUID = 1L;
        /**
         * Assumed present until setHasProvider checks the resolver.
         */
        private boolean mHasProvider = true;

        public TasksFolderOperations(String account, long color) {
            super(account, TASKS_AUTHORITY, uriWithAccount(account), color);
        }

        /**
         * Folder URI scoped to the account and marked as a sync-adapter call, used as the base URI
         * for this batch.
         */
        private static Uri uriWithAccount(String account) {
            return VendorEasTasks.Folders.CONTENT_URI.buildUpon()
            .appendQueryParameter("account_name", account)
            .appendQueryParameter("account_type", EXCHANGE_ACCOUNT_TYPE)
            .appendQueryParameter("caller_is_syncadapter", "1")
            .build();
        }

        /**
         * Only types 7 and 15 produce tasks folders; type 7 is also the default one.
         */
        @Override
        protected boolean isValidateFolder(int type) {
            return ((type == 7)
                    || (type == 15));
        }

        @Override
        protected boolean isDefaultFolder(int type) {
            return (type == 7);
        }

        @Override
        public boolean hasProvider() {
            return mHasProvider;
        }
        
        @Override
        public void setHasProvider(final ContentResolver cr) {
            mHasProvider = hasTasksProvider(cr);
        }
        
        /**
         * The default folder is created synced and selected, and other accepted folders start
         * unsynced and unselected; sync_type 2 is the value getFoldersInfos filters on.
         */
        @Override
        public void addFolder(int type, String serverId, String parentServerId, String displayName) {
            if (!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            ContentValues cv = new ContentValues();
            cv.put("account_name", mEmailAddress);
            cv.put("account_type", EXCHANGE_ACCOUNT_TYPE);
            cv.put("_sync_id", serverId);
            cv.put("displayName", displayName);
            cv.put("color", getColor());
            cv.put("sync_type", 2);
            if (!isDefaultFolder(type)) {
                cv.put("sync_state", 0);
                cv.put("selected", 0);
            } else {
                cv.put("sync_state", 1);
                cv.put("selected", 1);
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(getUri());
            builder.withValues(cv);
            add(builder.build());
            return;
        }
        
        /**
         * Deletion selects by server id alone on the account URI.
         */
        @Override
        public void deleteFolder(int type, String serverId) {
            if(!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(getUri());
            builder.withSelection("_sync_id=?", new String[]{serverId});
            add(builder.build());
        }

        /**
         * Only the display name is stored; parent and type changes are dropped.
         */
        @Override
        public void updateFolder(int type, String serverId, String parentServerId, 
                String displayName) {
            if(!isValidateFolder(type) || !hasProvider()) {
                return;
            }
            ContentValues cv = new ContentValues();
            if(displayName != null) {
                cv.put("displayName", displayName);
            }
            
            ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(getUri());
            builder.withSelection("_sync_id=?", new String[]{serverId});
            builder.withValues(cv);
            add(builder.build());
        }

        /**
         * Rebuilds tasks folders from the account's mailboxes only when the provider holds none
         * for this account.
         */
        public static void restore(final Context context, final long accountId,
                final String account) {
            if (isEmptyLocalFolder(context, account)) {
                restoreFolders(context, accountId, account);
            }
        }

        /**
         * Counts folders with a count(*) projection; a null cursor or no row gives false, so
         * nothing is restored when the provider cannot be read.
         */
        private static boolean isEmptyLocalFolder(final Context context, final String account) {
            ContentResolver cr = context.getContentResolver();
            String selectionA = "account_name=? AND account_type=?";
            String[] selectionArgs = new String[]{account, EXCHANGE_ACCOUNT_TYPE};
            Cursor c = cr.query(uriWithAccount(account), new String[]{"count(*)"}, 
                    selectionA, selectionArgs, null);
            if(c != null) {
                try {
                    if(c.moveToFirst()) {
                        if(c.getInt(0) == 0) {
                            return true;
                        }
                    }
                } finally {
                    c.close();
                }
            }
            return false;
        }

        /**
         * Reads mailboxes of types 67 and 71 for the account, maps them to folder types 7 and 15,
         * and re-creates the folders with the account's color.
         */
        private static void restoreFolders(final Context context, final long accountId,
                final String account) {
            final ContentResolver cr = context.getContentResolver();
            final AccountServiceProxy proxy = new AccountServiceProxy(context);
            final int color = proxy.getAccountColor(accountId);
            final TasksFolderOperations ops = new TasksFolderOperations(account, color);
            // Checks for the provider first, because addFolder queues nothing without it.
            ops.setHasProvider(cr);
            Cursor c = cr.query(Mailbox.CONTENT_URI, new String[]{"_id", 
                    "displayName",
                    "serverId", 
                    "parentServerId", "type"}, 
                    "accountKey=?" + " AND " + 
                    "type" + " in " + "(" + 67 +
                    "," + 71 + ")", 
                    new String[]{String.valueOf(accountId)}, null);
            if(c != null) {
                try {
                    // With no such mailboxes the method returns before wiping, so existing folders
                    // are kept.
                    if(!c.moveToFirst()) {
                        return;
                    }
                    // Clear local tasks folders for this account.
                    TasksJobSyncAdapter.wipeAll(context, account);
                    // Builds an IN list of the mailbox ids; ids 4 and 9 give "_id in (4,9)".
                    StringBuilder sb = new StringBuilder();
                    boolean first = true;
                    sb.append("_id").append(" in (");
                    do {
                        long id = c.getLong(0);
                        String displayName = c.getString(1);
                        String serverId = c.getString(2);
                        String parentId = c.getString(3);
                        int type = c.getInt(4);
                        // Mailbox types 67 and 71 map to folder types 7 and 15, the only ones
                        // addFolder accepts.
                        if(type == 67) {
                            type = 7;
                        } else if(type == 71) {
                            type = 15;
                        }
                        if(!first) {
                            sb.append(',');
                        } else {
                            first = false;
                        }
                        sb.append(id);
                        ops.addFolder(type, serverId, parentId, displayName);
                    } while(c.moveToNext());
                    sb.append(')');

                    // Reset the sync key of each restored mailbox to 0.
                    if(ops.execute(context)) {
                        // A key of "0" makes the next sync of each mailbox start from scratch and
                        // fill the new, empty folders; the keys stay as they were when execute
                        // reports failure.
                        String selection = sb.toString();
                        ContentValues cv = new ContentValues();
                        cv.put("syncKey", "0");
                        cr.update(Mailbox.CONTENT_URI, cv, selection, null);
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

}
