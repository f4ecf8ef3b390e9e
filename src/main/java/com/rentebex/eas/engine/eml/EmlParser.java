/*
 * Parses an eml stream into an EmlEmail. parse reads the top header block and hands each header
 * name to itemParse; a content-type with a boundary only records that boundary, which
 * boundaryParse then walks with MultipartInputStream, recursing into nested multiparts. Leaf parts
 * become the html body, text body, inline image or attachment, and each kind sets a flag bit on
 * the email. createEml builds a MimeEmail with any stored attachments; createSMIME first deletes
 * the message's attachment files and rows, then builds an SMimeEmail.
 */
package com.rentebex.eas.engine.eml;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.rentebex.eas.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import org.w3c.www.mime.MimeHeaders;
import org.w3c.www.mime.MimeHeadersFactory;
import org.w3c.www.mime.MimeParser;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeType;
import org.w3c.www.mime.MimeTypeFormatException;
import org.w3c.www.mime.MultipartInputStream;

public class EmlParser {

	private EmlEmail mEmail;
	private MimeHeadersFactory mHeadFactory;
	/**
	 * Defaults to false; attachments with no content id are saved only after useAttachment(true)
	 * before parse.
	 */
	private boolean mUseAttachment;
	// set when an attachment or image part follows an html or text body
	private boolean mComeNormalAttachement;
	public boolean isHasHtmlOrText() {
		return mComeNormalAttachement;
	}

	/**
	 * When true, parts are classified and flagged but no body is read and nothing is saved.
	 */
	private boolean mOnlyHtmlCheck;

 
	static private MimeType TEXT_PLAIN = MimeType.TEXT_PLAIN;
	static private MimeType TEXT_HTML = MimeType.TEXT_HTML;
	private EmlParser(Context context, EmlEmail email, boolean onlyHtmlCheck) {
			mEmail = email;
			mHeadFactory = new MimeHeadersFactory();
			mOnlyHtmlCheck = onlyHtmlCheck;
	}
	
	/**
	 * Stored attachments are loaded only for a full parse with a real message id; -1 means none.
	 */
	public static EmlParser createEml(Context context, long accountId, long messageId, boolean onlyHtmlCheck) {
		EmailContent.Attachment[] attrs = null;
		if(!onlyHtmlCheck && messageId != -1)
			attrs = EmailContent.Attachment.restoreAttachmentsWithMessageId(context, messageId);
		EmlEmail email = new MimeEmail(context, accountId, attrs);
		return new EmlParser(context, email, onlyHtmlCheck);
	}
	
	/**
	 * The old files and rows for msg are removed first; SMimeEmail then creates fresh records
	 * keyed to msg.mId.
	 */
	public static EmlParser createSMIME(Context context, long accountId, EmailContent.Message msg) {
		removeAllAttachment(context, accountId, msg.mId);
		EmlEmail email = new SMimeEmail(context, accountId, msg);
		return new EmlParser(context, email, false);
	}
	
	private static void removeAllAttachment(Context context,
			long accountId, long messageId) {
		ContentResolver cr = context.getContentResolver();
		AttachmentUtilities.deleteAllAttachmentFiles(context, accountId, messageId);
		cr.delete(EmailContent.Attachment.CONTENT_URI, "messageKey=" + messageId, null);
		
	}
	
 
	/**
	 * Reads one header block from is and dispatches its headers in enumeration order; bFirstLayer
	 * is true only for the message's own headers. Returns the boundaries found, empty for a leaf
	 * part.
	 */
	private ArrayList<byte[]> parse(InputStream is, MimeHeadersFactory headFactory, boolean bFirstLayer) throws MimeTypeFormatException, MimeParserException, IOException {
		final ArrayList<byte[]> boundaryArray = new ArrayList<byte[]>();
		final MimeParser mp = new MimeParser(is, headFactory);
 
		MimeHeaders mh = (MimeHeaders) mp.parse();
		
		Enumeration<?> e = mh.enumerateHeaders();
		if(e != null) {
			while(e.hasMoreElements()) {
				final String key = e.nextElement().toString();
				// A content-type header makes itemParse read the part body from this same stream
				// at that point.
				itemParse(is, boundaryArray, mh, key, bFirstLayer);
			}
		}
	
		return boundaryArray;
	}
	
	private void itemParse(InputStream is, final ArrayList<byte[]> boundaryArray, MimeHeaders mh, String key, boolean bFirstLayer) throws MimeTypeFormatException, IOException {
		if(key.equalsIgnoreCase("content-type")) {
 			MimeType mimeType = null;
			try {

 				final String contentType = mh.getValue(key);
				
				mimeType = new MimeType(contentType);
			} catch (Exception e) {
				e.printStackTrace();
				// malformed content type: retry with the part before the first space
				mimeType = getSafeMimeType(mh, key);
				// If the fallback also fails the part is treated as octet-stream, which matches
				// none of the html, text or image branches.
				if(mimeType == null)
					mimeType = MimeType.APPLICATION_OCTET_STREAM;
			}
 
			// Bit 16 marks a multipart message and is set only from the top header block.
			if(bFirstLayer) {
				String subType = mimeType.getSubtype();
				if("mixed".equalsIgnoreCase(subType)
						|| "related".equalsIgnoreCase(subType)
						|| "alternative".equalsIgnoreCase(subType)) {
					mEmail.appendFlags(16);
				}
			}
			
			// A boundary means a container part; its children are read later by boundaryParse, not
			// here.
			final String boundary = mimeType.getParameterValue("boundary");
			if(boundary != null) {
				boundaryArray.add(mimeType.getParameterValue("boundary").getBytes());
			} else {
			
				final String charset = Utils.getCharset(mimeType);
				String contentTransferEncodeing = mh.getValue("content-transfer-encoding");
	
				String contentDisp = mh.getValue("content-disposition");
				
				String contentType = mh.getValue("content-type");
				String contentId = mh.getValue("content-id");
	
					boolean isAttachment  = false;
					if(contentDisp == null) {
						isAttachment = false;
					} else {
						// A plain substring test, so "attachment" anywhere in the disposition
						// value counts.
						if(contentDisp.indexOf("attachment") >= 0) {
							isAttachment = true;
						}
					}
				
				if(contentType != null
						&& contentType.equalsIgnoreCase("message/rfc822")) {
					mEmail.appendFlags(1);
				}
				// An attachment with a content id falls through to the type branches, so such an
				// image is handled as inline.
				if(isAttachment && TextUtils.isEmpty(contentId)) {
					if( mEmail.hasHtml() || mEmail.hasText())
						mComeNormalAttachement = true;
					mEmail.appendFlags(1);
					// Saved only on a full parse with useAttachment on; the part name is the
					// fallback file name.
					if(!mOnlyHtmlCheck && mUseAttachment) {
						mEmail.saveAttachment(mh, is, mimeType.getParameterValue("name"), false);					
					}
				} else if(mimeType.equiv(TEXT_HTML)) {
					mEmail.appendFlags(2);
		
					if(!mOnlyHtmlCheck) {
						// The body is decoded per its transfer encoding, and the decoded stream is
						// closed once read.
						final InputStream bodyStream = Utils.decodeBody(is, contentTransferEncodeing);
						mEmail.setHtmlBody(bodyStream, charset);
						if(bodyStream != null) {
							bodyStream.close();
						}
					}
				} else if(mimeType.equiv(TEXT_PLAIN)) {
						mEmail.appendFlags(4);
						if(!mOnlyHtmlCheck) {
							final InputStream bodyStream = Utils.decodeBody(is, contentTransferEncodeing);
							mEmail.setTextBody(bodyStream, charset);
							if(bodyStream != null) {
								bodyStream.close();
							}
						}
				} else if("image".equals(mimeType.getType())) {
					mEmail.appendFlags(8);
					if( mEmail.hasHtml() || mEmail.hasText())
						mComeNormalAttachement = true;
					// An image is saved only if an html part came before it in the stream.
					if(!mOnlyHtmlCheck && mEmail.hasHtml())
						mEmail.decodeImageAndSave(mh, is, mimeType.getParameterValue("name"));
				} 
				}
			}else if(key.equalsIgnoreCase("subject")) {
				mEmail.setSubject(mh);
			} else if(key.equalsIgnoreCase("cc")) {
				mEmail.setCc(mh);
			} else if(key.equalsIgnoreCase("to")) {
				mEmail.setTo(mh);
			} else if(key.equalsIgnoreCase("from")) {
				mEmail.setFrom(mh);
			} else if(key.equalsIgnoreCase("bcc")) {
				mEmail.setBcc(mh);
			} else if(key.equalsIgnoreCase("message-id")) {
				mEmail.setMessageId(mh);
			} else if(key.equalsIgnoreCase("importance")) {
				mEmail.setImportance(mh);
			}
	}
	
	/**
	 * Returns null for an empty value, no space, a leading space or an unparsable prefix. Example:
	 * "text/plain charset=x" is retried as "text/plain".
	 */
	public static MimeType getSafeMimeType(MimeHeaders mh, String key) {
		MimeType m = null;
		try {
			String mimeType = mh.getValue(key);
			if(mimeType == null || mimeType.length() == 0)
				return null;
			int spaceIndex = mimeType.indexOf(' ');
			if(spaceIndex <= 0)
	 			return null;
			m = new MimeType(mimeType.substring(0, spaceIndex));
		} catch (Exception e) {
		}
		return m;
	}
	
	
	@Override
	public String toString() {
		return mEmail.toString();
	}
	
	/**
	 * replaceInlineImage runs only when the top header block had a boundary; single-part messages
	 * skip it.
	 */
	public void parse(InputStream is) throws MimeTypeFormatException, MimeParserException, IOException  {
		final ArrayList<byte[]> boundaryArray = parse(is, mHeadFactory, true);
		if(boundaryArray != null && boundaryArray.size() > 0) {
			boundaryParse(boundaryArray, is, mHeadFactory);
			mEmail.replaceInlineImage();
		}
	}
	
	/**
	 * Each boundary wraps the stream; every part reporting bytes available is parsed as a non-top
	 * layer, and its own boundaries recurse on that part stream.
	 */
	private void  boundaryParse(ArrayList<byte[]> boundaryArray, InputStream is, MimeHeadersFactory headFactory) throws IOException, MimeTypeFormatException, MimeParserException {
		if(boundaryArray != null) {
			for(byte[] boundary : boundaryArray) {
 				MultipartInputStream mIS = new MultipartInputStream(is, boundary);
				while(mIS.nextInputStream()) {
					if(mIS.available() > 0) {
						final ArrayList<byte[]> retBoundaryArray = parse(mIS, headFactory, false);
						boundaryParse(retBoundaryArray, mIS, headFactory);
					}
				}
			}
		}
	}
	
	public EmlEmail getResult() {
		return mEmail;
	}
	public void useAttachment(boolean bUse) {
		mUseAttachment = bUse;
	}
	
 

}
