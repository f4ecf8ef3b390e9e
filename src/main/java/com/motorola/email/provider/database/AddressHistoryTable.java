/*
 * Creates the Motorola_Address_History table through the given database handle. It has one row per
 * address and account, with counters for mail received from and sent to that address.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

final class AddressHistoryTable {

    private AddressHistoryTable() {
    }

    public static void create(final SQLiteDatabase db) {
        // UNIQUE(email, account_id) allows each address once per account. The counters default to
        // 0, so inserts may leave them out.
        final String sql =
            "CREATE TABLE Motorola_Address_History (\n" +
            "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    account_id INTEGER,\n" +
            "    email TEXT,\n" +
            "    last_modified TEXT,\n" +
            "    emails_received INTEGER DEFAULT 0,\n" +
            "    emails_sent_to INTEGER DEFAULT 0,\n" +
            "    emails_sent_cc_bcc INTEGER DEFAULT 0,\n" +
            "    name TEXT,\n" +
            "    UNIQUE(email, account_id)" +
            ");";

        db.execSQL(sql);
    }
}
