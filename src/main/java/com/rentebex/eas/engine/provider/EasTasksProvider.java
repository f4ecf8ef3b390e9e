/*
 * Stores task folders and tasks for device accounts in a local SQLite database and serves them as
 * a content provider. Each URI goes through a UriMatcher to the folders or tasks table, and task
 * queries are narrowed by the account_name and account_type query parameters. Writes that
 * Utils.isServerInitiatedUri does not flag are marked sync_dirty, and their deletes become soft
 * deletes. Those writes also start a background pass that sets reminder alarms in AlarmManager,
 * plus one recurring check alarm for the next pass. SQL triggers link tasks to folders, and an
 * account listener deletes folders, and through a trigger their tasks, of accounts that leave the
 * device.
 */
package com.rentebex.eas.engine.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.EasTasks;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;

import com.android.emailcommon.utility.EmailAsyncTask;
import com.rentebex.eas.EasConstants;
import com.rentebex.eas.Utils;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.service.EasTasksReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;

public final class EasTasksProvider extends SQLiteContentProvider implements
        OnAccountsUpdateListener {
    static final String TAG = EasTasksProvider.class.getSimpleName();

    /**
     * Switches the logging in the alarm scheduling code and in the upgrade path on or off.
     */
    private static final boolean ENABLE_LOG = true;

    /**
     * Used as the authority for every UriMatcher pattern registered below.
     */
    public static final String AUTHORITY = "com.rentebex.eas.providers.tasks";

    public static final String EAS_TASKS_TABLE = "tasks";

    /**
     * Monitor held while getAlarmManager looks up the system service.
     */
    private final Object mAlarmLock = new Object();

    /**
     * Two hours, that is 2 * 60 * 60 * 1000 = 7,200,000 ms. The reminder search window starts this
     * far before now, so reminders that fell due shortly before a pass are still picked up and
     * fired.
     */
    private static final long SCHEDULE_ALARM_SLACK = 2 * 60 * 60 * 1000L;

    /**
     * One static instance is shared by every thread, and SimpleDateFormat keeps internal state, so
     * reminderToSet parses only while synchronized on it. The static block sets its time zone to
     * GMT.
     */
    private static SimpleDateFormat mTaskDateFormat = new SimpleDateFormat(EasConstants.TASKS_DATE_TIME_FORMAT);

    /**
     * Databases at version 1 are brought to this version by DbHelper.onUpgrade, which adds the
     * folders.color column.
     */
    private static final int DB_VERSION = 2;

    /**
     * Match codes are grouped by table: 1xx codes select the folders table and 2xx codes select
     * the tasks table.
     */
    private static final int FOLDERS_BASE = 100;

    private static final int FOLDERS = FOLDERS_BASE + 1;

    private static final int FOLDERS_ID = FOLDERS_BASE + 2;

    private static final int TASKS_BASE = 200;

    private static final int TASKS = TASKS_BASE + 1;

    private static final int TASKS_ID = TASKS_BASE + 3;

    /**
     * Only updateInTransaction handles this code, and there it only starts alarm scheduling.
     * getType, query and deleteInTransaction throw for it, and insertInTransaction returns null.
     */
    private static final int TASKS_SCHEDULE_ALARM = TASKS_BASE + 4;

    /**
     * The "#" wildcard matches only digits, so "tasks/schedule_alarm" resolves to
     * TASKS_SCHEDULE_ALARM and not to TASKS_ID.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/#", FOLDERS_ID);
        sUriMatcher.addURI(AUTHORITY, "tasks", TASKS);
        sUriMatcher.addURI(AUTHORITY, "tasks/#", TASKS_ID);
        sUriMatcher.addURI(AUTHORITY, "tasks/schedule_alarm", TASKS_SCHEDULE_ALARM);

        // Task dates are parsed as GMT
        mTaskDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * The listener is registered with updateImmediately set to false, so the explicit
     * onAccountsUpdated call that follows does the first orphan sweep at startup.
     */
    protected void verifyAccounts() {
        AccountManager.get(getContext()).addOnAccountsUpdatedListener(this, null, false);
        onAccountsUpdated(AccountManager.get(getContext()).getAccounts());
    }

    @Override
    public void onAccountsUpdated(final Account[] accounts) {
        // The sweep runs on an EmailAsyncTask worker, not on the calling thread. Any exception is
        // printed and dropped, so a failed sweep leaves the rows as they were and nothing is
        // thrown to the account listener.
        EmailAsyncTask.runAsyncParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    accountsUpdateInternal(accounts);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    /**
     * Finds every distinct account_name/account_type pair in the folders table that matches no
     * account on the device, then deletes those folders in one transaction. The foldersFkDelete
     * trigger removes the matching tasks within the same transaction.
     */
    private void accountsUpdateInternal(Account[] accounts) {
        final SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        if (db == null)
            return;

        // A HashMap of accounts on the device
        final HashMap<Account, Boolean> accountHasTasks = new HashMap<Account, Boolean>();

        // A HashSet of accounts on the device
        final HashSet<Account> validAccounts = new HashSet<Account>();
        for (Account account: accounts) {
            // A fresh Account is built from name and type so that set lookups compare by those two
            // fields, the same way the Account objects made from cursor rows are compared.
            validAccounts.add(new Account(account.name, account.type));
            accountHasTasks.put(account, false);
        }

        // The list of accounts we need to delete
        final ArrayList<Account> accountsToDelete = new ArrayList<Account>();

        // Find orphaned accounts
        db.beginTransaction();
        try {
            // Check all tables for accounts that no longer exist
            for (final String accountTable: new String[] {
                    "folders",
            }) {
                final Cursor c = db.rawQuery(
                        "SELECT DISTINCT account_name,account_type from " + accountTable, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            do {
                                // Rows missing a name or a type are skipped, because an Account
                                // cannot be built from them.
                                if (c.getString(0) == null || c.getString(1) == null)
                                    continue;
                                Account currAccount = new Account(c.getString(0), c.getString(1));
                                if (!validAccounts.contains(currAccount)) {
                                    accountsToDelete.add(currAccount);
                                }
                            } while (c.moveToNext());
                        }
                    } finally {
                        c.close();
                    }
                }
            }

            // Delete the orphans
            for(final Account accountToDelete : accountsToDelete) {
                // Each delete fires foldersFkDelete for every removed folder row, so that folder's
                // tasks are deleted too. If any step throws, endTransaction rolls all of it back
                // because setTransactionSuccessful was never reached.
                db.delete("folders", "account_name= ? AND account_type= ?", new String[] {
                        accountToDelete.name,
                        accountToDelete.type
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public boolean onCreate() {
        // verifyAccounts opens the database through getDatabaseHelper(), so it runs only after
        // super.onCreate().
        super.onCreate();
        verifyAccounts();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only the four folder and task URIs have MIME types. TASKS_SCHEDULE_ALARM and unmatched
        // URIs throw IllegalArgumentException.
        final int match = sUriMatcher.match(uri);
        final String type;
        switch (match) {
        case FOLDERS:
            type = "vnd.android.cursor.dir/vnd.com.rentebex.eas.providers.tasks.folders";
            break;
        case FOLDERS_ID:
            type = "vnd.android.cursor.item/vnd.com.rentebex.eas.providers.tasks.folders";
            break;
        case TASKS:
            type = "vnd.android.cursor.dir/vnd.com.rentebex.eas.providers.tasks.tasks";
            break;
        case TASKS_ID:
            type = "vnd.android.cursor.item/vnd.com.rentebex.eas.providers.tasks.tasks";
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // A strict builder rejects projections and selections that would reach outside the set
        // tables.
        qb.setStrict(true);
        String groupBy = null;
        final int matchNum = sUriMatcher.match(uri);
        switch (matchNum) {
        case FOLDERS:
            qb.setTables("folders");
            break;
        case FOLDERS_ID:
            qb.setTables("folders");
            // The row id from the path is added as a bound argument, so a caller selection is kept
            // and ANDed with _id=?.
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
                    new String[] {uri.getPathSegments().get(1)});
            break;
        case TASKS:
            qb.setTables(EAS_TASKS_TABLE);
            // A TASKS query is narrowed to one account only when the URI carries both account
            // parameters. Otherwise every account's rows can match.
            selection = appendAccountToSelection(uri, selection);
            break;
        case TASKS_ID:
            qb.setTables(EAS_TASKS_TABLE);
            // For TASKS_ID the caller's selection is replaced by the id clause plus the optional
            // account filter. That clause is put into the builder's WHERE and is also passed as
            // the selection, so the query carries the same condition twice.
            selection = appendAccountToSelection(uri, "_id=" + uri.getPathSegments().get(1));
            if (selection != null) {
                qb.appendWhere(selection);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The result is null when no database is available or the query throws, because the
        // exception is printed and not rethrown.
        Cursor c = null;
        if (db != null) {
            try {
                c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
                if (c != null) {
                    // Lets observers of this URI hear later notifyChange calls for it and
                    // re-query.
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        return c;
    }

    /**
     * Prefixes the selection with an equality filter on both account columns, with values quoted
     * by sqlEscapeString. Example: account_name=a, account_type=b and selection "complete=0" give
     * "account_name='a' AND account_type='b' AND (complete=0)". If only one parameter is present,
     * or neither, the selection comes back unchanged.
     */
    private String appendAccountToSelection(Uri uri, String selection) {
        final String accountName = getQueryParameter(uri, "account_name");
        final String accountType = getQueryParameter(uri, "account_type");
        // XOR is true exactly when one of the two parameters is empty and the other is not.
        boolean partialUri = TextUtils.isEmpty(accountName) ^ TextUtils.isEmpty(accountType);
        boolean validUri = !TextUtils.isEmpty(accountName);
        if (partialUri || !validUri) {
            return selection;
        } else {
            final StringBuilder selectionSb = new StringBuilder(
                    "account_name=" + DatabaseUtils.sqlEscapeString(accountName)
                    + " AND account_type=" + DatabaseUtils.sqlEscapeString(accountType));

            if (!TextUtils.isEmpty(selection)) {
                selectionSb.append(" AND (");
                selectionSb.append(selection);
                selectionSb.append(')');
            }
            return selectionSb.toString();
        }
    }

    /**
     * Derives reminder_time_millis by parsing reminder_time in GMT with the shared format. If
     * parsing fails, reminder_time is set to null and no millis value is written. An empty
     * reminder_time is left untouched. Setting reminder_set to 1 also resets reminder_state to 0,
     * so the task meets the reminder_state=0 condition in the alarm query again.
     */
    private void reminderToSet(ContentValues values) {
        if (values.containsKey("reminder_time")) {
            String reminderTime = values.getAsString("reminder_time");
            if (!TextUtils.isEmpty(reminderTime)) {
                synchronized (mTaskDateFormat) {
                    try {
                        values.put("reminder_time_millis", mTaskDateFormat.parse(reminderTime).getTime());
                    } catch (ParseException e) {
                        values.putNull("reminder_time");
                    }
                }
            }
        }

        if (values.containsKey("reminder_set")
                && values.getAsInteger("reminder_set").intValue() == 1) {
            values.put("reminder_state", 0);
        }
    }

    /**
     * Performs a soft delete: matching rows stay in the table with is_deleted=1 and sync_dirty=1.
     * The alarm query skips rows with is_deleted set. The returned count is the number of updated
     * rows.
     */
    private int deleteItem(SQLiteDatabase db, String selection, String[] selectionArgs) {
        ContentValues values = new ContentValues();
        values.put("is_deleted", 1);
        values.put("sync_dirty", 1);
        return db.update(EAS_TASKS_TABLE, values, selection, selectionArgs);
    }

    /**
     * Runs one scheduling pass on its own thread at background priority. A SQLException is logged
     * and ends the pass.
     */
    private class AlarmScheduler extends Thread {
        public AlarmScheduler() {
            super();
        }

        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
                if (db != null) {
                    runScheduleNextAlarm(db, getContext());
                }
            } catch (SQLException e) {
                if (ENABLE_LOG) {
                    Log.e(TAG, "runScheduleNextAlarm() failed", e);
                }
            }
        }
    }

    /**
     * Each call starts a new thread. Calls are not merged, so back-to-back writes each trigger a
     * full scan.
     */
    public void scheduleNextAlarm() {
        Thread thread = new AlarmScheduler();
        thread.start();
    }

    /**
     * Wraps the scan in a transaction on the given database, so its reads see one consistent
     * state. endTransaction runs in finally even if the scan throws.
     */
    public void runScheduleNextAlarm(SQLiteDatabase db, Context context) {
        db.beginTransaction();
        try {
            scheduleNextAlarmLocked(db, context);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when context is null, otherwise the system AlarmManager. The lookup runs while
     * holding mAlarmLock.
     */
    private AlarmManager getAlarmManager(Context context) {
        boolean fail = false;
        AlarmManager alarmManager = null;
        synchronized (mAlarmLock) {
            if (!fail) {
                if (context == null) {
                    if (ENABLE_LOG) {
                        Log.e(TAG, "getAlarmManager() cannot get Context");
                    }
                    return null;
                }

                Object service = context.getSystemService(Context.ALARM_SERVICE);
                alarmManager = (AlarmManager) service;
                return alarmManager;
            }

            return null;
        }
    }

    /**
     * Runs through the database to determine if the next task alarm (and
     * reminder) should be scheduled. Use {@link #scheduleNextAlarm()} to run
     * it on a background thread.
     */
    public void scheduleNextAlarmLocked(SQLiteDatabase db, Context context) {
        AlarmManager alarmManager = getAlarmManager(context);
        if (alarmManager == null) {
            if (ENABLE_LOG) {
                Log.e(TAG, "Failed to find the AlarmManager. Could not schedule the next alarm!");
            }
            return;
        }

        // Example: if now is 10:00, start is 08:00 and the initial cap nextAlarmTime is 08:00 the
        // next day, that is now plus 22 hours.
        long currentMillis = System.currentTimeMillis();
        final long start = currentMillis - SCHEDULE_ALARM_SLACK;
        long nextAlarmTime = start + DateUtils.DAY_IN_MILLIS;
        if (ENABLE_LOG) {
            Time time = new Time();
            time.set(start);
            String schedTime = time.format(" %a, %b %d, %Y %I:%M%P");
            Log.d(TAG, "runScheduleNextAlarm() start search: " + schedTime);
        }

        ContentResolver resolver = context.getContentResolver();
        // Asks the ContentResolver for a task with reminder_time_millis at or after now and takes
        // the first row returned. No sort order is given. A result of -1 means none was found. A
        // found value lowers the cap only if it is earlier than the cap.
        long alarmTime = findNextAlarmTime(resolver, currentMillis);
        if (alarmTime != -1 && alarmTime < nextAlarmTime) {
            nextAlarmTime = alarmTime;
        }

        // The query selects reminders in [start, cap] that are set, not deleted and in
        // reminder_state 0, earliest first. It uses the cap as it stands at this point.
        String sql = makeNextAlarmQuery(start, nextAlarmTime, currentMillis);
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            int taskIDIndex = cursor.getColumnIndex("baseID");
            int alarmIndex = cursor.getColumnIndex("myAlarmTime");
            // Example with now 10:00 and reminders at 09:30, 10:15, 10:15:30 and 11:00. 09:30 is
            // not in the future, so the cap stays, but its alarm is still set. 10:15 lowers the
            // cap to 10:15. 10:15:30 is within one minute past the cap, so it is set. 11:00 is
            // more than a minute past the cap and ends the loop.
            while (cursor.moveToNext()) {
                alarmTime = cursor.getLong(alarmIndex);
                long taskID = cursor.getLong(taskIDIndex);

                if (alarmTime < nextAlarmTime && alarmTime > currentMillis) {
                    nextAlarmTime = alarmTime;
                } else if (alarmTime > nextAlarmTime + (60 * 1000)) {
                    break;
                }

                Intent intent = new Intent();
                intent.setAction("com.rentebex.eas.providers.tasks.intent.action.TASKS_EVENT_REMINDER");
                intent.setData(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, taskID));
                // Every reminder uses request code 0 and the same action, but the data URI carries
                // the task id. Intent matching compares data, so each task gets its own
                // PendingIntent, and FLAG_CANCEL_CURRENT replaces only that task's previous one.
                // AlarmManager fires an RTC_WAKEUP time that is already past right away.
                PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);

                if (ENABLE_LOG) {
                    Time time2 = new Time();
                    time2.set(alarmTime);
                    String schedTime = time2.format(" %a, %b %d, %Y %I:%M%P");
                    time2.set(currentMillis);
                    String currentTime = time2.format(" %a, %b %d, %Y %I:%M%P");
                    String schedInfo = "  scheduling alarm: " + schedTime +
                            " currentTime: " + currentTime;
                    Log.e(TAG, schedInfo);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (ENABLE_LOG) {
            Time time = new Time();
            time.set(nextAlarmTime);
            String schedTime = time.format(" %a, %b %d, %Y %I:%M%P");
            Log.d(TAG, "nextAlarmTime: " + schedTime);
        }

        // Schedule an alarm for the next time we want to check for tasks.
        if (nextAlarmTime != Long.MAX_VALUE) {
            // The check alarm at nextAlarmTime sends the TASKS_ALRAM_SCHEDULE broadcast to
            // EasTasksReceiver, so the next pass runs no later than the cap.
            scheduleNextAlarmCheck(nextAlarmTime, alarmManager, context);
        } else {
            // Otherwise, check again in 24 hours
            scheduleNextAlarmCheck(currentMillis + DateUtils.DAY_IN_MILLIS, alarmManager, context);
        }
    }

    /**
     * The millis value is concatenated into the selection as a number. Returns -1 when the cursor
     * is null or has no rows.
     */
    private static final long findNextAlarmTime(ContentResolver cr, long millis) {
        String selection = "reminder_time_millis>=" + millis;
        Cursor cursor = cr.query(EasTasks.Tasks.CONTENT_URI, new String[] {
                "reminder_time_millis",
        }, selection, null, null);

        long alarm = -1;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                alarm = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return alarm;
    }

    /**
     * Keeps a single pending check alarm. FLAG_NO_CREATE looks up an existing PendingIntent for
     * this explicit intent without making one, and that one is cancelled. The intent is then
     * rebuilt with FLAG_CANCEL_CURRENT and set for triggerTime. A null alarmManager is logged and
     * nothing is scheduled.
     */
    void scheduleNextAlarmCheck(long triggerTime, AlarmManager alarmManager, Context context) {
        if (alarmManager == null) {
            if (ENABLE_LOG) {
                Log.e(TAG, "scheduleNextAlarmCheck() cannot get AlarmManager");
            }
            return;
        }
        Intent intent = new Intent("com.rentebex.eas.providers.tasks.intent.action.TASKS_ALRAM_SCHEDULE");
        intent.setClass(context, EasTasksReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            // Cancel any previous alarms that do the same thing.
            alarmManager.cancel(pending);
        }

        pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (ENABLE_LOG) {
            Time time = new Time();
            time.set(triggerTime);
            String schedTime = time.format(" %a, %b %d, %Y %I:%M%P");
            Log.d(TAG, "scheduleNextAlarmCheck at: " + triggerTime + schedTime);
        }
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pending);
    }

    /**
     * Constructs a String containing an SQL statement that queries the task DB
     * for all tasks that should be alarmed between startMillis and endMillis
     */
    private static String makeNextAlarmQuery(long startMillis, long endMillis, long currentMillis) {
        // Both bounds are inclusive and concatenated as number literals. Example: start 1000 and
        // end 5000 give "WHERE myAlarmTime>=1000 AND myAlarmTime<=5000". SQLite accepts the
        // myAlarmTime alias in WHERE, and rows come back in ascending alarm order.
        StringBuffer buff = new StringBuffer();
        buff.append("SELECT ");
        buff.append("reminder_time_millis AS myAlarmTime,");
        buff.append(EAS_TASKS_TABLE + "._id AS baseID ");
        buff.append(" from ");
        buff.append(EAS_TASKS_TABLE);
        buff.append(" WHERE myAlarmTime>=" + startMillis);
        buff.append(" AND myAlarmTime<=" + endMillis);
        buff.append(" AND reminder_set=1 AND is_deleted=0 AND reminder_state=0");
        buff.append(" ORDER BY myAlarmTime ");
        return buff.toString();
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper(final Context context) {
        // The context argument is not used. Each call returns a new helper for "tasks.db" at
        // DB_VERSION, built on getContext().
        return new DbHelper(getContext(), "tasks.db", null, DB_VERSION);
    }

    /**
     * Creates the schema for a new database and upgrades an existing one from version 1.
     */
    private static class DbHelper extends SQLiteOpenHelper {

        public DbHelper(final Context context, final String name,
                final SQLiteDatabase.CursorFactory factory, final int version) {
            super(context, name, factory, version);
        }

        /**
         * Creates both tables, the folder indexes and four triggers that keep tasks and folders
         * linked. A task row is unique per folder_id, item_id and account, and a folder row is
         * unique per folder_id and account.
         */
        private void createAllObjects(final SQLiteDatabase db) {
            // folder_rowid defaults to -1, and the insertFolderId trigger treats -1 as "not yet
            // linked". reminder_time_millis and reminder_state are the columns the alarm query
            // reads.
            db.execSQL("CREATE TABLE tasks ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_name TEXT NOT NULL, "
                    + "account_type TEXT NOT NULL, "
                    + "folder_rowid INTEGER NOT NULL DEFAULT -1, "
                    + "folder_id TEXT NULL, "
                    + "item_id TEXT, "
                    + "categories TEXT DEFAULT NULL, "
                    + "categories_index TEXT DEFAULT NULL, "
                    + "sync_dirty INTEGER DEFAULT 0, "
                    + "body TEXT, "
                    + "body_truncated INTEGER DEFAULT 1, "
                    + "body_type INTEGER DEFAULT 1, "
                    + "estimated_size INTEGER, "
                    + "native_body_type INTEGER DEFAULT 1, "
                    + "complete INTEGER DEFAULT 0, "
                    + "date_completed TEXT, "
                    + "due_date TEXT, "
                    + "importance INTEGER DEFAULT 1, "
                    + "recurrence_type INTEGER, "
                    + "recurrence_occurrences INTEGER, "
                    + "recurrence_interval INTEGER, "
                    + "recurrence_day_of_week INTEGER, "
                    + "recurrence_day_of_month INTEGER, "
                    + "recurrence_week_of_month INTEGER, "
                    + "recurrence_month_of_year INTEGER, "
                    + "recurrence_start TEXT, "
                    + "recurrence_until TEXT, "
                    + "recurrence_regenerate INTEGER DEFAULT 0, "
                    + "recurrence_dead_occur INTEGER DEFAULT 0, "
                    + "reminder_set INTEGER DEFAULT 0, "
                    + "reminder_time TEXT, "
                    + "rtf BLOB, "
                    + "sensitivity INTEGER DEFAULT 0, "
                    + "start_date TEXT , "
                    + "subject TEXT, "
                    + "utc_due_date TEXT, "
                    + "utc_start_date TEXT, "
                    + "reminder_time_millis INTEGER DEFAULT 0, "
                    + "reminder_state INTEGER DEFAULT 0, "
                    + "is_deleted INTEGER DEFAULT 0, "
                    + "FOREIGN KEY ("
                    + "folder_rowid) REFERENCES "
                    + "folders (_id) , "
                    + "UNIQUE ("
                    + "folder_id,"
                    + "item_id, "
                    + "account_name, "
                    + "account_type)"
                    + ");");

            // color is part of the create statement, so new databases at version 2 never need the
            // upgrade step.
            db.execSQL("CREATE TABLE folders ( "
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "account_name TEXT NOT NULL, "
                    + "account_type TEXT NOT NULL, "
                    + "color INTEGER NOT NULL DEFAULT 0, "
                    + "folder_id TEXT NOT NULL, "
                    + "parent_id TEXT, "
                    + "display_name TEXT, "
                    + "folder_kind INTEGER NOT NULL, "
                    + "folder_type INTEGER NOT NULL, "
                    + "unread_count INTEGER NOT NULL DEFAULT 0, "
                    + "auto_sync INTEGER NOT NULL DEFAULT 0, "
                    + "filter_dirty INTEGER NOT NULL DEFAULT 0, "
                    + "sync_dirty INTEGER NOT NULL DEFAULT 0, "
                    + "sync_mark INTEGER NOT NULL DEFAULT 0, "
                    + "sync_key TEXT NOT NULL DEFAULT '0', "
                    + "sync_date INTEGER DEFAULT 0, "
                    + "attempt_date INTEGER DEFAULT 0, "
                    + "ringtone_uri TEXT NOT NULL DEFAULT "
                    + DatabaseUtils.sqlEscapeString("content://settings/system/notification_sound") + ", "
                    + "UNIQUE ("
                    + "folder_id, "
                    + "account_name, "
                    + "account_type)"
                    + " );");

            // These indexes serve lookups by folder_id, by parent_id, by folder_type and by
            // display_name.
            db.execSQL("CREATE INDEX folderIndex1 ON folders" +
                    " (folder_id);");
            db.execSQL("CREATE INDEX folderIndex2 ON folders" +
                    " (parent_id);");
            db.execSQL("CREATE INDEX folderIndex3 ON folders" +
                    " (folder_type);");
            db.execSQL("CREATE INDEX folderIndex4 ON folders" +
                    " (display_name);");

            // A folder delete removes every task with the same folder_id and account. Deletes of
            // folders here, including orphan cleanup, therefore reach tasks through this trigger.
            db.execSQL("CREATE TRIGGER foldersFkDelete "
                    + "DELETE ON folders BEGIN "
                    + "DELETE FROM " + EAS_TASKS_TABLE + " WHERE "
                    + "folder_id = old.folder_id"
                    + " AND account_name = old.account_name"
                    + " AND account_type = old.account_type"
                    + ";"
                    + "END;");

            // When a task's folder_id changes, folder_rowid is reset to the _id of the folder with
            // the new folder_id in the same account. If no such folder exists, the subquery yields
            // NULL.
            db.execSQL("CREATE TRIGGER updateFolderId "
                    + "AFTER UPDATE OF folder_id ON " + EAS_TASKS_TABLE
                    + " WHEN old.folder_id <> "
                    + "new.folder_id "
                    + " BEGIN "
                    + "UPDATE " + EAS_TASKS_TABLE + " SET "
                    + "folder_rowid=(SELECT _id FROM "
                    + "folders WHERE folder_id =new."
                    + "folder_id AND account_name=new.account_name AND account_type=new.account_type) "
                    + "WHERE _id=new._id;"
                    + "END");

            // A task inserted with a folder_id but the default folder_rowid of -1 gets its
            // folder_rowid filled in from the matching folder of the same account.
            db.execSQL("CREATE TRIGGER insertFolderId "
                    + "AFTER INSERT ON " + EAS_TASKS_TABLE + " "
                    + "WHEN new.folder_rowid=-1"
                    + " AND new.folder_id IS NOT NULL "
                    + "BEGIN "
                    + "UPDATE " + EAS_TASKS_TABLE + " SET "
                    + "folder_rowid=(SELECT _id "
                    + "FROM folders "
                    + "WHERE folder_id=new.folder_id AND account_name=new.account_name"
                    + " AND account_type=new.account_type)"
                    + " WHERE _id=new._id;" + "END");

            // A task inserted with a positive folder_rowid but no folder_id gets folder_id copied
            // from that folder row. Together with insertFolderId, this lets a caller supply either
            // link and have the other filled in.
            db.execSQL("CREATE TRIGGER insertFolderRowId "
                    + "AFTER INSERT ON " + EAS_TASKS_TABLE + " "
                    + "WHEN new.folder_rowid > 0 "
                    + "AND new.folder_id IS NULL "
                    + "BEGIN "
                    + "UPDATE " + EAS_TASKS_TABLE + " SET "
                    + "folder_id=(SELECT folder_id "
                    + "FROM folders "
                    + "WHERE _id=new.folder_rowid)"
                    + " WHERE _id=new._id;" + "END");

        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // Runs only when the database file is new, and builds the full version 2 schema.
            createAllObjects(db);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // Version 1 adds the color column, then falls through to default. An error in the
            // ALTER is logged and ignored, so the upgrade still completes.
            switch (oldVersion) {
                case 1:
                    try {
                        // Add the color column to folders
                        db.execSQL("alter table folders" +
                                " add column color" +
                                " integer not null default 0;");

                    } catch (SQLException e) {
                        if (ENABLE_LOG) {
                            Log.w(TAG, "Exception upgrading EmailProvider.db from 16 to 17 " + e);
                        }
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Only FOLDERS and TASKS insert rows. Any other match, including the id URIs, leaves result at
     * -1 and returns null. Client task inserts get sync_dirty=1 and start alarm scheduling.
     * Inserts that Utils.isServerInitiatedUri flags are written as given.
     */
    @Override
    protected Uri insertInTransaction(final Uri uri, final ContentValues values) {
        ContentValues insertValues;
        if (values != null) {
            insertValues = values;
        } else {
            // A null values argument becomes an empty ContentValues, because setupAccount and
            // reminderToSet read and write keys on it.
            insertValues = new ContentValues();
        }

        final SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        final Uri resultUri;
        long result = -1;
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case FOLDERS:
                setupAccount(uri, insertValues);
                result = db.insert("folders", null, insertValues);
                break;

            case TASKS:
                setupAccount(uri, insertValues);
                reminderToSet(insertValues);
                if (Utils.isServerInitiatedUri(uri)) {
                    result = db.insert(EAS_TASKS_TABLE, null, insertValues);
                } else {
                    insertValues.put("sync_dirty", 1);
                    result = db.insert(EAS_TASKS_TABLE, null, insertValues);
                    scheduleNextAlarm();
                }
                break;
        }

        // db.insert returns -1 on failure, for example when setupAccount could not supply the NOT
        // NULL account columns. Success appends the new row id, so id 7 on .../tasks gives
        // .../tasks/7.
        if (result > 0) {
            resultUri = ContentUris.withAppendedId(uri, result);
        } else {
            resultUri = null;
        }

        return resultUri;
    }

    /**
     * Scans the still-encoded query string for "parameter=" and returns the decoded text up to the
     * next '&' or the end. Example: "account_name=a%20b&account_type=x" finds the name at 0, steps
     * past the 12 characters and the '=', cuts at '&', and decodes "a%20b" to "a b". Returns null
     * when there is no query or no match.
     */
    static String getQueryParameter(Uri uri, String parameter) {
        String query = uri.getEncodedQuery();
        if (query == null) {
            return null;
        }

        int queryLength = query.length();
        int parameterLength = parameter.length();

        String value;
        int index = 0;
        while (true) {
            index = query.indexOf(parameter, index);
            if (index == -1) {
                return null;
            }

            // If the name is found but not followed by '=', the search resumes after it. A name
            // that ends the query string yields null.
            index += parameterLength;
            if (queryLength == index) {
                return null;
            } else if (query.charAt(index) == '=') {
                index++;
                break;
            }
        }

        int ampIndex = query.indexOf('&', index);
        if (ampIndex == -1) {
            value = query.substring(index);
        } else {
            value = query.substring(index, ampIndex);
        }

        return Uri.decode(value);
    }

    /**
     * Inserts an account name/type into a ContentValues object
     *
     * @param uri the original uri for the query
     * @param values the ContentValues to which the account/name type pair should be added
     */
    private void setupAccount(final Uri uri, final ContentValues values)
            throws IllegalArgumentException {
        // Enforces the account rules before an insert. The URI and the values must each carry both
        // account fields or neither, or IllegalArgumentException is thrown. When both carry them,
        // they must be equal. When only the URI carries them, they are copied into the values.
        // When neither carries them, the account is looked up from the referenced folder.
        String accountName = getQueryParameter(uri, "account_name");
        String accountType = getQueryParameter(uri, "account_type");

        boolean partialUri = TextUtils.isEmpty(accountName) ^ TextUtils.isEmpty(accountType);
        String valueAccountName = values.getAsString("account_name");
        String valueAccountType = values.getAsString("account_type");
        boolean partialValues = TextUtils.isEmpty(valueAccountName)
                ^ TextUtils.isEmpty(valueAccountType);

        // The message is the same for an incomplete URI and for incomplete values.
        if (partialUri || partialValues) {
            throw new IllegalArgumentException("Must specify both or neither of ACCOUNT_NAME"
                    + " and ACCOUNT_TYPE");
        }

        boolean validUri = !TextUtils.isEmpty(accountName);
        boolean validValues = !TextUtils.isEmpty(valueAccountName);
        if (validValues && validUri) {
            boolean accountsMatch = TextUtils.equals(accountName, valueAccountName)
                    && TextUtils.equals(accountType, valueAccountType);
            if (!accountsMatch) {
                throw new IllegalArgumentException(
                        "When both specified, ACCOUNT_NAME and ACCOUNT_TYPE must match");
            }
        } else if (validUri) {
            values.put("account_name", accountName);
            values.put("account_type", accountType);
        } else if (!validValues) {
            // check folder_id or rowid for accountname
            String folderId = values.getAsString("folder_id");
            String folderRowId = values.getAsString("folder_rowid");
            // The folder is looked up through the ContentResolver. A non-empty folder_id takes
            // precedence: the folder_rowid cursor, if one was opened, is closed and replaced. A
            // folder_rowid that is not numeric makes Long.valueOf throw NumberFormatException.
            if (folderId != null || folderRowId != null) {
                ContentResolver resolver = getContext().getContentResolver();
                Cursor accountCursor = null;
                if (!TextUtils.isEmpty(folderRowId)) {
                    accountCursor = resolver.query(
                            ContentUris.withAppendedId(EasTasks.Folders.CONTENT_URI,
                                    Long.valueOf(folderRowId)), new String[] {
                                    "account_type",
                                    "account_name",
                            }, null, null, null);
                }

                if (!TextUtils.isEmpty(folderId)) {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                    accountCursor = resolver.query(EasTasks.Folders.CONTENT_URI, new String[] {
                            "account_type",
                            "account_name",
                    }, "folder_id=?", new String[] {
                            folderId
                    }, null);
                }

                // If no folder row is found, the values stay without an account. The following
                // insert then fails on the NOT NULL account columns, and db.insert returns -1.
                if (accountCursor != null) {
                    try {
                        if (accountCursor.moveToFirst()) {
                            String accountType2 = accountCursor.getString(0);
                            String accountName2 = accountCursor.getString(1);
                            values.put("account_name", accountName2);
                            values.put("account_type", accountType2);
                        }
                    } finally {
                        accountCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Folder updates are marked for a possible ping restart. Client task updates get sync_dirty=1
     * and schedule alarms when rows change. TASKS_SCHEDULE_ALARM only starts a scheduling pass and
     * returns 0.
     */
    @Override
    protected int updateInTransaction(final Uri uri, final ContentValues values,
            String selection, String[] selectionArgs) {
        final SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count = 0;
        boolean restartPing = false;
        final int matchNum = sUriMatcher.match(uri);
        switch (matchNum) {
            case FOLDERS:
                count = db.update("folders", values,
                        appendAccountToSelection(uri, selection), selectionArgs);
                restartPing = true;
                break;

            case FOLDERS_ID:
                // The caller's selection is ANDed with the path id. Example: .../folders/5 with
                // "sync_dirty=1" gives "_id=5 AND (sync_dirty=1)". The selectionArgs are passed on
                // unchanged.
                selection = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.update("folders", values, selection, selectionArgs);
                restartPing = true;
                break;

            case TASKS:
                selection = appendAccountToSelection(uri, selection);
                // reminderToSet runs before the write, so reminder_time_millis and reminder_state
                // are stored together with reminder_time in the same update.
                reminderToSet(values);
                if (Utils.isServerInitiatedUri(uri)) {
                    count = db.update(EAS_TASKS_TABLE, values, selection, selectionArgs);
                } else {
                    values.put("sync_dirty", 1);
                    count = db.update(EAS_TASKS_TABLE, values, selection, selectionArgs);
                    if (count > 0) {
                        scheduleNextAlarm();
                    }
                }
                break;

            case TASKS_ID:
                // Unlike TASKS, a TASKS_ID update is not narrowed by the account parameters. Only
                // the id and the caller's selection apply.
                reminderToSet(values);
                if (Utils.isServerInitiatedUri(uri)) {
                    selection = "_id=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    count = db.update(EAS_TASKS_TABLE, values, selection, selectionArgs);
                } else {
                    values.put("sync_dirty", 1);
                    selection = "_id=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    count = db.update(EAS_TASKS_TABLE, values, selection, selectionArgs);
                    if (count > 0) {
                        scheduleNextAlarm();
                    }
                }
                break;

            case TASKS_SCHEDULE_ALARM:
                scheduleNextAlarm();
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Runs only for folder updates that changed rows and touched auto_sync. Because count is
        // checked first, a null values from a schedule_alarm call is never read here. getAccountId
        // throws for URIs it cannot resolve, and that is swallowed.
        if (count > 0 && restartPing && values.containsKey("auto_sync")) {
            try {
                ExchangeService.stopPingGlobal(getAccountId(uri));
            } catch (Exception e) {
                // Just in case something goes wrong with the above
            }
        }
        return count;
    }

    /**
     * Requires account_type to be "com.android.exchange". It then returns the _id of the email
     * Account row whose emailAddress equals account_name. Any other type, a null cursor or no
     * matching row throws IllegalArgumentException.
     */
    private long getAccountId(final Uri uri) {
        final String name = getQueryParameter(uri, "account_name");
        final String type = getQueryParameter(uri, "account_type");
        if (!"com.android.exchange".equals(type)) {
            throw new IllegalArgumentException("Illegal value in URI");
        }

        ContentResolver resolver = getContext().getContentResolver();
        Cursor c = resolver.query(com.android.emailcommon.provider.Account.CONTENT_URI, new String[] {
                "_id"
        }, "emailAddress=?", new String[] {
                name
        }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        throw new IllegalArgumentException("Illegal value in URI");
    }

    @Override
    protected Uri getApplyBatchUri() {
        // Batch operations report changes against the tasks content URI.
        return EasTasks.Tasks.CONTENT_URI;
    }

    @Override
    protected void notifyChange(final Uri uri, final boolean isBatch) {
        // A batch of writes triggers a single scheduling pass here. Every call then notifies
        // observers of the URI with no sending observer.
        if (isBatch) {
            scheduleNextAlarm();
        }
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Folder deletes remove rows outright, and the foldersFkDelete trigger removes their tasks, so
     * observers of the tasks URI are notified as well. Client task deletes become soft deletes
     * through deleteItem and start a scheduling pass. TASKS_SCHEDULE_ALARM and unmatched URIs
     * throw.
     */
    @Override
    protected int deleteInTransaction(final Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count = 0;
        Uri tasksNotifyUri = null;
        final int matchNum = sUriMatcher.match(uri);

        switch (matchNum) {
            case FOLDERS:
                count = db.delete("folders",
                        appendAccountToSelection(uri, selection), selectionArgs);
                // Tasks change indirectly through the trigger, so the tasks URI gets its own
                // notification.
                tasksNotifyUri = EasTasks.Tasks.CONTENT_URI;
                break;
            case FOLDERS_ID:
                selection = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                count = db.delete("folders", selection, selectionArgs);
                tasksNotifyUri = EasTasks.Tasks.CONTENT_URI;
                break;

            case TASKS:
                selection = appendAccountToSelection(uri, selection);
                if (Utils.isServerInitiatedUri(uri)) {
                    // A delete flagged by Utils.isServerInitiatedUri removes rows for real,
                    // bypassing the is_deleted marker.
                    count = db.delete(EAS_TASKS_TABLE, selection, selectionArgs);
                } else {
                    count = deleteItem(db, selection, selectionArgs);
                    // The scheduling pass starts even when no rows matched.
                    scheduleNextAlarm();
                }
                break;
            case TASKS_ID:
                // Like the TASKS_ID update, this case is not narrowed by the account parameters.
                // Only the id and the caller's selection apply.
                if (Utils.isServerInitiatedUri(uri)) {
                    selection = "_id=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    count = db.delete(EAS_TASKS_TABLE, selection, selectionArgs);
                } else {
                    selection = "_id=" + uri.getPathSegments().get(1)
                            + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : "");
                    count = deleteItem(db, selection, selectionArgs);
                    scheduleNextAlarm();
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if (tasksNotifyUri != null) {
            getContext().getContentResolver().notifyChange(tasksNotifyUri, null);
        }

        return count;
    }
}
