/*
 * Installs an AFTER INSERT trigger on Message for each new visible row
 * (motorola_deferredMailboxKey NULL and flagLoaded not 0 or 3). The trigger finds or creates a
 * Motorola_Conversation keyed by mailbox and subject, stores its _id in the row's
 * motorola_conversationKey, and adds the row to the conversation's counters. It also copies the
 * row's fields as the conversation's latest message unless the row is older. Rows in a sent
 * mailbox are grouped under the account's type 0 mailbox, so sent and received messages share one
 * conversation. The body is package-visible so the move and visible-again triggers can replay it.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the conversation insert trigger
 * <p>
 * This trigger is invoked when a new visible message is added into the
 * Message table. It creates the conversation if needed, binds the inserted
 * message to it through its motorola_conversationKey field and updates the
 * conversation counters and latest message attributes.
 */
final class MessageInsertTrigger
{
    /**
     * The three statements must run in this order, because the lookup needs the conversation to
     * exist first. The counter update finds its target by re-reading motorola_conversationKey from
     * Message, since NEW still holds the value from before the second statement set it. If INSERT
     * OR IGNORE skips a conflicting row, the lookup reuses the existing row with the same mailbox
     * key and displayName. If nothing matches, the key becomes NULL and the last UPDATE changes no
     * row.
     */
    static final String TRIGGER_BODY =
        "    -- Create a new conversation if needed\n" +
        "    INSERT OR IGNORE INTO Motorola_Conversation (accountKey, mailboxKey, displayName)\n" +
        "    VALUES (\n" +
        "        NEW.accountKey,\n" +
        "        " + getMailboxKeyForConversation(8, "NEW.mailboxKey", "NEW.accountKey") + ",\n" +
        "        NEW.motorola_subject);\n" +
        "\n" +
        "    -- Bind the message to the conversation\n" +
        "    UPDATE Message\n" +
        "    SET motorola_conversationKey = (\n" +
        "        SELECT _id\n" +
        "        FROM Motorola_Conversation\n" +
        "        WHERE\n" +
        "            mailboxKey\n" +
        "                = " + getMailboxKeyForConversation(18, "NEW.mailboxKey", "NEW.accountKey") + "\n" +
        "            AND displayName = NEW.motorola_subject)\n" +
        "    WHERE _id = NEW._id;\n" +
        "\n" +
        "    -- Update the conversation\n" +
        "    UPDATE Motorola_Conversation\n" +
        "    SET incomingCount        = incomingCount       + " + SqlUtils.caseWhen(SqlUtils.isSentMailbox("NEW.mailboxKey"), "0", "1") + ",\n" +
        "        outgoingCount        = outgoingCount       + " + SqlUtils.caseWhen(SqlUtils.isSentMailbox("NEW.mailboxKey"), "1", "0") + ",\n" +
        "        unreadCount          = unreadCount         + " + SqlUtils.caseWhen("NEW.flagRead", "0", "1") + ",\n" +
        "        favoriteCount        = favoriteCount       + " + SqlUtils.caseWhen("NEW.flagFavorite", "1", "0") + ",\n" +
        "        attachmentCount      = attachmentCount     + " + SqlUtils.caseWhen("NEW.flagAttachment", "1", "0") + ",\n" +
        "        inviteCount          = inviteCount         + " + SqlUtils.caseWhen("NEW.flags & 4", "1", "0") + ",\n" +
        "        lowPriorityCount     = lowPriorityCount    + " + SqlUtils.caseWhen("NEW.motorola_priority = 5", "1", "0") + ",\n" +
        "        normalPriorityCount  = normalPriorityCount + " + SqlUtils.caseWhen("NEW.motorola_priority = 3", "1", "0") + ",\n" +
        "        highPriorityCount    = highPriorityCount   + " + SqlUtils.caseWhen("NEW.motorola_priority = 1", "1", "0") + ",\n" +
        "        messageKey           = " + caseWhenInsertedMsgIsLatest("_id", "messageKey") + ",\n" +
        "        messageMailboxKey    = " + caseWhenInsertedMsgIsLatest("mailboxKey", "messageMailboxKey") + ",\n" +
        "        messageDisplayName   = " + caseWhenInsertedMsgIsLatest("displayName", "messageDisplayName") + ",\n" +
        "        messageTimeStamp     = " + caseWhenInsertedMsgIsLatest("timeStamp", "messageTimeStamp") + ",\n" +
        "        messageFlags         = " + caseWhenInsertedMsgIsLatest("flags", "messageFlags") + ",\n" +
        "        messageMotorolaFlags = " + caseWhenInsertedMsgIsLatest("motorola_flags", "messageMotorolaFlags") + ",\n" +
        "        messageFromList      = " + caseWhenInsertedMsgIsLatest("fromList", "messageFromList") + ",\n" +
        "        messageToList        = " + caseWhenInsertedMsgIsLatest("toList", "messageToList") + ",\n" +
        "        messageCcList        = " + caseWhenInsertedMsgIsLatest("ccList", "messageCcList") + ",\n" +
        "        messageBccList       = " + caseWhenInsertedMsgIsLatest("bccList", "messageBccList") + ",\n" +
        "        messageSnippet       = " + caseWhenInsertedMsgIsLatest("snippet", "messageSnippet") + "\n" +
        "    WHERE\n" +
        "        _id IN (\n" +
        "            SELECT motorola_conversationKey\n" +
        "            FROM Message\n" +
        "            WHERE Message._id == NEW._id);";
    /**
     * This WHEN clause is the visibility test that the other Message triggers repeat. Rows failing
     * it are handled by the invisible-message insert trigger instead.
     */
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_insert AFTER INSERT ON Message\n" +
        "WHEN\n" +
        "    -- Inserting a visible message\n" +
        "    (NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN(0, 3))\n" +
        "BEGIN\n" +
            TRIGGER_BODY + "\n" +
        "END;";

    private MessageInsertTrigger()
    {
    }

    /**
     * Builds the conversation's mailbox key. When SqlUtils.isSentMailbox holds for the given key,
     * it becomes a subquery for the account's type 0 mailbox; otherwise the key is used as given.
     * The indentation only shapes the SQL text. For example, a row in the sent mailbox of account
     * 7 is grouped under the type 0 mailbox of account 7.
     */
    private static String getMailboxKeyForConversation(int indentation, String mailboxKey, String accountId)
    {
        final String inboxKeySelection = "(SELECT _id FROM Mailbox WHERE accountKey = " + accountId + " AND type = 0)";
        return SqlUtils.caseWhen(indentation, SqlUtils.isSentMailbox(mailboxKey), inboxKeySelection, mailboxKey);
    }

    /**
     * The conversation takes the new message's column when NEW.timeStamp is greater than or equal
     * to messageTimeStamp, so a tie goes to the inserted message. Otherwise it keeps the current
     * value of the named conversation column.
     */
    private static String caseWhenInsertedMsgIsLatest(String thenMessageColumnName, String elseConversationColummnName)
    {
        return SqlUtils.caseWhen("NEW.timeStamp >= messageTimeStamp", "NEW." + thenMessageColumnName, elseConversationColummnName);
    }

    public static void create(SQLiteDatabase db)
    {
        // Dropping first lets create run again, replacing any existing definition instead of
        // failing because the trigger name is taken.
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_insert");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
