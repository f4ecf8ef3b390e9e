/*
 * Builds an outgoing MIME message in which parts of an earlier message are not uploaded again but
 * referenced by IMAP URLs, each followed by a TEXT literal size. setMessageParts must run first.
 * It loads the message and its body, scans the attachment rows, and decides which multipart levels
 * (mixed, alternative, related) to emit and how many attachments go by URL. getLiteralMessageCount
 * and writeMessage then write the headers and nested parts to a caller stream through the shared
 * mStream/mWriter pair. In full-message mode one URL for the whole original follows the parts;
 * otherwise one URL per smart-forward attachment is queued, and writeAttachmentUrlsAndBoundary
 * hands out the queued URLs after the first. countOrWriteBoundary and getLiteralCountOfBoundary
 * write or measure the boundary lines whose sizes those TEXT literals announce.
 */
package com.android.email.mail.store.imap;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.android.email.mail.transport.CountingOutputStream;
import com.android.email.mail.transport.EOLConvertingOutputStream;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Message;
import com.motorola.emailcommon.utility.HuxCommonUtils;
import com.motorola.emailcommon.utility.Utility;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Holds per-message state: setMessageParts fills the flags, boundary and counters, and the write
 * methods consume them. mAttRowCount and mAttCount are only ever increased, so one instance serves
 * one message.
 */
public class SmartForwardMakeMessage {

    private static final String TAG = "SmartForwardMakeMessage";

    /**
     * In multiline mode ^ matches at the start of each line, but not after a line break that ends
     * the input, so "a\nb\n" becomes ">a\n>b\n".
     */
    private static final Pattern PATTERN_START_OF_LINE = Pattern.compile("(?m)^");
    // Matches CRLF line endings.
    private static final Pattern PATTERN_ENDLINE_CRLF = Pattern.compile("\r\n");
    /**
     * Locale.US keeps day and month names in English whatever the device locale, and Z prints the
     * zone as a numeric offset.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * Set only by setMessageParts and used for the attachment queries, while getMessage loads
     * mMessage from the id passed to each public call.
     */
    private long mMessageId;

    private Context mContext = null;

    private Account mAccount = null;

    /**
     * mStream is a 1024-byte buffer over the caller's stream and mWriter encodes characters into
     * it; mWriter must be flushed before bytes go straight to mStream, or the buffered characters
     * would land after them.
     */
    private OutputStream mStream = null;
    private Writer mWriter = null;

    private Message mMessage = null;

    /**
     * "--_com.android.email_" plus System.nanoTime(); each multipart level appends its own suffix
     * through buildMultipartBoundary.
     */
    private String mBaseMultipartBoundary = null;

    // have bodyParts?
    private boolean mMultipartRelated = false;
    /**
     * mMultipartMixed is set when a non-inline attachment exists; mMultipartAlternative is set by
     * a calendar row (flag bit 1) or by having both text and HTML bodies.
     */
    private boolean mMultipartMixed = false;
    private boolean mMultipartAlternative = false;

    /**
     * The attachment row with flag bit 1, written as the last alternative part; if several rows
     * carry that bit, the last one read wins.
     */
    private Attachment mICS = null;
    /**
     * Opened by setMessageParts and again by sendSmartFwdAttachmentAsUrl; each write loop rewinds
     * it with moveToPosition(-1) before walking it.
     */
    private Cursor mAttachmentsCursor = null;

    // On the fly generated message parts
    private String mText = null;
    private String mHtml = null;

    /**
     * Decided in WriteHeaderOfMsg; when true, the text and HTML parts get an extra
     * "Content-Disposition: inline" header.
     */
    private boolean mIsHuxHotmail = false;
    /**
     * The most recent URL built, with its leading " URL " prefix; set by
     * writeOneAttachmentSmartForward and writeUrlForOriginalMessage.
     */
    public String mUrlValue = "";

    /**
     * True sends one URL for the whole original message and leaves quoted text out of the body;
     * false quotes the text and sends each smart-forward attachment by its own URL.
     */
    public boolean mSendFullMessage = true;

    // Array of attachments urls for sending it to server once boundary is sent
    private ArrayList<String> mAttachmentUrl = new ArrayList<String>();
    /**
     * Parallel queue of boundary lines: entries are always added and removed together with
     * mAttachmentUrl, so index i of both lists belongs to the same attachment.
     */
    private ArrayList<String> mBoundaryArray = new ArrayList<String>();

    /**
     * Used as the mailbox path in every URL; writeMessage overwrites it, while imapUrlConstruct
     * only fills it when it is still empty.
     */
    private String mMailboxServerId = "";
    private String mUidvalidity = "";
    /**
     * Parsed as a long when a URL is built; when left empty, UID 0 is used.
     */
    private String mMessageUid = "";

    /**
     * mAttRowCount counts non-inline, non-calendar rows with flag 0x100; mAttCount counts how many
     * of those writeMultipartMixedToWrite has emitted so far.
     */
    private int mAttRowCount = 0;
    private int mAttCount = 0;

    /**
     * Returns the contents of the HTML body.
     */
    String getHtmlBody(String body) {
        return Utility.getHtmlBodyContents(body);
    }

    /**
     * Example: "it's\nok" becomes "it&#39;s<br>ok". The numeric form replaces &apos;, which HTML 4
     * does not define.
     */
    private String htmlEncodeForAlternate(String text) {
        return TextUtils.
            htmlEncode(text).
            replaceAll("\\r?\\n", "<br>"). // Convert newlines into <br> tags.
            replaceAll("&apos;", "&#39;"); // Convert apostrophes into &#39;
    }

    /**
     * Returns the alternate part.
     *
     * @return Alternate body string
     */
    String getHtmlAlternate(Body body, boolean isFullMessage) {
        // Without stored HTML content no HTML part is produced at all, even if an HTML reply
        // exists.
        if (body.mHtmlContent == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(body.mHtmlContent);

        // Example: content "<p>Hi</p>", intro "On x wrote:\n" and a reply whose inner body is
        // "<b>old</b>" give "<p>Hi</p>On x wrote:<br><b>old</b>" when not sending the full
        // message, and drop the reply part in full-message mode.
        if (body.mHtmlReply != null) {
            if (body.mIntroText != null) {
                sb.append(htmlEncodeForAlternate(body.mIntroText));
            }
            if (!isFullMessage) {
                String htmlBody = getHtmlBody(body.mHtmlReply);
                sb.append(htmlBody);
            }
        }
        return sb.toString();
    }

    /**
     * Returns {plain text, HTML}; both stay null when there is no body row, which getBody then
     * turns into an empty text part.
     */
    private String[] buildBodyText(Body body, int flags, boolean sendFullMessage) {

        String[] text =  {null, null};
        if (body != null) {
            // Get PlainText
            String message = body.mTextContent != null ? body.mTextContent : "";

            // Bit 1 marks a reply and bit 2 a forward; the intro line is appended for either.
            boolean includeQuotedText = (flags & 1) != 0; // reply
            boolean includeQuotedTextAttachments = (flags & 2) != 0; // forward
            if (includeQuotedText || includeQuotedTextAttachments) {
                message += (body.mIntroText == null ? "" : body.mIntroText);
            }

                // In full-message mode the original travels as a URL, so a forward only adds a
                // line break after the intro and nothing is quoted.
                if (sendFullMessage) {
                    if (includeQuotedTextAttachments) {
                        message += "\n";
                    }
                } else {
                    String quotedText = body.mTextReply;

                        // Without a stored plain reply, the HTML reply is rendered to plain text.
                        if (quotedText == null && body.mHtmlReply != null) {
                            quotedText = Html.fromHtml(body.mHtmlReply).toString();
                        }
                        // Normalize CRLF line endings to LF
                        if (quotedText != null) {
                            // Normalising to LF first means each line is prefixed once and stray
                            // CRs don't remain.
                            quotedText = PATTERN_ENDLINE_CRLF.matcher(quotedText).replaceAll("\n");
                        }

                       if (includeQuotedText) {
                            if (quotedText != null) {
                                // Prefix every quoted line with ">"
                                final Matcher matcher = PATTERN_START_OF_LINE.matcher(quotedText);
                                // Reply quoting: "x\ny" becomes ">x\n>y".
                                message += matcher.replaceAll(">");
                            }

                      } else if (includeQuotedTextAttachments) {
                         if (quotedText != null) {
                             // Forwarded text is appended unquoted.
                             message += quotedText;
                         }
                     }
                }
            text[0] = message;
            text[1] = getHtmlAlternate(body, sendFullMessage);
        }
        return text;
    }

    public void getLiteralMessageCount(long messageId, OutputStream out)
            throws IOException, MessagingException {

        Log.d(TAG, "getLiteralMessageCount():" + "messageId: " + messageId);

        // Writes the headers and body parts as writeMessage does, but with isForCount set no URL
        // line is written or queued, so out receives only the leading text.
        getMessage(messageId);

        initialPartOfMsg(out);

        sendSmartFwdAttachmentAsUrl(true /* is used for count */);
    }

    public void writeMessage(long messageId, OutputStream out, String messageUid,
            String mailboxServerId, String uidvalidity) throws IOException, MessagingException {
        Log.d(TAG, "writeMessage():" + "messageId: " + messageId + " messageUid"
                + messageUid + " mailboxServerId: " + mailboxServerId + " uidvalidity: "
                + uidvalidity);

        getMessage(messageId);

        // Stored before any writing, because the URLs built while writing the parts read these
        // fields.
        mMessageUid = messageUid;
        mMailboxServerId = mailboxServerId;
        mUidvalidity = uidvalidity;
        initialPartOfMsg(out);

        sendSmartFwdAttachmentAsUrl(false/* is not needed for count*/);
    }

    private void initialPartOfMsg(OutputStream out) throws IOException {
        // New wrappers each call, so count and write passes start with empty buffers.
        mStream = new BufferedOutputStream(out, 1024);
        mWriter = new OutputStreamWriter(mStream);

        // Headers first; the parts follow from sendSmartFwdAttachmentAsUrl.
        WriteHeaderOfMsg();
    }

    /**
     * The cursor is queried again because setMessageParts closed it. A MessagingException is
     * rethrown as an IOException, and the finally block still flushes whatever was written and
     * closes the cursor.
     */
    private void sendSmartFwdAttachmentAsUrl(boolean isForCount) throws IOException {
    Log.d(TAG, "sendSmartFwdAttachmentAsUrl(): " + "isForCount: " + isForCount);
          // initialize mText and mHtml
        initialiseMsgBody();

        try {
            // Requeried because setMessageParts closed its cursor.
            Uri uri = ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, mMessageId);

            mAttachmentsCursor = mContext.getContentResolver().query(uri,
                    Attachment.CONTENT_PROJECTION, null, null, null);
            writeMultipartMixed(isForCount);
        } catch (MessagingException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            // Flushing in finally pushes buffered headers and parts to the caller's stream even
            // when writing failed.
            mWriter.flush();

            if (mAttachmentsCursor != null) {
                mAttachmentsCursor.close();
            }
        }
    }

    private void WriteHeaderOfMsg() throws IOException {
        // Must be decided before any part is written, since writeAdditionalHeaders reads it.
        mIsHuxHotmail = HuxCommonUtils.getIsHuxHotmail(mContext, mMessage);

        String date = DATE_FORMAT.format(new Date(mMessage.mTimeStamp));
        writeHeader("Date", date);
            // Folded and encoded so non-ASCII subjects survive the header.
            writeEncodedHeader("Subject", mMessage.mSubject);

            writeHeader("Message-ID", mMessage.mMessageId);

        // Address headers
        writeAddressHeader("From", mMessage.mFrom);
        // Each address header is skipped when its value is null or empty.
        writeAddressHeader("To", mMessage.mTo);
        writeAddressHeader("Cc", mMessage.mCc);
        writeAddressHeader("Reply-To", mMessage.mReplyTo);
        writeHeader("MIME-Version", "1.0");

            String priority = mMessage.mPriority;
        // "high" maps to X-Priority 1 and "low" to 5; any other value writes no priority headers.
        if ("high".equals(priority)) {
            writeHeader("X-Priority", "1");
            writeHeader("X-MSMail-Priority", "High");
            writeHeader("Importance", "high");
        }
        else if ("low".equals(priority)){
            writeHeader("X-Priority", "5");
            writeHeader("X-MSMail-Priority", "Low");
            writeHeader("Importance", "low");
        }
    }

    private void getBody(boolean isFullMessage) {
        Body body = Body.restoreBodyWithMessageId(mContext, mMessage.mId);

        String[] bodyText = buildBodyText(body, mMessage.mFlags, isFullMessage);
        mText = bodyText[0];
        mHtml = bodyText[1];

        // Empty strings count as absent, so no empty part gets its own MIME section.
        if (mText != null && mText.isEmpty()) {
            mText = null;
        }

        if (mHtml != null && mHtml.isEmpty()) {
            mHtml = null;
        }

        // Neither part present, send an empty text part.
        if (mText == null && mHtml == null) {
            // With neither body present, a text part holding only a line break is still sent.
            mText = "\r\n";
        }
    }

    public void setMessageParts(Context context, Account account, long messageId)
            throws MessagingException {
        Log.d(TAG, "setMessageParts(): " + "context: " + context + " account: "
                + account + " messageId: " + messageId);

        // A messageId of -1 is rejected like a null argument, with error code 2000.
        if (context == null || account == null || messageId == -1) {
            Log.e(TAG, "inside setMessageParts(): "
                    + "Context, Account or Message is not valid!!!: ");
            throw new MessagingException(2000,
                    "Context, Account or MessageId is not valid!!!");
        }

        mContext = context;
        mAccount = account;
        mMessageId = messageId;
        // nanoTime makes the boundary differ between instances; getBaseMultipartBoundary exposes
        // it for countOrWriteBoundary.
        mBaseMultipartBoundary = "--_com.android.email_" + System.nanoTime();
        getMessage(mMessageId);

        // The body must be built before the scan, because isInline looks the content ids up in
        // mHtml.
        initialiseMsgBody();

        Uri uri = ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, mMessageId);
        mAttachmentsCursor = mContext.getContentResolver().query(uri,
                Attachment.CONTENT_PROJECTION, null, null, null);

        try {
            // A row whose content id appears in the HTML needs multipart/related; any other row
            // needs multipart/mixed.
            while (mAttachmentsCursor.moveToNext()) {
                // column 4: content id
                if (isInline(mAttachmentsCursor.getString(4))) {
                    mMultipartRelated = true;
                } else {
                    mMultipartMixed = true;
                }
                // column 10: flags
                int flag = mAttachmentsCursor.getInt(10);
                // The calendar part is sent as an alternative to the body rather than as an
                // attachment.
                if ((flag & 1) != 0) {
                    mMultipartAlternative = true;
                    mICS = Attachment.getContent(mAttachmentsCursor, Attachment.class);
                }

                // Same test as noOfAttWithOrWithoutSF; writeOneAttachmentSmartForward compares
                // this count with mAttCount to find the last attachment.
                if (!isInline(mAttachmentsCursor.getString(4)) && (flag & 1) == 0
                        && isSmartFwdFlagSet(flag)) {
                   Log.i(TAG, "intWriteTo: mSmartForward = true");
                   mAttRowCount++;
                }
            }

            // Inline images need an HTML part to refer to them, so without HTML there is no
            // related level.
            if (mHtml == null) {
                mMultipartRelated = false;
            }

            // Text plus HTML are always sent as alternatives.
            if (mHtml != null && mText != null) {
                mMultipartAlternative = true;
            }

        } finally {
            if (mAttachmentsCursor != null) {
                mAttachmentsCursor.close();
            }
        }
    }

    // initialize mText and mHtml
    private void initialiseMsgBody() {
        if (mSendFullMessage) {
            getBody(true);
        } else {
            getBody(false);
        }
   }

    private void getMessage(long messageId) {
        // Replaces mMessage on every call; the rest of the class reads its fields.
        mMessage = Message.restoreMessageWithId(mContext, messageId);
        if (mMessage == null) {
        }
    }

    private boolean isSmartFwdFlagSet(int flags) {
        Log.d(TAG, "isSmartFwdFlagSet(): "
                        + "flags: " + flags);
        // Bit 0x100 marks an attachment that is referenced by URL instead of having its bytes
        // sent.
        return ((flags & 0x100) != 0);
    }

    private void writeAttachmentUrlWithEndBoundary(String boundary) throws IOException {
        // Only per-attachment mode writes URLs here; in full-message mode this just flushes.
        if (!mSendFullMessage) {
            // An empty queue means there is nothing to write yet.
            if (mAttachmentUrl.size() <= 0 || mBoundaryArray.size() <= 0) {
                return;
            }
                    // Writes the first queued URL and drops both queue heads; its boundary entry
                    // is not written because the boundary line from writeMultipartMixed already
                    // precedes it.
                    String strr = mAttachmentUrl.get(0).toString();
                    Log.d(TAG, "writeAttachmentUrlWithEndBoundary(): "
                            + "strr: " + strr +
                            " mAttRowCount: " + mAttRowCount);
                    mWriter.write(strr);
                    mWriter.write('\r');
                    mWriter.write('\n');
                    mAttachmentUrl.remove(0);
                    mBoundaryArray.remove(0);
                    Log.d(TAG, "writeAttachmentUrlWithEndBoundary(): "
                            + "ArrayLength: " + mAttachmentUrl.size());
        }
        mWriter.flush();
    }

    private void writeAdditionalHeaders() throws IOException {
        if (mIsHuxHotmail) {
            writeHeader("Content-Disposition", "inline");
        }
    }

    /**
     * Each call writes one pending entry as CRLF, the boundary line, CRLF, the URL with its TEXT
     * literal, and CRLF, then dequeues it; it does nothing once the queue is empty.
     */
    public void writeAttachmentUrlsAndBoundary(OutputStream out, String baseBoundaryValue) throws IOException, MessagingException {
        if (mAttachmentUrl.size() > 0 && mBoundaryArray.size() > 0) {
            Log.d(TAG, "inside writeAttachmentUrlsAndBoundary()" +
                    " ArrayLength: " + mAttachmentUrl.size() +
                    " mAttachmentUrl.get(0).toString(): " + mAttachmentUrl.get(0).toString() +
                    " mBoundaryArray.get(0).toString(): " + mBoundaryArray.get(0).toString());

            // The wrapper is flushed but not closed, so the caller's stream stays open.
            OutputStream stream = new BufferedOutputStream(out, 1024);
            final Writer writer = new OutputStreamWriter(stream);
            writer.write('\r');
            writer.write('\n');
            writer.write(mBoundaryArray.get(0).toString());
            writer.write('\r');
            writer.write('\n');
            writer.write(mAttachmentUrl.get(0).toString());
            writer.write('\r');
            writer.write('\n');
            writer.flush();
            // Both heads are removed together to keep the two queues aligned.
            mAttachmentUrl.remove(0);
            mBoundaryArray.remove(0);
            Log.d(TAG, "writeAttachmentUrls(): "
                    + "URL WRITTING DONE !!!!"
                    + " ArrayLength: " + mAttachmentUrl.size());
        }
    }

    private boolean isInline(String contentId) {
        // The match must be at index greater than 0, so a content id found only at the very start
        // of mHtml doesn't make the attachment inline.
        return contentId != null && mHtml != null && mHtml.indexOf(contentId) > 0;
    }

    private void writeMultipartMixed(boolean isForCount) throws IOException, MessagingException {
        String mixedBoundary = null;
        // The mixed boundary is the outermost level; the alternative part nests inside its first
        // section.
        if (mMultipartMixed) {
            mixedBoundary = buildMultipartBoundary(mBaseMultipartBoundary, "mixed");
            writeMultipartHeader("mixed", mixedBoundary);
            writeBoundary(mixedBoundary, false, "mixed");
        }

        writeMultipartAlternative();

        if (mMultipartMixed) {
            // Regular attachments with data come first, each behind its own mixed boundary.
            writeInsertedAttachments(mixedBoundary, isForCount);
            // Opens the section in which the URL lines follow.
            writeBoundary(mixedBoundary, false, "mixed");

            // Count passes skip both URL writers, so no URL is written or queued and mAttCount is
            // unchanged.
            if (mSendFullMessage) {
                if (isForCount == false) {
                    writeUrlForOriginalMessage(mixedBoundary);
                }
            } else {
                if (isForCount == false) {
                    writeMultipartMixedToWrite(mixedBoundary);
                }
            }
        }
    }

    private void writeInsertedAttachments(String mixedBoundary, boolean isForCount) throws IOException, MessagingException {
       // Rewinding is needed because the alternative and related writers walked the same cursor.
       mAttachmentsCursor.moveToPosition(-1);
        while (mAttachmentsCursor.moveToNext()) {
            if (!isInline(mAttachmentsCursor.getString(4))) {
                Attachment attachment = Attachment.getContent(mAttachmentsCursor, Attachment.class);
                // Rows flagged 0x100 are skipped here and sent later by URL.
                if ((attachment.mFlags & 0x100) == 0) {
                    writeBoundary(mixedBoundary, false, "mixed");
                    writeOneAttachment(attachment, mixedBoundary);
                }
            }
        }
       if (isForCount == false) {
            writeAttachmentUrlWithEndBoundary(mixedBoundary);
        }
    }

    private void writeMultipartMixedToWrite(String mixedBoundary) throws IOException, MessagingException {
       mAttachmentsCursor.moveToPosition(-1);
        while (mAttachmentsCursor.moveToNext()) {
            if (!isInline(mAttachmentsCursor.getString(4))) {
                Attachment attachment = Attachment.getContent(mAttachmentsCursor, Attachment.class);
                // Selects the same rows that setMessageParts counted in mAttRowCount: non-inline,
                // non-calendar, flagged 0x100.
                if (attachment.mContentUri != null || isSmartFwdFlagSet(attachment.mFlags)) {
                    if ((attachment.mFlags & 1) == 0) {
                        // Clears the content id so the part isn't treated as inline.
                        attachment.mContentId = null;
                        if ((attachment.mFlags & 0x100) != 0) {
                             writeOneAttachment(attachment, mixedBoundary);
                             // Incremented after each write, so while the k-th such attachment
                             // (counting from 0) is handled, mAttCount equals k.
                             mAttCount++;
                        }
                    }
                }
            }
        }
        // Emits the first queued URL right after the mixed boundary; the rest come from
        // writeAttachmentUrlsAndBoundary.
        writeAttachmentUrlWithEndBoundary(mixedBoundary);
    }

    private void writeMultipartAlternative() throws IOException, MessagingException {
        String altBoundary = null;
        // The alternative header is written only when the flag is set; otherwise the single body
        // part is written without a wrapper.
        if (mMultipartAlternative) {
            altBoundary = buildMultipartBoundary(mBaseMultipartBoundary, "alternative");
            writeMultipartHeader("alternative", altBoundary);
        }

        if (mText != null) {
            if (mMultipartAlternative) {
                writeBoundary(altBoundary, false, "alternative");
            }
            writeHeader("Content-Type", "text/plain; charset=utf-8");
            writeHeader("Content-Transfer-Encoding", "base64");
            writeAdditionalHeaders();
            mWriter.write("\r\n");
            // Flushes the header text before the raw Base64 bytes go to mStream.
            mWriter.flush();
            // Base64.CRLF ends encoded lines with CRLF, as MIME needs.
            mStream.write(Base64.encode(mText.getBytes("UTF-8"), Base64.CRLF));
            mWriter.write("\r\n");
        }

        if (mHtml != null) {
            if (mMultipartAlternative) {
                writeBoundary(altBoundary, false, "alternative");
            }

            // The HTML part, with any inline images, is built by the related writer.
            writeMultipartRelated();
        }

        if (mICS != null) {
            if (mMultipartAlternative) {
                writeBoundary(altBoundary, false, "alternative");
            }

            // Written through writeOneAttachment without a Content-Disposition, because the
            // calendar flag is set.
            writeOneAttachment(mICS, altBoundary);
        }

        if (mMultipartAlternative) {
            // Closing boundary, ending with "--".
            writeBoundary(altBoundary, true, "alternative");
        }
    }

    private void writeMultipartRelated() throws IOException, MessagingException {
        Log.d(TAG, "inside writeMultipartRelated(): " +

                "mAttachmentsCursor: " + mAttachmentsCursor);

        String relatedBoundary = null;
        // Related is set only when an inline row exists and HTML is present.
        if (mMultipartRelated) {
            relatedBoundary = buildMultipartBoundary(mBaseMultipartBoundary, "related");
            writeMultipartHeader("related", relatedBoundary);
        }

        if (mHtml != null) {
            if (mMultipartRelated) {
                writeBoundary(relatedBoundary, false, "related");
            }
            writeHeader("Content-Type", "text/html; charset=utf-8");
            writeHeader("Content-Transfer-Encoding", "base64");
            writeAdditionalHeaders();
            mWriter.write("\r\n");
            mWriter.flush();
            mStream.write(Base64.encode(mHtml.getBytes("UTF-8"), Base64.CRLF));
            mWriter.write("\r\n");
        }

        if (mMultipartRelated) {
            // Counter for default names, shared across this message's inline parts.
            int inlineCount = 1; // for generated names
            mAttachmentsCursor.moveToPosition(-1);
            while (mAttachmentsCursor.moveToNext()) {
                if (isInline(mAttachmentsCursor.getString(4))) {
                    Attachment attachment = Attachment.getContent(mAttachmentsCursor, Attachment.class);
                    // Inline rows need stored content to be sent; calendar rows are excluded here.
                    if (attachment.mContentUri != null &&
                           (attachment.mFlags & 1) == 0) {
                        writeBoundary(relatedBoundary, false, "related");
                        inlineCount = checkFilename(attachment, inlineCount);
                        writeOneAttachment(attachment, relatedBoundary);
                    }
                }
            }

            writeBoundary(relatedBoundary, true, "related");
        }
    }

    private int checkFilename(Attachment attachment, int nextInline) {
        // Assign names where empty; this is cosmetic and can't be done lower-level
        if (attachment.mFileName == null) {
            // Example: two unnamed inline parts become "inline_1" and "inline_2"; a named part
            // doesn't use up a number.
            attachment.mFileName = ("inline_" + nextInline++);
        }
        return nextInline;
    }

    private void writeOneAttachment(Attachment attachment, String boundary) throws IOException, MessagingException {
        Log.d(TAG, "inside writeOneAttachment(): " + "attachment: " + attachment);

        // Flagged parts write nothing to the stream here; their URL and boundary are queued for
        // later.
        if ((attachment.mFlags & 0x100) != 0) {
            Log.d(TAG, "inside writeOneAttachment SF"); //Attachment not available, initiate smart forward
            writeOneAttachmentSmartForward(attachment, boundary);
        } else {
            Log.d(TAG, "inside writeOneAttachment NSF"); //Attachment available send it as usual
            // The name parameter is folded onto a second header line.
            writeHeader("Content-Type", attachment.mMimeType +
                    ";\r\n name=\"" + attachment.mFileName + "\"");
            writeHeader("Content-Transfer-Encoding", "base64");
            // the ICS alternative part is sent without disposition
            if ((attachment.mFlags & 1) == 0) {
                // A content id makes the part inline; without one it is a plain attachment.
                String contentDisposition = attachment.mContentId == null
                        ? "attachment;"
                        : "inline;";
                contentDisposition += "\r\n\tfilename=\"" + attachment.mFileName + "\";" +
                        "\r\n\tsize=" + Long.toString(attachment.mSize);
                writeHeader("Content-Disposition", contentDisposition);
            }
            if (attachment.mContentId != null) {
                // Brackets are added only when the id has neither the opening nor the closing one.
                writeHeader("Content-ID", addAngleBrackets(attachment.mContentId));
            }
            // A blank line ends the part headers.
            mWriter.append("\r\n");
            InputStream inputStream = null;
            try {
                // In-memory bytes take precedence over the content URI.
                if (attachment.mContentBytes != null) {
                    inputStream = new ByteArrayInputStream(attachment.mContentBytes);
                } else {
                     Uri fileUri = Uri.parse(attachment.mContentUri);
                     inputStream = mContext.getContentResolver().openInputStream(fileUri);
                }
                mWriter.flush();
                // don't close these streams as it will handle the boundaries on
                // its own
                final Base64OutputStream base64Out = new Base64OutputStream(mStream,
                        Base64.CRLF | Base64.NO_CLOSE);
                IOUtils.copy(inputStream, base64Out);
                base64Out.close();
                mStream.write('\r');
                mStream.write('\n');
            } catch (FileNotFoundException fnfe) {
                // silently ignore missing attachments
            } catch (IOException ioe) {
                // Read errors are rethrown as MessagingException.
                throw new MessagingException("Invalid attachment.", ioe);
            } finally {
                // Runs on every path; closeQuietly tolerates a stream that was never opened.
                IOUtils.closeQuietly(inputStream);
            }
        }
    }

    private void writeOneAttachmentSmartForward(Attachment attachment, String boundary) throws IOException, MessagingException {
        Log.d(TAG, "inside writeOneAttachmentSmartForward(): "
                + "attachment: " + attachment
                + " attachment.mLocation:" + attachment.mLocation);

        long messageUid = 0;
        // An empty UID gives 0; a non-numeric one fails in Long.parseLong.
        if (mMessageUid.isEmpty() != true) {
            messageUid = Long.parseLong(mMessageUid);
        }

        String section = null;
        if (attachment.mLocation != null) {
            // The ".MIME" section addresses the part's own MIME headers, while the plain location
            // addresses its content.
            section = attachment.mLocation + ".MIME";
        }
        String sectionMimeURL = null;
        Log.i(TAG, "writeOneAttachmentSmartForward(): !mSendFullMessage - attachment.mLocation:" + attachment.mLocation);
        // inImapUrlConstruct returns "" when the account's receive HostAuth is missing, which the
        // check below turns into an error.
        sectionMimeURL = inImapUrlConstruct(mContext, mAccount, "APPEND", mMessage.mId,
                messageUid, mUidvalidity, section, null);
        if (sectionMimeURL.isEmpty()) {
            Log.e(TAG, "inside writeOneAttachmentSmartForward(): "
                    + "URL for MIME is empty!!!: ");
            throw new MessagingException(2000,
                    "URL for MIME is empty!!!");
        }

        String sectionURL = inImapUrlConstruct(mContext, mAccount, "APPEND", mMessage.mId,
                messageUid, mUidvalidity, attachment.mLocation, null);
        if (sectionURL.isEmpty()) {
            Log.e(TAG, "inside writeOneAttachmentSmartForward(): "
                    + "URL for location is empty!!!: ");
            throw new MessagingException(2000,
                    "URL is empty!!!");
        }

        StringBuilder sbUrl = new StringBuilder();
        // The two URLs are joined as " URL <mime> URL <content>", so the part's headers come
        // first.
        sectionMimeURL = " URL " + sectionMimeURL;
        sectionURL = " URL " + sectionURL;
        mUrlValue = sectionMimeURL;

        sbUrl.append(sectionMimeURL).append(sectionURL);

        Log.d(TAG, "writeOneAttachmentSmartForward(): sbUrl:: " + sbUrl.toString());

        String literalCount = null;
        String boundaryLine = null;
        int attRowDiff;
        // Example: with mAttRowCount 3, the three flagged attachments see diffs 3, 2 and 1, and
        // only the last one announces the closing boundary.
        attRowDiff = mAttRowCount - mAttCount;
        Log.d(TAG, "writeOneAttachmentSmartForward(): "
                + "attRowDiff: " + attRowDiff
                + " mAttRowCount: " + mAttRowCount);
        if(attRowDiff == 1) {
          // ( for Last attachment we need to send trailer boundary )
          boundaryLine = "--" + boundary;
          // For boundary length L this announces L+8 bytes (CRLF, "--", boundary, "--", CRLF); the
          // caller writes that closing line, as countOrWriteBoundary does with end and needCtrF
          // set.
          literalCount = " TEXT {" + getLiteralCountOfBoundary(boundary, true, true) + "}";
        }
        else {
           Log.d(TAG, "writeOneAttachmentSmartForward(): "
                   + "mAttCount: " + mAttCount);
           if(mAttCount >= 0) {
             boundaryLine = "--" + boundary;
             // L+6 bytes: the CRLF, boundary line and CRLF that writeAttachmentUrlsAndBoundary
             // writes before the next URL. A 38-character boundary gives TEXT {44}, or {46} for
             // the last one.
             literalCount = " TEXT {" + getLiteralCountOfBoundary(boundary, true, false) + "}";
          }
           else {
             boundaryLine = "--" + boundary;
             literalCount = " TEXT {" + getLiteralCountOfBoundary(boundary, false, false) + "}";
           }
        }

        // Only per-attachment mode queues URLs; in full-message mode only mUrlValue is kept.
        if (!mSendFullMessage) {
            //For attachment
            String finalStr = sbUrl.toString() + literalCount;
            Log.d(TAG, "writeOneAttachmentSmartForward(): " + "Section URL" + finalStr);
            mAttachmentUrl.add(finalStr);
            mBoundaryArray.add(boundaryLine);
        }
    }

    private void writeUrlForOriginalMessage(String mixedBoundary) throws IOException, MessagingException {
        Log.d(TAG, "inside writeUrlForOriginalMessage(): " + "boundary: " + mixedBoundary);
        long messageUid = 0;

        if (mMessageUid.isEmpty() != true) {
            messageUid = Long.parseLong(mMessageUid);
        }

        // A null section addresses the whole original message.
        String sectionURL = inImapUrlConstruct(mContext, mAccount, "APPEND", mMessage.mId,
                messageUid, mUidvalidity, null, null);

        if (sectionURL.isEmpty()) {
            Log.e(TAG, "inside writeUrlForOriginalMessage(): "
                    + "URL for full original msg is empty!!!");
            throw new MessagingException(2000,
                    "URL is empty!!!");
        }

        sectionURL = " URL " + sectionURL;
        mUrlValue = sectionURL;

        // The literal after the whole-message URL covers the closing mixed boundary with a leading
        // CRLF.
        String literalCount = " TEXT {" + getLiteralCountOfBoundary(mixedBoundary, true, true) + "}";
        String str = sectionURL +  literalCount;

        Log.d(TAG, "writeUrlForOriginalMessage(): " + "str + literal: " + str);

        // Written straight after the mixed opening boundary from writeMultipartMixed.
        mWriter.write(str);
        mWriter.write('\r');
        mWriter.write('\n');
    }

    public String imapUrlConstruct(Context context, Account account, String opType,
            long messageId, String serverId, long remoteMsgId, String uidValidity, String section,
            String authId) throws MessagingException {
        // Returns "" instead of throwing; the callers inside this class treat "" as an error.
        if (context == null || opType.isEmpty() || account == null) {
            Log.e(TAG, "imapUrlConstruct(): " +
                            "Either context or Command or Account is NULL");
            return "";
        }
        // Only the first non-empty server id is kept; writeMessage sets the field directly
        // instead.
        if (mMailboxServerId.isEmpty()) {
            mMailboxServerId = serverId;
        }

        return inImapUrlConstruct(context, account, opType, messageId,
                remoteMsgId, uidValidity, section, authId);
    }

    private String inImapUrlConstruct(Context context, Account account, String opType,
            long msgId, long remoteMsgId, String uidValidity, String section,
            String authId) throws MessagingException {
        Log.d(TAG, "inside inImapUrlConstruct(): "
                + "context " + context
                + " command: " + opType
                + " messageId: " + msgId
                + " remoteMessageId: " + remoteMsgId
                + " uidvalidity: " + uidValidity
                + " location: " + section
                + " token" + authId);

        HostAuth recvAuth = com.motorola.emailcommon.provider.HostAuth.restoreHostAuthWithId(context,
                account.mHostAuthKeyRecv);
        Log.i(TAG, "inImapUrlConstruct(): " +
                        "account: " + account + " accountId " + account.mId + " recvAuth"
                        + recvAuth);

        if (recvAuth == null) {
            Log.e(TAG, "inImapUrlConstruct(): " +
                            "HostAuth is NULL");
            return "";
        }
        String hostName = recvAuth.mAddress;
        int port = recvAuth.mPort;
        String login = recvAuth.mLogin;
        String mailboxServerId = mMailboxServerId;
        // A null UIDVALIDITY becomes an empty value in the URL.
        String uidValidityOrEmpty = uidValidity != null ? uidValidity : "";

        // Use only the user part of the login (before "@")
        StringTokenizer st = new StringTokenizer(login,"@");
        // StringTokenizer skips leading "@" delimiters, and an empty login stays empty.
        if (st.hasMoreTokens()) {
            login = st.nextToken();
        }

        StringBuilder sb = new StringBuilder();

        // BURL adds no leading text, APPEND adds nothing, and any other operation starts with a
        // space before the opening quote.
        if (!opType.equalsIgnoreCase("APPEND")) {
            if (opType.equalsIgnoreCase("BURL")) {
                sb.append("");
            } else {
                sb.append(" ");
            }
        }

        // if opType is APPEND then don't add prefix for url
        if (opType.equalsIgnoreCase("APPEND")) {
            sb.append("");
        } else if (opType.equalsIgnoreCase("BURL")){
            sb.append("imap://");
        } else {
                sb.append("\"imap://");
        }

        if (opType.equalsIgnoreCase("APPEND")) {
            sb.append("");
        } else if (opType.equalsIgnoreCase("BURL")) {
            sb.append(login);
        } else {
            sb.append(login);
        }

        // APPEND URLs are relative to the server: a quote, then a path starting at "/", with no
        // user, host or port.
        if (opType.equalsIgnoreCase("APPEND")) {
            sb.append("\"");
            sb.append("/");
        } else {
            sb.append("@");
            sb.append(hostName);
            sb.append(":" + port + "/");
        }

        sb.append(mailboxServerId + ";");
        // Produces ";UIDVALIDITY=<v>/;" after the mailbox.
        sb.append("UIDVALIDITY=").append(uidValidityOrEmpty + "/;");

        if (opType.equalsIgnoreCase("APPEND")) {
            sb.append("UID=").append(remoteMsgId);
        } else {
            sb.append("UID=").append(remoteMsgId);
        }

        // Example APPEND result for mailbox INBOX, validity 7, UID 42, section "2.MIME":
        // "/INBOX;UIDVALIDITY=7/;UID=42/;SECTION=2.MIME" in double quotes; without a section the
        // path ends "UID=42/".
        if (opType.equalsIgnoreCase("APPEND")) {
            if (section != null) {
                sb.append("/;");
                sb.append("SECTION=").append(section);
            } else {
                sb.append("/");
            }
        } else {
            if (section != null) {
                sb.append("/;");
                sb.append("SECTION=").append(section + ";");
            } else {
                sb.append(";");
            }
        }

        if (opType.equalsIgnoreCase("APPEND")) {
            sb.append("\"");
        } else {
            sb.append("urlauth=");
            sb.append("anonymous");
        }

        // GENURLAUTH closes the quote and adds " INTERNAL"; BURL appends ":INTERNAL:" and the
        // authId instead.
        if (opType.equalsIgnoreCase("GENURLAUTH")) {
             sb.append("\"");
             sb.append(" INTERNAL");
        } else if (opType.equalsIgnoreCase("BURL")) {
            sb.append(":");
            sb.append("INTERNAL");
            sb.append(":" + authId);
        }
        Log.d(TAG, "URL: " + sb.toString());

        return sb.toString();
    }

    private void writeHeader(String name, String value) throws IOException {
        // Null or empty values write no header at all.
        if (value != null && value.length() > 0)  {
            mWriter.append(name);
            mWriter.append(": ");
            mWriter.append(value);
            mWriter.append("\r\n");
        }
    }    private void writeEncodedHeader(String name, String value) throws IOException {
        if (value != null && value.length() > 0)  {
            mWriter.append(name);
            mWriter.append(": ");
            // The offset name.length() + 2 accounts for the "Name: " prefix already on the line
            // when folding.
            mWriter.append(MimeUtility.foldAndEncode2(value, name.length() + 2));
            mWriter.append("\r\n");
        }
    }

    private void writeAddressHeader(String name, String value) throws IOException {
        if (value != null && value.length() > 0)  {
            mWriter.append(name);
            mWriter.append(": ");
            // Turns the stored packed address list into header syntax before folding.
            mWriter.append(MimeUtility.fold(Address.packedToHeader(value), name.length() + 2));
            mWriter.append("\r\n");
        }
    }

    /**
     * The third argument is used only in the log line.
     */
    private void writeBoundary(String baseMultipartBoundary, boolean end, String writeBoundaryCall) throws IOException {
        Log.d(TAG, "inside writeBoundary(): "
                + "boundary: " + baseMultipartBoundary
                + " end: " + end
                + " fromWhereCalled: " + writeBoundaryCall);

        mWriter.append("--");
        mWriter.append(baseMultipartBoundary);

        // A closing boundary ends with "--", e.g. "--B--\r\n".
        if (end) {
            mWriter.append("--");
        }
        mWriter.append("\r\n");
    }

    private String buildMultipartBoundary(String base, String type) {
        // Keeps the first three letters of the type: "mixed" gives base + "_mix", "alternative"
        // "_alt", "related" "_rel".
        return  base + "_" + type.substring(0, 3);
    }

    /**
     * Returns the input with angle brackets, if necessary. Note: if the input
     * has angle brackets at the beginning but not the end (or vice-versa) this
     * is returned unchanged.
     */
    private String addAngleBrackets(String s) {
        Log.d(TAG, "inside addAngleBrackets(): "
                + "s: " + s);
        if (s == null) {
            return s;
        }
        // "abc" becomes "<abc>".
        if (!s.startsWith("<") && !s.endsWith(">"))
            return "<" + s + ">";
        return s;
    }

    private void writeMultipartHeader(String multipart, String boundary) throws IOException {
        // Example: "Content-Type: multipart/mixed;" with the boundary on a folded continuation
        // line, then a blank line.
        writeHeader("Content-Type", "multipart/" + multipart +
                ";\r\n        boundary=" + boundary);
        mWriter.write("\r\n");
    }

    public String countOrWriteBoundary(boolean end, String baseMultipartBoundary, boolean needCtrF,
                                       OutputStream outputStream) throws IOException {
        Log.d(TAG, "inside countOrWriteBoundary(): "
                + "end: " + end
                + " baseMultipartBoundary: " + baseMultipartBoundary
                + " needCtrF: " + needCtrF);

        // A new buffered writer over the caller's stream; it is flushed but not closed.
        BufferedOutputStream out = new BufferedOutputStream(outputStream, 1024);
        OutputStreamWriter writer = new OutputStreamWriter(out);
        String base = baseMultipartBoundary;
        String boundary = null;

        // Without a base a new one is generated, and it is returned so later calls can reuse it.
        if (base == null) {
            base = "--_com.android.email_" + System.nanoTime();
        }

        // Picks the outermost level in use, mixed before alternative before related, matching the
        // nesting that writeMultipartMixed produces.
        if (mMultipartMixed) {
            boundary = buildMultipartBoundary(base, "mixed");
        } else if (mMultipartAlternative) {
            boundary = buildMultipartBoundary(base, "alternative");
        } else if (mMultipartRelated) {
            boundary = buildMultipartBoundary(base, "related");
        }
   Log.d(TAG, "inside countOrWriteBoundary(): "
               + "end: " + end
               + " boundary: " + boundary);

        if (needCtrF) {
            writer.append("\r\n");
        }
        writer.append("--");
        writer.append(boundary);

        if (end) {
            writer.append("--");
        }
        writer.append("\r\n");
        writer.flush();

        return base;
    }

    private long getLiteralCountOfBoundary(String boundary, boolean needCtrF, boolean end) throws IOException {
        // Bytes are counted after passing the EOL-converting stream, so the count matches what is
        // sent.
        CountingOutputStream out = new CountingOutputStream();
        EOLConvertingOutputStream msgOut = new EOLConvertingOutputStream(out);

        BufferedOutputStream sBoundaryStream = new BufferedOutputStream(msgOut, 1024);
        OutputStreamWriter writer = new OutputStreamWriter(sBoundaryStream);

        if (needCtrF) {
            writer.append("\r\n");
        }
        writer.append("--");
        writer.append(boundary);

        if (end) {
            writer.append("--");
        }
        writer.append("\r\n");
        writer.flush();
    Log.d(TAG, "inside getLiteralCountOfBoundary(): out.getCount(): " + out.getCount());

        // Example with boundary "B": needCtrF and end give "\r\n--B--\r\n", which is 9 bytes;
        // without end it is 7.
        return out.getCount();
    }

    public String getBaseMultipartBoundary() {
        return mBaseMultipartBoundary;
    }
    /**
     * {smart-forward attachments, attachments} of the message: the rows sent as URLs (flag 0x100,
     * not inline, not the calendar part), one continuation each, and all attachment rows.
     */
    public int[] noOfAttWithOrWithoutSF(long messageId) {
        int sfCount = 0;
        int attCount = 0;
        // A separate cursor, closed here, so it doesn't disturb mAttachmentsCursor.
        Cursor c = mContext.getContentResolver().query(
                ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, messageId),
                Attachment.CONTENT_PROJECTION, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    attCount++;
                    int flags = c.getInt(10);
                    // isInline reads mHtml, so the body must already be built for this to match
                    // setMessageParts' count.
                    if (!isInline(c.getString(4)) && (flags & 1) == 0 && isSmartFwdFlagSet(flags)) {
                        sfCount++;
                    }
                }
            } finally {
                c.close();
            }
        }
        return new int[] {sfCount, attCount};
    }
}
