/*
 * Installs an SQLite trigger that keeps each account's outbox counts in step with its type-10000
 * mailboxes. Whenever messageCount or unreadCount changes on such a mailbox, the same difference
 * is added to the account's type-4 mailbox. This maintains, one change at a time, the totals that
 * SqlUtils.fixMailboxMessageCounters sets in bulk.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/* package */class VirtualOutboxMessageCountUpdateTrigger {

    private static final String TRIGGER_NAME = "motorola_virtual_outbox_message_count_update";

    /**
     * Example: a type-10000 mailbox going from 3 to 5 messages adds 2 to its account's outbox. If
     * the account has no type-4 mailbox, the subquery is NULL and no row is updated.
     */
    private static final String TRIGGER_CREATION_SQL =

        "CREATE TRIGGER " + TRIGGER_NAME                                                           + "\n" +
        "    AFTER UPDATE OF messageCount, unreadCount"                                            + "\n" +
        "ON Mailbox"                                                                               + "\n" +
        "WHEN"                                                                                     + "\n" +
        "    NEW.type = 10000"                                                                     + "\n" +
        "BEGIN"                                                                                    + "\n" +
        "    UPDATE Mailbox"                                                                       + "\n" +
        "    SET messageCount = messageCount + NEW.messageCount - OLD.messageCount," + "\n" +
        "        unreadCount  = unreadCount  + NEW.unreadCount  - OLD.unreadCount"  + "\n" +
        "    WHERE _id =" + "\n" +
        "        (SELECT _id FROM Mailbox" + "\n" +
        "        WHERE accountKey = NEW.accountKey" + "\n" +
        "            AND type = 4);" + "\n" +
        "END;";

    public static void create(final SQLiteDatabase db) {
        // Dropping first lets upgrade steps call create again to replace the trigger.
        db.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_NAME);
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
