/*
 * Installs an AFTER UPDATE OF mailboxKey trigger on Message for a visible row that changes mailbox
 * and stays visible. It replays the insert trigger's body with NEW values, binding the row to its
 * destination's conversation and counting it there. It then appends MessageDeleteTrigger's body,
 * which reads the OLD values of the same row.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the conversation mailbox move trigger
 */
final class MessageMoveTrigger
{
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_move AFTER UPDATE OF mailboxKey ON Message\n" +
        "WHEN\n" +
        "    -- The message is being moved to a different mailbox\n" +
        "    OLD.mailboxKey != NEW.mailboxKey\n" +
        "    -- The message is originally visible\n" +
        "    AND OLD.motorola_conversationKey IS NOT NULL\n" +
        "    -- The message remains visible\n" +
        "    AND (NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN(0, 3))\n" +
        "BEGIN\n" +
            MessageInsertTrigger.TRIGGER_BODY + "\n\n" +
            MessageDeleteTrigger.TRIGGER_BODY + "\n" +
        "END;";

    private MessageMoveTrigger()
    {
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_move");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
