/*
 * Installs an AFTER INSERT trigger on Message for invisible rows (motorola_deferredMailboxKey set,
 * or flagLoaded 0 or 3). It takes one off the target mailbox's messageCount, and one off
 * unreadCount when the row is unread, the exact opposite of the invisible delete trigger. The
 * to-invisible update trigger reuses this body.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the invisible message insert trigger
 */
final class MessageInvisibleMessageInsertTrigger
{
    /**
     * For example, an unread invisible row lowers both messageCount and unreadCount by 1, while a
     * read one lowers only messageCount.
     */
    static final String TRIGGER_BODY =
        "    UPDATE Mailbox\n" +
        "    SET messageCount = messageCount - 1,\n" +
        "        unreadCount  = unreadCount  - " + SqlUtils.caseWhen("NEW.flagRead", "0", "1") + "\n" +
        "    WHERE _id = NEW.mailboxKey;";
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_invisible_message_insert AFTER INSERT ON Message\n" +
        "WHEN\n" +
        "    -- Inserting an invisible message\n" +
        "    (NEW.motorola_deferredMailboxKey IS NOT NULL OR NEW.flagLoaded IN(0, 3))\n" +
        "BEGIN\n" +
        "    -- Decrement the mailbox message counters to undo\n" +
        "    -- the work of Google's triggers.\n" +
            TRIGGER_BODY + "\n" +
        "END;";

    private MessageInvisibleMessageInsertTrigger()
    {
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_invisible_message_insert");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
