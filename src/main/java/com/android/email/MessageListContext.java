/*
 * Describes what a message list shows: an account's mailbox, one conversation within it, or search
 * results. Everything but the arrangement is fixed at creation. The three factories fix the
 * combination: a mailbox list has no conversation and no search, a conversation list names both
 * mailbox and conversation, and a search carries its parameters and starts in the MESSAGES
 * arrangement.
 */
package com.android.email;

import com.motorola.email.activity.MessageArrangement;
import com.motorola.emailcommon.service.SearchParams;

/**
 * What a message list shows: an account's mailbox (or a combined view), optionally one
 * conversation of it, or search results, in one arrangement.
 */
public class MessageListContext {
    public final long mAccountId;
    private final long mMailboxId;
    private final long mConversationId;
    private final SearchParams mSearchParams;
    /**
     * This is the only field that can change after construction, through setArrangement.
     */
    private MessageArrangement mArrangement;

    private MessageListContext(long accountId, long mailboxId, long conversationId,
            SearchParams searchParams, MessageArrangement arrangement) {
        mAccountId = accountId;
        mMailboxId = mailboxId;
        mConversationId = conversationId;
        mSearchParams = searchParams;
        mArrangement = arrangement;
    }

    public static MessageListContext forMailbox(long accountId, long mailboxId,
            MessageArrangement arrangement) {
        // -1 means "no conversation", and getConversationId returns it as is.
        return new MessageListContext(accountId, mailboxId, -1L, null, arrangement);
    }

    public static MessageListContext forConversation(long accountId, long mailboxId,
            long conversationId, MessageArrangement arrangement) {
        return new MessageListContext(accountId, mailboxId, conversationId, null, arrangement);
    }

    public static MessageListContext forSearch(long accountId, long mailboxId,
            SearchParams searchParams) {
        // Search results always start in the MESSAGES arrangement; setArrangement can still change
        // it afterwards.
        return new MessageListContext(accountId, mailboxId, -1L, searchParams,
                MessageArrangement.MESSAGES);
    }

    public long getMailboxId() {
        return mMailboxId;
    }

    public long getConversationId() {
        return mConversationId;
    }

    public boolean isSearch() {
        // A search is told apart only by its non-null parameters, never by its mailbox id.
        return mSearchParams != null;
    }

    public SearchParams getSearchParams() {
        return mSearchParams;
    }

    public MessageArrangement getArrangement() {
        return mArrangement;
    }

    public void setArrangement(MessageArrangement arrangement) {
        mArrangement = arrangement;
    }
}
