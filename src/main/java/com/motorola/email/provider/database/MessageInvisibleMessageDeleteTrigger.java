/*
 * Installs an AFTER DELETE trigger on Message for rows whose motorola_conversationKey is NULL. It
 * adds the deleted row back to its mailbox's messageCount, and to unreadCount when the row was
 * unread. This mirrors the invisible-message insert trigger, which subtracts the same amounts; its
 * body is also reused by the visible-again update trigger.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the invisible message delete trigger
 */
final class MessageInvisibleMessageDeleteTrigger
{
    /**
     * Reads only OLD values, so it can run only inside delete or update triggers, where OLD
     * exists.
     */
    static final String TRIGGER_BODY =
        "    UPDATE Mailbox\n" +
        "    SET messageCount = messageCount + 1,\n" +
        "        unreadCount  = unreadCount  + " + SqlUtils.caseWhen("OLD.flagRead", "0", "1") + "\n" +
        "    WHERE _id = OLD.mailboxKey;";
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_invisible_message_delete AFTER DELETE ON Message\n" +
        "WHEN\n" +
        "    -- Deleting an invisible message\n" +
        "    OLD.motorola_conversationKey IS NULL\n" +
        "BEGIN\n" +
        "    -- Increment the mailbox message counters to undo\n" +
        "    -- the work of Google's triggers.\n" +
            TRIGGER_BODY + "\n" +
        "END;";

    private MessageInvisibleMessageDeleteTrigger()
    {
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_invisible_message_delete");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
