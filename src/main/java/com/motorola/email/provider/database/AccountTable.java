package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Account schema steps. Later steps read columns that earlier ones add, so they must run in
 * version order.
 */
final class AccountTable {
    private AccountTable() {
    }

    public static void installIndexes(SQLiteDatabase db) {
        // Nothing to do here.
    }

    public static void updateToVersion_2(SQLiteDatabase db) {
        SqlUtils.addColumn(db, 2, "Account", "securityFlags2 INTEGER");
        SqlUtils.addColumn(db, 2, "Account", "securityFlags3 INTEGER");
    }

    /**
     * Adds additional column for enable/disable suggestions.
     */
    public static void updateToVersion_4(SQLiteDatabase db) {
        SqlUtils.addColumn(db, 4, "Account", "isEnabledSuggestions INTEGER");
    }

    /**
     * Adds additional column in order to store Motorola account flags
     */
    public static void updateToVersion_20(SQLiteDatabase db) {
        // DEFAULT 0 gives existing rows a value. A NULL would stay NULL under the bitwise OR
        // below.
        SqlUtils.addColumn(db, 20, "Account", "motorola_flags INTEGER DEFAULT 0");

        // Carry the existing suggestions setting over into the new flags column
        db.execSQL(
                "update Account set motorola_flags = motorola_flags | 4 where isEnabledSuggestions = 1"
        );
    }

    /**
     * Adds additional column in order to store composer preferences
     */
    public static void updateToVersion_24(SQLiteDatabase db) {
        SqlUtils.addColumn(db, 24, "Account", "composer_preferences TEXT");
    }

    /**
     * Adds extra motorola specific column(s).
     */
    public static void updateToVersion_35(SQLiteDatabase db) {
        SqlUtils.addColumn(db, 35, "Account", "motorola_pwdRcvryPending text;");
    }

    /**
     * Sets flags on accounts whose receiving host auth uses the hux_imap protocol.
     */
    public static void updateToVersion_46(SQLiteDatabase db) {
        // Needs motorola_flags from version 20. Matching accounts get bit 128 in flags and bit 64
        // in motorola_flags.
        db.execSQL("update Account set flags = flags | 128 , motorola_flags = motorola_flags | 64"
                + " where _id in (select _id from Account where hostAuthKeyRecv"
                + " in (select _id from HostAuth where protocol = \"hux_imap\"))");
    }

    /**
     * Adds the maximum message size column.
     */
    public static void updateToVersion_55(SQLiteDatabase db) {
        SqlUtils.addColumn(db, 55, "Account",
                 "motorola_maximumMsgSize INTEGER DEFAULT 0");
    }
}
