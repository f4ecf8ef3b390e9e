/*
 * Forwards read, favorite, delete and move requests to the controller, picking the conversation or
 * message variant from a flag fixed when the instance is built. Between startBatch and the
 * matching endBatch, requests are queued instead of sent. When the nesting count returns to zero,
 * each non-empty queue is sent as one call and then cleared. It also supplies drag-and-drop
 * details: the content URI, the mailbox query parameter name and the plural string resource for
 * the move prompt.
 */
package com.motorola.email.controller;

import android.content.ClipDescription;
import android.content.Context;
import android.net.Uri;
import android.view.DragEvent;

import com.android.common.R;
import com.android.email.activity.MessageListFragment;
import com.motorola.emailcommon.provider.Conversation;
import com.motorola.emailcommon.provider.Message;

import java.util.ArrayList;
import java.util.HashMap;

public final class ControllerProxy {
    private final Context mContext;
    private final MotorolaController mController;
    /**
     * Nesting depth of startBatch calls; any value above zero makes every read, favorite, delete
     * and move request queue instead of calling the controller.
     */
    private int mBatchLevel;
    private ArrayList<Long> mUnreadBatch = new ArrayList<Long>();
    private ArrayList<Long> mReadBatch = new ArrayList<Long>();
    private ArrayList<Long> mNotFavoriteBatch = new ArrayList<Long>();
    private ArrayList<Long> mFavoriteBatch = new ArrayList<Long>();
    private ArrayList<Long> mDeletedBatch = new ArrayList<Long>();
    /**
     * Queued moves keyed by target mailbox id, so repeated moves to one mailbox share a list and
     * are sent as a single call.
     */
    private HashMap<Long, ArrayList<Long>> mMovedBatch = new HashMap<Long, ArrayList<Long>>();
    /**
     * Decides for the life of the instance whether every id passed in is treated as a conversation
     * id or a message id.
     */
    private final boolean mHandlingConversations;

    private ControllerProxy(Context context, boolean handleConversations) {
        mContext = context;
        mHandlingConversations = handleConversations;
        mController = MotorolaController.getInstance(mContext);
    }

    /**
     * Conversation mode follows the fragment's list arrangement at creation; a later arrangement
     * change does not affect this instance.
     */
    public static ControllerProxy getInstance(MessageListFragment msgListFragment) {
        return new ControllerProxy(msgListFragment.getActivity(), msgListFragment.getListContext()
                .getArrangement().isConversationsArrangement(msgListFragment.getListContext()));
    }

    /**
     * Conversation mode is on if any MIME type of the dragged clip starts with the conversation
     * item type, and the loop stops at the first match; for example "text/plain" followed by a
     * conversation type gives true.
     */
    public static ControllerProxy getInstance(Context context, DragEvent event) {
        boolean handleConversations = false;
        final ClipDescription clipDescription = event.getClipDescription();
        final int mimeTypeCount = clipDescription.getMimeTypeCount();
        for (int i = 0; i < mimeTypeCount; i++) {
            handleConversations = clipDescription.getMimeType(i).startsWith(
                    "vnd.android.cursor.item/motorola-email-conversation");
            if(handleConversations) {
                break;
            }
        }
        return new ControllerProxy(context, handleConversations);
    }

    /**
     * Goes straight to the controller even during a batch; cancellation is never queued.
     */
    public boolean cancelSendMessageSync(long messageId) {
        return mController.cancelSendMessageSync(messageId);
    }

    /**
     * Delegates to setMessageFavorite, so inside a batch it is queued like the other calls.
     */
    public void setMessageFavoriteSync(long messageId, boolean isFavorite) {
        setMessageFavorite(messageId, isFavorite);
    }

    public void setMessageFavorite (long messageId, boolean isFavorite) {
        if(mBatchLevel > 0) {
            // Queued ids are not deduplicated; the same id can sit in both the favorite and the
            // not-favorite list.
            ArrayList<Long> batch = isFavorite ? mFavoriteBatch : mNotFavoriteBatch;
            batch.add(messageId);
        } else {
            long[] ids = {messageId};
            if (isHandlingConversation()) {
                mController.setConversationsFavorite(isFavorite, ids);
            } else {
                mController.setMessagesFavorite(isFavorite, ids);
            }
        }
    }

    public void setMessageReadSync(long messageId, boolean isRead) {
        setMessageRead(messageId, isRead);
    }

    public void setMessageRead(long messageId, boolean isRead) {
        if(mBatchLevel > 0) {
           // Marking an id unread and then read inside one batch leaves it in both lists; endBatch
           // sends unread first, then read, so the id ends up read whatever order the calls came
           // in.
           ArrayList<Long> batch = isRead ? mReadBatch : mUnreadBatch;
           batch.add(messageId);
        } else {
            long[] ids = {messageId};
            if (isHandlingConversation()) {
                mController.setConversationsRead(isRead, ids);
            } else {
                mController.setMessagesRead(isRead, ids);
            }
        }
    }

    public void deleteMessages(long[] messageIds) {
        if(mBatchLevel > 0) {
            // Grows the capacity once for the whole array instead of on each add.
            mDeletedBatch.ensureCapacity(mDeletedBatch.size() + messageIds.length);
            for (long id : messageIds) {
                mDeletedBatch.add(id);
            }
        } else {
            if (isHandlingConversation()) {
                mController.deleteConversations(messageIds);
            } else {
                mController.deleteMessages(messageIds);
            }
        }
    }

    /**
     * Delegates with the arguments reordered; the context parameter plays no part.
     */
    public void moveMessages(Context context, long newMailboxId, long[] messageIds) {
        moveMessages(messageIds, newMailboxId);
    }

    public void moveMessages(long[] messageIds, long newMailboxId) {
        if(mBatchLevel > 0) {
            ArrayList<Long> batch = mMovedBatch.get(newMailboxId);
            if (batch == null) {
                batch = new ArrayList<Long>(messageIds.length);
                mMovedBatch.put(newMailboxId, batch);
            }
            batch.ensureCapacity(batch.size() + messageIds.length);
            for (long id : messageIds) {
                batch.add(id);
            }
        } else {
            if (isHandlingConversation()) {
                mController.moveConversations(newMailboxId, messageIds);
            } else {
                mController.moveMessages(newMailboxId, messageIds);
            }
        }
    }

    public void startBatch() {
        mBatchLevel++;
    }

    /**
     * Throws if no batch is open. Only the outermost endBatch sends the queued requests, in fixed
     * order: unread, read, not favorite, favorite, delete, then moves.
     */
    public void endBatch() {
        if(mBatchLevel == 0) {
            throw new IllegalStateException("Trying to finnish a batch which was"
                    + "never started");
        }
        mBatchLevel--;
        if (mBatchLevel <= 0) {
            if(mUnreadBatch.size() > 0) {
                long[] msgIds =
                        com.motorola.emailcommon.utility.Utility.toPrimitiveLongArray(mUnreadBatch);
                if (isHandlingConversation()) {
                    mController.setConversationsRead(false, msgIds);
                } else {
                    mController.setMessagesRead(false, msgIds);
                }
              mUnreadBatch.clear();
            }
            if(mReadBatch.size() > 0) {
                long[] msgIds =
                        com.motorola.emailcommon.utility.Utility.toPrimitiveLongArray(mReadBatch);
                if (isHandlingConversation()) {
                    mController.setConversationsRead(true, msgIds);
                } else {
                    mController.setMessagesRead(true, msgIds);
                }
                mReadBatch.clear();
            }

            if(mNotFavoriteBatch.size() > 0) {
                long[] msgIds =
                        com.motorola.emailcommon.utility.Utility.toPrimitiveLongArray(mNotFavoriteBatch);
                if (isHandlingConversation()) {
                    mController.setConversationsFavorite(false, msgIds);
                } else {
                    mController.setMessagesFavorite(false, msgIds);
                }
              mNotFavoriteBatch.clear();
            }

            if(mFavoriteBatch.size() > 0) {
                long[] msgIds =
                        com.motorola.emailcommon.utility.Utility.toPrimitiveLongArray(mFavoriteBatch);
                if (isHandlingConversation()) {
                    mController.setConversationsFavorite(true, msgIds);
                } else {
                    mController.setMessagesFavorite(true, msgIds);
                }
              mFavoriteBatch.clear();
            }

            if(mDeletedBatch.size() > 0) {
                long[] msgIds =
                        com.motorola.emailcommon.utility.Utility.toPrimitiveLongArray(mDeletedBatch);
                if (isHandlingConversation()) {
                    mController.deleteConversations(msgIds);
                } else {
                    mController.deleteMessages(msgIds);
                }
              mDeletedBatch.clear();
            }

            if(mMovedBatch.size() > 0) {
                // One move call per target mailbox; HashMap gives no fixed order between
                // mailboxes.
                for (Long newMailboxId : mMovedBatch.keySet()) {
                    final ArrayList<Long> msgIdList = mMovedBatch.get(newMailboxId);
                    long[] msgIds =
                            com.motorola.emailcommon.utility.Utility.toPrimitiveLongArray(msgIdList);
                    if (isHandlingConversation()) {
                        mController.moveConversations(newMailboxId, msgIds);
                    } else {
                        mController.moveMessages(newMailboxId, msgIds);
                    }
                }
                mMovedBatch.clear();
            }

        }
    }

    public boolean isHandlingConversation() {
        return mHandlingConversations;
    }

    /**
     * Dragged items are described with the conversation or message content URI to match the mode.
     */
    public Uri getUriForDragAndDrop() {
        return isHandlingConversation() ? Conversation.CONTENT_URI : Message.CONTENT_URI;
    }


    /**
     * Fixed query-parameter name used for the mailbox in drag-and-drop URIs.
     */
    public String getUriMailboxParameter() {
        return "mailboxId";
    }

    /**
     * Returns a plurals resource id, picked by conversation mode.
     */
    public int getDragAndDropMessageStringId() {
        return isHandlingConversation() ? R.plurals.motorola_move_conversations : R.plurals.move_messages;
    }

    /**
     * Passes the flag straight to the controller; requests queued in an open batch are not sent by
     * this call.
     */
    public void flushCommands(boolean flag) {
      mController.flushCommands(flag);
    }

}
