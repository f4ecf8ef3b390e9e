package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Installs a trigger that, when a conversation's messageKey is set to NULL while it still counts
 * messages, rebuilds the row from its newest message by timeStamp; the drop first allows create to
 * be rerun.
 */
class ConversationUpdateWhenLatestMessageChangedTrigger {

    public static void create(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_conversation_update_latest_message");

        // INSERT OR REPLACE without a column list fills columns by position, so this select list
        // must follow the Motorola_Conversation column order. The NEW values keep the
        // conversation's own id and counters, while unqualified names come from the chosen Message
        // row. If no message points at the conversation, nothing is inserted and messageKey stays
        // NULL.
        db.execSQL("CREATE TRIGGER motorola_conversation_update_latest_message\n" +
                "AFTER UPDATE OF messageKey ON Motorola_Conversation\n" +
                "WHEN\n" +
                "    NEW.messageKey IS NULL\n" +
                "    AND (NEW.incomingCount + NEW.outgoingCount) > 0\n" +
                "BEGIN\n" +
                "    -- Update the latest message for the conversation\n" +
                "    INSERT OR REPLACE INTO Motorola_Conversation\n" +
                "    SELECT\n" +
                "        NEW._id,\n" +
                "        NEW.accountKey,\n" +
                "        NEW.mailboxKey,\n" +
                "        NEW.displayName,\n" +
                "        NEW.incomingCount,\n" +
                "        NEW.outgoingCount,\n" +
                "        NEW.unreadCount,\n" +
                "        NEW.favoriteCount,\n" +
                "        NEW.attachmentCount,\n" +
                "        _id,\n" +
                "        mailboxKey,\n" +
                "        displayName,\n" +
                "        timeStamp,\n" +
                "        flags,\n" +
                "        fromList,\n" +
                "        toList,\n" +
                "        ccList,\n" +
                "        bccList,\n" +
                "        snippet,\n" +
                "        NEW.inviteCount,\n" +
                "        NEW.lowPriorityCount,\n" +
                "        NEW.normalPriorityCount,\n" +
                "        NEW.highPriorityCount,\n" +
                "        motorola_flags\n" +
                "    FROM Message\n" +
                "    WHERE motorola_conversationKey = NEW._id\n" +
                "    ORDER BY timeStamp DESC\n" +
                "    LIMIT 1;\n" +
                "END;");
    }

}
