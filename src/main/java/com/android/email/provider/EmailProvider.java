/*
 * Serves every email table from one SQLite database, which is opened lazily on first use and then
 * kept open. Each URI is matched to a code: its upper bits, code >> 12, index TABLE_NAMES, and its
 * low bits tell a whole table, a single row or a special path apart. query, insert, update and
 * delete share this mapping and end by notifying observers of the request URI. Triggers created
 * with the schema keep the Mailbox message and unread counts and remove dependent rows on delete.
 * The in-memory account cache is refilled after every insert, update or delete through an Account
 * URI. Updates and deletes through syncedMessage URIs also copy the existing Message row into
 * Message_Updates or Message_Deletes in the same transaction.
 */
package com.android.email.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Policy;
import com.motorola.email.provider.MotorolaSQLiteOpenHelper;
import com.motorola.email.provider.database.SqlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The email content provider: accounts, host auths, policies, mailboxes, messages with their
 * update and delete records, bodies, attachments and follow-up flags, in one database.
 */
public class EmailProvider extends ContentProvider {
    private static final String TAG = "EmailProvider";
    public static final String DATABASE_NAME = "EmailProvider.db";
    /**
     * Passed to the open helper; a database file with a lower version goes through onUpgrade
     * before use.
     */
    public static final int DATABASE_VERSION = 55;

    /**
     * The high part, code >> BASE_SHIFT, picks the table in TABLE_NAMES, and the low 12 bits tell
     * the URI kinds apart: 0 is the whole table and 1 is one row by id. For example, MAILBOX_ID
     * 0x1001 gives table index 1, Mailbox.
     */
    private static final int ACCOUNT = 0x0000;
    private static final int ACCOUNT_ID = 0x0001;
    private static final int MAILBOX = 0x1000;
    private static final int MAILBOX_ID = 0x1001;
    private static final int MAILBOX_ID_FROM_ACCOUNT_AND_TYPE = 0x1002;
    private static final int MAILBOX_ID_ADD_TO_FIELD = 0x1003;
    private static final int MESSAGE = 0x2000;
    private static final int MESSAGE_ID = 0x2001;
    private static final int SYNCED_MESSAGE_ID = 0x2002;
    private static final int ATTACHMENT = 0x3000;
    private static final int ATTACHMENT_ID = 0x3001;
    private static final int ATTACHMENTS_MESSAGE_ID = 0x3002;
    private static final int HOSTAUTH = 0x4000;
    private static final int HOSTAUTH_ID = 0x4001;
    private static final int UPDATED_MESSAGE = 0x5000;
    private static final int UPDATED_MESSAGE_ID = 0x5001;
    private static final int DELETED_MESSAGE = 0x6000;
    private static final int DELETED_MESSAGE_ID = 0x6001;
    private static final int BODY = 0x7000;
    private static final int BODY_ID = 0x7001;
    private static final int POLICY = 0x8000;
    private static final int POLICY_ID = 0x8001;
    private static final int FLAGS = 0x9000;
    private static final int FLAGS_ID = 0x9001;
    /**
     * Shift that drops the low 12 bits of a match code, leaving only the table index.
     */
    private static final int BASE_SHIFT = 12;

    /** Table of each match code, indexed by code >> BASE_SHIFT. */
    private static final String[] TABLE_NAMES = {
        "Account", "Mailbox", "Message", "Attachment", "HostAuth", "Message_Updates",
        "Message_Deletes", "Body", "Policy", "Message_Flags"
    };

    /**
     * NO_MATCH is -1, so findMatch can spot an unknown URI by a negative result.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = EmailContent.AUTHORITY;
        sURIMatcher.addURI(a, "account", ACCOUNT);
        sURIMatcher.addURI(a, "account/#", ACCOUNT_ID);
        sURIMatcher.addURI(a, "mailbox", MAILBOX);
        sURIMatcher.addURI(a, "mailbox/#", MAILBOX_ID);
        // The path holds an account id and then a mailbox type; only query and getType accept it,
        // and query answers with a single _id row.
        sURIMatcher.addURI(a, "mailboxIdFromAccountAndType/#/#", MAILBOX_ID_FROM_ACCOUNT_AND_TYPE);
        // Only update accepts this path; it adds a number to one Mailbox column of the row with
        // the given id.
        sURIMatcher.addURI(a, "mailboxIdAddToField/#", MAILBOX_ID_ADD_TO_FIELD);
        sURIMatcher.addURI(a, "message", MESSAGE);
        sURIMatcher.addURI(a, "message/#", MESSAGE_ID);
        // Names the same Message row as message/#, but updates and deletes made here also save the
        // row's earlier state for sync.
        sURIMatcher.addURI(a, "syncedMessage/#", SYNCED_MESSAGE_ID);
        sURIMatcher.addURI(a, "attachment", ATTACHMENT);
        sURIMatcher.addURI(a, "attachment/#", ATTACHMENT_ID);
        // All attachments of one message. Here the id is the third path segment, not the second.
        sURIMatcher.addURI(a, "attachment/message/#", ATTACHMENTS_MESSAGE_ID);
        sURIMatcher.addURI(a, "hostauth", HOSTAUTH);
        sURIMatcher.addURI(a, "hostauth/#", HOSTAUTH_ID);
        sURIMatcher.addURI(a, "updatedMessage", UPDATED_MESSAGE);
        sURIMatcher.addURI(a, "updatedMessage/#", UPDATED_MESSAGE_ID);
        sURIMatcher.addURI(a, "deletedMessage", DELETED_MESSAGE);
        sURIMatcher.addURI(a, "deletedMessage/#", DELETED_MESSAGE_ID);
        sURIMatcher.addURI(a, "body", BODY);
        sURIMatcher.addURI(a, "body/#", BODY_ID);
        sURIMatcher.addURI(a, "policy", POLICY);
        sURIMatcher.addURI(a, "policy/#", POLICY_ID);
        sURIMatcher.addURI(a, "flags", FLAGS);
        sURIMatcher.addURI(a, "flags/#", FLAGS_ID);
    }

    /**
     * Shared by Message and the two change tables, so a row can be copied between them with select
     * *, which needs the same columns in the same order. The change tables drop autoincrement so a
     * copied row keeps its message _id.
     */
    private static final String MESSAGE_COLUMNS = "_id integer primary key autoincrement, "
            + "displayName text, timeStamp integer, subject text, flagRead integer, "
            + "flagLoaded integer, flagFavorite integer, flagAttachment integer, flags integer, "
            + "syncServerId text, syncServerTimeStamp integer, messageId text, "
            + "mailboxKey integer, accountKey integer, fromList text, toList text, ccList text, "
            + "bccList text, replyToList text, meetingInfo text, snippet text, "
            + "threadTopic text, conversationId text, conversationIndex text, "
            + "serverConversationId text, priority text, smimeFlags integer default 0, "
            + "smime_error integer default 0, flagFavoriteComplete integer default 0, "
            + "bodyType integer default 0, newMeetingInfo text, flagsFetchError integer default 0, "
            + "failedRecipients text, motorola_conversationKey integer, "
            + "motorola_createdTimestamp integer default 0, motorola_priority integer default 3, "
            + "motorola_deferredMailboxKey integer, motorola_flags integer default 0, "
            + "motorola_subject text";

    /**
     * Run in array order by onCreate, after the Policy table has been created.
     */
    private static final String[] CREATE_SQL = {
        "create table Account (_id integer primary key autoincrement, displayName text, "
            + "emailAddress text, syncKey text, syncLookback integer, syncInterval integer, "
            + "hostAuthKeyRecv integer, hostAuthKeySend integer, flags integer, "
            + "isDefault integer, compatibilityUuid text, senderName text, ringtoneUri text, "
            + "protocolVersion text, newMessageCount integer, securitySyncKey text, "
            + "signature text, policyKey integer, messageFormat integer, "
            + "bodyTruncationSize integer, autoSyncEnabled integer default 1, certAlias text, "
            + "cacUsage integer, encryptedAlgorithm integer, signedAlgorithm integer, "
            + "maxPingFolder integer, calendarInterval integer, syncSMS integer, "
            + "userAllowHtmlEmail integer default 1, securityFlags integer, securityFlags2 integer, "
            + "securityFlags3 integer, isEnabledSuggestions integer, "
            + "motorola_flags integer default 0, composer_preferences text, "
            + "motorola_pwdRcvryPending text, motorola_maximumMsgSize integer default 0)",
        "create table HostAuth (_id integer primary key autoincrement, protocol text, "
            + "address text, port integer, flags integer, login text, password text, "
            + "domain text, certAlias text, accountKey integer, authMethod integer default 1)",
        "create table Mailbox (_id integer primary key autoincrement, displayName text, "
            + "serverId text, parentServerId text, accountKey integer, type integer, "
            + "delimiter integer, syncKey text, syncLookback integer, syncInterval integer, "
            + "syncTime integer, flagVisible integer, flags integer, visibleLimit integer, "
            + "syncStatus text, parentKey integer, lastTouchedTime integer default 0, "
            + "scheduledMethod integer default 0, unreadCount integer not null default 0, "
            + "messageCount integer not null default 0, motorola_highestModSeq text)",
        "create table Message (" + MESSAGE_COLUMNS + ")",
        "create table Message_Updates (" + MESSAGE_COLUMNS.replace(" autoincrement", "") + ")",
        "create table Message_Deletes (" + MESSAGE_COLUMNS.replace(" autoincrement", "") + ")",
        "create table Attachment (_id integer primary key autoincrement, fileName text, "
            + "mimeType text, size integer, contentId text, contentUri text, "
            + "messageKey integer, location text, encoding text, content text, "
            + "flags integer default 0, content_bytes blob, accountKey integer)",
        "create table Body (_id integer primary key autoincrement, messageKey integer, "
            + "htmlContent text, textContent text, htmlReply text, textReply text, "
            + "sourceMessageKey text, introText text, smimeSignature text)",
        "create table Message_Flags (_id integer primary key autoincrement, "
            + "message_id integer, subject text, status integer default 0, "
            + "dateCompleted text, completedTime text, startDate text, dueDate text, "
            + "utcStartDate text, utcEndDate text, reminderSet integer default 0, "
            + "reminderTime text, ordinalDate text, subOrdinalDate text)",
        "create index message_mailboxKey on Message (mailboxKey)",
        "create index message_syncServerId on Message (syncServerId)",
        "create index body_messageKey on Body (messageKey)",
        "create index attachment_messageKey on Attachment (messageKey)",
        "create index mailbox_accountKey_type on Mailbox (accountKey, type)",
        // Mailbox counters, kept for every message; later triggers adjust for hidden messages
        "create trigger message_count_message_insert after insert on Message begin "
            + "update Mailbox set messageCount=messageCount+1, "
            + "unreadCount=unreadCount+(NEW.flagRead=0) where _id=NEW.mailboxKey; end",
        "create trigger message_count_message_delete after delete on Message begin "
            + "update Mailbox set messageCount=messageCount-1, "
            + "unreadCount=unreadCount-(OLD.flagRead=0) where _id=OLD.mailboxKey; end",
        "create trigger message_count_message_move after update of mailboxKey on Message "
            + "when OLD.mailboxKey!=NEW.mailboxKey begin "
            + "update Mailbox set messageCount=messageCount-1, "
            + "unreadCount=unreadCount-(OLD.flagRead=0) where _id=OLD.mailboxKey; "
            + "update Mailbox set messageCount=messageCount+1, "
            + "unreadCount=unreadCount+(NEW.flagRead=0) where _id=NEW.mailboxKey; end",
        "create trigger unread_message_read after update of flagRead on Message "
            + "when OLD.flagRead!=NEW.flagRead and OLD.mailboxKey=NEW.mailboxKey begin "
            + "update Mailbox set unreadCount=unreadCount+(NEW.flagRead=0)-(OLD.flagRead=0) "
            + "where _id=OLD.mailboxKey; end",
        // Rows that belong to a deleted row go with it
        "create trigger message_delete before delete on Message begin "
            + "delete from Attachment where messageKey=OLD._id; "
            + "delete from Body where messageKey=OLD._id; "
            + "delete from Message_Flags where message_id=OLD._id; end",
        "create trigger mailbox_delete before delete on Mailbox begin "
            + "delete from Message where mailboxKey=OLD._id; "
            + "delete from Message_Updates where mailboxKey=OLD._id; "
            + "delete from Message_Deletes where mailboxKey=OLD._id; end",
        "create trigger account_delete before delete on Account begin "
            + "delete from Mailbox where accountKey=OLD._id; "
            + "delete from HostAuth where _id in (OLD.hostAuthKeyRecv, OLD.hostAuthKeySend); "
            + "delete from Policy where _id=OLD.policyKey; end",
    };

    /**
     * Open database shared by every call; null until getDatabase first runs, and null again after
     * checkDatabases drops it.
     */
    protected SQLiteDatabase mDatabase;
    /** The accounts, by id; filled when the database opens and after each account change. */
    protected final Map<Long, Account> mCacheAccount = new HashMap<Long, Account>();

    /**
     * Open helper whose onCreate builds the whole schema and records that the database is new, so
     * getDatabase knows to attempt a restore.
     */
    private class DatabaseHelper extends MotorolaSQLiteOpenHelper {
        private final Context mContext;
        /**
         * Set only by onCreate; getDatabase reads it once, right after getWritableDatabase.
         */
        boolean mCreated;

        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the Policy table from Policy.CONTENT_PROJECTION instead of a fixed string.
            // Column names ending in List become text and every other column integer.
            StringBuilder policy = new StringBuilder("create table Policy (_id integer primary"
                    + " key autoincrement");
            // Starts at entry 1 because the statement already declares _id.
            for (int i = 1; i < Policy.CONTENT_PROJECTION.length; i++) {
                String column = Policy.CONTENT_PROJECTION[i];
                policy.append(", ").append(column)
                        .append(column.endsWith("List") ? " text" : " integer");
            }
            db.execSQL(policy.append(")").toString());
            // The remaining tables, indexes and triggers follow in CREATE_SQL order, and then
            // SqlUtils adds its own objects.
            for (String sql : CREATE_SQL) {
                db.execSQL(sql);
            }
            SqlUtils.installDatabaseObjects(db);
            mCreated = true;
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every version step is handed to SqlUtils together with the context and both
            // versions.
            SqlUtils.upgradeEmailProviderSchema(mContext, db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Returns at once; the database is opened on first use by getDatabase.
        return true;
    }

    /**
     * Synchronized so that concurrent first calls open a single database; later calls return the
     * one already open.
     */
    public synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }
        DatabaseHelper helper = new DatabaseHelper(context, DATABASE_NAME);
        // Opening runs onCreate or onUpgrade as needed before the database is returned.
        mDatabase = helper.getWritableDatabase();
        // mDatabase must already be set here, because reloadAccountCache reads through it.
        reloadAccountCache();
        if (helper.mCreated) {
            // A restore is tried only when onCreate has just built the database.
            // restoreAccountsIfNeeded still checks that the saved string exists and the Account
            // table is empty.
            AccountBackupRestore.restoreAccountsIfNeeded(context);
        }
        return mDatabase;
    }

    /**
     * Called after a database error: when the database file has gone, the open database is
     * dropped so that the next access creates it again.
     */
    protected synchronized void checkDatabases() {
        if (mDatabase != null
                && !getContext().getDatabasePath(DATABASE_NAME).exists()) {
            Log.w(TAG, "Database file is missing; reopening");
            // Closing and clearing the field makes the next getDatabase build a fresh helper; its
            // onCreate then runs and the account restore is tried.
            mDatabase.close();
            mDatabase = null;
        }
    }

    private void reloadAccountCache() {
        // Reads every Account row with the standard projection and rebuilds the whole map rather
        // than patching it, so deleted accounts drop out.
        Cursor c = mDatabase.query("Account", Account.CONTENT_PROJECTION, null, null, null, null,
                null);
        try {
            // Clearing and refilling under the map's own lock keeps another thread that holds that
            // lock from seeing a half-filled map.
            synchronized (mCacheAccount) {
                mCacheAccount.clear();
                while (c.moveToNext()) {
                    Account account = EmailContent.getContent(c, Account.class);
                    mCacheAccount.put(account.mId, account);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Turns an unmatched URI into IllegalArgumentException, so the -1 code never reaches a
     * TABLE_NAMES lookup.
     */
    private static int findMatch(Uri uri) {
        int match = sURIMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        return match;
    }

    /**
     * Builds the id clause and ANDs it with the caller's selection in parentheses; for example, id
     * 7 with selection flagRead=0 gives _id=7 AND (flagRead=0). parseLong throws
     * NumberFormatException for a non-numeric id.
     */
    private static String whereWithId(String id, String selection) {
        return "_id=" + Long.parseLong(id) + (selection == null ? "" : " AND (" + selection + ")");
    }

    private void notifyChange(Uri uri) {
        // The null observer means no observer is left out of the notification.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = findMatch(uri);
        // Every call opens the database on demand, so a query may be the call that creates it and
        // restores accounts.
        SQLiteDatabase db = getDatabase(getContext());
        String table = TABLE_NAMES[match >> BASE_SHIFT];
        // Optional limit query parameter, passed unchanged as the SQL LIMIT; when it is absent
        // there is no limit.
        String limit = uri.getQueryParameter("limit");
        Cursor c;
        switch (match) {
            case MAILBOX_ID_FROM_ACCOUNT_AND_TYPE: {
                // Path segments 1 and 2, the account id and the type, are bound as arguments; the
                // caller's projection, selection and sort order are ignored.
                Cursor m = db.query(table, EmailContent.ID_PROJECTION,
                        "accountKey=? AND type=?", new String[] {uri.getPathSegments().get(1),
                            uri.getPathSegments().get(2)}, null, null, null);
                try {
                    MatrixCursor mc = new MatrixCursor(EmailContent.ID_PROJECTION, 1);
                    // Holds the first matching _id, or -1 when no mailbox matches, so the caller
                    // always gets exactly one row.
                    mc.addRow(new Object[] {m.moveToFirst() ? m.getLong(0) : -1L});
                    // Returning here skips the notification URI. The finally closes only the
                    // source cursor, whose value has already been copied.
                    return mc;
                } finally {
                    m.close();
                }
            }
            case ATTACHMENTS_MESSAGE_ID:
                // The message id comes from the third segment, and any selection is ANDed in; for
                // example, attachment/message/42 gives messageKey=42.
                c = db.query(table, projection, "messageKey=" + Long.parseLong(
                        uri.getPathSegments().get(2)) + (selection == null ? ""
                        : " AND (" + selection + ")"), selectionArgs, null, null, sortOrder, limit);
                break;
            case ACCOUNT_ID:
            case MAILBOX_ID:
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
            case ATTACHMENT_ID:
            case HOSTAUTH_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
            case BODY_ID:
            case POLICY_ID:
            case FLAGS_ID:
                // Every by-id path carries its id in segment 1, which whereWithId combines with
                // any selection.
                c = db.query(table, projection, whereWithId(uri.getPathSegments().get(1),
                        selection), selectionArgs, null, null, sortOrder, limit);
                break;
            default:
                // Table paths pass the caller's arguments through unchanged.
                c = db.query(table, projection, selection, selectionArgs, null, null, sortOrder,
                        limit);
                break;
        }
        // Unless the provider reports itself temporary, the cursor is registered on the request
        // URI, so a notifyChange on that URI reaches the cursor's observers.
        if (c != null && !isTemporary()) {
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = findMatch(uri);
        SQLiteDatabase db = getDatabase(getContext());
        String table = TABLE_NAMES[match >> BASE_SHIFT];
        // For by-id URIs, the id in the path is written into the caller's values as _id,
        // overriding any _id already there; for example, inserting at message/15 creates row 15.
        if (match == MESSAGE_ID || match == SYNCED_MESSAGE_ID || match == MAILBOX_ID
                || match == ACCOUNT_ID || match == HOSTAUTH_ID || match == ATTACHMENT_ID
                || match == BODY_ID || match == POLICY_ID || match == FLAGS_ID) {
            values.put(EmailContent.RECORD_ID, Long.parseLong(uri.getPathSegments().get(1)));
        } else if (match == ATTACHMENTS_MESSAGE_ID || match == MAILBOX_ID_ADD_TO_FIELD
                || match == MAILBOX_ID_FROM_ACCOUNT_AND_TYPE) {
            // Paths that name no single row to create are rejected before anything is written.
            throw new IllegalArgumentException("Unknown uri for insert: " + uri);
        }
        // insertOrThrow raises SQLException on failure instead of returning -1. The second
        // argument only comes into play when values is empty.
        long id = db.insertOrThrow(table, "foo", values);
        Uri result;
        switch (match) {
            case MESSAGE:
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
                // Message inserts, including syncedMessage ones, always come back as a plain
                // message URI.
                result = ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI, id);
                break;
            default:
                // Other inserts come back under their first path segment; for example, a hostauth
                // insert returns CONTENT_URI/hostauth/ followed by the new id.
                result = ContentUris.withAppendedId(Uri.parse(EmailContent.CONTENT_URI + "/"
                        + uri.getPathSegments().get(0)), id);
                break;
        }
        // Table index 0 is Account, so any account insert refreshes the cache.
        if ((match >> BASE_SHIFT) == 0) {
            reloadAccountCache();
        }
        // Observers are told about the request URI, not the returned one.
        notifyChange(uri);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = findMatch(uri);
        SQLiteDatabase db = getDatabase(getContext());
        String table = TABLE_NAMES[match >> BASE_SHIFT];
        int result;
        switch (match) {
            case MAILBOX_ID_ADD_TO_FIELD: {
                // For this path, values carries instructions rather than columns: field names the
                // Mailbox column and add gives the amount. For example, field unreadCount with add
                // -1 lowers that count by one.
                String field = values.getAsString("field");
                Long add = values.getAsLong("add");
                if (field == null || add == null) {
                    throw new IllegalArgumentException("No field/add specified " + uri);
                }
                // The amount and the id are bound, and the addition happens inside one SQL
                // statement, not as a read followed by a write.
                db.execSQL("update Mailbox set " + field + "=" + field + "+? where _id=?",
                        new Object[] {add, Long.parseLong(uri.getPathSegments().get(1))});
                // Reports 1 without checking whether a row with that id exists.
                result = 1;
                break;
            }
            case MESSAGE_ID:
            case ACCOUNT_ID:
            case MAILBOX_ID:
            case SYNCED_MESSAGE_ID:
            case ATTACHMENT_ID:
            case HOSTAUTH_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
            case BODY_ID:
            case POLICY_ID:
            case FLAGS_ID: {
                String id = uri.getPathSegments().get(1);
                db.beginTransaction();
                try {
                    // The copy and the update share one transaction, so an update that throws also
                    // discards its snapshot. Because _id is the primary key of Message_Updates,
                    // insert or ignore keeps the first snapshot when the same message is changed
                    // again.
                    if (match == SYNCED_MESSAGE_ID) {
                        // Keep the state the sync adapter last knew, if not kept already
                        db.execSQL("insert or ignore into Message_Updates select * from Message"
                                + " where _id=?", new Object[] {Long.parseLong(id)});
                    }
                    // The row count comes from SQLite; it is 0 when the id does not exist or the
                    // selection excludes the row.
                    result = db.update(table, values, whereWithId(id, selection), selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            case ATTACHMENTS_MESSAGE_ID:
            case MAILBOX_ID_FROM_ACCOUNT_AND_TYPE:
                throw new IllegalArgumentException("Unknown uri for update: " + uri);
            default:
                // Table paths update whatever the caller's selection matches; a null selection
                // updates every row.
                result = db.update(table, values, selection, selectionArgs);
                break;
        }
        if ((match >> BASE_SHIFT) == 0) {
            reloadAccountCache();
        }
        notifyChange(uri);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = findMatch(uri);
        SQLiteDatabase db = getDatabase(getContext());
        String table = TABLE_NAMES[match >> BASE_SHIFT];
        int result;
        switch (match) {
            case MESSAGE_ID:
            case SYNCED_MESSAGE_ID:
            case ACCOUNT_ID:
            case MAILBOX_ID:
            case ATTACHMENT_ID:
            case HOSTAUTH_ID:
            case UPDATED_MESSAGE_ID:
            case DELETED_MESSAGE_ID:
            case BODY_ID:
            case POLICY_ID:
            case FLAGS_ID: {
                String id = uri.getPathSegments().get(1);
                db.beginTransaction();
                try {
                    // The snapshot, the cleanup and the delete share one transaction. insert or
                    // replace overwrites an older deletion record with the same _id.
                    if (match == SYNCED_MESSAGE_ID) {
                        // Record the deletion for the sync adapter, which then needs no update
                        Object[] args = new Object[] {Long.parseLong(id)};
                        db.execSQL("insert or replace into Message_Deletes select * from Message"
                                + " where _id=?", args);
                        db.execSQL("delete from Message_Updates where _id=?", args);
                    }
                    // Deleting a Message fires message_delete, which removes its Attachment, Body
                    // and Message_Flags rows, and message_count_message_delete, which lowers the
                    // Mailbox counts. A Mailbox or Account delete cascades down the same way.
                    result = db.delete(table, whereWithId(id, selection), selectionArgs);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                break;
            }
            case ATTACHMENTS_MESSAGE_ID:
                // Deletes every attachment of the message named in segment 2; the caller's
                // selection and arguments are not used.
                result = db.delete(table, "messageKey=" + Long.parseLong(
                        uri.getPathSegments().get(2)), null);
                break;
            case MAILBOX_ID_ADD_TO_FIELD:
            case MAILBOX_ID_FROM_ACCOUNT_AND_TYPE:
                throw new IllegalArgumentException("Unknown uri for delete: " + uri);
            default:
                // A null selection deletes every row of the table, and the per-row triggers fire
                // for each one.
                result = db.delete(table, selection, selectionArgs);
                break;
        }
        if ((match >> BASE_SHIFT) == 0) {
            reloadAccountCache();
        }
        // The notification goes out even when no row was deleted.
        notifyChange(uri);
        return result;
    }

    @Override
    public String getType(Uri uri) {
        int match = findMatch(uri);
        // The type name is the table name in lower case; for example, Message_Updates gives
        // message_updates. The mailbox-id lookup is labelled mailbox.
        String kind = match == MAILBOX_ID_FROM_ACCOUNT_AND_TYPE ? "mailbox"
                : TABLE_NAMES[match >> BASE_SHIFT].toLowerCase();
        // Low 12 bits equal to 1 mark the by-id codes. For example, BODY_ID 0x7001 gives item,
        // while MAILBOX_ID_ADD_TO_FIELD 0x1003 (low bits 3) gives dir.
        boolean item = (match & 0xfff) == 1 || match == SYNCED_MESSAGE_ID
                || match == MAILBOX_ID_FROM_ACCOUNT_AND_TYPE;
        return (item ? "vnd.android.cursor.item/email-" : "vnd.android.cursor.dir/email-") + kind;
    }

    /** Applies the operations in one transaction. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // The database is opened before the transaction starts, since the transaction needs it.
        SQLiteDatabase db = getDatabase(getContext());
        db.beginTransaction();
        try {
            // The base applyBatch calls this provider's insert, update and delete once per
            // operation. Those calls run inside this transaction, so an operation that throws
            // skips setTransactionSuccessful and the whole batch is rolled back.
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }
}
