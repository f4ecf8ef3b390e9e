/*
 * Maps rows of the email content provider to Java objects and back. Each nested row class fills
 * its fields from a cursor in the column order of its own CONTENT_PROJECTION, and writes them back
 * as ContentValues. The shared helpers query a row by id, insert through mBaseUri and record the
 * new id, and update, delete or count rows. The nested column interfaces name the columns that
 * these classes and their selection strings use. An unsaved Message with body text, attachments or
 * follow-up flags is inserted in one batch, with back references tying those rows to the new
 * message row.
 */
package com.android.emailcommon.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Base of the rows kept by the email provider: each subclass reads itself from a cursor and writes
 * itself as ContentValues, and is saved or updated through its base URI.
 */
public abstract class EmailContent {
    /**
     * Also passed to applyBatch in Message.save; every CONTENT_URI below is built on this
     * authority.
     */
    public static final String AUTHORITY = "com.android.email.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String RECORD_ID = "_id";
    /**
     * A projection of the _id column alone, suited to queries that only need row ids.
     */
    public static final String[] ID_PROJECTION = new String[] {RECORD_ID};
    /**
     * Used by count(): the provider returns a single row whose column 0 holds the number of
     * matching rows.
     */
    public static final String[] COUNT_COLUMNS = new String[] {"count(*)"};
    /**
     * Sentinel id for a row that is not in the provider yet; mId starts at it, and isSaved
     * compares against it.
     */
    public static final long NOT_SAVED = -1;

    /**
     * Set by each subclass constructor and again in restore; getUri and save build their URIs from
     * it, so it must not be null when they run.
     */
    public Uri mBaseUri;
    /**
     * Holds the provider row id once save succeeds or a row is restored; save refuses to run when
     * it is set, and the instance update refuses to run when it is not.
     */
    public long mId = NOT_SAVED;

    /**
     * Reads the row at the cursor's current position by fixed column indexes, so the cursor must
     * have been queried with the same class's CONTENT_PROJECTION.
     */
    public abstract void restore(Cursor cursor);

    public abstract ContentValues toContentValues();

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    public Uri getUri() {
        // Appends mId to the base URI, so a Message with id 42 gets the content URI of the message
        // table ending in /message/42; on an unsaved row the sentinel -1 is appended instead.
        return ContentUris.withAppendedId(mBaseUri, mId);
    }

    /**
     * Builds the instance by reflection, which needs the public no-argument constructor each
     * subclass declares. Column 0 is taken as the id before restore runs, so the projection must
     * start with _id. Reflection failures are rethrown unchecked as IllegalStateException.
     */
    public static <T extends EmailContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.mId = cursor.getLong(0);
            content.restore(cursor);
            return content;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T extends EmailContent> T restoreContentWithId(Context context,
            Class<T> klass, Uri contentUri, String[] contentProjection, long id) {
        // A null cursor means the provider could not be reached and is reported as
        // ProviderUnavailableException; a query that finds no row returns null instead.
        Cursor c = context.getContentResolver().query(
                ContentUris.withAppendedId(contentUri, id), contentProjection, null, null, null);
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            return c.moveToFirst() ? getContent(c, klass) : null;
        } finally {
            // Closing in finally releases the cursor even when restore throws on a missing or
            // mistyped column.
            c.close();
        }
    }

    public Uri save(Context context) {
        // A second insert of the same object would create a duplicate row, so saving an already
        // saved object throws.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().insert(mBaseUri, toContentValues());
        // The returned URI has the form base/id: for a URI ending in /message/17 the path segments
        // are message and 17, so segment 1 gives mId = 17.
        mId = Long.parseLong(res.getPathSegments().get(1));
        return res;
    }

    /**
     * Writes only the values passed in, not toContentValues(), so fields changed in memory but
     * left out of contentValues keep their old values in the row.
     */
    public int update(Context context, ContentValues contentValues) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }
        return context.getContentResolver().update(getUri(), contentValues, null, null);
    }

    /**
     * Static forms of update and delete for callers that hold only a base URI and an id; both
     * return the number of rows the provider affected.
     */
    public static int update(Context context, Uri baseUri, long id, ContentValues values) {
        return context.getContentResolver().update(
                ContentUris.withAppendedId(baseUri, id), values, null, null);
    }

    public static int delete(Context context, Uri baseUri, long id) {
        return context.getContentResolver().delete(
                ContentUris.withAppendedId(baseUri, id), null, null);
    }

    /**
     * Unlike the restore helpers, which throw when the cursor is null, this reports 0 both for a
     * null cursor and for an empty result.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor c = context.getContentResolver().query(uri, COUNT_COLUMNS, selection,
                selectionArgs, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Sync bookkeeping columns shared by rows that mirror server items; Message implements them
     * for its server id and timestamp.
     */
    public interface SyncColumns {
        String ACCOUNT_KEY = "accountKey";
        String SERVER_ID = "syncServerId";
        String SERVER_TIMESTAMP = "syncServerTimeStamp";
    }

    /**
     * SMIME_SIGNATURE is not in Body.CONTENT_PROJECTION; Message.getSMIMESignature reads it with
     * its own one-column query.
     */
    public interface BodyColumns {
        String MESSAGE_KEY = "messageKey";
        String HTML_CONTENT = "htmlContent";
        String TEXT_CONTENT = "textContent";
        String HTML_REPLY = "htmlReply";
        String TEXT_REPLY = "textReply";
        String SOURCE_MESSAGE_KEY = "sourceMessageKey";
        String INTRO_TEXT = "introText";
        String SMIME_SIGNATURE = "smimeSignature";
    }

    /**
     * The body row of a message. It is linked by MESSAGE_KEY, and the lookups below find it by
     * message id rather than by its own row id.
     */
    public static final class Body extends EmailContent implements BodyColumns {
        public static final String TABLE_NAME = "Body";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/body");
        /**
         * The order of this array must match the indexes 0 to 7 read in restore; adding a column
         * means changing both.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, MESSAGE_KEY, HTML_CONTENT, TEXT_CONTENT, HTML_REPLY, TEXT_REPLY,
            SOURCE_MESSAGE_KEY, INTRO_TEXT
        };
        public static final String[] ID_PROJECTION = new String[] {RECORD_ID};

        public long mMessageKey;
        public String mHtmlContent;
        public String mTextContent;
        public String mHtmlReply;
        public String mTextReply;
        /**
         * Holds the id of another message; restoreBodySourceKey reads it back as a string and
         * parses it to a long.
         */
        public long mSourceKey;
        public String mIntroText;

        public Body() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_KEY, mMessageKey);
            values.put(HTML_CONTENT, mHtmlContent);
            values.put(TEXT_CONTENT, mTextContent);
            values.put(HTML_REPLY, mHtmlReply);
            values.put(TEXT_REPLY, mTextReply);
            values.put(SOURCE_MESSAGE_KEY, mSourceKey);
            values.put(INTRO_TEXT, mIntroText);
            return values;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mMessageKey = c.getLong(1);
            mHtmlContent = c.getString(2);
            mTextContent = c.getString(3);
            mHtmlReply = c.getString(4);
            mTextReply = c.getString(5);
            mSourceKey = c.getLong(6);
            mIntroText = c.getString(7);
        }

        /**
         * Returns the body of the first matching row, or null when the message has no body row; it
         * throws when the provider cannot be reached.
         */
        public static Body restoreBodyWithMessageId(Context context, long messageId) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    MESSAGE_KEY + "=?", new String[] {Long.toString(messageId)}, null);
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                return c.moveToFirst() ? getContent(c, Body.class) : null;
            } finally {
                c.close();
            }
        }

        /**
         * Shared by the three single-column readers: it queries just that column of the message's
         * body row and returns the first row's string, or null when there is no row.
         */
        private static String restoreColumn(Context context, long messageId, String column) {
            Cursor c = context.getContentResolver().query(CONTENT_URI, new String[] {column},
                    MESSAGE_KEY + "=?", new String[] {Long.toString(messageId)}, null);
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        public static String restoreBodyTextWithMessageId(Context context, long messageId) {
            return restoreColumn(context, messageId, TEXT_CONTENT);
        }

        public static String restoreBodyHtmlWithMessageId(Context context, long messageId) {
            return restoreColumn(context, messageId, HTML_CONTENT);
        }

        public static long restoreBodySourceKey(Context context, long messageId) {
            String key = restoreColumn(context, messageId, SOURCE_MESSAGE_KEY);
            // Yields 0 when there is no body row or the column is null. Otherwise the stored
            // number comes back as text, for example "17", and is parsed to 17.
            return key == null ? 0 : Long.parseLong(key);
        }

        /** True when a body row of the message was updated. */
        public static boolean updateBodyWithMessageId(Context context, long messageId,
                ContentValues values) {
            // Updates every body row carrying this message key, and reports true only when at
            // least one row changed; setSMIMESignature relies on a false result to insert a new
            // row.
            return context.getContentResolver().update(CONTENT_URI, values, MESSAGE_KEY + "=?",
                    new String[] {Long.toString(messageId)}) > 0;
        }
    }

    public interface MessageColumns {
        String ID = "_id";
        String DISPLAY_NAME = "displayName";
        String TIMESTAMP = "timeStamp";
        String SUBJECT = "subject";
        String FLAG_READ = "flagRead";
        String FLAG_LOADED = "flagLoaded";
        String FLAG_FAVORITE = "flagFavorite";
        String FLAG_ATTACHMENT = "flagAttachment";
        String FLAGS = "flags";
        String MESSAGE_ID = "messageId";
        String MAILBOX_KEY = "mailboxKey";
        String FROM_LIST = "fromList";
        String TO_LIST = "toList";
        String CC_LIST = "ccList";
        String BCC_LIST = "bccList";
        String REPLY_TO_LIST = "replyToList";
        String MEETING_INFO = "meetingInfo";
        String SNIPPET = "snippet";
        String THREAD_TOPIC = "threadTopic";
        String CONVERSATION_ID = "conversationId";
        String CONVERSATION_INDEX = "conversationIndex";
        String SERVER_CONVERSATION_ID = "serverConversationId";
        String PRIORITY = "priority";
        String SMIME_FLAGS = "smimeFlags";
        String SMIME_ERROR = "smime_error";
        String FLAG_FAVORITE_COMPLETE = "flagFavoriteComplete";
        String BODY_TYPE = "bodyType";
        String FLAGS_FETCH_ERROR = "flagsFetchError";
        String NEW_MEETING_INFO = "newMeetingInfo";
        String FAILED_RECIPIENTS = "failedRecipients";
    }

    /**
     * A message row. The non-column fields further down hold the body text, attachments and flags
     * that save writes together with a new message.
     */
    public static class Message extends EmailContent implements SyncColumns, MessageColumns {
        public static final String TABLE_NAME = "Message";
        public static final String UPDATED_TABLE_NAME = "Message_Updates";
        public static final String DELETED_TABLE_NAME = "Message_Deletes";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/message");
        public static final Uri SYNCED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/syncedMessage");
        public static final Uri DELETED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/deletedMessage");
        public static final Uri UPDATED_CONTENT_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/updatedMessage");

        /**
         * Holds 31 columns in the order restore reads them, indexes 0 to 30. The shorter
         * LIST_PROJECTION uses a different order and cannot be passed to restore.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, DISPLAY_NAME, TIMESTAMP, SUBJECT, FLAG_READ, FLAG_LOADED, FLAG_FAVORITE,
            FLAG_ATTACHMENT, FLAGS, SERVER_ID, SERVER_TIMESTAMP, MESSAGE_ID, MAILBOX_KEY,
            ACCOUNT_KEY, FROM_LIST, TO_LIST, CC_LIST, BCC_LIST, REPLY_TO_LIST, MEETING_INFO,
            SNIPPET, THREAD_TOPIC, CONVERSATION_ID, CONVERSATION_INDEX, SERVER_CONVERSATION_ID,
            PRIORITY, SMIME_FLAGS, SMIME_ERROR, FLAG_FAVORITE_COMPLETE, BODY_TYPE, NEW_MEETING_INFO
        };
        /** Column order read by the sync adapters: 0 id, 6 favorite, 9 mailbox, 11 server id. */
        public static final String[] LIST_PROJECTION = new String[] {
            RECORD_ID, DISPLAY_NAME, TIMESTAMP, SUBJECT, FLAG_READ, FLAG_LOADED, FLAG_FAVORITE,
            FLAG_ATTACHMENT, FLAGS, MAILBOX_KEY, ACCOUNT_KEY, SERVER_ID, SNIPPET
        };
        public static final String[] ID_COLUMN_PROJECTION = new String[] {RECORD_ID};

        /**
         * Values of mFlagLoaded; LOADED_SELECTION admits 1 and 2 (complete and partial) but
         * neither 0 (unloaded) nor 3 (deleted).
         */
        public static final int FLAG_LOADED_UNLOADED = 0;
        public static final int FLAG_LOADED_COMPLETE = 1;
        public static final int FLAG_LOADED_PARTIAL = 2;
        public static final int FLAG_LOADED_DELETED = 3;
        /**
         * Bit values 4, 1 and 2; they occupy distinct bits, so they can be combined with OR and
         * tested with AND.
         */
        public static final int FLAG_INCOMING_MEETING_INVITE = 1 << 2;
        public static final int FLAG_TYPE_REPLY = 1 << 0;
        public static final int FLAG_TYPE_FORWARD = 1 << 1;

        /**
         * Selects messages in any mailbox whose type is the inbox type, across all accounts,
         * through a subquery on the Mailbox table.
         */
        private static final String INBOX_SELECTION =
                "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = " + Mailbox.TYPE_INBOX + ")";
        private static final String LOADED_SELECTION = "flagLoaded IN (2,1,4,5,6)";
        public static final String ALL_INBOX_SELECTION = INBOX_SELECTION + " AND "
                + LOADED_SELECTION;
        /**
         * Favorites in every mailbox except those of trash type, restricted to the loaded states.
         */
        public static final String ALL_FAVORITE_SELECTION = "flagFavorite=1 AND mailboxKey NOT IN"
                + " (SELECT _id FROM Mailbox WHERE type = " + Mailbox.TYPE_TRASH + ") AND "
                + LOADED_SELECTION;
        /**
         * Adds an unread filter in front of the all-inbox selection, so it inherits both the inbox
         * subquery and the loaded-state filter.
         */
        public static final String ALL_UNREAD_SELECTION = "flagRead=0 AND " + ALL_INBOX_SELECTION;

        public String mDisplayName;
        public long mTimeStamp;
        public String mSubject;
        /**
         * A new message starts unread, unloaded, not favorite, without attachments and with no
         * flag bits set.
         */
        public boolean mFlagRead = false;
        public int mFlagLoaded = FLAG_LOADED_UNLOADED;
        public boolean mFlagFavorite = false;
        public boolean mFlagAttachment = false;
        public int mFlags = 0;
        public String mServerId;
        public long mServerTimeStamp;
        public String mMessageId;
        public long mMailboxKey;
        public long mAccountKey;
        public String mFrom;
        public String mTo;
        public String mCc;
        public String mBcc;
        public String mReplyTo;
        public String mMeetingInfo;
        public String mNewMeetingInfo;
        public String mSnippet;
        public String mThreadTopic;
        public String mConversationId;
        public String mConversationIndex;
        public String mServerConversationId;
        public String mPriority;
        public int mSMIMEFlags;
        public int mSMIMEError;
        public boolean mFlagFavoriteComplete;
        public int mBodyType;

        // Body and attachments, written with the message by save/addSaveOps
        public String mText;
        public String mHtml;
        public String mTextReply;
        public String mHtmlReply;
        public long mSourceKey;
        public String mIntroText;
        /**
         * Null means no attachments are to be saved. After a batch save, each attachment that got
         * a result receives its new id and this message's id.
         */
        public ArrayList<Attachment> mAttachments = null;
        /**
         * When non-null, save inserts it as the follow-up flags row, with its message_id filled
         * from the new message row.
         */
        public Flags mMessageFlags = null;

        public Message() {
            mBaseUri = CONTENT_URI;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(DISPLAY_NAME, mDisplayName);
            values.put(TIMESTAMP, mTimeStamp);
            values.put(SUBJECT, mSubject);
            // Booleans are stored as integers; restore maps them back by comparing with 1.
            values.put(FLAG_READ, mFlagRead);
            values.put(FLAG_LOADED, mFlagLoaded);
            values.put(FLAG_FAVORITE, mFlagFavorite);
            values.put(FLAG_ATTACHMENT, mFlagAttachment);
            values.put(FLAGS, mFlags);
            values.put(SERVER_ID, mServerId);
            values.put(SERVER_TIMESTAMP, mServerTimeStamp);
            values.put(MESSAGE_ID, mMessageId);
            values.put(MAILBOX_KEY, mMailboxKey);
            values.put(ACCOUNT_KEY, mAccountKey);
            values.put(FROM_LIST, mFrom);
            values.put(TO_LIST, mTo);
            values.put(CC_LIST, mCc);
            values.put(BCC_LIST, mBcc);
            values.put(REPLY_TO_LIST, mReplyTo);
            values.put(MEETING_INFO, mMeetingInfo);
            values.put(SNIPPET, mSnippet);
            values.put(THREAD_TOPIC, mThreadTopic);
            values.put(CONVERSATION_ID, mConversationId);
            values.put(CONVERSATION_INDEX, mConversationIndex);
            values.put(SERVER_CONVERSATION_ID, mServerConversationId);
            values.put(PRIORITY, mPriority);
            values.put(SMIME_FLAGS, mSMIMEFlags);
            values.put(SMIME_ERROR, mSMIMEError);
            values.put(FLAG_FAVORITE_COMPLETE, mFlagFavoriteComplete);
            values.put(BODY_TYPE, mBodyType);
            values.put(NEW_MEETING_INFO, mNewMeetingInfo);
            return values;
        }

        @Override
        public void restore(Cursor c) {
            // Resetting the base URI makes a restored object usable for getUri and update, even
            // when it was built without the constructor.
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mDisplayName = c.getString(1);
            mTimeStamp = c.getLong(2);
            mSubject = c.getString(3);
            // Any stored value other than 1, including null read as 0, gives false.
            mFlagRead = c.getInt(4) == 1;
            mFlagLoaded = c.getInt(5);
            mFlagFavorite = c.getInt(6) == 1;
            mFlagAttachment = c.getInt(7) == 1;
            mFlags = c.getInt(8);
            mServerId = c.getString(9);
            mServerTimeStamp = c.getLong(10);
            mMessageId = c.getString(11);
            mMailboxKey = c.getLong(12);
            mAccountKey = c.getLong(13);
            mFrom = c.getString(14);
            mTo = c.getString(15);
            mCc = c.getString(16);
            mBcc = c.getString(17);
            mReplyTo = c.getString(18);
            mMeetingInfo = c.getString(19);
            mSnippet = c.getString(20);
            mThreadTopic = c.getString(21);
            mConversationId = c.getString(22);
            mConversationIndex = c.getString(23);
            mServerConversationId = c.getString(24);
            mPriority = c.getString(25);
            mSMIMEFlags = c.getInt(26);
            mSMIMEError = c.getInt(27);
            mFlagFavoriteComplete = c.getInt(28) == 1;
            mBodyType = c.getInt(29);
            mNewMeetingInfo = c.getString(30);
        }

        /**
         * Returns null when no message row has this id; it throws when the provider cannot be
         * reached.
         */
        public static Message restoreMessageWithId(Context context, long id) {
            return restoreContentWithId(context, Message.class, CONTENT_URI, CONTENT_PROJECTION,
                    id);
        }

        @Override
        public Uri save(Context context) {
            // The batch path runs only for an unsaved message that has body text, attachments or
            // flags to write; every other case falls through to the plain insert below.
            boolean doSave = !isSaved();
            // Unsaved messages go in one batch with their body, attachments and flags
            if (doSave && (mText != null || mHtml != null || mAttachments != null
                    || mMessageFlags != null || mTextReply != null || mHtmlReply != null
                    || mIntroText != null)) {
                // The list starts empty, so the message insert is operation 0 and results[0]
                // carries the new message URI.
                ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                addSaveOps(ops);
                try {
                    android.content.ContentProviderResult[] results =
                            context.getContentResolver().applyBatch(AUTHORITY, ops);
                    Uri u = results[0].uri;
                    // The id is taken from the second path segment of the URI, as in the plain
                    // save.
                    mId = Long.parseLong(u.getPathSegments().get(1));
                    if (mAttachments != null) {
                        // addSaveOps adds the attachment inserts right after the message, so
                        // results 1 to n belong to the n attachments in list order. With two
                        // attachments, results[1] and results[2] are theirs, results[3] is the
                        // body and results[4] the flags, when there are any.
                        int i = 1;
                        for (Attachment a : mAttachments) {
                            // The bounds and null checks skip attachments that got no usable
                            // result rather than failing on them.
                            if (i < results.length && results[i].uri != null) {
                                a.mId = Long.parseLong(results[i].uri.getPathSegments().get(1));
                                a.mMessageKey = mId;
                            }
                            i++;
                        }
                    }
                    return u;
                } catch (android.os.RemoteException e) {
                    // On either batch failure the method returns null, mId stays at NOT_SAVED, and
                    // the attachments keep their old ids.
                    return null;
                } catch (android.content.OperationApplicationException e) {
                    return null;
                }
            }
            // Inserts the message row alone; for an already saved message the base save throws
            // UnsupportedOperationException.
            return super.save(context);
        }

        /**
         * Adds the operations that insert this message, then its attachments, its body and its
         * flags record; the back references point at the message row (operation 0 of the batch
         * part added here).
         */
        public void addSaveOps(ArrayList<ContentProviderOperation> ops) {
            // Records the index of the message insert within ops, so the back references stay
            // correct when ops already held operations from other messages.
            int messageOffset = ops.size();
            ops.add(ContentProviderOperation.newInsert(mBaseUri).withValues(toContentValues())
                    .build());
            if (mAttachments != null) {
                for (Attachment att : mAttachments) {
                    // Attachments with no account take the message's account; this changes the
                    // attachment objects themselves, not just the inserted values.
                    if (att.mAccountKey == 0) {
                        att.mAccountKey = mAccountKey;
                    }
                    // The back reference replaces the attachment's MESSAGE_KEY value with the id
                    // produced by the message insert at messageOffset.
                    ops.add(ContentProviderOperation.newInsert(Attachment.CONTENT_URI)
                            .withValues(att.toContentValues())
                            .withValueBackReference(AttachmentColumns.MESSAGE_KEY, messageOffset)
                            .build());
                }
            }
            // Only non-null body fields are written, and a source key of 0 means none. The body
            // row is inserted even when all of them are absent, and then carries only the message
            // key.
            ContentValues cv = new ContentValues();
            if (mText != null) cv.put(BodyColumns.TEXT_CONTENT, mText);
            if (mHtml != null) cv.put(BodyColumns.HTML_CONTENT, mHtml);
            if (mTextReply != null) cv.put(BodyColumns.TEXT_REPLY, mTextReply);
            if (mHtmlReply != null) cv.put(BodyColumns.HTML_REPLY, mHtmlReply);
            if (mSourceKey != 0) cv.put(BodyColumns.SOURCE_MESSAGE_KEY, mSourceKey);
            if (mIntroText != null) cv.put(BodyColumns.INTRO_TEXT, mIntroText);
            // The body's MESSAGE_KEY comes from the message insert through the same back reference
            // used by the attachments.
            ops.add(ContentProviderOperation.newInsert(Body.CONTENT_URI).withValues(cv)
                    .withValueBackReference(BodyColumns.MESSAGE_KEY, messageOffset).build());
            // A flags row is added only when flags are attached, and its message_id is bound to
            // the message row.
            if (mMessageFlags != null) {
                ops.add(ContentProviderOperation.newInsert(Flags.CONTENT_URI)
                        .withValues(mMessageFlags.toContentValues())
                        .withValueBackReference(FlagsColumns.MESSAGE_ID, messageOffset).build());
            }
        }

        /**
         * Negative ids select combined views: -2 all inboxes, -4 favorites, -3 loaded drafts, -6
         * outbox, -5 unread inbox messages. Any other id filters on that one mailbox, so 12 gives
         * "mailboxKey=12 AND " followed by the loaded-state filter.
         */
        public static String buildMessageListSelection(Context context, long accountId,
                long mailboxId) {
            if (mailboxId == -2L) {
                return ALL_INBOX_SELECTION;
            }
            if (mailboxId == -4L) {
                return ALL_FAVORITE_SELECTION;
            }
            if (mailboxId == -3L) {
                return "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = "
                        + Mailbox.TYPE_DRAFTS + ") AND " + LOADED_SELECTION;
            }
            if (mailboxId == -6L) {
                // Unlike the other cases, no loaded-state filter is added here, so outbox messages
                // in any flagLoaded state are listed.
                return "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = "
                        + Mailbox.TYPE_OUTBOX + ")";
            }
            if (mailboxId == -5L) {
                return ALL_UNREAD_SELECTION;
            }
            return "mailboxKey=" + mailboxId + " AND " + LOADED_SELECTION;
        }

        /** The S/MIME signature kept with the message body, or null. */
        public String getSMIMESignature(Context context) {
            // Reads the signature column of the body row for this message's id; a null cursor or a
            // missing row both yield null, with no exception.
            Cursor c = context.getContentResolver().query(Body.CONTENT_URI,
                    new String[] {BodyColumns.SMIME_SIGNATURE}, BodyColumns.MESSAGE_KEY + "=?",
                    new String[] {Long.toString(mId)}, null);
            if (c == null) {
                return null;
            }
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        }

        public void setSMIMESignature(Context context, String signature) {
            ContentValues cv = new ContentValues();
            cv.put(BodyColumns.SMIME_SIGNATURE, signature);
            // The existing body row is updated when there is one; when none was changed, a new
            // body row is inserted that holds only the message key and the signature.
            if (!Body.updateBodyWithMessageId(context, mId, cv)) {
                cv.put(BodyColumns.MESSAGE_KEY, mId);
                context.getContentResolver().insert(Body.CONTENT_URI, cv);
            }
        }
    }

    /**
     * Names of the account table's columns.
     */
    public interface AccountColumns {
        String ID = "_id";
        String DISPLAY_NAME = "displayName";
        String EMAIL_ADDRESS = "emailAddress";
        String SYNC_KEY = "syncKey";
        String SYNC_LOOKBACK = "syncLookback";
        String SYNC_INTERVAL = "syncInterval";
        String HOST_AUTH_KEY_RECV = "hostAuthKeyRecv";
        String HOST_AUTH_KEY_SEND = "hostAuthKeySend";
        String FLAGS = "flags";
        String IS_DEFAULT = "isDefault";
        String COMPATIBILITY_UUID = "compatibilityUuid";
        String SENDER_NAME = "senderName";
        String RINGTONE_URI = "ringtoneUri";
        String PROTOCOL_VERSION = "protocolVersion";
        String NEW_MESSAGE_COUNT = "newMessageCount";
        String SECURITY_SYNC_KEY = "securitySyncKey";
        String SIGNATURE = "signature";
        String POLICY_KEY = "policyKey";
        String MESSAGE_FORMAT = "messageFormat";
        String BODY_TRUNCATION_SIZE = "bodyTruncationSize";
        String AUTO_SYNC_ENABLED = "autoSyncEnabled";
        String CERT_ALIAS = "certAlias";
        String CAC_USAGE = "cacUsage";
        String ENCRYPTED_ALGORITHM = "encryptedAlgorithm";
        String SIGNED_ALGORITHM = "signedAlgorithm";
        String MAX_PING_FOLDER = "maxPingFolder";
        String CALENDAR_INTERVAL = "calendarInterval";
        String SYNC_SMS = "syncSMS";
        String USER_ALLOW_HTML_EMAIL = "userAllowHtmlEmail";
    }

    /**
     * Names of the mailbox table's columns; TYPE is the column the Message selections compare with
     * the Mailbox type constants.
     */
    public interface MailboxColumns {
        String ID = "_id";
        String DISPLAY_NAME = "displayName";
        String SERVER_ID = "serverId";
        String PARENT_SERVER_ID = "parentServerId";
        String PARENT_KEY = "parentKey";
        String ACCOUNT_KEY = "accountKey";
        String TYPE = "type";
        String DELIMITER = "delimiter";
        String SYNC_KEY = "syncKey";
        String SYNC_LOOKBACK = "syncLookback";
        String SYNC_INTERVAL = "syncInterval";
        String SYNC_TIME = "syncTime";
        String UNREAD_COUNT = "unreadCount";
        String FLAG_VISIBLE = "flagVisible";
        String FLAGS = "flags";
        String VISIBLE_LIMIT = "visibleLimit";
        String SYNC_STATUS = "syncStatus";
        String MESSAGE_COUNT = "messageCount";
        String LAST_TOUCHED_TIME = "lastTouchedTime";
        String SCHEDULED_METHOD = "scheduledMethod";
    }

    /**
     * Names of the host login table's columns; CLIENT_CERT_ALIAS has the same column name as
     * AccountColumns.CERT_ALIAS.
     */
    public interface HostAuthColumns {
        String ID = "_id";
        String PROTOCOL = "protocol";
        String ADDRESS = "address";
        String PORT = "port";
        String FLAGS = "flags";
        String LOGIN = "login";
        String PASSWORD = "password";
        String DOMAIN = "domain";
        String ACCOUNT_KEY = "accountKey";
        String CLIENT_CERT_ALIAS = "certAlias";
    }

    public interface PolicyColumns {
        String ID = "_id";
    }

    /**
     * Its CONTENT_URI is a column name and is shadowed inside Attachment by the Uri constant of
     * the same name, so Attachment refers to it in qualified form.
     */
    public interface AttachmentColumns {
        String ID = "_id";
        String FILENAME = "fileName";
        String MIME_TYPE = "mimeType";
        String SIZE = "size";
        String CONTENT_ID = "contentId";
        String CONTENT_URI = "contentUri";
        String MESSAGE_KEY = "messageKey";
        String LOCATION = "location";
        String ENCODING = "encoding";
        String CONTENT = "content";
        String FLAGS = "flags";
        String CONTENT_BYTES = "content_bytes";
        String ACCOUNT_KEY = "accountKey";
    }

    public static final class Attachment extends EmailContent
            implements AttachmentColumns, Parcelable {
        public static final String TABLE_NAME = "Attachment";
        /**
         * The base URI of the attachment table; MESSAGE_ID_URI with a message id appended lists
         * that message's attachments.
         */
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/attachment");
        public static final Uri MESSAGE_ID_URI =
                Uri.parse(EmailContent.CONTENT_URI + "/attachment/message");
        /**
         * Holds 13 columns in the order restore reads them, indexes 0 to 12; CONTENT_ID and
         * CONTENT_URI are qualified to get the column names.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, FILENAME, MIME_TYPE, SIZE, AttachmentColumns.CONTENT_ID,
            AttachmentColumns.CONTENT_URI, MESSAGE_KEY, LOCATION, ENCODING, CONTENT, FLAGS,
            CONTENT_BYTES, ACCOUNT_KEY
        };
        /**
         * Bit values 1, 2, 8 and 512 for mFlags, combined with OR.
         */
        public static final int FLAG_DOWNLOAD_FORWARD = 1 << 0;
        public static final int FLAG_DOWNLOAD_USER_REQUEST = 1 << 1;
        public static final int FLAG_ICS_ALTERNATIVE_PART = 1 << 3;
        public static final int FLAG_POLICY_DISALLOWED = 1 << 9;

        public String mFileName;
        public String mMimeType;
        public long mSize;
        public String mContentId;
        public String mContentUri;
        public long mMessageKey;
        public String mLocation;
        public String mEncoding;
        public String mContent;
        public int mFlags;
        /**
         * Raw bytes stored as a blob column; restore reads them with getBlob, and parceling writes
         * them last.
         */
        public byte[] mContentBytes;
        /**
         * Filled from the owning message during a batch save when it is still 0.
         */
        public long mAccountKey;

        public Attachment() {
            mBaseUri = CONTENT_URI;
        }

        public static Attachment restoreAttachmentWithId(Context context, long id) {
            return restoreContentWithId(context, Attachment.class, CONTENT_URI,
                    CONTENT_PROJECTION, id);
        }

        /**
         * Returns an array sized to the cursor's row count and filled in cursor order; a message
         * with no attachments gives a zero-length array, not null.
         */
        public static Attachment[] restoreAttachmentsWithMessageId(Context context,
                long messageId) {
            Cursor c = context.getContentResolver().query(
                    ContentUris.withAppendedId(MESSAGE_ID_URI, messageId), CONTENT_PROJECTION,
                    null, null, null);
            if (c == null) {
                throw new ProviderUnavailableException();
            }
            try {
                Attachment[] attachments = new Attachment[c.getCount()];
                // The cursor starts before the first row, so moveToNext visits each row once and
                // stops after the last.
                for (int i = 0; c.moveToNext(); i++) {
                    attachments[i] = getContent(c, Attachment.class);
                }
                return attachments;
            } finally {
                c.close();
            }
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mFileName = c.getString(1);
            mMimeType = c.getString(2);
            mSize = c.getLong(3);
            mContentId = c.getString(4);
            mContentUri = c.getString(5);
            mMessageKey = c.getLong(6);
            mLocation = c.getString(7);
            mEncoding = c.getString(8);
            mContent = c.getString(9);
            mFlags = c.getInt(10);
            mContentBytes = c.getBlob(11);
            mAccountKey = c.getLong(12);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(FILENAME, mFileName);
            values.put(MIME_TYPE, mMimeType);
            values.put(SIZE, mSize);
            values.put(AttachmentColumns.CONTENT_ID, mContentId);
            values.put(AttachmentColumns.CONTENT_URI, mContentUri);
            values.put(MESSAGE_KEY, mMessageKey);
            values.put(LOCATION, mLocation);
            values.put(ENCODING, mEncoding);
            values.put(CONTENT, mContent);
            values.put(FLAGS, mFlags);
            values.put(CONTENT_BYTES, mContentBytes);
            values.put(ACCOUNT_KEY, mAccountKey);
            return values;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order, including mAccountKey before the bytes, must match the reads in the
            // Parcel constructor exactly, or every field after a mismatch is read wrong. mBaseUri
            // is not written.
            dest.writeLong(mId);
            dest.writeString(mFileName);
            dest.writeString(mMimeType);
            dest.writeLong(mSize);
            dest.writeString(mContentId);
            dest.writeString(mContentUri);
            dest.writeLong(mMessageKey);
            dest.writeString(mLocation);
            dest.writeString(mEncoding);
            dest.writeString(mContent);
            dest.writeInt(mFlags);
            dest.writeLong(mAccountKey);
            dest.writeByteArray(mContentBytes);
        }

        public Attachment(Parcel in) {
            // The base URI is not parceled, so it is set again here before the fields are read in
            // the order writeToParcel wrote them.
            mBaseUri = CONTENT_URI;
            mId = in.readLong();
            mFileName = in.readString();
            mMimeType = in.readString();
            mSize = in.readLong();
            mContentId = in.readString();
            mContentUri = in.readString();
            mMessageKey = in.readLong();
            mLocation = in.readString();
            mEncoding = in.readString();
            mContent = in.readString();
            mFlags = in.readInt();
            mAccountKey = in.readLong();
            mContentBytes = in.createByteArray();
        }

        /**
         * Lets Parcel rebuild attachments and arrays of them; createFromParcel delegates to the
         * Parcel constructor.
         */
        public static final Parcelable.Creator<Attachment> CREATOR =
                new Parcelable.Creator<Attachment>() {
            @Override
            public Attachment createFromParcel(Parcel in) {
                return new Attachment(in);
            }

            @Override
            public Attachment[] newArray(int size) {
                return new Attachment[size];
            }
        };
    }

    public interface FlagsColumns {
        String MESSAGE_ID = "message_id";
        String SUBJECT = "subject";
        String STATUS = "status";
        String DATE_COMPLETED = "dateCompleted";
        String COMPLETED_TIME = "completedTime";
        String START_DATE = "startDate";
        String DUE_DATE = "dueDate";
        String UTC_START_DATE = "utcStartDate";
        String UTC_END_DATE = "utcEndDate";
        String REMINDER_SET = "reminderSet";
        String REMINDER_TIME = "reminderTime";
        String ORDINAL_DATE = "ordinalDate";
        String SUB_ORDINAL_DATE = "subOrdinalDate";
    }

    /**
     * The follow-up flag of a message (status 0 cleared, 1 complete, 2 active) with its dates and
     * reminder, one row per message.
     */
    public static final class Flags extends EmailContent implements FlagsColumns {
        /**
         * Rows link to their message through the message_id column, not messageKey as the body and
         * attachment rows do.
         */
        public static final String TABLE_NAME = "Message_Flags";
        public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/flags");
        /**
         * Holds 14 columns in the order restore reads them, indexes 0 to 13.
         */
        public static final String[] CONTENT_PROJECTION = new String[] {
            RECORD_ID, MESSAGE_ID, SUBJECT, STATUS, DATE_COMPLETED, COMPLETED_TIME, START_DATE,
            DUE_DATE, UTC_START_DATE, UTC_END_DATE, REMINDER_SET, REMINDER_TIME, ORDINAL_DATE,
            SUB_ORDINAL_DATE
        };
        public static final int STATUS_CLEARED = 0;
        public static final int STATUS_COMPLETE = 1;
        public static final int STATUS_ACTIVE = 2;

        public long mMessageId;
        public String mSubject;
        public int mStatus;
        public String mDateCompleted;
        public String mCompletedTime;
        public String mStartDate;
        public String mDueDate;
        public String mUtcStartDate;
        public String mUtcEndDate;
        public boolean mReminderSet;
        public String mReminderTime;
        public String mOrdinalDate;
        public String mSubOrdinalDate;

        public Flags() {
            mBaseUri = CONTENT_URI;
        }

        /** The saved flags of the message, or a new unsaved record for it. */
        public static Flags restoreFlagsWithMessageId(Context context, long messageId) {
            // Only the first matching row is used. When there is none, the method builds an
            // unsaved Flags bound to the message, so callers always get an object they can fill
            // and save.
            Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION,
                    MESSAGE_ID + "=?", new String[] {Long.toString(messageId)}, null);
            if (c == null) {
                // As with the other restore helpers, an unreachable provider throws rather than
                // falling back to a new record.
                throw new ProviderUnavailableException();
            }
            try {
                if (c.moveToFirst()) {
                    return getContent(c, Flags.class);
                }
            } finally {
                // The cursor is closed before the fallback object is built, on both the found and
                // not-found paths.
                c.close();
            }
            Flags f = new Flags();
            f.mMessageId = messageId;
            return f;
        }

        private static String utcNow() {
            // The pattern yields an ISO-style timestamp with milliseconds and a literal Z; the UTC
            // time zone set below makes that Z true of the digits.
            java.text.SimpleDateFormat f =
                    new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            return f.format(new java.util.Date());
        }

        /** Marks the flag active for follow-up, starting now. */
        public void setFlagToSet(long messageId) {
            // All four start and due fields get the same instant, and any completion times are
            // cleared; the reminder fields are left as they were. Only the object changes, nothing
            // is written to the provider.
            mMessageId = messageId;
            mStatus = STATUS_ACTIVE;
            String now = utcNow();
            mStartDate = now;
            mUtcStartDate = now;
            mDueDate = now;
            mUtcEndDate = now;
            mDateCompleted = null;
            mCompletedTime = null;
        }

        /** Marks the flag complete as of now. */
        public void setFlagsToComplete(long messageId) {
            // The start and due dates are kept, completion is stamped with one shared instant, and
            // the reminder is turned off. As with setFlagToSet, only the object changes.
            mMessageId = messageId;
            mStatus = STATUS_COMPLETE;
            String now = utcNow();
            mDateCompleted = now;
            mCompletedTime = now;
            mReminderSet = false;
        }

        /** Deletes the saved flag record. */
        public void flagClear(Context context) {
            // Deletes the saved row and resets mId, so a later save inserts a fresh row instead of
            // throwing. An unsaved record only has its status cleared, and other fields keep their
            // values.
            if (isSaved()) {
                context.getContentResolver().delete(getUri(), null, null);
                mId = NOT_SAVED;
            }
            mStatus = STATUS_CLEARED;
        }

        @Override
        public void restore(Cursor c) {
            mBaseUri = CONTENT_URI;
            mId = c.getLong(0);
            mMessageId = c.getLong(1);
            mSubject = c.getString(2);
            mStatus = c.getInt(3);
            mDateCompleted = c.getString(4);
            mCompletedTime = c.getString(5);
            mStartDate = c.getString(6);
            mDueDate = c.getString(7);
            mUtcStartDate = c.getString(8);
            mUtcEndDate = c.getString(9);
            // The reminder flag is stored as an integer; only 1 reads as true.
            mReminderSet = c.getInt(10) == 1;
            mReminderTime = c.getString(11);
            mOrdinalDate = c.getString(12);
            mSubOrdinalDate = c.getString(13);
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put(MESSAGE_ID, mMessageId);
            values.put(SUBJECT, mSubject);
            values.put(STATUS, mStatus);
            values.put(DATE_COMPLETED, mDateCompleted);
            values.put(COMPLETED_TIME, mCompletedTime);
            values.put(START_DATE, mStartDate);
            values.put(DUE_DATE, mDueDate);
            values.put(UTC_START_DATE, mUtcStartDate);
            values.put(UTC_END_DATE, mUtcEndDate);
            // Written as a boolean and read back by restore through the integer comparison above.
            values.put(REMINDER_SET, mReminderSet);
            values.put(REMINDER_TIME, mReminderTime);
            values.put(ORDINAL_DATE, mOrdinalDate);
            values.put(SUB_ORDINAL_DATE, mSubOrdinalDate);
            return values;
        }
    }
}
