/*
 * Brings the email provider database up to the Motorola schema and supplies SQL-building helpers
 * for the other classes in this package. upgradeEmailProviderSchema steps a version counter
 * forward from oldVersion, runs one block of table, column and trigger changes per step, and
 * returns once newVersion is reached. installDatabaseObjects builds every table, index and trigger
 * in one pass. Each upgrade step catches SQLException, logs it through logException with its
 * target version and still advances, so a failed step does not stop later ones. The selection
 * strings refer to NEW and OLD rows, which only exist inside trigger bodies.
 */
package com.motorola.email.provider.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.motorola.emailcommon.provider.MotorolaEmailContent;
import com.motorola.emailcommon.utility.AttachmentUtilities;

import java.io.File;

public final class SqlUtils {
    private static final String TAG = "SqlUtils";

    /**
     * flagLoaded values that the visibility selections below treat as unloaded.
     */
    private static final String UNLOADED_MESSAGES_SELECTION = "0, 3";

    /**
     * A new row is visible when it has no deferred mailbox and its flagLoaded is neither 0 nor 3.
     * The invisible selection is the complement, except that a null flagLoaded with no deferred
     * mailbox makes both NOT IN and IN yield NULL, so neither selection matches that row.
     */
    static final String NEW_VISIBLE_MESSAGE_SELECTION =
        "(NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN(" + UNLOADED_MESSAGES_SELECTION + "))";
    /**
     * Visibility of the old row is judged by a different column than for the new row: whether the
     * message had a conversation key.
     */
    static final String OLD_VISIBLE_MESSAGE_SELECTION =
        "OLD.motorola_conversationKey IS NOT NULL";

    static final String NEW_INVISIBLE_MESSAGE_SELECTION =
        "(NEW.motorola_deferredMailboxKey IS NOT NULL OR NEW.flagLoaded IN(" + UNLOADED_MESSAGES_SELECTION + "))";
    static final String OLD_INVISIBLE_MESSAGE_SELECTION =
        "OLD.motorola_conversationKey IS NULL";

    private SqlUtils() {}

    /**
     * Example: caseWhen("x > 0", "1", "0") gives CASE WHEN x > 0 THEN 1 ELSE 0 END. The arguments
     * are inserted as SQL text without change.
     */
    static String caseWhen(final String condition, final String thenValue, final String elseValue) {
        return "CASE WHEN " + condition + " THEN " + thenValue + " ELSE " + elseValue + " END";
    }

    /**
     * Multi-line form. The THEN, ELSE and END lines are indented by indentation plus four spaces,
     * so with indentation 4 each starts with eight spaces, while the CASE WHEN line gets no
     * leading spaces here.
     */
    static String caseWhen(int indentation, final String condition, final String thenValue, final String elseValue) {
        String identationString = createIdentation(indentation);
        identationString += "    ";
        final String caseWhen = "CASE WHEN " + condition + "\n"
                + identationString + "THEN " + thenValue + "\n"
                + identationString + "ELSE " + elseValue + "\n"
                + identationString + "END";
        return caseWhen;
    }

    /**
     * Returns size spaces; a size of 0 gives an empty string.
     */
    static String createIdentation(int size) {
        final StringBuilder indentationBuilder = new StringBuilder(size);
        for (int i = 0; i < size; ++i) {
            indentationBuilder.append(" ");
        }
        return indentationBuilder.toString();
    }

    /**
     * Builds a condition that compares the type of the mailbox with the given id to 5.
     */
    static String isSentMailbox(String mailboxId) {
        return getMailboxType(mailboxId) + " = 5";
    }

    /**
     * mailboxId is inserted as SQL text, so it can be a literal id or a column expression. The
     * scalar subquery yields NULL when no mailbox has that id, and any comparison with it is then
     * NULL as well.
     */
    static String getMailboxType(String mailboxId) {
        return "(SELECT type FROM Mailbox"
                + " WHERE _id = " + mailboxId + ")";
    }

    /**
     * The index name lowercases the table name and the additional columns but keeps the first
     * column as given. Example: createIndex(db, "Message", "mailboxKey", "flagRead") runs CREATE
     * INDEX IF NOT EXISTS motorola_message_mailboxKey_flagread ON Message(mailboxKey, flagRead);
     * IF NOT EXISTS means a repeat call does nothing.
     */
    static void createIndex(final SQLiteDatabase db, final String tableName,
            final String columnName, final String... additionalColumnNames) {
        final StringBuilder builder = new StringBuilder("CREATE INDEX IF NOT EXISTS ");
        builder.append("motorola_").append(tableName.toLowerCase())
        .append("_").append(columnName);
        for (final String column : additionalColumnNames) {
            builder.append("_").append(column.toLowerCase());
        }
        builder.append(" ON ").append(tableName).append("(");
        builder.append(columnName);
        for (final String column : additionalColumnNames) {
            builder.append(", ").append(column);
        }
        builder.append(");");
        db.execSQL(builder.toString());
    }

    /**
     * Returns true when the ALTER TABLE succeeds, and false after logging any SQLException such as
     * a duplicate column, so a caller that adds several columns carries on after one fails.
     * dbVersion is used only in the log message.
     */
    static boolean addColumn(final SQLiteDatabase db, final int dbVersion,
            final String tableName, final String columnDefinition) {
        boolean result;
        try {
            final String sql = "ALTER TABLE " + tableName + " ADD COLUMN " + columnDefinition;
            db.execSQL(sql);
            result = true;
        } catch (SQLException e) {
            logException(e, dbVersion);
            result = false;
        }
        return result;
    }

    /**
     * Each block runs only when upgradingTo equals its starting version exactly, then sets
     * upgradingTo to the next version and returns if that equals newVersion. Blocks are tested in
     * ascending order, so one call can run many steps in a row. A throw inside a block skips that
     * block's remaining statements, but the counter still advances.
     */
    public static void upgradeEmailProviderSchema(final Context context,
            final SQLiteDatabase db, final int oldVersion,
            final int newVersion) {
        // upgradingTo is the version the database has reached so far; it starts at oldVersion.
        int upgradingTo = oldVersion;
        if (upgradingTo == 1) {
            try {
                AccountTable.updateToVersion_2(db);
            } catch (final SQLException e) {
                logException(e, 2);
            }
            upgradingTo = 2;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 2) {
            try {
                MessageTable.updateToVersion_3(db);
                ConversationTable.create(db);
                MessageInsertTrigger.create(db);
                MessageDeleteTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageUpdateTrigger.create(db);
                ConversationUpdateWhenLatestMessageChangedTrigger
                        .create(db);
                ConversationUpdateWhenLastMessageDeletedTrigger.create(db);
            } catch (final SQLException e) {
                logException(e, 3);
            }
            upgradingTo = 3;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 3) {
            try {
                AddressHistoryTable.create(db);
                AccountTable.updateToVersion_4(db);
            } catch (final SQLException e) {
                logException(e, 4);
            }
            upgradingTo = 4;

            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 4) {
            try {
                MessageTable.updateToVersion_5(db);
                MessagePopulateCreationTimeInsertTrigger.create(db);
            } catch (final SQLException e) {
                logException(e, 5);
            }
            // Step 4 jumps straight to 16 and returns for any newVersion up to 16, not only for an
            // exact match.
            upgradingTo = 16;
            if (newVersion <= 16) {
                return;
            }
        }

        // Any starting version from 5 to 15, or 0 and below, is treated as 16, so the legacy
        // policy import runs for all of them.
        if (upgradingTo < 16) {
            upgradingTo = 16;
        }

        if (upgradingTo == 16) {
            try {
                PolicyTable.importLegacyPolicyFlags(db);
            } catch (final SQLException e) {
                logException(e, 17);
            }
            upgradingTo = 17;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 17) {
            try {
                MessageTable.updateToVersion_18(db);
            } catch (final SQLException e) {
                logException(e, 18);
            }
            upgradingTo = 18;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 18) {
            try {
                final String sql =
                    "SELECT Attachment.accountKey, Attachment._id"+ "\n" +
                    "FROM Attachment"                                  + "\n" +
                    "JOIN Message ON Message._id = Attachment.messageKey" + "\n" +
                    "JOIN Mailbox ON Mailbox._id = Message.mailboxKey" + "\n" +
                    "    AND Mailbox.type = 513";
                // The cursor is closed in finally even if the file lookup or a delete throws
                // partway through.
                final Cursor c = db.rawQuery(sql, null);
                try {
                    while (c.moveToNext()) {
                        final long accountId = c.getLong(0);
                        final long attachmentId = c.getLong(1);
                        // The path is derived from the account and attachment ids alone, so a file
                        // that is already gone just makes delete return false, which is ignored.
                        final File attachmentFile = AttachmentUtilities.
                                getAttachmentFilename(context, accountId, attachmentId);
                        attachmentFile.delete();
                    }
                } finally {
                    c.close();
                }
                // The mailbox rows are deleted only after the files, because the query finds the
                // attachments by joining through Mailbox; once these rows are gone the join would
                // return nothing. Attachment and message rows are not deleted in this step.
                db.delete("Mailbox",
                        "type = 513", null);
            } catch (final SQLException e) {
                logException(e, 19);
            }
            upgradingTo = 19;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 19) {
            try {
                AccountTable.updateToVersion_20(db);
            } catch (final SQLException e) {
                logException(e, 20);
            }
            upgradingTo = 20;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 20) {
            try {
                ConversationTable.updateToVersion_21(db);
                MessageInsertTrigger.create(db);
                MessageDeleteTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageUpdateTrigger.create(db);
                ConversationUpdateWhenLatestMessageChangedTrigger
                        .create(db);
            } catch (final SQLException e) {
                logException(e, 21);
            }
            upgradingTo = 21;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 21) {
            try {
                MessageTable.updateToVersion_22(db);
                MessageInsertTrigger.create(db);
                MessageDeleteTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageUpdateTrigger.create(db);
                MessageVisibilityChangedToVisibleUpdateTrigger.create(db);
                MessageVisibilityChangedToInvisibleUpdateTrigger.create(db);
                MessageInvisibleMessageInsertTrigger.create(db);
                MessageInvisibleMessageDeleteTrigger.create(db);
                MessageInvisibleMessageReadStateChangeUpdateTrigger
                        .create(db);
            } catch (final SQLException e) {
                logException(e, 22);
            }
            upgradingTo = 22;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 22) {
            try {
                PolicyTable.updateToVersion_23(db);
            } catch (final SQLException e) {
                logException(e, 23);
            }
            upgradingTo = 23;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 23) {
            try {
                AccountTable.updateToVersion_24(db);
            } catch (final SQLException e) {
                logException(e, 24);
            }
            upgradingTo = 24;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 24) {
            try {
                MessageTable.updateToVersion_25(db);
            } catch (final SQLException e) {
                logException(e, 25);
            }
            upgradingTo = 25;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 25) {
            // Step 25 to 26 makes no schema change; it only advances the counter.
            upgradingTo = 26;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 26) {
            try {
                HostAuthTable.updateToVersion_27(db);
            } catch (final SQLException e) {
                logException(e, 27);
            }
            upgradingTo = 27;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 27) {
            try {
                HostAuthTable.updateToVersion_28(db);
            } catch (final SQLException e) {
                logException(e, 28);
            }
            upgradingTo = 28;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 28) {
            try {
                PolicyTable.updateToVersion_29(db);
            } catch (final SQLException e) {
                logException(e, 29);
            }
            upgradingTo = 29;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        // Recreates seven message triggers with no table change.
        if (upgradingTo == 33) {
            try {
                MessageInsertTrigger.create(db);
                MessageInvisibleMessageInsertTrigger.create(db);
                MessageInvisibleMessageReadStateChangeUpdateTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageUpdateTrigger.create(db);
                MessageVisibilityChangedToInvisibleUpdateTrigger.create(db);
                MessageVisibilityChangedToVisibleUpdateTrigger.create(db);
            } catch (SQLException e) {
                logException(e, 34);
            }
            upgradingTo = 34;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 34) {
            try {
                AccountTable.updateToVersion_35(db);
            } catch (SQLException e) {
                logException(e, 35);
            }
            upgradingTo = 35;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 41) {
            try {
                PolicyTable.updateToVersion_42(db);
            } catch (final SQLException e) {
                logException(e, 42);
            }
            upgradingTo = 42;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 42) {
            try {
                // From this step on, the trigger keeps outbox counts following changes to
                // type-10000 mailbox counts.
                VirtualOutboxMessageCountUpdateTrigger.create(db);
            } catch (SQLException e) {
                logException(e, 43);
            }
            upgradingTo = 43;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 44) {
            try {
                MessageTable.updateToVersion_45(context, db);
                MessageInsertTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageVisibilityChangedToVisibleUpdateTrigger.create(db);
            } catch (final SQLException e) {
                logException(e, 45);
            }
            upgradingTo = 45;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 45) {
            try {
                SmartForwardingTable.create(db);
            } catch (final SQLException e) {
                logException(e, 46);
            }
            upgradingTo = 46;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 49) {
            try {
                ConversationTable.updateToVersion_50(db);
                ConversationUpdateWhenLatestMessageChangedTrigger
                        .create(db);
                MessageInsertTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageUpdateTrigger.create(db);
                MessageVisibilityChangedToVisibleUpdateTrigger.create(db);
                // After the conversation change and trigger rebuild, messageKey is cleared on
                // every conversation row.
                db.execSQL("UPDATE Motorola_Conversation"
                        + " SET messageKey = NULL");
            } catch (final SQLException e) {
                logException(e, 50);
            }
            upgradingTo = 50;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 50) {
            try {
                MessageUpdateTrigger.create(db);
            } catch (final SQLException e) {
                logException(e, 51);
            }
            upgradingTo = 51;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 52) {
            try {
                MessageInsertTrigger.create(db);
                MessageInvisibleMessageInsertTrigger.create(db);
                MessageInvisibleMessageReadStateChangeUpdateTrigger.create(db);
                MessageMoveTrigger.create(db);
                MessageUpdateTrigger.create(db);
                MessageVisibilityChangedToInvisibleUpdateTrigger.create(db);
                MessageVisibilityChangedToVisibleUpdateTrigger.create(db);
                // Messages with bit 536870912 set in motorola_flags get flagLoaded 101 and have
                // that bit cleared; the WHERE clause leaves other rows untouched.
                db.execSQL("UPDATE Message" +
                        " SET flagLoaded = 101"
                        + ",     motorola_flags = " +
                        "motorola_flags & ~536870912" +
                        " WHERE (" +
                        "motorola_flags & 536870912) != 0");
                // The counters are recomputed after the flag change because msgCountSelection
                // counts flagLoaded 101, so the rows just changed are now included.
                fixMailboxMessageCounters(db);
            } catch (final SQLException e) {
                logException(e, 53);
            }
            upgradingTo = 53;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 53) {
            try {
                MailboxTable.updateToVersion_54(db);
            } catch (final SQLException e) {
                logException(e, 54);
            }
            upgradingTo = 54;
            if (upgradingTo == newVersion) {
                return;
            }
        }

        if (upgradingTo == 54) {
            try {
                // Last step, so there is no check against newVersion after it.
                AccountTable.updateToVersion_55(db);
            } catch (final SQLException e) {
                logException(e, 55);
            }
            upgradingTo = 55;
        }
    }

    /**
     * Recomputes messageCount and unreadCount for every mailbox from the Message table. Mailboxes
     * whose type is not 4 are done first; then each type-4 mailbox is set from its own messages
     * and increased by the summed counts of its account's type-10000 mailboxes. If the virtual
     * outbox trigger is installed, the first statement's changes to type-10000 rows also push
     * differences into the outbox, but the second statement overwrites them, so they are not
     * counted twice.
     */
    private static void fixMailboxMessageCounters(final SQLiteDatabase db) {
        // Correlated on Mailbox._id: counts the mailbox's messages that have no deferred mailbox
        // and a flagLoaded of 1, 2, 4, 5, 6 or 101.
        final String msgCountSelection =
                "SELECT COUNT(*)"
                        + " FROM Message"
                        + " WHERE Message.mailboxKey = Mailbox._id"
                            // Only messages that are not deferred and not in an unloaded state
                        + " AND (motorola_deferredMailboxKey IS NULL"
                            + " AND ("
                                + "flagLoaded IN (2,1,4,5,6)"
                                + " OR flagLoaded IN (101))"
                        + ")";

        // unreadCount reuses the same selection with flagRead == 0 added to the subquery's WHERE
        // clause.
        final String msgCountUpdateSql = "UPDATE Mailbox"
                + " SET messageCount = (" + msgCountSelection + "),"
                        + " unreadCount = ("
                        + msgCountSelection + " AND flagRead == 0)";

        // Outbox mailboxes are handled separately below
        db.execSQL(msgCountUpdateSql
                +" WHERE type != 4");
        // TOTAL returns 0 rather than NULL when the account has no type-10000 mailbox, so the
        // additions below never turn a count into NULL.
        final String virtualOutboxMsgSelection =
                " (SELECT TOTAL(MB2.messageCount)"
                    +" FROM Mailbox MB2"
                    +" WHERE Mailbox.accountKey = MB2.accountKey"
                        +" AND MB2.type = 10000"
                +")";
        final String virtualOutboxUnreadMsgSelection =
                " (SELECT TOTAL(MB2.unreadCount)"
                    +" FROM Mailbox MB2"
                    +" WHERE Mailbox.accountKey = MB2.accountKey"
                        + " AND MB2.type = 10000"
                +")";
        // The outbox gets its own counts plus the counts of its account's
        // virtual outbox mailboxes.
        db.execSQL(msgCountUpdateSql
                + " WHERE type == 4");
        db.execSQL("UPDATE Mailbox"
                        + " SET messageCount = messageCount + " + virtualOutboxMsgSelection
                                + ", unreadCount = unreadCount + " + " " + virtualOutboxUnreadMsgSelection
                                +" WHERE type == 4");
    }

    /**
     * Builds all Motorola tables, indexes and triggers in one pass. Unlike the upgrade path,
     * SQLException is not caught here and reaches the caller. The tables must not exist yet, since
     * SmartForwardingTable.create uses a plain CREATE TABLE.
     */
    public static void installDatabaseObjects(final SQLiteDatabase db) {
        AddressHistoryTable.create(db);
        ConversationTable.create(db);
        SmartForwardingTable.create(db);

        AccountTable.installIndexes(db);
        MessageTable.installIndexes(db);
        HostAuthTable.installIndexes(db);
        PolicyTable.installIndexes(db);

        ConversationUpdateWhenLastMessageDeletedTrigger.create(db);
        ConversationUpdateWhenLatestMessageChangedTrigger.create(db);

        MessageDeleteTrigger.create(db);
        MessageInsertTrigger.create(db);
        MessageInvisibleMessageDeleteTrigger.create(db);
        MessageInvisibleMessageInsertTrigger.create(db);
        MessageInvisibleMessageReadStateChangeUpdateTrigger.create(db);
        MessageMoveTrigger.create(db);
        MessagePopulateCreationTimeInsertTrigger.create(db);
        MessageUpdateTrigger.create(db);
        MessageVisibilityChangedToInvisibleUpdateTrigger.create(db);
        MessageVisibilityChangedToVisibleUpdateTrigger.create(db);
        VirtualOutboxMessageCountUpdateTrigger.create(db);
    }

    /**
     * Reports the step as going from dbVersion - 1 to dbVersion. For example, logException(e, 17)
     * logs from version 16 to 17, and the 4 to 16 step, logged with 5, reads from 4 to 5.
     */
    private static void logException(final SQLException e, final int dbVersion) {
        Log.w(TAG, "Exception applying Motorola changes to EmailProvider.db from version "
                + (dbVersion - 1) + " to " + dbVersion + " " + e);
    }

    interface A extends MotorolaEmailContent.MotorolaAccountColumns {}

    interface MB extends EmailContent.MailboxColumns {}

    interface M extends MotorolaEmailContent.MotorolaMessageColumns {}

    interface P extends MotorolaEmailContent.MotorolaPolicyColumns {}

    interface AT extends EmailContent.AttachmentColumns {}

    interface MMB extends MotorolaEmailContent.MotorolaMailboxColumns {}

    interface C extends MotorolaEmailContent.ConversationColumns {}

    interface S extends MotorolaEmailContent.SmartForwardingColumns {}

    interface AH extends MotorolaEmailContent.AddressHistoryColumns {}
}
