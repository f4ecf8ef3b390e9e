/*
 * Extends the parent email Message with two extra columns, and builds the SQL selection strings
 * and arguments used to list, count and search messages. The static selection constants and
 * buildMessageListSelection swap the parent's flagLoaded filter for a non-null
 * motorola_conversationKey test, so only messages tied to a conversation match. Local search runs
 * in two matched steps, and both use SearchParser and treat DEFAULT or null filters as ALL.
 * buildLocalSearchListSelection emits one parenthesised group of LIKE placeholders per search
 * token, and buildMessageSearchSelectionArgs emits the escaped, wildcard-wrapped values in the
 * same order. Other helpers decode bits of motorola_flags, map priority text to numbers and back,
 * and move failed sends to a mailbox of type 10000.
 */
package com.motorola.emailcommon.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.motorola.emailcommon.service.SearchParams;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Message extends com.android.emailcommon.provider.EmailContent.Message implements MotorolaEmailContent.MotorolaMessageColumns {

    /**
     * The extra columns come after the parent projection, so the parent's indexes stay valid. If
     * the parent projection has N entries, priority sits at N, flags at N+1, and the array is N+2
     * long.
     */
    private static final int MOTOROLA_FIRST_COLUMN = com.android.emailcommon.provider.EmailContent.Message.CONTENT_PROJECTION.length;
    public static final int CONTENT_PRIORITY_COLUMN = MOTOROLA_FIRST_COLUMN + 0;
    public static final int CONTENT_MOTOROLA_FLAGS_COLUMN = MOTOROLA_FIRST_COLUMN + 1;

    private static final int CONTENT_PROJECTION_LENGTH = MOTOROLA_FIRST_COLUMN + 2;
    public static final String[] CONTENT_PROJECTION = new String[CONTENT_PROJECTION_LENGTH];
    static {
        // Positions 0..N-1 are copied before the two extra names are set. restore relies on the
        // flags name being at CONTENT_MOTOROLA_FLAGS_COLUMN.
        System.arraycopy(com.android.emailcommon.provider.EmailContent.Message.CONTENT_PROJECTION, 0,
                CONTENT_PROJECTION, 0, MOTOROLA_FIRST_COLUMN);
        CONTENT_PROJECTION[CONTENT_PRIORITY_COLUMN] = "motorola_priority";
        CONTENT_PROJECTION[CONTENT_MOTOROLA_FLAGS_COLUMN] = "motorola_flags";
    }

    /**
     * Each constant is written in the parent's form and then has its flagLoaded clause replaced,
     * so the stored text ends with motorola_conversationKey IS NOT NULL instead.
     */
    public static final String ALL_FAVORITE_SELECTION =
    "flagFavorite=1 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6) AND flagLoaded IN (2,1,4,5,6)"
    .replace("flagLoaded IN (2,1,4,5,6)", "motorola_conversationKey IS NOT NULL");

    public static final String ALL_INBOX_SELECTION =
    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)"
    .replace("flagLoaded IN (2,1,4,5,6)", "motorola_conversationKey IS NOT NULL");

    public static final String ALL_DRAFT_SELECTION =
    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 3) AND flagLoaded IN (2,1,4,5,6)"
    .replace("flagLoaded IN (2,1,4,5,6)", "motorola_conversationKey IS NOT NULL");

    public static final String ALL_OUTBOX_SELECTION =
    "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 4)"
    .replace("flagLoaded IN (2,1,4,5,6)", "motorola_conversationKey IS NOT NULL");

    /**
     * Built from ALL_INBOX_SELECTION, which is already set because it is declared earlier. Moving
     * these declarations above the ones they reuse would pass null into replace. The result is
     * flagRead=0 AND followed by the inbox clause with the conversation test.
     */
    public static final String ALL_UNREAD_SELECTION =
    "flagRead=0 AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)"
    .replace("mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)",
            MotMessage.ALL_INBOX_SELECTION);

    /**
     * Keeps the accountKey=? prefix and replaces the rest with ALL_UNREAD_SELECTION, so callers
     * bind exactly one argument: the account id as text.
     */
    public static final String PER_ACCOUNT_UNREAD_SELECTION =
    "accountKey=? AND flagRead=0 AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)"
    .replace("flagRead=0 AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)",
            MotMessage.ALL_UNREAD_SELECTION);

    public static final String PER_ACCOUNT_INBOX_SELECTION =
    "accountKey=? AND mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)"
    .replace("mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 0) AND flagLoaded IN (2,1,4,5,6)",
            MotMessage.ALL_INBOX_SELECTION);


    public static final String PER_ACCOUNT_FAVORITE_SELECTION =
    "accountKey=? AND flagFavorite=1 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6) AND flagLoaded IN (2,1,4,5,6)"
    .replace("flagFavorite=1 AND mailboxKey NOT IN (SELECT _id FROM Mailbox WHERE type = 6) AND flagLoaded IN (2,1,4,5,6)",
            MotMessage.ALL_FAVORITE_SELECTION);

    /**
     * These characters are prefixed with '!' before being bound into LIKE patterns, and '!' must
     * stay first (see replaceLikeSpecialChars).
     */
    private static final String[] SQL_LIKE_SPECIAL_CHARS = new String[] {
        "!", "%", "_"
    };

    /**
     * Bit field stored in the motorola_flags column. It is read by restore, written by
     * toContentValues, and its bits are the ones the static S/MIME, compression and send-error
     * helpers test.
     */
    public int mMotorolaFlags;

    /**
     * Enumeration of filter choices for searching MessageList
     */
    public enum SearchFilterSettings {
        /**
         * DEFAULT and null are both treated as ALL by the two search builders, which must agree so
         * that placeholder and argument counts match.
         */
        ALL, FROM, TO, SUBJECT, DEFAULT
    }

    /**
     * Parse the Search string and put the tokens into an array. Items inside quotations are treated
     * as one token.
     */
    private static class SearchParser {

        /**
         * Reused across calls to tokenize and cleared at the start of each one.
         */
        private ArrayList<String> mSearchMatches = null;
        /**
         * The first alternative captures text between double quotes as group 1. The second
         * captures, as group 2, a run of non-space characters that starts at the beginning or
         * after a space and ends at a space or the end. Consecutive spaces give empty group-2
         * matches, which tokenize drops.
         */
        private static final Pattern searchPattern = Pattern.compile(
                "\"([^\"]*)\"|(?<= |^)([^ ]*)(?: |$)", Pattern.CASE_INSENSITIVE);
        private Matcher matcher = null;

        public SearchParser() {

            mSearchMatches = new ArrayList<String>();
            matcher = null;
        }

        /**
         * Example: the input foo "bar baz" yields [foo, bar baz]. A quoted empty pair yields
         * nothing, because empty strings are dropped.
         */
        public String[] tokenize(CharSequence source){
            matcher = searchPattern.matcher(source);

            mSearchMatches.clear();

            // Group 1 is null for an unquoted match, so group 2 is taken instead.
            while (matcher.find()) {
                final String withQuotes = matcher.group(1);
                if (null != withQuotes)
                    mSearchMatches.add(withQuotes);
                else
                    mSearchMatches.add(matcher.group(2));
            }

            // Length is tested before trimming, so a token made only of tab characters is kept as
            // an empty string.
            List<String> nonEmptyStrings = new ArrayList<String>();
            for (String string : mSearchMatches) {
                if (string.length() != 0) {
                    nonEmptyStrings.add(string.trim());
                }
            }

            return nonEmptyStrings.toArray(new String[nonEmptyStrings.size()]);
        }
    }

    /**
     * Convenience method to return a Message instance without loading the entire message
     *
     * @param context
     * @param id
     * @return message instance (without body, attachments, etc.)
     */
    public static com.motorola.emailcommon.provider.Message restoreMessageWithId(Context context, long id) {
        // Uses this class's extended projection so that restore on the returned instance can read
        // the flags column.
        return EmailContent.restoreContentWithId(context, com.motorola.emailcommon.provider.Message.class, MotMessage.CONTENT_URI,
                MotMessage.CONTENT_PROJECTION, id);
    }

    @Override
    public void restore(Cursor c) {
        // The parent reads its own columns first, and the flags index lies past them.
        // motorola_priority is in the projection but is not read here.
        super.restore(c);
        mMotorolaFlags = c.getInt(CONTENT_MOTOROLA_FLAGS_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        // Stored under the same column name used in CONTENT_PROJECTION. Priority is not added
        // here.
        values.put("motorola_flags", mMotorolaFlags);
        return values;
    }

    /**
     * Non-static inner subclass, used in this file only to qualify static members inherited from
     * Message and its parent, such as CONTENT_URI and the selection constants.
     */
    public class MotMessage extends com.motorola.emailcommon.provider.Message {
    }

    public boolean isTruncated() {
        // OR with 0xa fills the bits of value 2 and 8, so the result is 14 only when the bit of
        // value 4 is set, the bit of value 1 is clear and no higher bit is set. That means
        // mFlagLoaded is 4, 6, 12 or 14. Example: 4 | 0xa = 14 gives true, while 5 | 0xa = 15
        // gives false.
        return (mFlagLoaded | 0xa) == 14;
    }

    public static String buildMessageListSelection(
            Context context, long accountId, long mailboxId) {
        // Checked before delegating, so the parent builder never sees id -6. This case selects
        // mailbox types 4 and 10000 together.
        if (mailboxId == -6L) {
            // Combined outbox: system and user outboxes
            return "mailboxKey IN (SELECT _id FROM Mailbox WHERE type = 4 OR type = 10000)"
                    .replace("flagLoaded IN (2,1,4,5,6)", "motorola_conversationKey IS NOT NULL");
        }
        // Any other id goes to the parent builder, and its flagLoaded clause is then swapped for
        // the conversation test. If the parent text lacks that exact clause, it comes back
        // unchanged.
        String selection = EmailContent.Message.buildMessageListSelection(context, accountId, mailboxId)
                .replace("flagLoaded IN (2,1,4,5,6)", "motorola_conversationKey IS NOT NULL");
        return selection;
    }

    public static int getFavoriteMessageCount(Context context) {
        // Counts favorites across all accounts with no arguments. The overload below binds the
        // account id as the single ? argument.
        return count(context, EmailContent.Message.CONTENT_URI,
                ALL_FAVORITE_SELECTION, null);
    }

    public static int getFavoriteMessageCount(Context context, long accountId) {
        return count(context, EmailContent.Message.CONTENT_URI,
                PER_ACCOUNT_FAVORITE_SELECTION, new String[] {
                    Long.toString(accountId)
                });
    }

    /**
     * The returned text has one placeholder per searched column per token.
     * buildMessageSearchSelectionArgs must be called with the same SearchParams to supply the
     * values in order.
     */
    public static String buildLocalSearchListSelection(long mailboxId,
            SearchParams searchParams) {
        StringBuilder selection = new StringBuilder();

        SearchFilterSettings mSettings = searchParams.mQueryFilter;
        // DEFAULT and null are folded into ALL here and in buildMessageSearchSelectionArgs.
        // Changing one without the other breaks the placeholder count.
        if (mSettings == SearchFilterSettings.DEFAULT || mSettings == null)
            mSettings = SearchFilterSettings.ALL;
        // mailboxId is inlined as a number rather than bound, so only the search terms use ?
        // placeholders.
        selection.append("(mailboxKey==" + mailboxId + ")");

        // Only show messages that belong to a conversation
        selection.append(" AND ").append("motorola_conversationKey IS NOT NULL");

        SearchParser sp = new SearchParser();
        // Search terms are separated by spaces; each term must match at least
        // one of the searched columns.
        String[] searchFilter = sp.tokenize(searchParams.mFilter);
        // With no tokens, the selection holds only the mailbox and conversation tests, and the
        // argument builder returns null to match.
        int tokenCounts = searchFilter.length;
        if (tokenCounts > 0)
            selection.append(" AND (");

        // Example with ALL and the tokens foo and bar: each token adds (fromList LIKE ? ESCAPE '!'
        // OR toList LIKE ? ESCAPE '!' OR ccList LIKE ? ESCAPE '!' OR subject LIKE ? ESCAPE '!').
        // The two groups are joined by AND, giving eight placeholders.
        for (int i = 0; i < tokenCounts; i++) {
            selection.append("(");
            if (mSettings == SearchFilterSettings.ALL || mSettings == SearchFilterSettings.FROM)
                selection.append("fromList LIKE ? ESCAPE '!'");

            // OR separators are written only for ALL, since every other setting emits a single
            // column group per token.
            if (mSettings == SearchFilterSettings.ALL)
                selection.append(" OR ");

            // TO searches both toList and ccList, which is why it needs two arguments per token.
            if (mSettings == SearchFilterSettings.ALL || mSettings == SearchFilterSettings.TO) {
                selection.append("toList LIKE ? ESCAPE '!'");
                selection.append(" OR ").append("ccList LIKE ? ESCAPE '!'");
            }

            if (mSettings == SearchFilterSettings.ALL)
                selection.append(" OR ");

            if (mSettings == SearchFilterSettings.ALL || mSettings == SearchFilterSettings.SUBJECT)
                selection.append("subject LIKE ? ESCAPE '!'");

            selection.append(")");
            // If multiple parameters are being used then only show messages
            // with the parameters.
            if ((i + 1) < tokenCounts)
                selection.append(" AND ");
        }
        if (tokenCounts > 0)
            selection.append(")");
        return selection.toString();
    }

    /**
     * Compute the search arguments for {@link #buildLocalSearchListSelection(long, SearchParams)}
     * @param searchParams The search parameters.
     * @return The search arguments.
     */
    public static String[] buildMessageSearchSelectionArgs(SearchParams searchParams) {
        SearchParser sp = new SearchParser();
        String[] searchFilter = sp.tokenize(searchParams.mFilter);
        String[] selectionargs = null;
        SearchFilterSettings mSettings = searchParams.mQueryFilter;
        if (mSettings == SearchFilterSettings.DEFAULT || mSettings == null)
            mSettings = SearchFilterSettings.ALL;
        int tokenCounts = searchFilter.length;
        if (tokenCounts > 0) {
            // Starts at one for FROM and SUBJECT, and must equal the number of placeholders each
            // token group gets in buildLocalSearchListSelection.
            int numMatches = 1;
            if (mSettings == SearchFilterSettings.ALL)
                numMatches = 4;
            else if (mSettings == SearchFilterSettings.TO)
                numMatches = 2;
            // FROM and SUBJECT use one argument per token, TO uses two
            // (toList and ccList), ALL uses four.
            selectionargs = replaceEscapedSelectionArgs(numMatches, searchFilter);
        }
        return selectionargs;
    }

    /**
     * Each escaped argument is wrapped in % wildcards and repeated handleMultipleVals times in a
     * row, so one token's copies fill one group's placeholders. Example with tokens a and b and
     * two repeats: [%a%, %a%, %b%, %b%]. Returns null when selectionArgs is null or empty or
     * handleMultipleVals is not positive.
     */
    private static String[] replaceEscapedSelectionArgs(int handleMultipleVals, String[] selectionArgs) {
        int qty = 0;
        String[] localArgs = null;
        if(selectionArgs != null) {
            qty = selectionArgs.length;
        }
        if(qty > 0 && handleMultipleVals > 0) {
            ArrayList<String> newSelectionTemp =
                new ArrayList<String>(qty*handleMultipleVals);
            for(int i=0;i<qty;i++) {
                String arg = selectionArgs[i];
                String replacedArg = replaceLikeSpecialChars(arg);
                for(int k=0;k<handleMultipleVals;k++) {
                    newSelectionTemp.add("%" + replacedArg + "%");
                }
            }
            localArgs = new String[newSelectionTemp.size()];
            newSelectionTemp.toArray(localArgs);
        }
        return localArgs;
    }

    /**
     * '!' is escaped first so that the marks added for % and _ are not doubled afterwards.
     * Example: 50%_off! becomes 50!%!_off!!, which the ESCAPE '!' clause reads as the literal
     * text.
     */
    private static String replaceLikeSpecialChars(String selectionArg) {
        for (String specialChar : SQL_LIKE_SPECIAL_CHARS) {
            selectionArg = selectionArg.replace(specialChar, "!" + specialChar);
        }
        return selectionArg;
    }

    @Override
    public String toString() {
        return "[ " + super.toString() + ", " + mMotorolaFlags + " ]";
    }

    /**
     * Loads the Body stored under the given message id, then returns the message whose id is that
     * body's mSourceKey. Returns null when no body exists or when loading it throws a
     * RuntimeException, which is logged under the tag Email. Exceptions from the second lookup are
     * not caught.
     */
    public static com.motorola.emailcommon.provider.Message restoreOriginalMessage(Context context, long id) {
        com.motorola.emailcommon.provider.Message m = null;
        Body body;
        try {
            body = Body.restoreBodyWithMessageId(context, id);
            if (body == null) return m;
        } catch (RuntimeException e) {
            Log.d("Email", "Exception while loading message body: " + e);
            return m;
        }
        long originalMsgId = body.mSourceKey;
        m = restoreMessageWithId(context, originalMsgId);
        return m;
    }

    /**
     * Single-column projection, so getConversationKey reads the key at index 0.
     */
    private static final String[] CONVERSATON_KEY_IN_MESSAGES_TABLE_PROJECTION =
        new String[] {
            "motorola_conversationKey"
    };

    /**
     * Call this to get the conversation key for the current message
     *
     * @param context
     * @param messageId
     * @return the conversation key, or -1 if there is none
     */
    public static long getConversationKey(Context context, long messageId) {
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(EmailContent.Message.CONTENT_URI,
                CONVERSATON_KEY_IN_MESSAGES_TABLE_PROJECTION,
                "_id =?",
                new String[] {
                    Long.toString(messageId)
                }, null);
        // Returns -1 for a null cursor, no matching row or a NULL key. The finally block closes
        // the cursor even on the early return.
        if (c != null) {
            try {
                if (c.moveToFirst() && !c.isNull(0)) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return -1L;
    }

    public static final String[] ID_AND_ACCOUNT_KEY_PROJECTION = new String[] {
            "_id", "accountKey"
    };

    /**
     * Inlines the id, so no ? argument is needed. Example: 42 gives motorola_conversationKey = 42.
     */
    public static String buildMessagesInConversationListSelection(long conversationid) {
        StringBuilder selectionQuery = new StringBuilder();
        selectionQuery.append("motorola_conversationKey");
        selectionQuery.append(" = ");
        selectionQuery.append(conversationid);
        return selectionQuery.toString();
    }

    /**
    * @param motFlags The Motorola flags.
    * @return The S/MIME encrypt status.
    */
    public static int getSmimeEncryptedStatus(long motFlags) {
        // Tests the bits from 0x400 up to 0x4000 in order and returns the value of the first one
        // set, so the lowest set bit wins. Example: flags 0x1C00 has 0x400, 0x800 and 0x1000 set
        // and returns 1024. With no bit in this range set, the result is 0.
        if ((motFlags & 0x400L) != 0)
            return 1024;
        else if ((motFlags & 0x800L) != 0)
            return 2048;
        else if ((motFlags & 0x1000L) != 0)
            return 4096;
        else if ((motFlags & 0x2000L) != 0)
            return 8192;
        else if ((motFlags & 0x4000L) != 0)
            return 16384;
        else
            return 0;
    }

    /**
    * @param motFlags The Motorola flags.
    * @return The S/MIME signed status.
    */
    public static int getSmimeSignedStatus(long motFlags) {
        // If signedStatus is void, message has not been signed
        if ((motFlags & 0x10L) != 0)
            return 16;
        else if ((motFlags & 0x20L) != 0)
            return 32;
        else if ((motFlags & 0x40L) != 0)
            return 64;
        else if ((motFlags & 0x80L) != 0)
            return 128;
        else if ((motFlags & 0x100L) != 0)
            return 256;
        else if ((motFlags & 0x200L) != 0)
            return 512;
        else
            return 0;
    }

    /**
    * @param motFlags The Motorola flags.
    * @return True if the email has been compressed, otherwise False.
    */
    public static boolean isCompressedMessage(long motFlags) {
        // Only the 0x100000 bit is tested, and other bits do not affect the result.
        return (motFlags & 0x100000L) != 0;
    }

    /**
    * @param motFlags The Motorola flags.
    * @return Always false.
    */
    public static boolean hasEmbeddedBodyOverSignature(long motFlags) {
        return false;
    }

  /**
   * Does nothing for a null exception or a missing message. Exception types 51 and 52 set a flag
   * bit and then move the message, and types 100 to 105 move it without a flag change. Every other
   * type returns before anything is written.
   */
  public static void handleSendError(Context context, MessagingException exception, long messageId) {
      if(exception != null) {
          ContentValues cv = new ContentValues();
          ContentResolver resolver = context.getContentResolver();
          com.motorola.emailcommon.provider.Message m = com.motorola.emailcommon.provider.Message.restoreMessageWithId(context, messageId);
          if (m != null) {
              switch(exception.getExceptionType()) {
                  case 51:
                      // Flag bits are ORed in, so bits already set stay set.
                      m.mMotorolaFlags = m.mMotorolaFlags | 0x400000;
                      cv.put("motorola_flags", m.mMotorolaFlags);
                      break;
                  case 52:
                      m.mMotorolaFlags = m.mMotorolaFlags | 0x200000;
                      cv.put("motorola_flags", m.mMotorolaFlags);
                      break;
                  case 100:
                  case 101:
                  case 102:
                  case 103:
                  case 104:
                  case 105:
                      break;
                  default:
                      // Other errors: nothing to do
                      return;
              }

              // Move to the user outbox and update flags
              long outboxId = Mailbox.findMailboxOfType(context,
                      m.mAccountKey, 10000);
              // When the account has no mailbox of type 10000, nothing is written, including any
              // flag set above.
              if (outboxId != -1L) {
                  cv.put("mailboxKey", outboxId);

                  // Update the message
                  resolver.update(m.getUri(), cv, null, null);
              }
          }
      }
  }

    public int getMotPriority() {
        // Converts the priority text held in the parent's mPriority field.
        return getMotPriority(this.mPriority);
    }

    /**
     * Matches case-insensitively: high gives 1, low gives 5, and anything else, including null or
     * normal, gives 3.
     */
    public static int getMotPriority(String mxPriority) {
        int mPriority = 3;
        if(mxPriority!=null){
            if("high".equalsIgnoreCase(mxPriority)) {
                mPriority = 1;
            } else if ("low".equalsIgnoreCase(mxPriority)) {
                mPriority = 5;
            }
        }
        return mPriority;
    }
    public void setMotPriority(int priority) {
        // Stores the text form, so a later getMotPriority returns only 1, 3 or 5.
        this.mPriority = getRentebexPriority(priority);
    }
    /**
     * Inverse of getMotPriority for 1 and 5. Every other number, including 3, maps to normal, so 2
     * round-trips to 3.
     */
    public static String getRentebexPriority(int motPriority) {
        String mPriority;
        switch(motPriority) {
            case 1:
                mPriority = "high";
                break;
            case 5:
                mPriority = "low";
                break;
            default:
                mPriority = "normal";
        }
        return mPriority;
    }
}
