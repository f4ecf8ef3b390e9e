/*
 * Holds migration steps for the HostAuth table. Version 27 adds an authMethod column that defaults
 * to 1. Version 28 rewrites every stored password as the output of SimpleEncryptUtil.encrypt.
 */
package com.motorola.email.provider.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.emailcommon.SimpleEncryptUtil;

import java.util.LinkedHashMap;

final class HostAuthTable {
    private HostAuthTable() {
    }

    public static void updateToVersion_27(SQLiteDatabase db) {
        SqlUtils.addColumn(db, 27, "HostAuth", "authMethod INTEGER DEFAULT 1");
    }

    public static void updateToVersion_28(SQLiteDatabase db) {
        // Walk through all host auth rows and encrypt the stored passwords
        String sql = "select _id, password from HostAuth";
        Cursor c = db.rawQuery(sql, null);
        String password;
        // Encrypted values are collected first and written only after the cursor is closed, so the
        // table is not changed while the read is open. The map keeps row order.
        LinkedHashMap<Integer, String> passwordMap =
            new LinkedHashMap<Integer, String>();
        try {
            while (c.moveToNext()) {
                Integer id = c.getInt(0);
                password = c.getString(1);
                passwordMap.put(id, SimpleEncryptUtil.encrypt(password,
                                            null, 3));
            }
        } finally {
            c.close();
        }

        for (Integer id : passwordMap.keySet()) {
            // The integer id is joined into the SQL text, while the encrypted password is passed
            // as a bound argument, so its characters need no escaping.
            sql = "update HostAuth set password = ? where _id = " + id;
            db.execSQL(sql, new String[] {
                passwordMap.get(id)
            });
        }
    }

    public static void installIndexes(SQLiteDatabase db) {
    }
}
