/*
 * Turns an array of message ids into message info objects, querying the message table one id at a
 * time with the projection the instantiator supplies. The iterator pre-fetches the next row, so
 * hasNext answers without a query, and it skips ids whose query returns no row. When caching is
 * on, the first call to iterator() reads all rows into an unmodifiable list, and every later call
 * iterates that same list and the same objects.
 */
package com.motorola.email.controller;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.motorola.emailcommon.provider.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class MessageListIterable<T extends AbstractEmailCmd.MessageInfo> implements EmailIterable<T> {
    private final Context mContext;
    private final String[] mMessageProjection;
    private final long[] mIds;
    private final AbstractEmailCmd.MessageInfo.MessageInfoInstantiator<T> mMsgInfoInstantiator;
    /**
     * With mCached true, mCachedInfo is filled on the first call to iterator(); with mCached false
     * it stays null and every call queries again.
     */
    private final boolean mCached;
    private List<T> mCachedInfo;

    MessageListIterable(Context context,
            AbstractEmailCmd.MessageInfo.MessageInfoInstantiator<T> msgInfoInstantiator, long[] ids, boolean cached) {
        mContext = context;
        mIds = ids;
        mMsgInfoInstantiator = msgInfoInstantiator;
        mMessageProjection = msgInfoInstantiator.getMessageProjection();
        mCached = cached;
    }

    @Override
    public boolean isHandlingConversations() {
        return false;
    }

    @Override
    public int getNumberOfItems() {
        // Counts requested ids, including any whose row no longer exists, so it can be larger than
        // the number of items the iterator yields.
        return mIds.length;
    }
    
    @Override
    public Iterator<T> iterator() {
        Iterator<T> it;

        if (mCachedInfo != null) {
            it = mCachedInfo.iterator();
        } else {
            it = new Iterator<T>() {
                private int mIndex;
                // Holds the item already read for the next call; null means the ids are used up.
                private T mNextInfo;
                private ContentResolver mResolver = mContext.getContentResolver();
                private String[] mSelectionArgs = new String[1];
                // True until the initializer's call to next() has pre-fetched the
                // first item; that call returns null instead of throwing.
                boolean mIsInitializing = true;
                
                {
                    // Pre-fetches the first item; the null this call returns is discarded.
                    next();
                }

                @Override
                public boolean hasNext() {
                    return (mNextInfo != null);
                }

                @Override
                public T next() {
                    T next = mNextInfo;
                    // Throws only once initialization is over; during the initializer's call a
                    // null is expected and passes.
                    if (next==null && !mIsInitializing) {
                        throw new NoSuchElementException();
                    }

                    // Cleared before the loop so that it stays null, which ends iteration, when no
                    // remaining id has a row.
                    mNextInfo = null;
                    
                    while (mIndex < mIds.length) {
                        // Example: for ids {5, 9} where 5 has no row, the loop queries 5, finds
                        // nothing, queries 9 and stores its info.
                        mSelectionArgs[0] = Long.toString(mIds[mIndex++]);
                        Cursor c = mResolver.query(Message.CONTENT_URI, mMessageProjection,
                                "_id =?", mSelectionArgs, null);
                        try {
                            if ((c != null) && c.moveToFirst()) {
                                mNextInfo = mMsgInfoInstantiator.newInstance(c);
                                break;
                            }
                        } finally {
                            // Closing in finally frees each cursor even when newInstance throws.
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    mIsInitializing = false;
                    return next;                    
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
            
            if (mCached) {
                // Sized to the id count, an upper bound on the rows found.
                ArrayList<T> list = new ArrayList<T>(mIds.length);
                while (it.hasNext()) {
                    list.add(it.next());
                }
                // Unmodifiable, and remove() on the inner iterator also throws, so callers cannot
                // change the cached items.
                mCachedInfo = Collections.unmodifiableList(list);
                it = mCachedInfo.iterator();
            }
        }
        
        return it;
    }
}
