package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * This class is used for creating a trigger on the message table.
 * The purpose of this trigger is to set the inserted message's
 * motorola_createdTimestamp field.
 */
final class MessagePopulateCreationTimeInsertTrigger
{
    public static void create(SQLiteDatabase db)
    {
        // Drop before create, so repeated calls replace the trigger.
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_createdtimestamp");
        // Fires on every insert, visible or not. STRFTIME gives whole seconds, so ×1000 yields
        // milliseconds ending in 000, e.g. 1700000000 becomes 1700000000000. The column is in no
        // UPDATE OF list here, so this write fires none of those triggers.
        db.execSQL(
            "CREATE TRIGGER motorola_message_createdtimestamp AFTER INSERT ON Message\n" +
            "BEGIN\n" +
            "    UPDATE Message\n" +
            "    SET motorola_createdTimestamp = STRFTIME('%s', 'now') * 1000\n" +
            "    WHERE _id = NEW._id;\n" +
            " END;");
    }
}
