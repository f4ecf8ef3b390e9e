/*
 * Installs an AFTER UPDATE OF flagRead trigger on Message for a row that was invisible and stays
 * invisible in the same mailbox. It moves the mailbox's unreadCount opposite to the read change:
 * becoming read adds 1 and becoming unread subtracts 1.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the invisible message read state change update trigger
 */
final class MessageInvisibleMessageReadStateChangeUpdateTrigger
{
    /**
     * flagRead must actually differ, because SQLite fires UPDATE OF whenever the column is
     * assigned, even to the same value. Moves are excluded by the mailboxKey check, and visibility
     * changes by the last two conditions; the move and visibility triggers handle those rows.
     */
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_invisible_message_read_state_change_update AFTER UPDATE OF flagRead ON Message\n" +
        "WHEN\n" +
        "    OLD.flagRead != NEW.flagRead\n" +
        "    -- The message is not being moved between mailboxes\n" +
        "    AND OLD.mailboxKey = NEW.mailboxKey\n" +
        "    -- The message is originally invisible\n" +
        "    AND OLD.motorola_conversationKey IS NULL\n" +
        "    -- The message remains invisible\n" +
        "    AND (NEW.motorola_deferredMailboxKey IS NOT NULL OR NEW.flagLoaded IN(0, 3))\n" +
        "BEGIN\n" +
        "    -- Increment/decrement the mailbox unread message counter\n" +
        "    -- to undo the work of Google's trigger.\n" +
        "    UPDATE Mailbox\n" +
        "    SET unreadCount = unreadCount + " + SqlUtils.caseWhen("OLD.flagRead", "-1", "1") + "\n" +
        "    WHERE _id = OLD.mailboxKey;\n" +
        "END;";

    private MessageInvisibleMessageReadStateChangeUpdateTrigger()
    {
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_invisible_message_read_state_change_update");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
