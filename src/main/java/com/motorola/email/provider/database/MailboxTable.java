/*
 * Holds the migration for the Mailbox table. Version 54 adds the text column
 * motorola_highestModSeq through a helper that fixes the table name to Mailbox.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

final class MailboxTable {
    private MailboxTable() {
    }

    public static void updateToVersion_54(SQLiteDatabase db) {
        Log.d("MailbioxTable", "in updateToVersion_54()");
        addColumn(db, 54, "motorola_highestModSeq text");
    }

    private static void addColumn(SQLiteDatabase db, int version, String column) {
        SqlUtils.addColumn(db, version, "Mailbox", column);
    }
}
