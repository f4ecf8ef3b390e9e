/*
 * Migrates and extends the Policy table during database upgrades. importLegacyPolicyFlags moves
 * two legacy flag columns on each Account row into a Policy row, then links the account to that
 * row and clears the flags. The updateToVersion methods add Motorola columns through
 * SqlUtils.addColumn and later copy those values into the standard columns. All methods are static
 * and are called from SqlUtils.upgradeEmailProviderSchema and SqlUtils.installDatabaseObjects.
 */
package com.motorola.email.provider.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.motorola.emailcommon.provider.Policy;

/*package*/ final class PolicyTable {

    private PolicyTable() {}

    /**
     * Column order is what importLegacyPolicyFlags reads by index: 0 is the account id, 1 the
     * policy key, and 2 and 3 the two legacy flag values.
     */
    private static final String[] OBSOLETE_SECURITY_FLAGS_PROJECTION = new String[] {
        "_id",
        "policyKey",
        "securityFlags2",
        "securityFlags3",
    };

    /**
     * Only accounts with a positive value in either legacy column are visited, and each visited
     * account ends with both columns null, so a second run finds nothing to do. SQLException is
     * not caught here and reaches the upgrade step that calls it, which logs it.
     */
    public static void importLegacyPolicyFlags(final SQLiteDatabase db) throws SQLException {
        final Cursor c = db.query("Account",
                OBSOLETE_SECURITY_FLAGS_PROJECTION,
                "securityFlags2 > 0 OR securityFlags3 > 0",
                null, null, null, null);
        try {
            // cv is shared by every account row: the two null puts are made once, and policyKey is
            // overwritten on each pass.
            final ContentValues cv = new ContentValues();
            cv.putNull("securityFlags2");
            cv.putNull("securityFlags3");
            // One-element argument array reused for both the Policy and the Account where clauses,
            // so what it holds at each query matters.
            final String[] args = new String[1];
            while (c.moveToNext()) {
                final long accountId = c.getLong(0);
                // A null policyKey becomes -1, the same marker used below for a missing Policy row
                // or a failed insert.
                long policyId = (c.isNull(1)) ? -1L : c.getLong(1);
                final long flags2 = c.getLong(2);
                final long flags3 = c.getLong(3);
                final Policy policy = new Policy();
                if (policyId != -1L) {
                    args[0] = Long.toString(policyId);
                    final Cursor policyCursor = db.query("Policy",
                            Policy.CONTENT_PROJECTION, "_id =?", args,
                            null, null, null);
                    try {
                        // If the account points at a Policy row that no longer exists, policyId
                        // falls back to -1 so that a new row is inserted rather than an update
                        // that matches nothing.
                        if (policyCursor.moveToFirst()) {
                            policy.restore(policyCursor);
                        } else {
                            // Policy missing
                            policyId = -1L;
                        }
                    } finally {
                        policyCursor.close();
                    }
                }
                // The flags are applied on top of whatever was restored, or on a default Policy
                // when no row was found.
                LegacyPolicySetMot.flagsToPolicy(policy, flags2, flags3);
                final ContentValues policyCv = policy.toContentValues();
                if (policyId == -1L) {
                    // SQLiteDatabase.insert returns -1 on failure, and the account then gets a
                    // null policyKey rather than an id with no row behind it.
                    policyId = db.insert("Policy", null, policyCv);
                    if (policyId == -1L) {
                        policyId = -1L;
                    }
                } else {
                    // args[0] still holds the policy id set before the lookup; it must not be
                    // overwritten with the account id until this update has run.
                    db.update("Policy", policyCv, "_id =?", args);
                }
                if (policyId == -1L) {
                    cv.putNull("policyKey");
                } else {
                    cv.put("policyKey", policyId);
                }
                // Example: account 7 with policyKey 3 first updates Policy _id 3, then this sets
                // Account _id 7 to policyKey 3 with both legacy flag columns null.
                args[0] = Long.toString(accountId);
                db.update("Account", cv, "_id =?", args);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * A failure such as the column already existing is logged inside addColumn and not thrown.
     */
    public static void updateToVersion_23(final SQLiteDatabase db) {
        SqlUtils.addColumn(db, 23, "Policy", "motorola_dontAllowPopImapEmail integer;");
    }

    public static void updateToVersion_29(final SQLiteDatabase db) {
        // Each column is added by its own statement, so one failed ALTER TABLE does not stop the
        // rest. BluetoothMode gets a default of 2, which existing rows also take.
        SqlUtils.addColumn(db, 29, "Policy", "motorola_BluetoothMode integer DEFAULT 2;");
        SqlUtils.addColumn(db, 29, "Policy", "motorola_dontAllowConsumerMail integer;");
        SqlUtils.addColumn(db, 29, "Policy", "motorola_dontAllowInternetSharing integer;");
        SqlUtils.addColumn(db, 29, "Policy", "motorola_dontAllowTextMessaging integer;");
        SqlUtils.addColumn(db, 29, "Policy", "motorola_passwordRecoveryPending integer;");
    }

    public static void updateToVersion_42(final SQLiteDatabase db) {
        // Copies each Motorola column into its standard counterpart and nulls the Motorola one,
        // only where the Motorola value is set; rows where it is null keep their standard value.
        // Both assignments read the row as it was before the update, so the copy gets the old
        // value. Example: the first call runs UPDATE Policy SET allowBluetooth =
        // motorola_BluetoothMode, motorola_BluetoothMode = NULL WHERE motorola_BluetoothMode IS
        // NOT NULL.
        final String template = "UPDATE Policy" + "\n"
            + "SET %1$s = %2$s, %2$s = NULL" + "\n"
            + "WHERE %2$s IS NOT NULL";
        db.execSQL(String.format(template,
                "allowBluetooth",
                "motorola_BluetoothMode"));
        db.execSQL(String.format(template,
                "dontAllowSimpleDevicePassword",
                "motorola_dontAllowSimpleDevicePassword"));
        db.execSQL(String.format(template,
                "dontAllowStorageCard",
                "motorola_dontAllowStorageCard"));
        db.execSQL(String.format(template,
                "dontAllowWiFi",
                "motorola_dontAllowWifi"));
        db.execSQL(String.format(template,
                "dontAllowTextMessaging",
                "motorola_dontAllowTextMessaging"));
        db.execSQL(String.format(template,
                "dontAllowBrowser",
                "motorola_dontAllowBrowser"));
        db.execSQL(String.format(template,
                "dontAllowConsumerEmail",
                "motorola_dontAllowConsumerMail"));
        db.execSQL(String.format(template,
                "dontAllowInternetSharing",
                "motorola_dontAllowInternetSharing"));
        db.execSQL(String.format(template,
                "dontAllowPop3Imap",
                "motorola_dontAllowPopImapEmail"));
    }

    public static void installIndexes(final SQLiteDatabase db) {

    }
}
