package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Installs an after-delete trigger on Message that keeps the owning conversation's summary in
 * step: it subtracts the deleted message from each counter and clears messageKey if that message
 * was the latest. This update then sets off the two conversation triggers, one deleting a
 * conversation left empty and one choosing a new latest message.
 */
final class MessageDeleteTrigger {

    private MessageDeleteTrigger() {
    }

    /*package*/ static final String TRIGGER_BODY =
            "    -- Update the original conversation\n" +
            "    UPDATE Motorola_Conversation\n" +
            "    SET\n" +
            "        -- Setting both incomingCount and outgoingCount to zero will\n" +
            "        -- cause the trigger 'motorola_conversation_update_empty' to\n" +
            "        -- be run and delete the empty conversation.\n" +
            "        incomingCount       = incomingCount       - " +
                SqlUtils.caseWhen(SqlUtils.isSentMailbox("OLD.mailboxKey"), "0", "1") + ",\n" +
            "        outgoingCount       = outgoingCount       - " +
                SqlUtils.caseWhen(SqlUtils.isSentMailbox("OLD.mailboxKey"), "1", "0") + ",\n" +
            "        unreadCount         = unreadCount         - " +
                SqlUtils.caseWhen("OLD.flagRead", "0", "1") + ",\n" +
            "        favoriteCount       = favoriteCount       - " +
                SqlUtils.caseWhen("OLD.flagFavorite", "1", "0") + ",\n" +
            "        attachmentCount     = attachmentCount     - " +
                SqlUtils.caseWhen("OLD.flagAttachment", "1", "0") + ",\n" +
            "        inviteCount         = inviteCount         - " +
                SqlUtils.caseWhen("OLD.flags & 4",
                        "1", "0") + ",\n" +
            "        lowPriorityCount    = lowPriorityCount    - " +
                SqlUtils.caseWhen("OLD.motorola_priority = 5",
                        "1", "0") + ",\n" +
            "        normalPriorityCount = normalPriorityCount - " +
                SqlUtils.caseWhen("OLD.motorola_priority = 3",
                        "1", "0") + ",\n" +
            "        highPriorityCount   = highPriorityCount   - " +
                SqlUtils.caseWhen("OLD.motorola_priority = 1",
                        "1", "0") + ",\n" +
            "        -- Setting the latest message ID to NULL will cause the trigger\n" +
            "        -- 'motorola_conversation_update_latest_message' to be run in\n" +
            "        -- order to update the latest message for the conversation.\n" +
            "        messageKey      = " +
                SqlUtils.caseWhen("messageKey = OLD._id", "NULL",
                        "messageKey") + "\n" +
            "    WHERE\n" +
            "        _id = OLD.motorola_conversationKey;";

    /**
     * Each counter in the body drops by the 0 or 1 that its SqlUtils.caseWhen expression gives for
     * the deleted row; for example, unreadCount falls by one only for an unread message, and
     * outgoingCount only for one in a sent mailbox. Because the trigger runs after the delete, the
     * removed row can no longer be picked as the newest message. When the counts reach zero, the
     * latest-message trigger's WHEN clause keeps it from rebuilding the row.
     */
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_delete AFTER DELETE ON Message\n" +
            "WHEN\n" +
            "    -- Deleting a visible message\n" +
            "    OLD.motorola_conversationKey IS NOT NULL\n" +
            "BEGIN\n" + TRIGGER_BODY + "\n" +
            "END;";

    /**
     * Dropping first lets this run again and replaces an older trigger definition with the current
     * SQL.
     */
    public static void create(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_delete");
        db.execSQL(TRIGGER_CREATION_SQL);
    }

}
