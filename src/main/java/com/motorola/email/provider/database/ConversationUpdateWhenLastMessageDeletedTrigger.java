package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Installs a trigger that deletes a conversation row as soon as an update leaves both its incoming
 * and outgoing counts at zero; dropping any earlier trigger first lets create be called again
 * without failing.
 */
class ConversationUpdateWhenLastMessageDeletedTrigger {

    public static void create(SQLiteDatabase db) {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_conversation_update_empty");

        db.execSQL("CREATE TRIGGER motorola_conversation_update_empty\n" +
                "AFTER UPDATE OF incomingCount, outgoingCount ON Motorola_Conversation\n" +
                "WHEN NEW.incomingCount = 0 AND NEW.outgoingCount = 0\n" +
                "BEGIN\n" +
                "    -- Delete the conversation as it has no messages\n" +
                "    DELETE FROM Motorola_Conversation\n" +
                "    WHERE _id = NEW._id;\n" +
                "END;");
    }

}
