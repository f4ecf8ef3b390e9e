/*
 * Creates the Motorola_SmartForwarding table, both for new databases and for the version 45 to 46
 * upgrade step in SqlUtils.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/*package*/ final class SmartForwardingTable {
    private SmartForwardingTable() {}

    public static void create(final SQLiteDatabase db) {
        final String sql = "CREATE TABLE Motorola_SmartForwarding (\n"
                + "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n"
                + "    messageKey INTEGER, \n"
                + "    sourceMessageKey TEXT, \n"
                + "    messageFwdState INTEGER, \n"
                + "    syncServerId TEXT, \n"
                + "    syncKey TEXT, \n"
                + "    genurlAuthToken TEXT, \n"
                + "    genurlAuthTokenExpiry TEXT \n"
                + ");";
        // Plain CREATE TABLE without IF NOT EXISTS, so it throws SQLException if the table already
        // exists.
        db.execSQL(sql);
    }
}
