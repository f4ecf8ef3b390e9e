package com.motorola.email.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.Controller;
import com.android.email.activity.UiUtilities;
import com.android.email.provider.EmailProvider;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.email.utils.MessageComposeUtils;
import com.motorola.emailcommon.SimpleEncryptUtil;
import com.motorola.emailcommon.provider.AccountSelection;
import com.motorola.emailcommon.provider.AddressHistory;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.AttachmentUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MotorolaEmailProvider extends EmailProvider {

    private final String TAG = "MotorolaEmailProvider";

    private static final String EMAIL_AUTHORITY = "com.android.email.provider";

    private static final String ADDRESS_HISTORY_TABLE_NAME = "Motorola_Address_History";

    /**
     * Symbolic names for our URIs
     */
    private static final int BASE_SHIFT = 12;

    private static final int MOTOROLA_CONVERSATION_BASE = 0;
    private static final int MOTOROLA_ADDRESS_HISTORY_BASE = 1 << 12;
    private static final int MESSAGE_BASE = 2 << 12;
    private static final int ACCOUNT_BASE = 3 << 12;
    private static final int MAILBOX_BASE = 4 << 12;
    private static final int HOSTAUTH_BASE = 5 << 12;
    private static final int SMARTFORWARDING_BASE = 6 << 12;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Conversation URIs are supported
        sURIMatcher
                .addURI(EMAIL_AUTHORITY, "motorola_conversation", MOTOROLA_CONVERSATION_BASE);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_conversation/#",
                MOTOROLA_CONVERSATION_BASE + 1);
        // Address History URIs are supported
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_address_history",
                MOTOROLA_ADDRESS_HISTORY_BASE);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_address_history/*",
                MOTOROLA_ADDRESS_HISTORY_BASE + 1);
        // Messages
        sURIMatcher.addURI(EMAIL_AUTHORITY, "message", MESSAGE_BASE + 0);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "message/#", MESSAGE_BASE + 1);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "syncedMessage/#", MESSAGE_BASE + 2);
        // Account
        sURIMatcher.addURI(EMAIL_AUTHORITY, "account", ACCOUNT_BASE + 0);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "account/#", ACCOUNT_BASE + 1);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_number_of_accounts",
                ACCOUNT_BASE + 2);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_account_selection",
                ACCOUNT_BASE + 3);
        // Mailbox
        sURIMatcher.addURI(EMAIL_AUTHORITY, "mailbox", MAILBOX_BASE + 0);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "mailbox/#", MAILBOX_BASE + 1);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_mailbox", MAILBOX_BASE + 2);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_mailbox_quick_delete",
                MAILBOX_BASE + 3);
        // HostAuth
        sURIMatcher.addURI(EMAIL_AUTHORITY, "hostauth", HOSTAUTH_BASE + 0);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "hostauth/#", HOSTAUTH_BASE + 1);
        // Smart Forwarding
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_smartforwarding",
                SMARTFORWARDING_BASE + 0);
        sURIMatcher.addURI(EMAIL_AUTHORITY, "motorola_smartforwarding/#",
                SMARTFORWARDING_BASE + 1);
    }

    private static final String[] TABLE_NAMES = {
            "Motorola_Conversation", ADDRESS_HISTORY_TABLE_NAME, "Message",
            "Account", "Mailbox", "HostAuth",
            "Motorola_SmartForwarding"
    };

    private static final String[] MAILBOX_TYPE_PROJECTION = {
        "type"
    };

    private static final String SQL_ACCOUNT_SELECTION_PROJECTION;
    static {
        StringBuilder sb = new StringBuilder();
        int i = 0;

        for (; i < AccountSelection.CONTENT_PROJECTION.length - 1; i++) {
            sb.append(AccountSelection.CONTENT_PROJECTION[i]);
            sb.append(", ");
        }

        sb.append(AccountSelection.CONTENT_PROJECTION[i]);
        SQL_ACCOUNT_SELECTION_PROJECTION = sb.toString();
    }

    /**
     * Selects the ids of the most recently touched visible mailboxes of an account, other than
     * its inbox. Arguments: the account id and the maximum number of mailboxes.
     */
    private static final String RECENT_MAILBOX_LIMIT_SELECTION_QUERY =
            "SELECT _id FROM Mailbox WHERE ( accountKey=?  AND type<64 AND flagVisible=1"
            + " AND type!=0 AND lastTouchedTime>0 ) ORDER BY lastTouchedTime DESC LIMIT ?";

    /**
     * Constructs the SQL to Select all the accounts.
     */
    private static final String SQL_ACCOUNTS_SELECTION =
                      "SELECT " + SQL_ACCOUNT_SELECTION_PROJECTION + " FROM (\n"
                    + "    SELECT\n"
                    + "        1 rowType,\n"
                    + "        _id _id,\n"
                    + "        displayName displayName,\n"
                    + "        emailAddress emailAddress,\n"
                    + "        (SELECT unreadCount\n"
                    + "         FROM Mailbox\n"
                    + "         WHERE accountKey = Account._id\n"
                    + "             AND type = 0) messageCount,\n"
                    + "        (SELECT _id\n"
                    + "         FROM Mailbox\n"
                    + "         WHERE accountKey = Account._id\n"
                    + "             AND type = 0) account_inboxId,\n"
                    + "        NULL recentMailbox_accountId,\n"
                    + "        NULL recentMailbox_Type,\n"
                    + "        CASE WHEN isDefault THEN 0 ELSE _id END _order\n"
                    + "    FROM Account\n"
                    + ") ORDER BY _order";

    /**
     * A UNION select of all accounts (rowType 1) and the recent mailboxes of one account
     * (rowType 0). The default account comes first; the mailboxes follow the accounts, ordered
     * by display name.<br/>
     * Arguments: account id, mailbox limit, account id, mailbox limit.
     */
    private static final String SQL_ACCOUNTS_AND_FOLDERS_SELECTION =
            "SELECT " + SQL_ACCOUNT_SELECTION_PROJECTION + " FROM (\n"
            + "    SELECT\n"
            + "        1 rowType,\n"
            + "        _id _id,\n"
            + "        displayName displayName,\n"
            + "        emailAddress emailAddress,\n"
            + "        (SELECT unreadCount\n"
            + "         FROM Mailbox\n"
            + "         WHERE accountKey = Account._id\n"
            + "             AND type = 0) messageCount,\n"
            + "        (SELECT _id\n"
            + "         FROM Mailbox\n"
            + "         WHERE accountKey = Account._id\n"
            + "             AND type = 0) account_inboxId,\n"
            + "        NULL recentMailbox_accountId,\n"
            + "        NULL recentMailbox_Type,\n"
            + "        CASE WHEN isDefault THEN 0 ELSE _id END _order\n"
            + "    FROM Account\n"
            + "    UNION ALL\n"
            + "    SELECT\n"
            + "        0,\n"
            + "        _id,\n"
            + "        displayName,\n"
            + "        NULL,\n"
            + "        CASE WHEN type IN (3, 4)\n"
            + "                 THEN messageCount\n"
            + "             WHEN type IN (5, 6)\n"
            + "                 THEN 0\n"
            + "            ELSE unreadCount END,\n"
            + "        NULL,\n"
            + "        accountKey,\n"
            + "        type,\n"
            + "        (SELECT MAX(_id) FROM Account) + 1\n"
            + "            + (SELECT COUNT(*)\n"
            + "               FROM Mailbox mailbox_2\n"
            + "               WHERE\n"
            + "                   _id IN ( "
                     + RECENT_MAILBOX_LIMIT_SELECTION_QUERY + " )\n"
            + "                   AND displayName <  Mailbox.displayName)\n"
            + "    FROM Mailbox\n"
            + "    WHERE\n"
            + "        _id IN ( " + RECENT_MAILBOX_LIMIT_SELECTION_QUERY
             + " )\n"
            + "\n"
            + ") ORDER BY _order";

    /**
     * The maximum limit on the number of recent mailboxes to be shown in Account selector.
     */
    private final String RECENT_MAILBOX_LIMIT = Integer.toString(5);

    private HashMap<Long, Integer> mMailboxTypeCache = new HashMap<Long, Integer>();

    /**
     * Deletes the attachment files of the items matched by a query, before the items themselves
     * are deleted.
     */
    private abstract class AttachmentDeleter {
        /**
         * Deletes the attachment files of all entries matching the provided selection.
         * @param uri The URI to access.
         * @param where a <code>String</code> object representing the WHERE clause to use when
         *              when querying child objects.
         * @param whereArgs An array of <code>String</code> objects containing the
         *              values for the <code>?</code>s in the where <code>String</code>.
         */
        public void deleteAttachments(final Uri uri, final String where, final String[] whereArgs) {
            Cursor c = MotorolaEmailProvider.super.query(uri, getProjection(), where, whereArgs, null);
            try {
                if (c != null && c.moveToFirst()) {
                    do {
                        deleteAttachmentForItem(getContext(), c);
                    } while (c.moveToNext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        /**
         * The subclass that specializes this class should override this to return the projection
         * it uses.
         * @return the projection to from which the values are passed to <code>deleteAttachmentForItem</code>.
         */
        public abstract String[] getProjection();

        /**
         * The subclass that specializes this class should override this to delete the attachments
         * of a particular cursor.
         * @param context the context.
         * @param c A cursor to the data in the query matching the <code>where</code>.
         */
        public abstract void deleteAttachmentForItem(Context context, Cursor c);
    }

    private final AttachmentDeleter mAccountAttachmentDeleter = new AttachmentDeleter() {
        @Override
        public String[] getProjection() {
            return EmailContent.ID_PROJECTION;
        }

        @Override
        public void deleteAttachmentForItem(Context context, Cursor c) {
            long accountId = c.getLong(0);
            AttachmentUtilities.deleteAllAccountAttachmentFiles(context, accountId);
        }
    };

    private final AttachmentDeleter mMailboxAttachmentDeleter = new AttachmentDeleter() {
        @Override
        public String[] getProjection() {
            return Mailbox.ID_AND_ACCOUNT_KEY_PROJECTION;
        }

        @Override
        public void deleteAttachmentForItem(Context context, Cursor c) {
            long mailboxId = c.getLong(0);
            long accountId = c.getLong(1);
            AttachmentUtilities.deleteAllMailboxAttachmentFiles(context, accountId, mailboxId);
        }
    };

    private final AttachmentDeleter mMessageAttachmentDeleter = new AttachmentDeleter() {
        @Override
        public void deleteAttachments(Uri uri, String where, String[] whereArgs) {
            if (sURIMatcher.match(uri) == MESSAGE_BASE + 2) {
                String id = uri.getPathSegments().get(1);
                uri = Uri.withAppendedPath(Message.CONTENT_URI, id);
            }
            super.deleteAttachments(uri, where, whereArgs);
        }

        @Override
        public String[] getProjection() {
            return Message.ID_AND_ACCOUNT_KEY_PROJECTION;
        }

        @Override
        public void deleteAttachmentForItem(Context context, Cursor c) {
            long messageId = c.getLong(0);
            long accountId = c.getLong(1);
            AttachmentUtilities.deleteAllAttachmentFiles(context, accountId, messageId);
        }
    };

    @Override
    public synchronized SQLiteDatabase getDatabase(Context context) {
        boolean hasBeenOpened = mDatabase != null;
        SQLiteDatabase db = super.getDatabase(context);
        if (!hasBeenOpened) {
            // One time, check for address_history orphans
            db.execSQL("DELETE FROM Motorola_Address_History WHERE account_id NOT IN"
                    + " (SELECT _id FROM Account)");

            // One time, check for body orphans;
            db.execSQL("delete from Body where messageKey in (select messageKey from Body"
                    + " except select _id from Message)");

            // One time, check for SmartForward orphans;
            db.execSQL("DELETE FROM Motorola_SmartForwarding WHERE messageKey NOT IN"
                    + " (SELECT _id FROM Message)");

            // One time, delete orphaned attachment files
            AttachmentUtilities.deleteOrphanAttachmentFiles(context, db);
        }
        return db;
    }

    @Override
    public int delete(Uri uri, String whereString, String[] whereArgs) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        int match = sURIMatcher.match(uri);
        int result = -1;
        switch (match) {
            case MESSAGE_BASE:
            case MESSAGE_BASE + 1:
            case MESSAGE_BASE + 2:
                mMessageAttachmentDeleter.deleteAttachments(uri, whereString, whereArgs);
                break;
            case MAILBOX_BASE:
            case MAILBOX_BASE + 1:
                mMailboxAttachmentDeleter.deleteAttachments(uri, whereString, whereArgs);
                clearMailboxTypeCache();
                break;
            case MAILBOX_BASE + 3:
                clearMailboxTypeCache();
                uri = Mailbox.CONTENT_URI;
                break;
            case ACCOUNT_BASE:
            case ACCOUNT_BASE + 1:
                mAccountAttachmentDeleter.deleteAttachments(uri, whereString, whereArgs);
                result = super.delete(uri, whereString, whereArgs);
                db.execSQL("DELETE FROM Motorola_Address_History WHERE account_id NOT IN"
                        + " (SELECT _id FROM Account)");
                clearMailboxTypeCache();
                return result;
            case MOTOROLA_ADDRESS_HISTORY_BASE:
                // Address History URIs are supported
                result = db.delete(ADDRESS_HISTORY_TABLE_NAME, whereString, whereArgs);
                return result;
            case SMARTFORWARDING_BASE:
            case SMARTFORWARDING_BASE + 1:
                // SmartForwarding URIs are supported
                result = db.delete("Motorola_SmartForwarding", whereString, whereArgs);
                return result;
        }
        result = super.delete(uri, whereString, whereArgs);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = sURIMatcher.match(uri);
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        try {
            switch (match) {
                case HOSTAUTH_BASE:
                case HOSTAUTH_BASE + 1:
                    encryptPassword(values);
                    break;
                case SMARTFORWARDING_BASE:
                case SMARTFORWARDING_BASE + 1:
                    // Insert smart forwarding Call id to the table.
                    int smtype = match >> BASE_SHIFT;
                    String smTableName = TABLE_NAMES[smtype];
                    long smId = db.insert(smTableName, "foo", values);
                    return ContentUris.withAppendedId(uri, smId);

                case MAILBOX_BASE:
                case MAILBOX_BASE + 1:
                    int mailboxType = getIntFromValues(values, "type", -1);

                    // A mailbox of type 10000 needs a mailbox of type 4 in the same account
                    if (mailboxType == 10000) {
                        long accountId = getLongFromValues(values, "accountKey", -1);
                        Controller controller = Controller.getInstance(getContext());
                        controller.findOrCreateMailboxOfType(accountId, 4);
                    }
                    break;

                case MESSAGE_BASE:
                case MESSAGE_BASE + 1:
                case MESSAGE_BASE + 2:
                    // The conversation key is never written through this provider.
                    values.remove("motorola_conversationKey");
                    configureMotorolaSubject(values);
                    convertPriority(values);
                    updateAddressHistory(null, values);
                    updateDestinationDisplayName(null, values);
                    updateSmimeFlags(null, values);
                    break;
            }
        } catch (SQLException e) {
            checkDatabases();
            throw e;
        }

        return super.insert(uri, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = sURIMatcher.match(uri);
        Cursor c = null;
        if (match == UriMatcher.NO_MATCH) {
            String uriString = uri.toString();
            if (uriString != null) {
                if (uriString.endsWith("/-1")) {
                    uriString = uriString.substring(0, uriString.length() - 2) + "0";
                    uri = Uri.parse(uriString);
                    switch (sURIMatcher.match(uri)) {
                        case MOTOROLA_CONVERSATION_BASE + 1:
                            // Build a cursor with no rows (easier than building/populating one)
                            return new MatrixCursor(projection, 0);
                    }
                }
            }
            c = super.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            Context context = getContext();
            SQLiteDatabase db = getDatabase(context);
            int table = match >> BASE_SHIFT;
            String limit = uri.getQueryParameter("limit");
            String tableName = TABLE_NAMES[table];
            try {
                switch (match) {
                    case MOTOROLA_CONVERSATION_BASE:
                    case MOTOROLA_ADDRESS_HISTORY_BASE:
                        c = db.query(tableName, projection, selection, selectionArgs, null, null,
                                sortOrder, limit);
                        break;
                    case MOTOROLA_CONVERSATION_BASE + 1:
                        String id = uri.getPathSegments().get(1);
                        c = db.query(tableName, projection, whereWithId(id, selection),
                                selectionArgs, null, null, sortOrder, limit);
                        break;
                    case ACCOUNT_BASE + 2:
                        c = getNumberOfAccounts();
                        return c;

                    case MAILBOX_BASE + 2:
                        c = super.query(Mailbox.CONTENT_URI, projection, selection, selectionArgs,
                                sortOrder);
                        return c;

                    // Create the e-mail address autocomplete cursor
                    case MOTOROLA_ADDRESS_HISTORY_BASE + 1:
                        String addrHistLimit = uri.getQueryParameter("limit");
                        String key = uri.getLastPathSegment();

                        QueryParser qp = new QueryParser(key, false, "email", "name");
                        c = db.query(tableName, projection, qp.getSelection(selection),
                                qp.getSelectionArgs(selectionArgs), null, null, sortOrder,
                                addrHistLimit);
                        break;

                    case ACCOUNT_BASE + 3:
                        c = getAccountSelectorCursor(uri);
                        break;

                    case HOSTAUTH_BASE:
                    case HOSTAUTH_BASE + 1:
                        c = super.query(uri, projection, selection, selectionArgs, sortOrder);
                        if (c != null) {
                            c.moveToPosition(-1);
                            Cursor original = c;
                            c = decryptPassword(original, projection);
                            if (c == original) {
                                return c;
                            }
                        }
                        break;

                    case MAILBOX_BASE:
                        // Mailboxes of type 10000 are hidden from mailbox lists
                        String mailboxSelection;
                        if (TextUtils.isEmpty(selection)) {
                            mailboxSelection = "type NOT IN(10000)";
                        } else {
                            mailboxSelection = "(" + selection + ") AND type NOT IN(10000)";
                        }
                        c = super.query(uri, projection, mailboxSelection, selectionArgs, sortOrder);
                        return c;

                    case SMARTFORWARDING_BASE:
                    case SMARTFORWARDING_BASE + 1:
                        c = db.query(tableName, projection, selection, selectionArgs, null, null,
                                sortOrder, limit);
                        break;
                    default:
                        c = super.query(uri, projection, selection, selectionArgs, sortOrder);
                        return c;
                }
            } catch (SQLException e) {
                checkDatabases();
                throw e;
            } catch (RuntimeException e) {
                checkDatabases();
                throw e;
            }
            if (c != null && !isTemporary()) {
                c.setNotificationUri(context.getContentResolver(), uri);
            }
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        int match = sURIMatcher.match(uri);
        switch (match) {
            case MOTOROLA_CONVERSATION_BASE:
                return "vnd.android.cursor.dir/motorola-email-conversation";
            case MOTOROLA_CONVERSATION_BASE + 1:
                String result = "vnd.android.cursor.item/motorola-email-conversation";
                String mailboxId = uri.getQueryParameter("mailboxId");
                if (mailboxId != null) {
                    result = result + "-" + mailboxId;
                }
                return result;
            default:
                return super.getType(uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereString, String[] whereArgs) {
        final int match = sURIMatcher.match(uri);
        int result = -1;
        try {
            switch (match) {
                case ACCOUNT_BASE + 1:
                    if (values.containsKey("flags")) {
                        int flagsToUpdate = -1;
                        if (Binder.getCallingPid() != android.os.Process.myPid()) {
                            // Callers from other processes can't change flag 0x20
                            flagsToUpdate &= ~0x20;
                        }
                        // All the hard work for this special case is done in updateFlags
                        if (flagsToUpdate != -1) {
                            SQLiteDatabase db = getDatabase(getContext());
                            db.beginTransaction();
                            try {
                                updateFlags(uri, values, flagsToUpdate);
                                result = super.update(uri, values, whereString, whereArgs);
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            return result;
                        }
                    }
                    break;
                case MESSAGE_BASE:
                case MESSAGE_BASE + 1:
                case MESSAGE_BASE + 2:
                    values.remove("motorola_conversationKey");
                    configureMotorolaSubject(values);
                    convertPriority(values);
                    long mailboxId = getLongFromValues(values, "mailboxKey", -1);
                    int mailboxType = getMailboxType(mailboxId);
                    SQLiteDatabase db = getDatabase(getContext());
                    boolean isMovingToTrash = (mailboxType == Mailbox.TYPE_TRASH) ? true : false;
                    boolean isMovingToVirtualOutbox = (mailboxType == 10000) ? true :
                            false;
                    boolean isMovingToSentOutbox = (mailboxType == 5) ? true : false;
                    boolean updateDestinationList = ((isMovingToSentOutbox || !isMovingToTrash) &&
                            (values.containsKey("toList") ||
                                    values.containsKey("ccList") ||
                                    values.containsKey("bccList"))) ? true : false;
                    boolean updateSMIMEFlags = (values.containsKey("smimeFlags") ||
                            values.containsKey("smime_error")) ? true : false;
                    boolean updateSMIMEFlagsOnly = (updateSMIMEFlags &&
                            !values.containsKey("motorola_flags")) ? true : false;

                    // Lock database if this is to update SMIME flags only
                    boolean lockDatabase = updateSMIMEFlagsOnly;

                    if (values.containsKey("smimeFlags")
                            && values.containsKey("smime_error")
                            && values.containsKey("motorola_flags")) {
                        updateSmimeFlags(null, values);
                    }

                    Cursor c = null;
                    try {
                        if (lockDatabase) {
                            db.beginTransaction();
                        }
                        if (isMovingToVirtualOutbox || updateDestinationList || updateSMIMEFlagsOnly) {
                            // We must read the source record
                            Message msg = new Message();
                            Uri queryUri = uri;
                            if (match == MESSAGE_BASE + 2) {
                                String id = uri.getPathSegments().get(1);
                                queryUri = Uri.withAppendedPath(Message.CONTENT_URI, id);
                            }
                            c = query(queryUri, Message.CONTENT_PROJECTION, whereString, whereArgs, null);

                            while (c.moveToNext()) {
                                msg.restore(c);
                                if (isMovingToVirtualOutbox) {
                                    updateAddressHistory(msg, values);
                                }

                                if (updateDestinationList) {
                                    updateDestinationDisplayName(msg, values);
                                }

                                if (updateSMIMEFlagsOnly) {
                                    updateSmimeFlags(msg, values);
                                }
                            }
                        }
                        result = super.update(uri, values, whereString, whereArgs);
                        if (lockDatabase) {
                            db.setTransactionSuccessful();
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                        if (lockDatabase) {
                            db.endTransaction();
                        }
                    }
                    return result;
                case HOSTAUTH_BASE:
                case HOSTAUTH_BASE + 1:
                    encryptPassword(values);
                    break;
                case SMARTFORWARDING_BASE:
                case SMARTFORWARDING_BASE + 1:
                    // SmartForwarding URIs are supported
                    Context context = getContext();
                    db = getDatabase(context);
                    int table = match >> BASE_SHIFT;
                    String tableName = TABLE_NAMES[table];
                    result = db.update(tableName, values, whereString, whereArgs);
                    return result;
            }
        } catch (SQLException e) {
            checkDatabases();
            throw e;
        }
        result = super.update(uri, values, whereString, whereArgs);
        return result;
    }

    /**
     * Configure the Motorola Subject for messages.<br/>
     * In case the subject exists, store it without the common subject prefixes.<br/>
     * If the subject isn't passed, the motorola subject isn't required and is just deleted.
     *
     * @param values The ContentValues object in which to store the Motorola Subject.
     */
    private void configureMotorolaSubject(ContentValues values) {
        if (values.containsKey("subject")) {
            MessageComposeUtils messageUtils = MessageComposeUtils.getInstance(getContext());
            String subject = values.getAsString("subject");
            values.put("motorola_subject",
                    messageUtils.removePrefixesFromSubject(subject));
        } else {
            // There is no subject hence the motorola subject isn't required.
            values.remove("motorola_subject");
        }
    }

    /**
     * Update the address history records for the addresses of this message. Outgoing messages
     * count the To, CC and BCC addresses; other messages count the From address, but only for
     * addresses already in the history.
     *
     * @param originalMsg The message before its state changed, or null on insert
     * @param updatingValues The values being written to the message
     */
    private void updateAddressHistory(Message originalMsg, ContentValues updatingValues) {
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);

        // Store the current values... we'll compare
        long originalAccountId = -1;
        long originalMailboxId = -1;
        String originalFromList = null;
        String originalToList = null;
        String originalCcList = null;
        String originalBccList = null;

        if (originalMsg != null) {
            originalAccountId = originalMsg.mAccountKey;
            originalMailboxId = originalMsg.mMailboxKey;
            originalFromList = originalMsg.mFrom;
            originalToList = originalMsg.mTo;
            originalCcList = originalMsg.mCc;
            originalBccList = originalMsg.mBcc;
        }
        long accountId = getLongFromValues(updatingValues, "accountKey",
                originalAccountId);
        long mailboxKey = getLongFromValues(updatingValues, "mailboxKey",
                originalMailboxId);
        long mailboxType = getMailboxType(mailboxKey);
        long timeStamp = getLongFromValues(updatingValues, "timeStamp", 0);
        String fromList = getStringFromValues(updatingValues, "fromList",
                originalFromList);
        String toList = getStringFromValues(updatingValues, "toList", originalToList);
        String ccList = getStringFromValues(updatingValues, "ccList", originalCcList);
        String bccList =
                getStringFromValues(updatingValues, "bccList", originalBccList);

        // The history is updated only for a known mailbox, and:
        // (1) on insert, unless the mailbox type is 3;
        // (2) on update, if the mailbox doesn't change or the new mailbox type is 10000.
        if ((mailboxType != -1) && ((originalMsg == null) ? (mailboxType != 3)
                : (originalMsg.mMailboxKey == mailboxKey || mailboxType == 10000))) {

            // Messages in mailboxes of type 5 or 10000 are outgoing
            boolean sending = (mailboxType == 5) || (mailboxType == 10000);
            ArrayList<Address> toLists = new ArrayList<Address>();
            int outgoingToLists = 0;
            if (sending) {
                Collections.addAll(toLists, Address.unpack(toList));
                outgoingToLists = toLists.size();
                Collections.addAll(toLists, Address.unpack(ccList));
                Collections.addAll(toLists, Address.unpack(bccList));
            } else { // Receiving message
                Collections.addAll(toLists, Address.unpack(fromList));
            }
            int numAddresses = toLists.size();
            for (int i = 0; i < numAddresses; i++) {
                Address address = toLists.get(i);
                String addrEmailAddress = address.getAddress();
                AddressHistory addressHistory = AddressHistory.restoreWithEmailAddress(context,
                        accountId, addrEmailAddress);
                if (addressHistory != null || sending) {
                    // If there is no record for this address yet, create one
                    if (addressHistory == null) {
                        addressHistory = new AddressHistory();
                        addressHistory.mAccountId = accountId;
                        addressHistory.mEmail = addrEmailAddress;
                    }
                    if (sending) {
                        if (i < outgoingToLists) {
                            addressHistory.mEmailsSentTo = addressHistory.mEmailsSentTo + 1;
                        } else {
                            // All Cc and Bcc increment the same count
                            addressHistory.mEmailsSentCcBcc = addressHistory.mEmailsSentCcBcc + 1;
                        }
                    } else { // Receiving message
                        addressHistory.mEmailsReceived = addressHistory.mEmailsReceived + 1;
                    }
                    String name = address.getPersonal();
                    if (name != null) {
                        if (name.compareToIgnoreCase(address.getAddress()) != 0) {
                            addressHistory.mName = name;
                        }
                    }
                    if (timeStamp > addressHistory.mLastModified) {
                        // Update the timestamp if it is older
                        addressHistory.mLastModified = timeStamp;
                    }
                    db.replace(ADDRESS_HISTORY_TABLE_NAME, null, addressHistory.toContentValues());
                }
            }

            // Keep only the 200 most recently modified records
            db.delete(
                    ADDRESS_HISTORY_TABLE_NAME,
                    "_id IN (SELECT _id FROM Motorola_Address_History ORDER BY last_modified DESC"
                            + " LIMIT -1 OFFSET 200)", null);
        }
    }

    /**
     * Gets an int property from the provided ContentValues objects.
     *
     * @param values The ContentValues object from which to retrieve the value.
     * @param key The key used to retrieve the value.
     * @param originalValue The value to be used if no value is available from the content values.
     *            (this will be the original value from the database)
     * @return The requested value.
     */
    private static int getIntFromValues(ContentValues values, String key, int originalValue) {
        Integer value = values.getAsInteger(key);
        return (value == null) ? originalValue : value;
    }

    /**
     * Gets a long property from the provided ContentValues objects.
     *
     * @param values The ContentValues object from which to retrieve the value.
     * @param key The key used to retrieve the value.
     * @param originalValue The value to be used if no value is available from the content values.
     *            (this will be the original value from the database)
     * @return The requested value.
     */
    private static long getLongFromValues(ContentValues values, String key, long originalValue) {
        Long value = values.getAsLong(key);
        return (value == null) ? originalValue : value;
    }

    /**
     * Gets a string property from the provided ContentValues objects.
     *
     * @param values The ContentValues object from which to retrieve the value.
     * @param key The key used to retrieve the value.
     * @param originalValue The value to be used if no value is available from the content values.
     *            (this will be the original value from the database)
     * @return The requested value.
     */
    private static String getStringFromValues(ContentValues values, String key,
            String originalValue) {
        return (values.containsKey(key) ? values.getAsString(key) : originalValue);
    }

    /**
     * Get the "where" clause restricting query to a single row id
     *
     * @param id the row ID in question
     * @param additionalSelection and optional additional portion of the WHERE
     */
    private static String whereWithId(String id, String additionalSelection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id = ");
        sb.append(id);
        if (additionalSelection != null) {
            sb.append(" AND (");
            sb.append(additionalSelection);
            sb.append(')');
        }
        return sb.toString();
    }

    private int getMailboxType(long id) {
        if (id == -1) {
            return -1;
        }
        Context context = getContext();
        SQLiteDatabase db = getDatabase(context);
        Integer mailboxType;
        synchronized (mMailboxTypeCache) {
            mailboxType = mMailboxTypeCache.get(id);
        }
        if (mailboxType == null) {
            Cursor mailboxCursor = db.query("Mailbox", MAILBOX_TYPE_PROJECTION,
                    "_id =?", new String[] {
                        Long.toString(id)
                    }, null, null, null);
            try {
                if (mailboxCursor.moveToFirst()) {
                    mailboxType = mailboxCursor.getInt(0);
                    synchronized (mMailboxTypeCache) {
                        mMailboxTypeCache.put(id, mailboxType);
                    }
                }
            } finally {
                mailboxCursor.close();
            }
        }
        return (mailboxType == null) ? -1 : mailboxType.intValue();
    }

    private void clearMailboxTypeCache() {
        synchronized (mMailboxTypeCache) {
            mMailboxTypeCache.clear();
        }
    }

    private void encryptPassword(ContentValues cv) {
        if (cv.containsKey("password")) {
            String password = cv.getAsString("password");
            password = SimpleEncryptUtil.encrypt(password, null, 3);
            cv.put("password", password);
        }
    }

    /**
     * Returns a copy of the cursor with the password column decrypted, or the cursor itself if
     * it is empty or the projection has no password column.
     */
    private Cursor decryptPassword(Cursor cursor, String[] projection) {
        if (cursor == null || cursor.getCount() == 0) {
            return cursor;
        }
        if (projection == null) {
            projection = cursor.getColumnNames();
        }
        int passwordColumn = -1;
        for (int i = 0; i < projection.length; i++) {
            if ("password".equalsIgnoreCase(projection[i])) {
                passwordColumn = i;
                break;
            }
        }
        if (passwordColumn != -1) {
            MatrixCursor newCursor = new MatrixCursor(projection);
            try {
                int columnCount = cursor.getColumnCount();
                Object[] values = new Object[columnCount];
                while (cursor.moveToNext()) {
                    for (int i = 0; i < columnCount; i++) {
                        values[i] = getObject(cursor, i);
                    }
                    if (values[passwordColumn] instanceof String) {
                        values[passwordColumn] = SimpleEncryptUtil.decryptBasedOnPolicy(-1,
                                (String) values[passwordColumn], null);
                    }
                    newCursor.addRow(values);
                }
            } catch (RuntimeException e) {
                cursor.close();
                throw e;
            }
            cursor.close();
            newCursor.moveToPosition(-1);
            cursor = newCursor;
        }
        return cursor;
    }

    /**
     * Keeps the Rentebex priority ("high", "normal", "low") and the Motorola priority (1, 3, 5)
     * in step, filling in whichever of the two is missing.
     */
    private void convertPriority(ContentValues values) {
        String rentebexPriority = "normal";
        int motPriority = 3;
        if (values.containsKey("motorola_priority")
                && !values.containsKey("priority")) {
            // MR1 to Rentebex
            motPriority = values.getAsInteger("motorola_priority");
            if (motPriority == 1) {
                rentebexPriority = "high";
            } else if (motPriority == 5) {
                rentebexPriority = "low";
            }
            values.put("priority", rentebexPriority);
        } else if (values.containsKey("priority")
                && !values.containsKey("motorola_priority")) {
            // Rentebex to MR1
            String priority = values.getAsString("priority");
            if ("high".equalsIgnoreCase(priority)) {
                motPriority = 1;
            } else if ("low".equalsIgnoreCase(priority)) {
                motPriority = 5;
            }
            values.put("motorola_priority", motPriority);
        }
    }

    private Object getObject(Cursor cursor, int i) {
        Object object = null;
        try {
            switch (cursor.getType(i)) {
                case Cursor.FIELD_TYPE_INTEGER:
                    object = cursor.getInt(i);
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    object = cursor.getString(i);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    object = cursor.getFloat(i);
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    object = cursor.getBlob(i);
                    break;
                default:
            }
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * Update the display name of messages in mailboxes of type 5 to show the destination list,
     * made of the to, cc and bcc lists.
     */
    private void updateDestinationDisplayName(Message originalMsg, ContentValues updatingValues) {
        long originalMailboxId = -1;
        if (originalMsg != null) {
            originalMailboxId = originalMsg.mMailboxKey;
        }
        long mailboxKey = getLongFromValues(updatingValues, "mailboxKey",
                originalMailboxId);
        long mailboxType = getMailboxType(mailboxKey);

        if (mailboxType == 5) {
            Context context = getContext();
            String originalToList = null;
            String originalCcList = null;
            String originalBccList = null;

            if (originalMsg != null) {
                originalToList = originalMsg.mTo;
                originalCcList = originalMsg.mCc;
                originalBccList = originalMsg.mBcc;
            }

            String toList = getStringFromValues(updatingValues, "toList",
                    originalToList);
            String ccList = getStringFromValues(updatingValues, "ccList",
                    originalCcList);
            String bccList = getStringFromValues(updatingValues, "bccList",
                    originalBccList);

            String displayName = UiUtilities.makeDestinationDisplayName(context, toList, ccList,
                    bccList);
            updatingValues.put("displayName", displayName);
        }
    }

    /**
     * Translate the SMIME flags and SMIME error into the Motorola flags. With an original message
     * the flags are written to that message, otherwise they are put into the values.
     */
    private void updateSmimeFlags(Message originalMessage, ContentValues updatingValues) {
        int smimeFlags = 0;
        int smimeError = 0;
        int mrFlags = 0;
        boolean hasSpecificError = false;

        if (originalMessage != null) {
            smimeFlags = originalMessage.mSMIMEFlags;
            smimeError = originalMessage.mSMIMEError;
            mrFlags = originalMessage.mMotorolaFlags;
        }

        smimeFlags = getIntFromValues(updatingValues, "smimeFlags", smimeFlags);
        smimeError = getIntFromValues(updatingValues, "smime_error", smimeError);
        mrFlags = getIntFromValues(updatingValues, "motorola_flags", mrFlags) & ~0x100000;

        if ((smimeFlags & 0x40) != 0) {
            mrFlags |= 0x100000;
        }

        // Reset the flag bits that are derived from the SMIME flags
        mrFlags &= ~0x3f0;
        if ((smimeFlags & 1) != 0 && (smimeFlags & 4) != 0) {
            mrFlags |= 0x10;
        }
        if ((smimeFlags & 0x100) != 0) {
            mrFlags |= 0x20;
            hasSpecificError = true;
        }
        if ((smimeFlags & 0x200) != 0) {
            mrFlags |= 0x40;
            hasSpecificError = true;
        }
        if ((smimeFlags & 0x400) != 0) {
            mrFlags |= 0x80;
            hasSpecificError = true;
        }
        if ((smimeFlags & 0x80) != 0) {
            mrFlags |= 0x100;
            hasSpecificError = true;
        }
        if (!hasSpecificError && (smimeFlags & 1) != 0 && (smimeFlags & 0x10) != 0) {
            mrFlags |= 0x200;
        }

        // Reset the flag bits that are derived from the SMIME error
        mrFlags = mrFlags & ~0x7c00 & ~0xf8000;
        hasSpecificError = false;
        if ((smimeFlags & 2) != 0 && (smimeFlags & 8) != 0) {
            mrFlags |= 0x400;
        }

        switch (smimeError) {
            case 1001:
            case 1004:
            case 1005:
            case 1007:
                mrFlags |= 0x4000;
                break;
            case 1002:
            case 1008:
                mrFlags |= 0x800;
                hasSpecificError = true;
                break;
            case 1003:
                mrFlags |= 0x1000;
                hasSpecificError = true;
                break;
            case 1006:
                mrFlags |= 0x2000;
                hasSpecificError = true;
                break;
            case 36912:
                mrFlags |= 0x10000;
                break;
            case 36913:
            case 36917:
            case 36919:
                mrFlags |= 0x80000;
                break;
            case 36914:
            case 36916:
                mrFlags |= 0x8000;
                break;
            case 36915:
                mrFlags |= 0x40000;
                break;
            case 36918:
                mrFlags |= 0x20000;
                break;
            default:
                break;
        }

        if (!hasSpecificError && (smimeFlags & 2) != 0 && (smimeFlags & 0x20) != 0) {
            mrFlags |= 0x4000;
        }

        if (originalMessage != null) {
            ContentValues cv = new ContentValues();
            cv.put("motorola_flags", mrFlags);
            update(originalMessage.getUri(), cv, null, null);
        } else {
            updatingValues.put("motorola_flags", mrFlags);
        }

    }

    /**
     * Constructs a cursor with the number of accounts.
     */
    private Cursor getNumberOfAccounts() {
        MatrixCursor mc = new MatrixCursor(new String[] {
            "dummy"
        }, 1);
        mc.addRow(new Object[] {
            mCacheAccount.size()
        });
        return mc;
    }

    /**
     * Constructs a cursor with the list of accounts and corresponding recent folders that need to
     * be shown in account selection.<br/>
     * Uri has:<br/>
     * - "accountId", the account whose recent folders are selected. <br/>
     * - "selectRecentFolders", which denotes whether the recent folders must be returned (true)
     * or not (false).
     */
    private Cursor getAccountSelectorCursor(Uri cursorUri) {
        SQLiteDatabase db = getDatabase(getContext());

        String accountKey = cursorUri.getQueryParameter("accountId");

        boolean selectAllRecentFolders = Boolean.valueOf(cursorUri
                .getQueryParameter("selectRecentFolders"));

        String[] args = null;
        String query = SQL_ACCOUNTS_SELECTION;

        if (selectAllRecentFolders) {
            // The query requires the arguments only when the folders need to be shown.
            query = SQL_ACCOUNTS_AND_FOLDERS_SELECTION;
            args = new String[] {
                    accountKey, RECENT_MAILBOX_LIMIT, accountKey, RECENT_MAILBOX_LIMIT
            };
        }
        return db.rawQuery(query, args);
    }

    /**
     * Keeps the stored value of the flag bits outside the mask, taking the rest from the
     * requested flags.
     */
    private void updateFlags(Uri uri, ContentValues originalValues, int updateMask) {
        try {
            int account_envelopeFlags = originalValues.getAsInteger("flags");
            String[] accountContentProjection = {
                "flags"
            };
            Cursor c = query(uri, accountContentProjection, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int currentFlags = c.getInt(0);
                        int updatedFlags = (currentFlags & ~updateMask)
                                | (account_envelopeFlags & updateMask);
                        if (updatedFlags != account_envelopeFlags) {
                            originalValues.remove("flags");
                            originalValues.put("flags", updatedFlags);
                            Log.d(TAG, "Updating requested flags: " + account_envelopeFlags
                                    + ", " + updatedFlags);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception ex) {
        }
    }
}
