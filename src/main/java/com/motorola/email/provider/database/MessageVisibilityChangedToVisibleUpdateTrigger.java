/*
 * Installs the reverse of the to-invisible trigger, for a row without a conversation key that
 * becomes visible through flagLoaded or motorola_deferredMailboxKey. It adds the row back to its
 * mailbox counters using OLD.mailboxKey and OLD.flagRead. It then replays the insert trigger's
 * body to create or find the row's conversation, bind the row and count it.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the message visibility changed to visible update trigger
 */
final class MessageVisibilityChangedToVisibleUpdateTrigger
{
    /**
     * The mailbox counts come from OLD.flagRead, so a read state changed in the same UPDATE is
     * counted as it was before the update.
     */
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_visibility_changed_to_visible_update AFTER UPDATE OF flagLoaded, motorola_deferredMailboxKey\n" +
        "ON Message\n" +
        "WHEN\n" +
        "    -- The message is originally invisible\n" +
        "    OLD.motorola_conversationKey IS NULL\n" +
        "    -- The message is being made visible\n" +
        "    AND (NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN(0, 3))\n" +
        "BEGIN\n" +
        "    -- Increment the mailbox message counters as we are\n" +
        "    -- making the message visible.\n" +
            MessageInvisibleMessageDeleteTrigger.TRIGGER_BODY + "\n\n" +
            MessageInsertTrigger.TRIGGER_BODY + "\n" +
        "END;";

    private MessageVisibilityChangedToVisibleUpdateTrigger()
    {
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_visibility_changed_to_visible_update");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
