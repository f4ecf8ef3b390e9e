/*
 * Installs an AFTER UPDATE OF flagLoaded or motorola_deferredMailboxKey trigger on Message for a
 * row that had a conversation and is now invisible. It clears motorola_conversationKey and takes
 * the row off its mailbox counters with the invisible insert trigger's body, read from NEW. It
 * then appends MessageDeleteTrigger's body with OLD values. With the key NULL, later deletes and
 * read changes of the row fall to the invisible-message triggers.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the message visibility changed to invisible update trigger
 */
final class MessageVisibilityChangedToInvisibleUpdateTrigger
{
    /**
     * The conversation key is cleared first; the statements after it still see the unchanged OLD
     * row through OLD.
     */
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_visibility_changed_to_invisible_update AFTER UPDATE OF flagLoaded, motorola_deferredMailboxKey\n" +
        "ON Message\n" +
        "WHEN\n" +
        "    -- The message is originaly visible\n" +
        "    OLD.motorola_conversationKey IS NOT NULL\n" +
        "    -- The message is being made invisible\n" +
        "    AND (NEW.motorola_deferredMailboxKey IS NOT NULL OR NEW.flagLoaded IN(0, 3))\n" +
        "BEGIN\n" +
        "    -- Reset the conversation key\n" +
        "    UPDATE Message\n" +
        "    SET motorola_conversationKey = NULL\n" +
        "    WHERE _id = NEW._id;\n" +
        "\n" +
        "    -- Decrement the mailbox message counters as we are\n" +
        "    -- making the message invisible.\n" +
            MessageInvisibleMessageInsertTrigger.TRIGGER_BODY + "\n\n" +
            MessageDeleteTrigger.TRIGGER_BODY + "\n" +
        "END;";

    private MessageVisibilityChangedToInvisibleUpdateTrigger()
    {
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_visibility_changed_to_invisible_update");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
