/*
 * Creates and migrates the Motorola_Conversation table, which has one row per pair of mailboxKey
 * and displayName. create builds the full current schema. The updateToVersion_ methods add later
 * columns to an older table. The version 21 step also fills its new columns from the Message
 * table, so it needs Message.motorola_conversationKey, flags and motorola_priority to exist.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

final class ConversationTable {
    private ConversationTable() {
    }

    public static void create(final SQLiteDatabase db) {
        final String sql =
            "CREATE TABLE Motorola_Conversation (\n" +
            "    _id INTEGER PRIMARY KEY AUTOINCREMENT,\n" +
            "    accountKey INTEGER,\n" +
            "    mailboxKey INTEGER,\n" +
            "    displayName TEXT,\n" +
            "    incomingCount INTEGER DEFAULT 0,\n" +
            "    outgoingCount INTEGER DEFAULT 0,\n" +
            "    unreadCount INTEGER DEFAULT 0,\n" +
            "    favoriteCount INTEGER DEFAULT 0,\n" +
            "    attachmentCount INTEGER DEFAULT 0,\n" +
            "    messageKey INTEGER,\n" +
            "    messageMailboxKey INTEGER,\n" +
            "    messageDisplayName TEXT,\n" +
            "    messageTimeStamp INTEGER DEFAULT 0,\n" +
            "    messageFlags INTEGER,\n" +
            "    messageFromList TEXT,\n" +
            "    messageToList TEXT,\n" +
            "    messageCcList TEXT,\n" +
            "    messageBccList TEXT,\n" +
            "    messageSnippet TEXT,\n" +
            "    inviteCount INTEGER DEFAULT 0,\n" +
            "    lowPriorityCount INTEGER DEFAULT 0,\n" +
            "    normalPriorityCount INTEGER DEFAULT 0,\n" +
            "    highPriorityCount INTEGER DEFAULT 0,\n" +
            "    messageMotorolaFlags INTEGER,\n" +
            "    UNIQUE(mailboxKey, displayName)" +
            ");";

        db.execSQL(sql);

        // Each of the two columns gets its own index through SqlUtils.createIndex, in addition to
        // the UNIQUE pair.
        SqlUtils.createIndex(db, "Motorola_Conversation", "mailboxKey");

        SqlUtils.createIndex(db, "Motorola_Conversation", "displayName");
    }

    /**
     * The four columns must be added before the UPDATE statements below run, because those
     * statements assign to them.
     */
    public static void updateToVersion_21(final SQLiteDatabase db) {
        SqlUtils.addColumn(db, 21, "Motorola_Conversation", "inviteCount INTEGER DEFAULT 0");
        SqlUtils.addColumn(db, 21, "Motorola_Conversation", "lowPriorityCount INTEGER DEFAULT 0");
        SqlUtils.addColumn(db, 21, "Motorola_Conversation", "normalPriorityCount INTEGER DEFAULT 0");
        SqlUtils.addColumn(db, 21, "Motorola_Conversation", "highPriorityCount INTEGER DEFAULT 0");

        // The first %s is the column to set and the second is the filter. For example,
        // ("highPriorityCount", "Message.motorola_priority = 1") counts the messages linked by
        // motorola_conversationKey whose priority is 1.
        final String WHERE = "UPDATE Motorola_Conversation" +
                             " SET %s = (SELECT COUNT(*) FROM Message" +
                             " WHERE Motorola_Conversation._id = Message.motorola_conversationKey" +
                             " AND (%s))";
        // In SQLite & binds tighter than >, so this counts messages whose flags have the bit of
        // value 4 set. A conversation with no such message gets 0 from COUNT(*).
        db.execSQL(String.format(WHERE, "inviteCount", "Message.flags & 4 > 0"));
        // Priority values 5, 3 and 1 feed the low, normal and high counts. A message with any
        // other priority, or NULL, is counted in none of them.
        db.execSQL(String.format(WHERE, "lowPriorityCount", "Message.motorola_priority = 5"));
        db.execSQL(String.format(WHERE, "normalPriorityCount", "Message.motorola_priority = 3"));
        db.execSQL(String.format(WHERE, "highPriorityCount", "Message.motorola_priority = 1"));
    }

    /**
     * No default is given, so existing rows hold NULL in the new column.
     */
    public static void updateToVersion_50(final SQLiteDatabase db) {
        SqlUtils.addColumn(db, 50, "Motorola_Conversation", "messageMotorolaFlags INTEGER");
    }
}
