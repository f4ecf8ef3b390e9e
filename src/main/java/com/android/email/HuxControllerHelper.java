/*
 * Adapts mail handling for accounts whose receive HostAuth protocol is "hux_imap". It finds those
 * accounts by reading every account row and then querying each account's HostAuth row. It uses the
 * resulting ids to build SQL IN selections over mailboxes and messages through the content
 * resolver. Mail checks go through the legacy MessagingController. Visibility limits and sync
 * times are written straight to mailbox rows, and a remote service proxy handles sync-all, sync
 * status and token invalidation. Mailboxes are split into two groups, either by type 6 or by the
 * display name "Trash", and the only state kept between calls is the shared command executor.
 */
package com.android.email;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.email.mail.store.HuxImapFolder;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.hux.sncclient.services.SncRemoteServiceProxy;
import com.motorola.hux.sncclient.utils.SncCheckinStats;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class HuxControllerHelper {
    private final static String TAG = "HuxControllerHelper";
    private final Context mContext;
    /**
     * Performs the actual sending and mailbox syncing; this helper only decides which accounts and
     * mailboxes to pass to it.
     */
    private final MessagingController mLegacyController;
    /**
     * Receives the listFolders and checkMail callbacks, so every registered observer is notified
     * through this one object.
     */
    private final GroupMessagingListener mListeners;

    /**
     * Column list shared by both UID queries, so the unified-inbox cursor and the type-6 cursor
     * always come back with the same shape.
     */
    private final static String[] LOCAL_UID_PROJECTION = {
        "_id",
        "flagRead",
        "flagFavorite",
        "flagLoaded",
        "syncServerId",
        "mailboxKey",
        "accountKey",
        "flags"
    };

    public HuxControllerHelper(Context context,
            MessagingController legacyController,
            GroupMessagingListener groupListener) {
        mContext = context;
        mLegacyController = legacyController;
        mListeners = groupListener;
    }

    /**
     * Does no folder work at all: it reports start and then finish to the group listeners, in that
     * order, so observers see an immediately completed listing.
     */
    public void listFolders(final long accountId, MessagingListener listener) {
        mListeners.listFoldersStarted(accountId);
        mListeners.listFoldersFinished(accountId);
    }

    /**
     * Runs in three steps. It first flushes pending messages for every hux account, then syncs one
     * mailbox of the requested account, then reports completion with -1. The completion callback
     * fires even when that account cannot be restored, so listeners still get a finish event.
     */
    public void checkMail(
            final long huxAccountId,
            final MessagingListener listener,
            final long tag) {
        // Before checking for new messages on the server, send
        // unsynced messages that are in the accounts' outboxes
        ArrayList<Long> huxAccountIds = getHuxAccountIds(mContext);
        // A null list means either no accounts at all or an account whose receive HostAuth row was
        // missing; in both cases the sending step is skipped for every account.
        if (huxAccountIds != null) {
            for(long accountId : huxAccountIds) {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                // An account removed between the id scan and this restore is skipped, and the loop
                // continues with the others.
                if (account == null) {
                    continue;
                }
                long sentboxId = Mailbox.findMailboxOfType(mContext, accountId, 5);
                // findMailboxOfType yields -1 when the account has no type-5 mailbox, so pending
                // messages are sent only where that mailbox exists.
                if (sentboxId != -1L) {
                    mLegacyController.sendPendingMessagesSynchronous(account, sentboxId);
                }
            }
        }

        Account account = Account.restoreAccountWithId(mContext, huxAccountId);
        if (account != null) {
            // The array holds exactly one id, the type-0 mailbox of the requested account, so no
            // other mailbox is synced by this call.
            long[] mailboxesIds = new long[] {Mailbox.findMailboxOfType(
                    mContext, huxAccountId, 0)};
            mLegacyController.synchronizeMailboxesSynchronous(account, mailboxesIds);
        }
        mListeners.checkMailFinished(mContext, huxAccountId, -1, tag);
    }

    // Aligns the visibility limits of the hux mailboxes and, on a manual sync,
    // asks the remote service to sync everything.
    public void synchronizeMailboxSynchronous(
            final Account account,
            final Mailbox folder,
            final boolean isManualSync) {

        // The visibility step runs on every call, manual or not, and it finishes before any remote
        // sync is requested.
        final long visLimit = folder.mVisibleLimit;
        huxSynchronizeVisibilityLimit(folder.mType, visLimit);

        if (isManualSync) {
            try {
                // A new proxy is built for each request. A RemoteException is only printed, so a
                // failed manual sync does not reach the caller.
                new SncRemoteServiceProxy(mContext).syncAll();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void logCheckinSyncError(String providerName, String errCode, String errType) {
        // The null detail argument and the true flag are passed through to SncCheckinStats
        // unchanged.
        SncCheckinStats.getInstance(mContext).logError(providerName, errCode, errType, null, true);
    }

    // Updates the sync status in the remote sync service.
    public void updateSyncStatus(boolean isSyncOn) {
        Log.i(TAG, "updateSyncStatus " + ":" + isSyncOn);
        // Any exception is caught here, including one from building the proxy, so the caller gets
        // no signal that the status update failed.
        try {
            SncRemoteServiceProxy sncRemoteService =
                    new SncRemoteServiceProxy(mContext);
            sncRemoteService.updateSyncStatus(isSyncOn);
        } catch (Exception e) {

        }
    }

    // Invalidates the auth token and logs a login error.
    public void showLoginFailedNotification(long id) {
        Log.i(TAG, "showLoginFailedNotification invalidating the token");
        try {
            // The checkin error is logged only after invalidateToken returns; if either call
            // throws, the rest of the block is skipped.
            SncRemoteServiceProxy sncRemoteService =
                    new SncRemoteServiceProxy(mContext);
            sncRemoteService.invalidateToken(id);
            logCheckinSyncError("hux", null, "login");
        } catch (Exception e) {

        }
    }

    public Cursor getLocalUidCursor(
            Account account,
            Mailbox mailbox) {
        Cursor localUidCursor;
        // Every mailbox type other than 6 gets one cursor covering all non-Trash-named mailboxes
        // of all hux accounts, and type 6 gets the Trash-named ones. The caller owns the returned
        // cursor and must close it.
        if (mailbox.mType != 6) {
            localUidCursor = getUnifiedInboxMessagesUid(mContext);
        } else {
            localUidCursor = getTrashMessagesUid(mContext);
        }
        return localUidCursor;
    }

    /**
     * Convert a collection to a comma delimited set
     *
     * @param values a set of values to build into the list
     * @return a string of the values contatenated with commas and enclosed
     * within parens
     */
    private static final String buildValueList(Collection<?> values) {
        // Null and empty input both give "()". Example: [3, 7] gives "(3,7)", and ["a'b"] gives
        // "('a''b')".
        String valueString = "()";
        if ((values != null) && !values.isEmpty()) {
            StringBuilder expression = new StringBuilder(80);
            expression.append('(');
            for (Object value : values) {
                // After the opening paren the length is 1, so a comma is written only before the
                // second and later values.
                if (expression.length() > 1) {
                    expression.append(',');
                }
                quote(expression, value);
            }
            expression.append(')');
            valueString = expression.toString();
        }
        return valueString;
    }

    /**
     * Function to wrap values in quotes for string values and just straight up
     * write the object if it's a number.
     */
    private static void quote(StringBuilder sb, Object o) {
        // Numbers are written bare. Everything else goes through appendEscapedSQLString, which
        // wraps the text in single quotes and doubles any quote inside it.
        if (o instanceof Number) {
            sb.append(o);
        } else {
            DatabaseUtils.appendEscapedSQLString(sb, o.toString());
        }
    }

    /**
     *
     * @param context
     * @return the query of UIDS for all the emails in the
     * unified inbox for the hux accounts
     */
    public static Cursor getUnifiedInboxMessagesUid(Context context) {
        //get all hux account ids
        ArrayList<Long> huxAccountIds = new ArrayList<Long>();
        // If the scan stops at an account with no HostAuth row, the list keeps only the ids
        // accepted before that account.
        getAllHuxAccountIds(context, huxAccountIds);

        //get unified inbox mailbox ids for all hux accounts
        ArrayList<Long> huxAccountsUnifiedInboxMailboxIds =
                getHuxAccountsUnifiedInboxMailboxIds(context, huxAccountIds);

        // A null mailbox list from the helper becomes "()", the same as an empty one. Example:
        // accounts 3 and 7 with mailboxes 11 and 12 give accountKey IN (3,7) AND mailboxKey IN
        // (11,12).
        String selection =
            "accountKey" + " IN " + buildValueList(huxAccountIds) +
            " AND " + "mailboxKey" + " IN " +
                buildValueList(huxAccountsUnifiedInboxMailboxIds);

        try {
            // The cursor is returned open and may be null; the caller is responsible for closing
            // it.
            return context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                    LOCAL_UID_PROJECTION, selection, null, null);
        } finally {
        }
    }

    /**
     *
     * @param context
     * @return the query of UIDS for all the emails in the
     * trash of the hux accounts
     */
    public static Cursor getTrashMessagesUid(Context context) {
        //get all hux account ids
        ArrayList<Long> huxAccountIds = new ArrayList<Long>();
        getAllHuxAccountIds(context, huxAccountIds);

        //get trash mailbox ids for all hux accounts
        ArrayList<Long> huxAccountsTrashMailboxIds =
                getHuxAccountsTrashMailboxIds(context, huxAccountIds);

        // Same shape as the unified-inbox selection, with only the Trash-named mailbox ids in the
        // mailboxKey list.
        String selection =
            "accountKey" + " IN " + buildValueList(huxAccountIds) +
            " AND " + "mailboxKey" + " IN " +
                buildValueList(huxAccountsTrashMailboxIds);

        try {
            return context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                    LOCAL_UID_PROJECTION, selection, null, null);
        } finally {
        }
    }

    /**
     * @param context
     * @param hux_account_ids
     * @return the trash mailbox Ids for all the hux accounts
     */
    private static ArrayList<Long> getHuxAccountsTrashMailboxIds(Context context,
            ArrayList<Long> hux_account_ids) {
        ArrayList<Long> hux_accounts_trash_mailbox_ids = new ArrayList<Long>();
        final String queryString = "accountKey" + " IN " +
                buildValueList(hux_account_ids);
        Cursor accountsCursor = context.getContentResolver().query(
                Mailbox.CONTENT_URI,
                new String[] { "displayName", "_id" },
                queryString,
                null, /*No selection args*/
                null);
        // Matching uses the display name without regard to case, not the mailbox type, so "trash"
        // and "TRASH" both count. When the query finds no rows the result is null, not an empty
        // list.
        if (accountsCursor != null && accountsCursor.getCount() != 0) {
            final int folderNameKey = accountsCursor.getColumnIndex(
                    "displayName");
            final int idKey = accountsCursor.getColumnIndex(
                    "_id");
            while (accountsCursor.moveToNext()) {
                final String folderName = accountsCursor.getString(folderNameKey);
                if ("Trash".equalsIgnoreCase(folderName)) {
                    hux_accounts_trash_mailbox_ids.add(accountsCursor.getLong(idKey));
                }
            }
            accountsCursor.close();
        } else {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
            hux_accounts_trash_mailbox_ids = null;
        }

        return hux_accounts_trash_mailbox_ids;
    }

    /**
     * @param context
     * @param hux_account_ids
     * @return the unified inbox mailbox Ids for all the hux accounts
     */
    private static ArrayList<Long> getHuxAccountsUnifiedInboxMailboxIds(Context context,
            ArrayList<Long> hux_account_ids) {
        ArrayList<Long> hux_accounts_unified_inbox_mailbox_ids = new ArrayList<Long>();
        final String queryString = "accountKey" + " IN " +
                buildValueList(hux_account_ids);
        Cursor accountsCursor = context.getContentResolver().query(
                Mailbox.CONTENT_URI,
                new String[] { "displayName", "_id" },
                queryString,
                null, /*No selection args*/
                null);
        if (accountsCursor != null && accountsCursor.getCount() != 0) {
            final int folderNameKey = accountsCursor.getColumnIndex(
                    "displayName");
            final int idKey = accountsCursor.getColumnIndex(
                    "_id");
            while (accountsCursor.moveToNext()) {
                final String folderName = accountsCursor.getString(folderNameKey);
                // The complement of the Trash filter: every other mailbox counts, including one
                // whose display name is null.
                if (!"Trash".equalsIgnoreCase(folderName)) {
                    hux_accounts_unified_inbox_mailbox_ids.add(accountsCursor.getLong(idKey));
                }
            }
            accountsCursor.close();
        } else {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
            hux_accounts_unified_inbox_mailbox_ids = null;
        }

        return hux_accounts_unified_inbox_mailbox_ids;
    }

    public void buildHuxAccountMapTable() {
        HuxEmailUtils.buildHuxAccountMapTbl(mContext);
    }

    /**
     * Fills the caller's list instead of returning one. Each account costs a second query for its
     * receive HostAuth row, and only the protocol "hux_imap" qualifies.
     */
    private static void getAllHuxAccountIds(Context context, ArrayList<Long> accountIds) {
        final String[] ACCOUNT_PROJECTION = new String[] {
                "_id",
                "hostAuthKeyRecv"
        };
        Cursor allAccountsCursor = context.getContentResolver().query(
                Account.CONTENT_URI, ACCOUNT_PROJECTION,
                null, null, null);
        if (allAccountsCursor != null && allAccountsCursor.getCount() != 0) {
            final int recvKey = allAccountsCursor.getColumnIndex(
                    "hostAuthKeyRecv");
            final int idKey = allAccountsCursor.getColumnIndex(
                    "_id");
            while (allAccountsCursor.moveToNext()) {
                long hostAuthKeyRecv = allAccountsCursor.getLong(recvKey);
                Cursor hostAuthCursor = context.getContentResolver().query(
                        HostAuth.CONTENT_URI,
                        new String[] { "protocol" },
                            "_id" + "=" + hostAuthKeyRecv,
                            null, /*No selection args*/
                            null);
                // If an account's HostAuth row is missing, the scan stops at that point and closes
                // the outer cursor. The list keeps only the accounts already accepted, whereas
                // getHuxAccountIds returns null in the same case.
                if (hostAuthCursor != null && hostAuthCursor.getCount() != 0 &&
                        hostAuthCursor.moveToFirst()) {
                    String protocol = hostAuthCursor.getString(
                                hostAuthCursor.getColumnIndex("protocol"));
                    if ("hux_imap".equals(protocol)) {
                        long accountId = allAccountsCursor.getLong(idKey);
                        accountIds.add(accountId);
                    }
                    hostAuthCursor.close();
                } else {
                    if (hostAuthCursor != null) {
                        hostAuthCursor.close();
                    }
                    allAccountsCursor.close();
                    return;
                }
            }
            allAccountsCursor.close();
        } else {
            if (allAccountsCursor != null) {
                allAccountsCursor.close();
            }
        }
    }

    /**
     * Sets one shared visibility limit across a group of hux mailboxes. The group is either all
     * type-6 mailboxes or all other mailboxes, chosen by the caller's folder type. The shared
     * limit is the largest of the request and every stored limit in that group.
     */
    private void huxSynchronizeVisibilityLimit(int type, long visLimit) {
        //get all hux accounts
        //we need to consider the default lookback limit to decide lookback limit
        // using this limit, we need to get respective mailboxes for each hux account to find
        // if we have to update its lookback limit
        ArrayList<Long> huxAccountIds = getHuxAccountIds(mContext);
        if(huxAccountIds != null) {
            // True when the caller's folder is type 6. In that case only type-6 mailboxes are
            // compared and updated; otherwise every mailbox except type 6 is.
            boolean hindTrashMailbox = false;
            if(type == 6) {
                hindTrashMailbox = true;
            }
            if(visLimit <= 0) {
                //no valid limit given, fall back to the default visibility limit.
                visLimit = 200;
            }
            // maxVisLimit starts at the requested limit and can only grow, so it ends as the
            // maximum over the request and the stored limits.
            long maxVisLimit = visLimit;
            for(long accountId : huxAccountIds) {
                ArrayList<Long> mailboxIds = getMailboxIds(mContext, accountId);
                if (mailboxIds == null) {
                    continue;
                }
                for(long mailboxId : mailboxIds) {
                    // The mailbox type is looked up once per mailbox in this pass and again in the
                    // update pass below.
                    if((!hindTrashMailbox && Mailbox.getMailboxType(mContext, mailboxId) == 6) ||
                            (hindTrashMailbox && Mailbox.getMailboxType(mContext, mailboxId) != 6)) {
                        continue;
                    }
                    final String where = "_id" + "=" + mailboxId;
                    Cursor check = mContext.getContentResolver().query(
                            Mailbox.CONTENT_URI,
                            new String[] { "_id",
                                "type",
                                "visibleLimit"},
                            where,
                            null, /*No selection args*/
                            null);
                    if (check != null && check.getCount() != 0) {
                        check.moveToFirst();
                        final int visibilityKey = check.getColumnIndex(
                                "visibleLimit");
                        long dbVisibilityLimit = check.getLong(visibilityKey);
                        if(dbVisibilityLimit > maxVisLimit) {
                            maxVisLimit = dbVisibilityLimit;
                        }
                        check.close();
                    } else {
                        if (check != null) {
                            check.close();
                        }
                    }
                }
            }
            // Only a limit above the default 200 is written. Example: a request of 0 becomes 200,
            // stored limits 150 and 300 raise the maximum to 300, and every selected mailbox is
            // set to 300, including the one at 150. With a request of 150 and a stored maximum of
            // 180, the result stays 180 and nothing is written.
            if(maxVisLimit > 200) {
                //update all mailboxes with max visibility limit.
                for(long accountId : huxAccountIds) {
                    // Mailbox ids are queried again here, not reused from the first pass.
                    ArrayList<Long> mailboxIds = getMailboxIds(mContext, accountId);
                    if (mailboxIds == null) {
                        continue;
                    }
                    for(long mailboxId : mailboxIds) {
                        if((!hindTrashMailbox && Mailbox.getMailboxType(mContext, mailboxId) == 6) ||
                                (hindTrashMailbox && Mailbox.getMailboxType(mContext, mailboxId) != 6)) {
                            continue;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put("visibleLimit", maxVisLimit);
                        Uri mailboxURI = ContentUris.withAppendedId(Mailbox.CONTENT_URI, mailboxId);
                        mContext.getContentResolver().update(mailboxURI, cv, null, null);
                    }
                }
            }
        }
    }

    /**
     * Runs the same scan as getAllHuxAccountIds but returns a new list. It returns null when there
     * are no accounts and also when any account's HostAuth row is missing, so every caller must
     * check for null.
     */
    private static ArrayList<Long> getHuxAccountIds(Context context) {
        ArrayList<Long> hux_account_ids = new ArrayList<Long>();
        final String[] ACCOUNT_PROJECTION = new String[] {
                "_id",
                "hostAuthKeyRecv"
        };
        Cursor allAccountsCursor = context.getContentResolver().query(
                Account.CONTENT_URI, ACCOUNT_PROJECTION,
                null, null, null);
        if (allAccountsCursor != null && allAccountsCursor.getCount() != 0) {
            final int recvKey = allAccountsCursor.getColumnIndex(
                    "hostAuthKeyRecv");
            final int idKey = allAccountsCursor.getColumnIndex(
                    "_id");
            while (allAccountsCursor.moveToNext()) {
                long hostAuthKeyRecv = allAccountsCursor.getLong(recvKey);
                Cursor hostAuthCursor = context.getContentResolver().query(
                        HostAuth.CONTENT_URI,
                        new String[] { "protocol" },
                            "_id" + "=" + hostAuthKeyRecv,
                            null, /*No selection args*/
                            null);
                if (hostAuthCursor != null && hostAuthCursor.getCount() != 0 &&
                        hostAuthCursor.moveToFirst()) {
                    String protocol = hostAuthCursor.getString(
                                hostAuthCursor.getColumnIndex("protocol"));
                    if ("hux_imap".equals(protocol)) {
                        long accountId = allAccountsCursor.getLong(idKey);
                        hux_account_ids.add(accountId);
                    }
                    hostAuthCursor.close();
                } else {
                    if (hostAuthCursor != null) {
                        hostAuthCursor.close();
                    }
                    allAccountsCursor.close();
                    return null;
                }
            }
            allAccountsCursor.close();
        } else {
            if (allAccountsCursor != null) {
                allAccountsCursor.close();
            }
            return null;
        }
        return hux_account_ids;
    }

    /**
     * Returns every mailbox id of one account regardless of type, or null when the account has
     * none.
     */
    private static ArrayList<Long> getMailboxIds(Context context, long accountId) {
        ArrayList<Long> mailboxIds = new ArrayList<Long>();
        final String where = "accountKey" + "=" + accountId;
        Cursor check = context.getContentResolver().query(
                Mailbox.CONTENT_URI,
                new String[] { "_id",
                    "accountKey" },
                where,
                null, /*No selection args*/
                null);
        if (check != null && check.getCount() != 0) {
            final int mailboxIdKey = check.getColumnIndex(
                    "_id");
            while (check.moveToNext()) {
                long mailboxId = check.getLong(mailboxIdKey);
                mailboxIds.add(mailboxId);
            }
            check.close();
        } else {
            if (check != null) {
                check.close();
            }
            mailboxIds = null;
        }
        return mailboxIds;
    }

    /**
     * Adds to the caller's set each vanished server UID that is also stored locally. Nothing is
     * added when the folder reports no vanished UIDs, has no mailbox, or the local cursor is null
     * or empty. Example: vanished "5" and "9" with local "9" and "12" adds only "9".
     */
    public void getLocalUidsToDelete(HuxImapFolder hFolder,
            HashSet<String> localUidsToDelete) {
        String[] vanished_uids = hFolder.getVanishedUids();
        if(vanished_uids != null) {
            Mailbox mailbox = hFolder.getMailbox();
            if (mailbox != null) {
                Cursor localUidCursor = getLocalUidCursor(null, mailbox);
                if(localUidCursor != null) {
                    ArrayList<String> localUidArray = HuxEmailUtils.getUidsFromCursor(localUidCursor);
                    // The cursor is closed as soon as its UIDs are copied into the list, before
                    // any matching starts.
                    localUidCursor.close();
                    if (!localUidArray.isEmpty()) {
                        //finding all the uids from vanished uids locally stored
                        for (String vanishedUid : vanished_uids) {
                            // ArrayList.contains scans the list linearly, so the cost is the
                            // number of vanished UIDs times the number of local UIDs.
                            if (localUidArray.contains(vanishedUid)) {
                                localUidsToDelete.add(vanishedUid);
                            }
                        }
                        Log.d(TAG, "in getLocalUidsToDelete(), localUidsToDelete = " + localUidsToDelete);
                    }
                }
            }
        }
    }

    /**
     * Keeps one executor for the whole process. The pool and account id from the first call are
     * kept, and the arguments of later calls are ignored.
     */
    static class HuxCommandExecutor extends MessagingController.CommandExecutor {
        private static HuxCommandExecutor sInstance = null;
        private HuxCommandExecutor(MessagingController.ExecutionPool pool, long accountId) {
            super(pool, accountId);
        }
        public static HuxCommandExecutor getHuxAssignedExecutor(MessagingController.ExecutionPool pool, long accountId) {
            if(sInstance == null) {
                sInstance = new HuxCommandExecutor(pool, accountId);
            }
            return sInstance;
        }
    }

    /**
     * Every caller, whatever account id it passes, receives the same shared instance.
     */
    public HuxCommandExecutor getHuxAssignedExecutor(MessagingController.ExecutionPool pool, long accountId) {
        return HuxCommandExecutor.getHuxAssignedExecutor(pool, accountId);
    }

    /**
     * Update the sync time of the hux mailboxes with current system time.
     * @param mailbox
     */
    public void updateSyncTime(Mailbox mailbox) {
        ArrayList<Long> huxAccountIds = getHuxAccountIds(mContext);
        ArrayList<Long> mailboxIds;
        // Type 6 splits the work again: other types refresh every hux mailbox not named Trash,
        // Drafts or Outbox, and type 6 refreshes the Trash-named ones.
        if(mailbox.mType != 6) {
            mailboxIds = getInboxSentMailboxIds(huxAccountIds);
        } else {
            mailboxIds = getHuxAccountsTrashMailboxIds(mContext, huxAccountIds);
        }
        if(mailboxIds != null) {
            ContentValues cv = new ContentValues();
            // One timestamp is captured and used for every update; the time in the log line is
            // read separately and can differ slightly.
            cv.put("syncTime", System.currentTimeMillis());
            for(long mailboxId : mailboxIds) {
                Mailbox m = Mailbox.restoreMailboxWithId(mContext, mailboxId);
                m.update(mContext, cv);
            }
        }
        Log.v(TAG, "Sync time updated: " + System.currentTimeMillis());
    }

    /**
     * Selection works by excluding three display names, compared without regard to case. A null
     * account list builds "()", and a query with no rows returns null.
     */
    private ArrayList<Long> getInboxSentMailboxIds(ArrayList<Long> huxAccountIds) {
        ArrayList<Long> mailboxIds = new ArrayList<Long>();
        final String queryString = "accountKey" + " IN " +
                buildValueList(huxAccountIds);
        Cursor accountsCursor = mContext.getContentResolver().query(
                Mailbox.CONTENT_URI,
                new String[] { "displayName", "_id" },
                queryString,
                null, /*No selection args*/
                null);
        if (accountsCursor != null && accountsCursor.getCount() != 0) {
            final int folderNameKey = accountsCursor.getColumnIndex(
                    "displayName");
            final int idKey = accountsCursor.getColumnIndex(
                    "_id");
            while (accountsCursor.moveToNext()) {
                final String folderName = accountsCursor.getString(folderNameKey);
                if (!folderName.equalsIgnoreCase("Trash") &&
                        !folderName.equalsIgnoreCase("Drafts") &&
                        !folderName.equalsIgnoreCase("Outbox")) {
                    mailboxIds.add(accountsCursor.getLong(idKey));
                }
            }
            accountsCursor.close();
        } else {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
            mailboxIds = null;
        }
        return mailboxIds;
    }
}
