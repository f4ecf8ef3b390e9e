/*
 * Installs an AFTER UPDATE trigger on Message for a visible row that stays visible in the same
 * mailbox while one of the listed flag or header columns is written. Each counter gets a delta
 * from selectIncrement or selectIncrementForPriority. Each latest-message column is overwritten
 * only when the conversation's messageKey is this row. timeStamp and mailboxKey are not in the
 * column list, so messageTimeStamp is never changed here, and mailbox moves are left to the move
 * trigger.
 */
package com.motorola.email.provider.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * SQL for creating the conversation update trigger
 */
final class MessageUpdateTrigger
{
    /**
     * SQLite fires UPDATE OF when a listed column merely appears in the SET clause, even if its
     * value is unchanged. Every delta is therefore guarded by an OLD versus NEW comparison and
     * yields 0 when nothing changed.
     */
    private static final String TRIGGER_CREATION_SQL =
        "CREATE TRIGGER motorola_message_update\n" +
        "AFTER UPDATE OF displayName, flagRead, flagFavorite, flagAttachment,\n" +
        "    flags, fromList, toList, ccList, bccList, snippet, motorola_priority,\n" +
        "    motorola_flags\n" +
        "ON Message\n" +
        "WHEN\n" +
        "    -- The message is not being moved to a different mailbox\n" +
        "    OLD.mailboxKey == NEW.mailboxKey\n" +
        "    -- The message is originally visible\n" +
        "    AND OLD.motorola_conversationKey IS NOT NULL\n" +
        "    -- The message remains visible\n" +
        "    AND (NEW.motorola_deferredMailboxKey IS NULL AND NEW.flagLoaded NOT IN(0, 3))\n" +
        "BEGIN\n" +
        "    -- Update the conversation\n" +
        "    UPDATE Motorola_Conversation\n" +
        "    SET unreadCount\n" +
        "            = unreadCount\n" +
        "                + " + selectIncrement(18, "flagRead", "-1", "1") + ",\n" +
        "        favoriteCount\n" +
        "            = favoriteCount\n" +
        "                + " + selectIncrement(18, "flagFavorite", "1", "-1") + ",\n" +
        "        attachmentCount\n" +
        "            = attachmentCount\n" +
        "                + " + selectIncrement(18, "flagAttachment", "1", "-1") + ",\n" +
        "        inviteCount\n" +
        "            = inviteCount\n" +
        "                + " + selectIncrement(18, "flags & 4", "1", "-1") + ",\n" +
        "        lowPriorityCount\n" +
        "            = lowPriorityCount\n" +
        "                + " + selectIncrementForPriority(18, 5) + ",\n" +
        "        normalPriorityCount\n" +
        "            = normalPriorityCount\n" +
        "                + " + selectIncrementForPriority(18, 3) + ",\n" +
        "        highPriorityCount\n" +
        "            = highPriorityCount\n" +
        "                + " + selectIncrementForPriority(18, 1) + ",\n" +
        "        messageDisplayName   = " + caseWhenUpdatedMsgIsLatest("displayName", "messageDisplayName") + ",\n" +
        "        messageFlags         = " + caseWhenUpdatedMsgIsLatest("flags", "messageFlags") + ",\n" +
        "        messageMotorolaFlags = " + caseWhenUpdatedMsgIsLatest("motorola_flags", "messageMotorolaFlags") + ",\n" +
        "        messageFromList      = " + caseWhenUpdatedMsgIsLatest("fromList", "messageFromList") + ",\n" +
        "        messageToList        = " + caseWhenUpdatedMsgIsLatest("toList", "messageToList") + ",\n" +
        "        messageCcList        = " + caseWhenUpdatedMsgIsLatest("ccList", "messageCcList") + ",\n" +
        "        messageBccList       = " + caseWhenUpdatedMsgIsLatest("bccList", "messageBccList") + ",\n" +
        "        messageSnippet       = " + caseWhenUpdatedMsgIsLatest("snippet", "messageSnippet") + "\n" +
        "    WHERE\n" +
        "        _id = NEW.motorola_conversationKey;\n" +
        "END;";

    private MessageUpdateTrigger()
    {
    }

    /**
     * Matches by _id rather than timestamp, since this trigger never changes which message is
     * latest. Only the conversation's current latest message refreshes the summary fields.
     */
    private static String caseWhenUpdatedMsgIsLatest(String thenMessageColumnName, String elseConversationColummnName)
    {
        return SqlUtils.caseWhen("messageKey = NEW._id", "NEW." + thenMessageColumnName, elseConversationColummnName);
    }

    /**
     * Yields 0 when the flag expression is unchanged; otherwise it yields valueIfFlagSet or
     * valueIfFlagUnset according to the new value. For unreadCount, flagRead going from 0 to 1
     * gives -1, and from 1 to 0 gives +1.
     */
    private static String selectIncrement(int indentation, String flagColumnName, String valueIfFlagSet, String valueIfFlagUnset)
    {
        return SqlUtils.caseWhen(indentation,
            "OLD." + flagColumnName + " != NEW." + flagColumnName,
            SqlUtils.caseWhen(indentation + 4, "NEW." + flagColumnName, valueIfFlagSet, valueIfFlagUnset),
            "0");
    }

    /**
     * Applies only when the priority changed and either the old or the new value equals priority:
     * the result is +1 if the new value matches and -1 if the old one did. For example, a change
     * from 5 to 1 gives low -1, high +1 and normal 0, because neither side is 3.
     */
    private static String selectIncrementForPriority(int indentation, int priority)
    {
        return SqlUtils.caseWhen(indentation,
            "OLD.motorola_priority != NEW.motorola_priority\n" + SqlUtils.createIdentation(indentation + 8) + "AND (OLD.motorola_priority = " + priority + " OR NEW.motorola_priority = " + priority + ")",
            SqlUtils.caseWhen(indentation + 4, "NEW.motorola_priority = " + priority, "1", "-1"), "0");
    }

    public static void create(SQLiteDatabase db)
    {
        db.execSQL("DROP TRIGGER IF EXISTS motorola_message_update");
        db.execSQL(TRIGGER_CREATION_SQL);
    }
}
