package com.motorola.email.provider.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Upgrades of the MESSAGE table and of its updates and deletes tables.
 * <p>
 * Version 3
 * <ul>
 * <li>Add the MESSAGE table column motorola_conversationKey
 * </ul>
 * Version 5
 * <ul>
 * <li>Add the MESSAGE table column motorola_createdTimestamp
 * </ul>
 * Version 18
 * <ul>
 * <li>Add the MESSAGE table column motorola_priority
 * </ul>
 * Version 22
 * <ul>
 * <li>Add the MESSAGE table column motorola_deferredMailboxKey
 * </ul>
 * Version 25
 * <ul>
 * <li>Add new column motorola_flags
 * </ul>
 * Version 45
 * <ul>
 * <li>Add a normalized version of the subject column, without a leading
 *     'Re:', 'Fw:' or 'Fwd:' prefix; a NULL subject becomes an empty string.
 * </ul>
 *
 */
final class MessageTable {
    private MessageTable() {
        // Prevent class from instantiation...
    }
    
	public static void updateToVersion_3(final SQLiteDatabase db) {
        // This column holds the message's conversation _id; NULL is what the triggers treat as an
        // invisible message.
        addColumn(db, 3, "motorola_conversationKey INTEGER");
        SqlUtils.createIndex(db, "Message", "motorola_conversationKey");
    }
	
	public static void updateToVersion_5(final SQLiteDatabase db) {
        addColumn(db, 5, "motorola_createdTimestamp INTEGER DEFAULT 0");
        SqlUtils.createIndex(db, "Message", "motorola_createdTimestamp");
    }
	
	public static void updateToVersion_18(final SQLiteDatabase db) {
        // Default 3 puts existing rows in the normal-priority bucket the triggers count.
        addColumn(db, 18, "motorola_priority INTEGER DEFAULT 3");
        SqlUtils.createIndex(db, "Message", "mailboxKey", "motorola_priority");
    }
	
	public static void updateToVersion_22(final SQLiteDatabase db) {
        addColumn(db, 22, "motorola_deferredMailboxKey INTEGER");
    }
	
	public static void updateToVersion_25(final SQLiteDatabase db) {
        addColumn(db, 25, "motorola_flags INTEGER DEFAULT 0");
    }
	
	public static void updateToVersion_45(final Context context, final SQLiteDatabase db) {
        addColumn(db, 45, "motorola_subject TEXT");
        // No WHERE clause, so every existing row is filled once. motorola_subject is the
        // conversation displayName the insert trigger groups by, so 'Re: Hi' and 'Hi' share a
        // conversation. Only one prefix is stripped: 'RE:  Re: Hi' becomes 'Re: Hi'. A NULL
        // subject fails both IN tests and becomes ''.
        final String sql = "UPDATE Message\n"
                + "SET motorola_subject =\n"
                + "        CASE WHEN LOWER(SUBSTR(subject, 1, 3)) IN ('re:', 'fw:')\n"
                + "        THEN LTRIM(SUBSTR(subject, 4))\n"
                + "        ELSE CASE WHEN LOWER(SUBSTR(subject, 1, 4)) IN ('fwd:')\n"
                + "            THEN LTRIM(SUBSTR(subject, 5))\n"
                + "            ELSE CASE WHEN subject IS NULL THEN '' ELSE subject END\n"
                + "            END\n"
                + "        END";
        db.execSQL(sql);
    }
	
    
    /**
     * Message_Updates and Message_Deletes get every column Message gets, keeping the three tables'
     * columns identical.
     */
    private static void addColumn(final SQLiteDatabase db, final int dbVersion, final String columnDefinition) {
        SqlUtils.addColumn(db, dbVersion, "Message",         columnDefinition);
        SqlUtils.addColumn(db, dbVersion, "Message_Updates", columnDefinition);
        SqlUtils.addColumn(db, dbVersion, "Message_Deletes", columnDefinition);
    }

	
    /**
	 * Create indices for the database after all message creations and alters have been made.
	 *
	 * @param  db
	 *             the database
	 */
    public static void installIndexes(final SQLiteDatabase db){
    	// Same indexes as the version 3, 5 and 18 steps; keep both places in step.
    	SqlUtils.createIndex(db, "Message", "motorola_conversationKey");
        SqlUtils.createIndex(db, "Message", "motorola_createdTimestamp");
        SqlUtils.createIndex(db, "Message", "mailboxKey", "motorola_priority");
    }
}
