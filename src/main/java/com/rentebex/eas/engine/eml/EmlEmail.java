/*
 * Collects what a MIME parse yields for one message: decoded headers, an html and/or text body,
 * attachment records and an int of flag bits. EmlParser calls the setters and appendFlags as it
 * meets each header and leaf part, then calls replaceInlineImage, which subclasses override.
 * saveAttachment asks the subclass for a record through createOrGetAttachment, streams the part
 * into that record's provider location, then updates the record with uri, size and content id.
 * Inline images saved with a content id are kept in a map from that id to their location.
 */
package com.rentebex.eas.engine.eml;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;
import com.rentebex.eas.Utils;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.www.mime.MimeHeaders;

/**
 * mime parser 화 eml 파일에서 내부는 순수하게 자원만을 톻 제공하고 그 사용은
 * client 가 사용하도록 한다
 * */
public abstract class EmlEmail {
	/**
	 * Lazy group stops at the first closing quote, so each src="cid:..." reference is counted
	 * once; the count feeds isTruncated.
	 */
	private static final Pattern INLINE_IMAGE_TAG_PATTERN = Pattern.compile("src=\"cid:(.*?)\"");
	private String mSubject;
	private Address mFrom;
	private Address[] mTo;
	private Address[] mCc;
	private Address[] mBcc;
	private String mText;
	private String mHtml;
 	private int 	mImportance;
	private Date 	mDate;
	private boolean mHasAttachment = false;
	/**
	 * Bits ORed in by EmlParser: 1 attachment or message/rfc822 part, 2 html, 4 text, 8 image, 16
	 * multipart top layer.
	 */
	private int		mFlags = 0;
	private int			mInlineImageCount = 0;
 	private Context mContext;
	private long mAccountId;
	/**
	 * Keys are content ids without angle brackets, values the provider location the image was
	 * written to.
	 */
	private HashMap<String, String> mInlineImage;
 	private String			mMessageId;
	
	public EmlEmail(Context context, long accountId) {
		mContext = context; 
		mText = null;
		mHtml = null;
		// The date defaults to the moment the object is built.
		mDate = Calendar.getInstance().getTime();
		
		mAccountId = accountId;
		// 0 = high, 1 = normal, 2 = low
		mImportance = 1;
		mInlineImage = new HashMap<String, String>();
		mMessageId = null;
	}
 	
	/**
	 * The cid count is reset only when the decoded html is non-empty, so an empty body leaves any
	 * earlier count in place.
	 */
	public void setHtmlBody(InputStream is, String charset) {
		mHtml = Utils.getInputStreamToStringByCharset(is, charset);
		if(!TextUtils.isEmpty(mHtml)) {
			Matcher m = INLINE_IMAGE_TAG_PATTERN.matcher(mHtml);
			mInlineImageCount = 0;
			while (m.find()) {
				mInlineImageCount++;
			}
		}
	}
	
	/**
	 * After this mText holds the html form of the text, and getTextBody hands that back unchanged.
	 */
	public void setTextBody(InputStream is, String charset) {
		mText = Utils.getInputStreamToStringByCharset(is, charset);
		if(!TextUtils.isEmpty(mText)) {
			mText = Utils.textToHtml(mText);
		}
	}
	
	/**
	 * Only null is checked, so an empty html body still counts; EmlParser uses this to decide
	 * whether image parts get saved.
	 */
	public boolean hasHtml() {
		return mHtml != null;
	}
	
	/**
	 * File name order: the disposition filename, then fname, then content-description only when
	 * there is no content-location; a nameless message/rfc822 part becomes "unknown.eml". The
	 * result is RFC 2047 decoded before the record is made.
	 */
	public void saveAttachment(MimeHeaders mh, InputStream is, String fname, boolean isInline) {
		String contentTransferEncodeing = mh.getValue("content-transfer-encoding");
		String contentId = mh.getValue("content-id");
		String locationId = mh.getValue("content-location");
		String contentDescription = mh.getValue("content-description");
		String contentDisp = mh.getValue("content-disposition");
		String contentType = mh.getValue("content-type");
		String targetFileName = null;
		if(!TextUtils.isEmpty(contentDisp)) {
			try {
				// A malformed disposition is ignored and the fallbacks below apply.
				targetFileName = MimeUtility.getHeaderParameter(contentDisp, "filename");
			} catch (Exception e) {

			}
		}
		if(TextUtils.isEmpty(targetFileName)) {
			if(!TextUtils.isEmpty(fname)) {
				targetFileName = fname;
			} else {
				if(TextUtils.isEmpty(locationId)) {
					targetFileName = contentDescription;
				}
			}
		}
		if(contentType != null && TextUtils.isEmpty(targetFileName)
				&& contentType.equalsIgnoreCase("message/rfc822")) {
			targetFileName = "unknown.eml";
		}
		if(!TextUtils.isEmpty(targetFileName))
			targetFileName = Utils.RFC2047.decodeText(targetFileName);
		// A null record from the subclass skips the part entirely.
		EmailContent.Attachment attr = createOrGetAttachment(mContext, mAccountId, targetFileName, isInline, contentId);
		if( attr != null ) {
			final String attachmentLocation = Utils.getContentUris(mContext, mAccountId, attr.mId);
			long size = Utils.saveProvider(mContext, is, attachmentLocation, contentTransferEncodeing);
			// A negative size means the write failed: the record gets no uri and hasAttachment
			// stays as it was.
			if(size >= 0) {
				attr.mContentUri = attachmentLocation;
				ContentValues cv = new ContentValues();
				cv.put("contentUri", attachmentLocation);
				if(isInline) {
					if(!TextUtils.isEmpty(contentId)) {
						// "<img1@host>" becomes "img1@host", the form written after cid: in html.
						contentId = contentId.replace("<", "");
						contentId = contentId.replace(">", "");
						cv.put("contentId", contentId);
						mInlineImage.put(contentId, attachmentLocation);
					}
				}
				cv.put("size", size);
				cv.put("flags", 0);
				attr.update(mContext, cv);
				mHasAttachment = true;
			}
		}
	}
 
	
	/**
	 * Same path as saveAttachment with isInline set, so a content id is stored and mapped.
	 */
	public void decodeImageAndSave(MimeHeaders mh, InputStream is, String fname) {
 		saveAttachment(mh, is, fname, true);
	 
	}
	
	static class ParseContentDisposition {
		
	}
 	
	/**
	 * The third argument receives the resolved file name, which may be null or empty.
	 */
	public abstract EmailContent.Attachment createOrGetAttachment(Context context, long accountId, String locaionId, boolean isInline, String contentId);

	public void setSubject(MimeHeaders mh) {
		mSubject = mh.getValue("subject");
		if(mSubject != null)
			mSubject = Utils.RFC2047.decodeText(mSubject);
	}
	
	public void setCc(MimeHeaders mh) {
		String cc = mh.getValue("cc");
		mCc = Utils.makeAddressHashMap(cc);
		
	}
	
	public void setTo(MimeHeaders mh) {
		String to = mh.getValue("to");
		mTo = Utils.makeAddressHashMap(to);
		
	}
	
	/**
	 * Only the first parsed address is kept; an empty or missing header gives the placeholder
	 * address.
	 */
	public void setFrom(MimeHeaders mh) {
		String from = mh.getValue("from");
		Address[] address = Utils.makeAddressHashMap(from);
		if(address != null && address.length > 0)
			mFrom = address[0];
		else 
			mFrom = new Address("Unknown", "Unknown");
	}
	
	public void setBcc(MimeHeaders mh) {
		String bcc = mh.getValue("bcc");
		mBcc = Utils.makeAddressHashMap(bcc);
		
	}
	
	public void setMessageId(MimeHeaders mh) {
		mMessageId = mh.getValue("message-id");
	}

	/**
	 * Matching ignores case; any value other than high or low maps to normal (1).
	 */
	public void setImportance(MimeHeaders mh) {
		final String importance = mh.getValue("importance");
		if(importance.equalsIgnoreCase("high")) {
			mImportance = 0;
		} else if(importance.equalsIgnoreCase("low")) {
			mImportance = 2;
		} else {
			mImportance = 1;
		}
		
	}
	
	/**
	 * Prefers the html-converted text body, then html turned into plain text, else an empty
	 * string.
	 */
	public String getTextBody(Context context) {
		if(!TextUtils.isEmpty(mText)) {
			return mText;
		}
		if(!TextUtils.isEmpty(mHtml)) {
			return HtmlConverter.htmlToText(context, mHtml);
		}
		return "";
	}
	
	/**
	 * The reverse preference of getTextBody: html first, then text.
	 */
	public String getBody() {
		if(!TextUtils.isEmpty(mHtml))
			return mHtml;
		if(!TextUtils.isEmpty(mText))
			return mText;
		return "";
	}
	
	public boolean hasAttachment() {
		return mHasAttachment;
	}
	
	/**
	 * eml 후 모든 파싱이 후 inline image 가 있는 경우 처리를 위한 
     * client 에서 override 한다	 * */
	public void replaceInlineImage() {
		
	}
 
	/**
	 * Example: flags 0x10|0x01 with no cid images gives false; flags 0x10 with two cid images
	 * gives true; without 0x10 the argument comes back untouched.
	 */
	public boolean isTruncated(boolean bCmdNeedTruncatedMime) {
		// only multipart messages (flag 0x10) can override the caller's value
		if((mFlags & 0x10) != 0) {
 			if(mInlineImageCount > 0) {
 				bCmdNeedTruncatedMime = true;
 			} else {
				if((mFlags & 1) > 0)
					bCmdNeedTruncatedMime = false;
 			}
 		}
 		return bCmdNeedTruncatedMime;
	}

	/**
	 * Bits are only ever added, never cleared.
	 */
	public void appendFlags(int flags) {
		mFlags |= flags;
	}

	public boolean hasText() {
		return mText != null;
	}
}
