/*
 * Builds an RFC 822 message from a stored email and hands it to a NativeSMIME object as two
 * temporary cache files: one with the top-level header lines and one with the MIME body tree.
 * writeToSMIME makes a fresh instance, and intWriteTo loads the message, writes the headers,
 * builds the plain and HTML bodies, scans the attachment rows to decide which multipart levels are
 * needed, and then calls writeMultipartMixed. writeMultipartMixed nests writeMultipartAlternative,
 * which nests writeMultipartRelated. All of them write through the shared mWriter/mStream pair,
 * rewind the shared attachment cursor, and read the multipart flags set during the scan. The
 * writer must be flushed before raw base64 bytes go straight to mStream, so that header text comes
 * before the bytes.
 */
package com.rentebex.eas.engine.smime;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.rentebex.eas.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Rfc822SMIMEOutput {

    /**
     * The multiline ^ matches at every line start, including offset 0, so replaceAll(">") prefixes
     * each line: "a\nb" becomes ">a\n>b".
     */
    private static final Pattern PATTERN_START_OF_LINE =
        Pattern.compile("(?m)^");
    // Matches CRLF line endings
    private static final Pattern PATTERN_ENDLINE_CRLF =
        Pattern.compile("\r\n");
    /**
     * Shared static formatter; SimpleDateFormat is not thread-safe, so every use is synchronized
     * on it. Locale.US keeps day and month names in English.
     */
    private static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * The greedy group with DOTALL captures everything from the first opening body tag to the last
     * closing body tag, across newlines and in any letter case.
     */
    private static final Pattern BODY_PATTERN = Pattern.compile(
            "(?:<\\s*body[^>]*>)(.*)(?:<\\s*/\\s*body\\s*>)",
            Pattern.CASE_INSENSITIVE + Pattern.DOTALL);

    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    private android.content.Context mContext = null;
    /**
     * Header lines go through mWriter, while base64 content is written directly to the mStream it
     * wraps, so mWriter is flushed before each raw write.
     */
    private java.io.OutputStream mStream = null;
    private java.io.Writer mWriter = null;
    private EmailContent.Message mMessage = null;
    /**
     * Per-message prefix; each multipart level appends its own suffix through
     * buildMultipartBoundary.
     */
    private String mBaseMultipartBoundary = null;
    /**
     * The three multipart flags are set in intWriteTo from the attachment scan and the body
     * contents, then read by the nested writers.
     */
    private boolean mMultipartRelated = false;
    private boolean mMultipartMixed = false;
    private boolean mMultipartAlternative = false;
    /**
     * The last attachment row carrying FLAG_ICS_ALTERNATIVE_PART, written as an alternative body
     * rather than as an attachment.
     */
    private Attachment mICS = null;
    /**
     * Read once in intWriteTo and again by the mixed and related writers, each rewinding it with
     * moveToPosition(-1).
     */
    private Cursor mAttachmentsCursor = null;
    // Prepared by buildBodyText
    private String mText = null;
    private String mHtml = null;

    /**
     * Instances are only made by writeToSMIME, one per message, because the fields hold
     * per-message state.
     */
    private Rfc822SMIMEOutput() {
    }

    /**
     * Returns the inner text of the body element, or the whole input when no body tags match:
     * "<html><BODY class=x>Hi</body></html>" gives "Hi".
     */
    static String getHtmlBody(String htmlRaw) {
        Matcher bodyMatcher = BODY_PATTERN.matcher(htmlRaw);
        if (bodyMatcher.find()) {
            return bodyMatcher.group(1);
        }
        return htmlRaw;
    }

    /**
     * Escapes the text, turns LF or CRLF into <br>, and rewrites any &apos; produced by the
     * encoder as &#39;.
     */
    private static String htmlEncodeForAlternate(String raw) {
        String update = TextUtils.htmlEncode(raw);
        update = update.replaceAll("\\r?\\n", "<br>");
        // Replace '&apos;' with its numeric entity
        update = update.replaceAll("&apos;", "&#39;");
        return update;
    }

    /**
     * Starts from the HTML content, or else from the escaped plain text with <br> line breaks.
     * Intro text and the quoted reply are added only when an HTML reply exists, and the reply body
     * is left out in the smart-reply case.
     */
    static String getHtmlAlternate(Body mBody, boolean smartReplyArea) {
        StringBuffer result = new StringBuffer();
        if (mBody.mHtmlContent != null) {
            result.append(mBody.mHtmlContent);
        } else {
            result.append(TextUtils.htmlEncode(mBody.mTextContent)
                    .replaceAll("\\r?\\n", "<br>"));
        }
        if (mBody.mHtmlReply != null) {
            if (mBody.mIntroText != null) {
                result.append(htmlEncodeForAlternate(mBody.mIntroText));
            }
            if (!smartReplyArea) {
                result.append(getHtmlBody(mBody.mHtmlReply));
            }
        }
        return result.toString();
    }

    /**
     * Returns {plain, html}; both stay null when mBody is null. The HTML half comes from
     * getHtmlAlternate with the same smartReplyArea flag.
     */
    private static String[] buildBodyText(Body mBody, int flags, boolean smartReplyArea) {
        String[] bodyText = {null, null};
        // Build the plain text body and its HTML alternate.
        if (mBody != null) {
            String baseText = mBody.mTextContent == null ? "" : mBody.mTextContent;
            boolean mIsReply = (flags & Message.FLAG_TYPE_REPLY) != 0;
            boolean mIsForward = (flags & Message.FLAG_TYPE_FORWARD) != 0;

            // Handle the intro text.
            // Check and see if this is a reply or forward and add in the intro.
            if (mIsReply || mIsForward) {
                baseText += (mBody.mIntroText == null ? "" : mBody.mIntroText);
            }
            // In the smart-reply case the quoted text is left out of the plain body, and a forward
            // only gets a trailing newline after its intro.
            if (smartReplyArea) {
                if (mIsForward) {
                    baseText += "\n";
                }
            } else {
                // Handle the reply text.
                String replyText = null;
                // Prefer the plain reply text, fall back to the HTML reply.
                if (mBody.mTextReply != null) {
                    replyText = mBody.mTextReply;
                }
                if (replyText == null && mBody.mHtmlReply != null) {
                    // Html.fromHtml converts the HTML reply to plain text when no plain reply was
                    // stored.
                    replyText = Html.fromHtml(mBody.mHtmlReply).toString();
                }
                if (replyText != null) {
                    // Normalizes CRLF to LF so the quoted or forwarded text carries a single kind
                    // of line ending.
                    replyText = PATTERN_ENDLINE_CRLF.matcher(replyText).replaceAll("\n");
                }
                if (mIsReply) {
                    if (replyText != null) {
                        // Prefix every line, blank ones included, with a '>'
                        Matcher matcher = PATTERN_START_OF_LINE.matcher(replyText);
                        // Example: "hi\n\nbye" becomes ">hi\n>\n>bye".
                        baseText += matcher.replaceAll(">");
                    }
                } else if (mIsForward) {
                    if (replyText != null) {
                        baseText += replyText;
                    }
                }
            }
            bodyText[0] = baseText;
            bodyText[1] = getHtmlAlternate(mBody, smartReplyArea);
        }
        return bodyText;
    }

    /**
     * Returns the result of makeSMIMEFileBySystemLib, or 36880 when the message row cannot be
     * loaded.
     */
    public static int writeToSMIME(Context context, Account account, long messageId, NativeSMIME smime,
            File out, boolean useSmartReply, boolean isBccSelf,
            boolean isSignAlg, boolean isEncryptAlg, int encryptCertCount)
            throws IOException, MessagingException {
        Rfc822SMIMEOutput action = new Rfc822SMIMEOutput();
        return action.intWriteTo(context, account, messageId, smime, out, useSmartReply,
                isBccSelf, isSignAlg, isEncryptAlg, encryptCertCount);
    }

    /**
     * Output a simplified (and minimal) RFC822 format.
     */
    private int intWriteTo(Context context, Account account, long messageId, NativeSMIME smime, File out, boolean useSmartReply, boolean isBccSelf,
            boolean isSignAlg, boolean isEncryptAlg, int encryptCertCount)
            throws IOException, MessagingException {
        // The context is kept in a field because writeOneAttachment opens content URIs through it.
        mContext = context;
        mMessage = Message.restoreMessageWithId(context, messageId);
        // Returns before any temporary file is created.
        if(mMessage == null)
        	return 36880;
        
        // The header file holds only header lines, with no blank line after them; the writer is
        // closed at the end of the try block.
        File headFile = File.createTempFile("rfc822HeadText", null, context.getCacheDir());
        FileOutputStream headTextOut = new FileOutputStream(headFile);
        mStream = new BufferedOutputStream(headTextOut, 1024);
        mWriter = new OutputStreamWriter(mStream);

        try {
        final String subject = mMessage.mSubject;

        final String date;
        // The lock serializes use of the shared static formatter.
        synchronized(DATE_FORMAT) {
            date = DATE_FORMAT.format(new Date(mMessage.mTimeStamp));
        }
        writeHeader("Date", date);
        // The subject may hold non-ASCII text, so it goes through the encoding writer; the address
        // headers below are folded but not encoded.
        writeEncodedHeader("Subject", subject);
        writeHeader("Message-ID", mMessage.mMessageId);
        writeAddressHeader("From", mMessage.mFrom);
        writeAddressHeader("To", mMessage.mTo);
        writeAddressHeader("Cc", mMessage.mCc);
        // Bcc addresses are written only when the caller asks for it.
        if(isBccSelf)
        	writeAddressHeader("Bcc", mMessage.mBcc);
        writeAddressHeader("Reply-To", mMessage.mReplyTo);
        writeHeader("MIME-Version", "1.0");
        
      //Add Priority for SMIME
        String priority = mMessage.mPriority;
        // "high" maps to X-Priority 1, "low" to 5; any other value, null included, adds no
        // priority headers.
        if("high".equals(priority)) {
        	writeHeader("X-Priority", "1");
        	writeHeader("X-MSMail-Priority", "High");
        	writeHeader("Importance", "high");
        }
        else if("low".equals(priority)) {
        	writeHeader("X-Priority", "5");
        	writeHeader("X-MSMail-Priority", "Low");
        	writeHeader("Importance", "low");
        }
        mWriter.flush();
        // Closing the writer also closes headTextOut; the finally block closes it again when an
        // exception skips this line.
        mWriter.close();
        } finally {
            headTextOut.close();
        }
        
        // The body file begins with the headers of the outermost MIME part, or with the single
        // part's headers when no multipart is needed.
        File msgFile = File.createTempFile("rfc822BodyText", null, context.getCacheDir());
        FileOutputStream msgOut = new FileOutputStream(msgFile);
        mStream = new BufferedOutputStream(msgOut, 1024);
        mWriter = new OutputStreamWriter(mStream);
        
        Body mBody = Body.restoreBodyWithMessageId(context, mMessage.mId);
        String bodyText[] = buildBodyText(mBody, mMessage.mFlags, useSmartReply);
        mText = bodyText[0];
        mHtml = bodyText[1];
        // Treat empty bodies as missing
        if(mText != null && mText.isEmpty()) mText = null;
        if(mHtml != null && mHtml.isEmpty()) mHtml = null;
        // Bit 0x20000 of the message flags suppresses pulling in source or unfiltered attachment
        // rows below.
        boolean skipAttachment = (mMessage.mFlags & 0x20000) != 0;
        
        // Make sure there is at least a blank text part
        if (mText == null && mHtml == null) {
            // Ensures at least one text part is written when both bodies are empty.
            mText = "\r\n";
        }
        // nanoTime makes the base differ between messages; nested levels add suffixes such as
        // "_mix".
        mBaseMultipartBoundary = "--_com.android.email_" + System.nanoTime();
        boolean isReply = (mMessage.mFlags & EmailContent.Message.FLAG_TYPE_REPLY) != 0;
        boolean isForward = (mMessage.mFlags & EmailContent.Message.FLAG_TYPE_FORWARD) != 0;
        // Replies also pick up the inline attachments of the source message
        if(isReply) {
        	// The reply query takes all rows of this message, and rows of the source body key only
        	// when they have a content ID and a content URI.
        	long sourceBodyKey = Body.restoreBodySourceKey(context, messageId);
        	// With a source body key, the query takes this message's rows plus the source's rows
        	// that have both a content ID and a content URI. Both sets exclude rows with bit 256
        	// set.
        	if (!skipAttachment && sourceBodyKey > 0) {
        		mAttachmentsCursor =  context.getContentResolver().query(EmailContent.Attachment.CONTENT_URI,
        				EmailContent.Attachment.CONTENT_PROJECTION,
        				"(flags&256)=0 and (messageKey=? or (contentId IS NOT NULL AND contentUri IS NOT NULL AND messageKey=?)) ",
        				new String[] {
        					String.valueOf(messageId),
        					String.valueOf(sourceBodyKey),
        				},
        				null);
        	} else {
        		final Uri attachmentUri;
        		attachmentUri = ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, messageId);
        		mAttachmentsCursor = context.getContentResolver().query(attachmentUri, Attachment.CONTENT_PROJECTION,
        				"(flags&256)=0", null, null);
        	}
        }
        else {
        	final Uri attachmentUri;
        	attachmentUri = ContentUris.withAppendedId(Attachment.MESSAGE_ID_URI, messageId);
        	// Forwards with attachments kept load all attachments of the message
        	String selection = isForward && !skipAttachment ?
        			null :
        				"(flags&256)=0";
        	            mAttachmentsCursor = context.getContentResolver().query(attachmentUri, Attachment.CONTENT_PROJECTION,
        	            		selection, null, null);
        	
        }
        try {
			if (mAttachmentsCursor != null) {
				while (mAttachmentsCursor.moveToNext()) {
					// check if the attachment's Content-ID is referenced by the HTML body.
					if (isInline(mAttachmentsCursor.getString(4))) {
						mMultipartRelated = true;
					} else {
						mMultipartMixed = true;
					}
					int flags = mAttachmentsCursor.getInt(10);
					// An ICS alternative row forces multipart/alternative, and the last such row
					// becomes mICS.
					if ((flags & Attachment.FLAG_ICS_ALTERNATIVE_PART) != 0) {
						mMultipartAlternative = true;
						mICS = Attachment.getContent(mAttachmentsCursor,
								Attachment.class);
					}
				}
			}
			
			// Only write the multipart/related headers if there is an HTML body
			if(mHtml == null) {
				mMultipartRelated = false;
			}

			// A plain and an HTML body together always need multipart/alternative.
			if(mHtml != null && mText != null) {
				mMultipartAlternative = true;
			}
			writeMultipartMixed();
		}finally {
			// Flushing the OutputStreamWriter also flushes the buffered stream, so every byte
			// reaches msgOut before it is closed.
			try {
				mWriter.flush();
			} finally {
				if (mAttachmentsCursor != null) {
					mAttachmentsCursor.close();
				}
				msgOut.close();
			}
		}
        // 1: signed, 2: encrypted, 3: signed and encrypted
        int signType = 1;
        // Sign and encrypt give 3, sign only 1, encrypt only 2; with neither, the initial 1 stays.
        if(isSignAlg && isEncryptAlg)
        	signType = 3;
        else if(isSignAlg)
        	signType = 1;
        else if(isEncryptAlg)
        	signType = 2;
        // The body file and the header file are passed separately, together with the caller's
        // output file and certificate count.
        return smime.makeSMIMEFileBySystemLib(context, signType, msgFile, headFile, out,
        		encryptCertCount);
    }

    /**
     * True only when both the ID and HTML exist and the ID occurs at an index above 0: "img1" in
     * "<img src=\"cid:img1\">" is found at 14, so it is inline.
     */
    private boolean isInline(String contentID) {
        return contentID != null && mHtml != null && mHtml.indexOf(contentID) > 0;
    }

    /**
     * Without mixed, the alternative level becomes the top-level part. With mixed, it is the first
     * part, followed by each non-inline, saved, non-ICS attachment.
     */
    private void writeMultipartMixed() throws IOException, MessagingException {
        String multipartType = "mixed";
        String mixedBoundary = null;
        if (mMultipartMixed) {
            mixedBoundary = buildMultipartBoundary(mBaseMultipartBoundary, multipartType);
            writeMultipartHeader(multipartType, mixedBoundary);
            writeBoundary(mixedBoundary, false);
        }

        writeMultipartAlternative();

        // Write regular attachments
        if (mMultipartMixed) {
            // Rewinds the cursor, which the scan in intWriteTo left past its last row.
            mAttachmentsCursor.moveToPosition(-1);
            while (mAttachmentsCursor.moveToNext()) {
                if (isInline(mAttachmentsCursor.getString(4))) {
                    continue;
                }
            	Attachment attachment = Attachment.getContent(mAttachmentsCursor, Attachment.class);
                if (attachment.mContentUri == null) {
                    // This attachment has not yet been saved;
                    continue;
                }
                if ((attachment.mFlags & Attachment.FLAG_ICS_ALTERNATIVE_PART) != 0) {
                    // This attachment is written as the alternative body in
                    // writeMultipartAlternative().
                    continue;
                }
                // Clearing the ID makes writeOneAttachment use disposition "attachment" and omit
                // the Content-ID header.
                attachment.mContentId = null;
                writeBoundary(mixedBoundary, false);
                writeOneAttachment(attachment);
            }
            if (mMultipartMixed) {
                writeBoundary(mixedBoundary, true);
            }
        }
    }

	/**
	 * Writes the text body, then the HTML body (possibly wrapped in related), then the ICS part.
	 * The alternative boundaries appear only when mMultipartAlternative is set.
	 */
	private void writeMultipartAlternative() throws IOException, MessagingException {
        String multipartType = "alternative";
        String alternativeBoundary = null;
        if (mMultipartAlternative) {
            alternativeBoundary = buildMultipartBoundary(mBaseMultipartBoundary, multipartType);
            writeMultipartHeader(multipartType, alternativeBoundary);
        }

        // Write out the text and html bodies.
        // Each can be written out either as a singular body or in a multipart/related,
        // if there are both html and inline attachments
        if (mText != null) {
            // Without the alternative level, the text part's headers follow directly as a single
            // part.
            if (mMultipartAlternative) writeBoundary(alternativeBoundary, false);
            writeHeader("Content-Type", "text/plain; charset=utf-8");
            writeHeader("Content-Transfer-Encoding", "base64");
            mWriter.write("\r\n");
            // Pushes the header characters into mStream before the raw base64 bytes are written
            // after them.
            mWriter.flush();
            // Base64.CRLF ends each encoded line with CRLF, matching the header line endings.
            mStream.write(Base64.encode(mText.getBytes("UTF-8"), Base64.CRLF));
        }

        if (mHtml != null) {
            if (mMultipartAlternative) writeBoundary(alternativeBoundary, false);
            writeMultipartRelated();
        }

        if (mICS != null) {
            if (mMultipartAlternative) writeBoundary(alternativeBoundary, false);
            writeOneAttachment(mICS);
        }

        if (mMultipartAlternative) {
            writeBoundary(alternativeBoundary, true);
        }
    }

    /**
     * Writes the HTML body and then the inline attachments referenced from it, each under the
     * related boundary when mMultipartRelated is set.
     */
    private void writeMultipartRelated() throws IOException, MessagingException {
        String multipartType = "related";
        String relatedBoundary = null;
        if (mMultipartRelated) {
            relatedBoundary = buildMultipartBoundary(mBaseMultipartBoundary, multipartType);
            writeMultipartHeader(multipartType, relatedBoundary);
        }

        if (mHtml != null) {
            if (mMultipartRelated) writeBoundary(relatedBoundary, false);
            writeHeader("Content-Type", "text/html; charset=utf-8");
            writeHeader("Content-Transfer-Encoding", "base64");
            mWriter.write("\r\n");
            mWriter.flush();
            mStream.write(Base64.encode(mHtml.getBytes("UTF-8"), Base64.CRLF));
        }

        // Write inline attachments
        if (mMultipartRelated) {
            mAttachmentsCursor.moveToPosition(-1);
        	// Counter used to name unnamed inline parts in order.
        	int attached = 1;
            while (mAttachmentsCursor.moveToNext()) {
                if (!isInline(mAttachmentsCursor.getString(4))) {
                    continue;
                }
            	Attachment attachment = Attachment.getContent(mAttachmentsCursor, Attachment.class);
                if (attachment.mContentUri == null) {
                    // This attachment has not yet been saved;
                    continue;
                }
                if ((attachment.mFlags & Attachment.FLAG_ICS_ALTERNATIVE_PART) != 0) {
                    // This attachment is written as the alternative body instead
                    continue;
                }
                writeBoundary(relatedBoundary, false);
            	// Unnamed parts become "inline_1", "inline_2" and so on; named parts do not
            	// advance the counter.
            	attached = checkFilename(attachment, attached);
                writeOneAttachment(attachment);
            }
            writeBoundary(relatedBoundary, true);
        }
    }
    
	/**
	 * Gives a null file name the next "inline_N" name and returns the counter for the next call.
	 */
	private int checkFilename(Attachment attachment, int attach) {
		if(attachment.mFileName == null) {
        	attachment.mFileName = "inline_" + attach;
        	attach++;
        }
        return attach;
	}
	
    /**
     * Writes the part headers, a blank line, and then the content as CRLF-wrapped base64.
     */
    private void writeOneAttachment(Attachment attachment)
        throws IOException, MessagingException {

        // Untitled attachments get a name (this is not strictly necessary, but looks nicer)
        // This will show up in either case, whether sent inline or as an attachment
        String filename = "unknown";
        // The name is written as an RFC 2047 "B" encoded word in UTF-8, so non-ASCII file names
        // survive in the headers.
        if (!TextUtils.isEmpty(attachment.mFileName)) {
            filename = Utils.EncodeText.encodeWord(attachment.mFileName, "UTF-8", "B");
        }

        // Write mime headers suitable for this attachment
        writeHeader("Content-Type", attachment.mMimeType + ";\n name=\"" + filename + "\"");
        writeHeader("Content-Transfer-Encoding", "base64");
        // ICS alternative parts get no Content-Disposition, so they act as a body rather than an
        // attachment.
        if ((attachment.mFlags & Attachment.FLAG_ICS_ALTERNATIVE_PART) == 0) {
            // A remaining content ID makes the part inline; size comes from the stored mSize and
            // not from the bytes copied.
            String disposition =
                    ((attachment.mContentId == null) ? "attachment" : "inline") + ";" +
                    "\r\n\tfilename=\"" + filename + "\";" +
                    "\r\n\tsize=" + Long.toString(attachment.mSize);
            writeHeader("Content-Disposition", disposition);
        }
        if (attachment.mContentId != null) {
            writeHeader("Content-ID", addAngleBrackets(attachment.mContentId));
        }
        // This blank line ends the part headers.
        mWriter.append("\r\n");

        // Read from the in-memory content if present, otherwise from the content URI.
        java.io.InputStream in = null;
        try {
            // In-memory bytes take priority over the content URI.
            if(attachment.mContentBytes != null)
            	in = new java.io.ByteArrayInputStream(attachment.mContentBytes);
            else {
            	final Uri attachmentUri = Uri.parse(attachment.mContentUri);
            	in = mContext.getContentResolver().openInputStream(attachmentUri);
            }
            // flush, then copy with base64 encoding
            mWriter.flush();
            // NO_CLOSE lets bo.close() write the final base64 block without closing mStream, which
            // later parts still need.
            Base64OutputStream bo = new Base64OutputStream(mStream, Base64.CRLF | Base64.NO_CLOSE);
            org.apache.commons.io.IOUtils.copy(in, bo);
            bo.close();
            // NO_CLOSE keeps mStream open; terminate the base64 block with a CRLF
            mStream.write( 0x0D );
            mStream.write( 0x0A );
        } catch (FileNotFoundException fnfe) {
            // A missing attachment file is skipped
        } catch (IOException ioe) {
            // Other read failures are rethrown as MessagingException, which abandons the whole
            // body file.
            throw new MessagingException("Invalid attachment.", ioe);
        } finally {
            // in may still be null when opening failed; closeQuietly handles that and hides close
            // errors.
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
    }

    /**
     * Null or empty values write nothing, so optional headers can be passed directly.
     */
    private void writeHeader(String name, String value) throws IOException {
        if ((value != null) && (value.length() > 0)) {
            mWriter.append(name);
            mWriter.append(": ");
            mWriter.append(value);
            mWriter.append("\r\n");
        }
    }

    private void writeEncodedHeader(String name, String value) throws IOException {
        if ((value != null) && (value.length() > 0)) {
            mWriter.append(name);
            mWriter.append(": ");
            // The offset name.length() + 2 accounts for the "Name: " prefix already on the line
            // when folding.
            mWriter.append(MimeUtility.foldAndEncode2(value, name.length() + 2));
            mWriter.append("\r\n");
        }
    }

    private void writeAddressHeader(String name, String pack) throws IOException {
        if ((pack != null) && (pack.length() > 0)) {
            // Converts the stored packed address list into header text before folding.
            String value = Address.packedToHeader(pack);
            mWriter.append(name);
            mWriter.append(": ");
            mWriter.append(MimeUtility.fold(value, name.length() + 2));
            mWriter.append("\r\n");
        }
    }

    /**
     * Writes "--b" followed by CRLF for a part delimiter, or "--b--" followed by CRLF to close the
     * multipart.
     */
    private void writeBoundary(String boundary, boolean isClosing) throws IOException {
        mWriter.append("--");
        mWriter.append(boundary);
        if (isClosing) {
            mWriter.append("--");
        }
        mWriter.append("\r\n");
    }

    /**
     * Appends the first three letters of the type: "mixed", "alternative" and "related" give
     * "_mix", "_alt" and "_rel", so nested boundaries stay distinct.
     */
    private static String buildMultipartBoundary(String base, String extension) {
        return base + "_" + extension.substring(0, 3);
    }

    /**
     * Wraps the ID only when it neither starts with '<' nor ends with '>'; "a1" becomes "<a1>".
     */
    private static String addAngleBrackets(String id) {
        if ((id != null) && !id.startsWith("<") && !id.endsWith(">")) {
            return "<" + id + ">";
        }
        return id;
    }

    /**
     * Puts the boundary on a folded continuation line, then writes the blank line that ends this
     * part's headers.
     */
    private void writeMultipartHeader(String multipartType, String boundary)
            throws IOException {
        writeHeader("Content-Type", "multipart/" + multipartType + ";\r\n" +
                "        boundary=" + boundary);
        mWriter.write("\r\n");
    }
}
