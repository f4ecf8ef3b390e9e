/*
 * Each constant pairs a list mode (individual messages or grouped conversations) with an SQL sort
 * order and a label, and derives from a MessageListContext the URI, projection, selection and sort
 * order of a list query. Whether a query targets conversations depends on both the constant's flag
 * and the context: once the context holds a conversation id other than -1, the query lists that
 * conversation's messages and sorts them by MESSAGES' order. getArrangementList gives the two
 * modes offered for the current sort, and getOrderList gives the six sorts offered within the
 * current mode.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.net.Uri;

import com.android.email.MessageListContext;
import com.android.email.R;
import com.android.email.activity.MessagesAdapter;
import com.motorola.email.utils.ThemeUtils;
import com.motorola.emailcommon.provider.Conversation;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.provider.Message;

import java.util.Locale;

public enum MessageArrangement {

    /**
     * Arguments are the messages-mode flag, the ORDER BY clause, the label string id and the icon
     * id, which is 0 for every constant, so getOrderIcon always returns 0.
     */
    MESSAGES(true, "timeStamp DESC", R.string.list_order_date, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            // The first element is the constant itself and the second its counterpart in the other
            // mode.
            return new MessageArrangement[]{MESSAGES, CONVERSATIONS};
        }
    },

    MESSAGES_FROM(true, "displayName COLLATE PHONEBOOK, " +
            "timeStamp DESC", R.string.list_order_from, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return new MessageArrangement[]{MESSAGES_FROM, CONVERSATIONS};
        }
    },

    /**
     * Sorts by ascending flagRead, newest first within each group.
     */
    MESSAGES_UNREAD(true, "flagRead, timeStamp DESC",
            R.string.list_order_unread, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return new MessageArrangement[]{MESSAGES_UNREAD, CONVERSATIONS_UNREAD};
        }
    },

    MESSAGES_FLAGGED(true, "flagFavorite DESC, " +
            "timeStamp DESC", R.string.list_order_flagged, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return new MessageArrangement[]{MESSAGES_FLAGGED, CONVERSATIONS_FLAGGED};
        }
    },

    MESSAGES_ATTACHMENTS(true, "flagAttachment DESC, " +
            "timeStamp DESC", R.string.list_order_attachments, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return new MessageArrangement[]{MESSAGES_ATTACHMENTS, CONVERSATIONS_ATTACHMENTS};
        }
    },

    /**
     * Sorts by ascending motorola_priority, then newest first.
     */
    MESSAGES_PRIORITY(true, "motorola_priority, " +
            "timeStamp DESC", R.string.list_order_priority, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return new MessageArrangement[]{MESSAGES_PRIORITY, CONVERSATIONS_PRIORITY};
        }
    },

    /**
     * Delegating to MESSAGES makes both date sorts offer the same pair {MESSAGES, CONVERSATIONS}.
     */
    CONVERSATIONS(false, "messageTimeStamp DESC",
            R.string.list_order_date, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return MESSAGES.getArrangementList();
        }
    },

    /**
     * Built with the messages flag and the same ORDER BY as MESSAGES_FROM, so its queries target
     * messages; it overrides getOrderList to return the conversation sorts anyway.
     */
    CONVERSATIONS_FROM(true, "displayName COLLATE PHONEBOOK, " +
            "timeStamp DESC", R.string.list_order_from, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return new MessageArrangement[]{CONVERSATIONS_FROM, CONVERSATIONS};
        }

        @Override
        public MessageArrangement[] getOrderList() {
            return buildOrderListForConversations();
        }
    },

    /**
     * In SQL the comparison yields 1 or 0, so DESC puts conversations with any unread message
     * ahead of those with none.
     */
    CONVERSATIONS_UNREAD(false, "unreadCount > 0 DESC, " +
            "messageTimeStamp DESC", R.string.list_order_unread, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return MESSAGES_UNREAD.getArrangementList();
        }
    },

    CONVERSATIONS_FLAGGED(false, "favoriteCount > 0 DESC, " +
            "messageTimeStamp DESC", R.string.list_order_flagged, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return MESSAGES_FLAGGED.getArrangementList();
        }
    },

    CONVERSATIONS_ATTACHMENTS(false, "attachmentCount > 0 DESC, " +
            "messageTimeStamp DESC", R.string.list_order_attachments, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return MESSAGES_ATTACHMENTS.getArrangementList();
        }
    },

    /**
     * The CASE ranks a conversation 1 if it has any high-priority message, 3 if it has only normal
     * ones, else 5, sorted ascending; for example highPriorityCount 0 and normalPriorityCount 2
     * gives 3, after every conversation with a high-priority message.
     */
    CONVERSATIONS_PRIORITY(false, "case when highPriorityCount > 0 then 1 else case when " +
            "normalPriorityCount > 0 then 3 else 5 end end, " +
            "messageTimeStamp DESC", R.string.list_order_priority, 0) {
        @Override
        public MessageArrangement[] getArrangementList() {
            return MESSAGES_PRIORITY.getArrangementList();
        }
    };

    private final String mSortOrder;
    private final int mOrderLabelId;
    private final int mOrderIconId;
    /**
     * Fixed per constant; the per-query decision comes from isMessagesArrangement(listContext),
     * which also counts a selected conversation.
     */
    private final boolean mIsMessageArrangement;

    private MessageArrangement(boolean isMessageArrangement, String sortOrder, int orderLabelId, int orderIconId) {
        mIsMessageArrangement = isMessageArrangement;
        mSortOrder = sortOrder;
        mOrderLabelId = orderLabelId;
        mOrderIconId = orderIconId;
    }

    public boolean isMessagesArrangement(MessageListContext listContext) {
        // A conversation id of -1 means no conversation is open; any other id forces a messages
        // query even for a conversation constant.
        return mIsMessageArrangement || (listContext.getConversationId() != -1L);
    }

    public boolean isMessagesArrangement() {
        return mIsMessageArrangement;
    }

    public boolean isConversationsArrangement(MessageListContext listContext) {
        return !isMessagesArrangement(listContext);
    }
    public Uri getUri(MessageListContext listContext) {
        return (isConversationsArrangement(listContext)) ? Conversation.CONTENT_URI : Message.CONTENT_URI;
    }

    public String[] getProjection(MessageListContext listContext) {
        if (isConversationsArrangement(listContext)) {
            return Conversation.LIST_PROJECTION;
        } else{
            return MessagesAdapter.MESSAGE_PROJECTION;
        }
    }

    /**
     * Branches on the raw flag, not the context-aware check. A conversation constant returns the
     * messages of the open conversation, or else the conversation list for the context's account
     * and mailbox. A messages constant builds the regular message selection for the account and
     * mailbox.
     */
    public String getSelection(Context context, MessageListContext listContext) {
        if (!mIsMessageArrangement) {
            long conversationId = listContext.getConversationId();
            if (conversationId != -1L) {
                return Message.buildMessagesInConversationListSelection(conversationId);
            } else {
                return Conversation.buildConversationListSelection(listContext.mAccountId, listContext.getMailboxId());
            }
        } else {
            // We don't do any merging in combined views (negative mailbox ids)
            long mailboxId = listContext.getMailboxId();
            String selection = Message.buildMessageListSelection(context, listContext.mAccountId, mailboxId);
            // Only non-negative mailbox ids are looked up, so the type lookup is skipped for
            // combined views.
            if ((mailboxId >= 0) && (Mailbox.getMailboxType(context, mailboxId) == 4)) {
                // Also include the messages in the account's mailboxes of type 10000,
                // OR'ed with the regular message selection
                selection = String.format((Locale) null,
                        "mailboxKey IN (SELECT _id FROM Mailbox WHERE accountKey = %d AND " +
                                "type = 10000)  OR (%s)", listContext.mAccountId, selection);
            }
            return selection;
        }
    }

    /**
     * Always null: every selection above embeds its values directly in the SQL text.
     */
    public String[] getSelectionArgs(Context context, MessageListContext listContext) {
        return null;
    }

    public String getSortOrder(MessageListContext listContext) {
        // Inside an open conversation the query runs on messages, so a conversation constant falls
        // back to MESSAGES' "timeStamp DESC"; for example CONVERSATIONS_UNREAD with a conversation
        // id of 42 returns that order rather than its own.
        if (!mIsMessageArrangement && (listContext.getConversationId() != -1L)) {
            return MESSAGES.getSortOrder(listContext);
        } else {
            return mSortOrder;
        }
    }

    public String getArrangementLabel(Context context) {
        int resourceId = (mIsMessageArrangement) ? R.string.list_arrangement_messages : R.string.list_arrangement_conversations;
        return context.getString(resourceId);
    }

    public int getArrangementIcon(Context context) {
        // Resolves the icon from a theme attribute, so the resource returned follows the context's
        // current theme.
        return (mIsMessageArrangement) ? ThemeUtils.getResourceId(context, R.attr.messageArrangementIcon) :
                ThemeUtils.getResourceId(context, R.attr.conversationArrangementIcon);
    }

    public String getOrderLabel(Context context) {
        return context.getString(mOrderLabelId);
    }

    public int getOrderIcon() {
        return mOrderIconId;
    }

    public abstract MessageArrangement[] getArrangementList();

    /**
     * Returns a new array on each call: the six message sorts in declaration order, or the six
     * conversation sorts.
     */
    public MessageArrangement[] getOrderList() {
        return (mIsMessageArrangement) ? new MessageArrangement[] {MESSAGES, MESSAGES_FROM,
                MESSAGES_UNREAD, MESSAGES_FLAGGED, MESSAGES_ATTACHMENTS, MESSAGES_PRIORITY } : buildOrderListForConversations();
    }

    private static MessageArrangement[] buildOrderListForConversations() {
        return  new MessageArrangement[] {CONVERSATIONS, CONVERSATIONS_FROM,
                CONVERSATIONS_UNREAD, CONVERSATIONS_FLAGGED, CONVERSATIONS_ATTACHMENTS, CONVERSATIONS_PRIORITY };
    }
}
