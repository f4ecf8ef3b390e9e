/*
 * Expands an array of conversation ids into message info objects for commands. By default, each id
 * queries the message table for that conversation's messages, sorted by timeStamp and optionally
 * narrowed by an extra selection. With skipLatestConversationMsg, each id instead queries its
 * conversation row and reads the message key column, giving at most one item per conversation. The
 * iterator fetches one item ahead and queries the next conversation only when the current one is
 * used up. With caching, the first iterator() call drains a query-backed iterator into an
 * unmodifiable list that later calls reuse.
 */
package com.motorola.email.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.emailcommon.provider.Conversation;
import com.motorola.emailcommon.provider.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class ConversationListIterable<T extends AbstractEmailCmd.MessageInfo> implements EmailIterable<T> {
    /**
     * Paired with the single selection argument, each query matches one conversation id at a time.
     */
    private static final String SELECTION_MESSAGES_IN_CONVERSATION = "motorola_conversationKey = ?";
    private final Context mContext;
    private final long[] mIds;
    private final AbstractEmailCmd.MessageInfo.MessageInfoInstantiator<T> mMsgInfoInstantiator;
    private final String[] mProjection;
    private final String mSelection;
    private final String mSortOrder;
    private final Uri mUri;
    private final boolean mCached;
    private List<T> mCachedInfo;

    ConversationListIterable(Context context,
            AbstractEmailCmd.MessageInfo.MessageInfoInstantiator<T> msgInfoInstantiator,
            long[] ids, boolean skipLatestConversationMsg, boolean useExtraSelection,
            String extraSelectionForConversationMsg, boolean cacheInfo) {
        mContext = context;
        mIds = ids;
        mMsgInfoInstantiator = msgInfoInstantiator;
        if (skipLatestConversationMsg) {
            mUri = Conversation.CONTENT_URI;
            mProjection = msgInfoInstantiator.getLatestMsgInConversationProjection();
            mSelection = "_id =?";
            mSortOrder = null;
        } else {
            mUri = Message.CONTENT_URI;
            mProjection = msgInfoInstantiator.getMessageProjection();
            String conversationMsgSelection = SELECTION_MESSAGES_IN_CONVERSATION;
            if (useExtraSelection && extraSelectionForConversationMsg != null) {
                // The extra clause is wrapped in parentheses so an OR inside it cannot escape the
                // AND with the conversation match.
                conversationMsgSelection += " AND (" + extraSelectionForConversationMsg + ")";
            }
            mSelection = conversationMsgSelection;
            mSortOrder = "timeStamp";
        }
        mCached = cacheInfo;
    }

    @Override
    public boolean isHandlingConversations() {
        return true;
    }

    public boolean isHandlingMessages() {
        return false;
    }

    @Override
    public int getNumberOfItems() {
        // Counts conversation ids, not the messages the iterator yields; a conversation with three
        // messages still counts once.
        return mIds.length;
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<T> iterator;
        // Without caching, each iterator() call queries the provider again.
        if (mCachedInfo != null) {
            iterator = mCachedInfo.iterator();
        } else {
            iterator = new Iterator<T>() {
                private ContentResolver mResolver = mContext.getContentResolver();
                private int mIndex;
                private ArrayList<T> mMsgsInConversation = new ArrayList<T>();
                private int mMsgsInConversationIndex;
                // One reusable argument array whose single slot is overwritten with each
                // conversation id before its query.
                private String[] mSelectionArgs = new String[1];
                private T mNextInfo;
                boolean mIsInitializing = true;

                {
                    // Prefetches the first item so hasNext is correct before next is ever called;
                    // the flag keeps this first call from throwing on the empty lookahead.
                    next();
                    mIsInitializing = false;
                }
                @Override
                public boolean hasNext() {
                    return mNextInfo != null;
                }

                @Override
                public T next() {
                    // Returns the item fetched by the previous call and fetches its successor
                    // before returning.
                    final T info = mNextInfo;
                    // On the initializing call there is no previous element yet, so a null
                    // info is expected there.
                    if (info == null && !mIsInitializing) {
                        throw new NoSuchElementException();
                    }
                    mNextInfo = null;

                    if (mMsgsInConversationIndex < mMsgsInConversation.size()) {
                        mNextInfo = mMsgsInConversation.get(mMsgsInConversationIndex++);
                    } else {
                        mMsgsInConversation.clear();
                        mMsgsInConversationIndex = 0;
                        // Example: ids {7, 9}, conversation 7 holding messages A and B, and 9
                        // holding none. The initializing call loads [A, B] and sets A as next.
                        // next() returns A and moves B up. The following next() returns B, finds
                        // the list used up, queries 9, gets no rows and stops with no next item,
                        // so hasNext turns false.
                        while (mIndex < mIds.length) {
                            mSelectionArgs[0] = Long.toString(mIds[mIndex++]);
                            Cursor cursor = mResolver.query(mUri, mProjection, mSelection,
                                    mSelectionArgs, mSortOrder);
                            try {
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            final T msgInfo = mMsgInfoInstantiator.newInstance(cursor);
                                            mMsgsInConversation.add(msgInfo);
                                        } while (cursor.moveToNext());
                                        mNextInfo = mMsgsInConversation.get(0);
                                        // Already point toward the next message.
                                        mMsgsInConversationIndex = 1;
                                        break;
                                    }
                                }
                            } finally {
                                if (cursor != null) {
                                    // Closed in finally so the cursor is released even if building
                                    // an info object throws.
                                    cursor.close();
                                }
                            }
                        }
                    }

                    return info;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
            if (mCached) {
                // Capacity hint only: 20 for fewer than 20 ids, otherwise 1.5 per id, so 40 ids
                // give 60; the list still grows past it.
                int possibleNumberOfMsgs = 20;
                if (mIds.length >= 20) {
                    possibleNumberOfMsgs = (int) (mIds.length * 1.5);
                }
                final ArrayList<T> cachedInfo = new ArrayList<T>(
                        possibleNumberOfMsgs);
                while (iterator.hasNext()) {
                    cachedInfo.add(iterator.next());
                }
                // Unmodifiable so no caller can alter the list that later iterator() calls share.
                mCachedInfo = Collections.unmodifiableList(cachedInfo);
                iterator = mCachedInfo.iterator();
            }

        }

        return iterator;
    }
}
