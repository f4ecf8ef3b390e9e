/*
 * Builds and stores a fresh attachment record for a given message each time one is asked for, with
 * the MIME type guessed from the file name's extension.
 */
package com.rentebex.eas.engine.eml;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.emailcommon.provider.EmailContent;

public class SMimeEmail extends EmlEmail {
	private EmailContent.Message mMessage;

	public SMimeEmail(Context context, long accountId, EmailContent.Message msg) {
		super(context, accountId);
		mMessage = msg;
	}
 
	
	/**
	 * Example: "Report.PDF" looks up "pdf"; "x.abc" with no known type gives "application/abc";
	 * ".bashrc" or "name." give octet-stream.
	 */
	private static String getMimeTypeFromFileName(String fileName) {
        String type = null;
        String extension = null;
        if(TextUtils.isEmpty(fileName))
        	type = "application/octet-stream";
        else {
        	int lastDot = fileName.lastIndexOf('.');
            if (lastDot > 0 && lastDot < fileName.length() - 1) {
                extension = fileName.substring(lastDot + 1).toLowerCase();
            }
            if (extension == null) {
            	type = "application/octet-stream";
            } else {
            	type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            	if(type == null)
            		type = "application/" + extension;
            }
        }
        return type;
    }

	@Override
	public EmailContent.Attachment createOrGetAttachment(Context context, long accountId,
			String locaionId, boolean isInline, String contentId) {
 		final EmailContent.Attachment att = new EmailContent.Attachment();
		att.mEncoding = "base64";
		att.mSize = 0; 
		att.mFileName = locaionId;
		att.mLocation = "";
		att.mMimeType = getMimeTypeFromFileName(locaionId);
		// The content id is kept only for inline parts whose guessed type begins with "image".
		if(isInline && !TextUtils.isEmpty(contentId)) {
			if(att.mMimeType != null && att.mMimeType.startsWith("image"))
				att.mContentId = contentId;
		}
		att.mMessageKey = mMessage.mId;
		att.mAccountKey = accountId;
		// saveAttachment later writes 0 to the flags of records it saves successfully.
		att.mFlags = 512;
		att.save(context);
		
		return att;
	}

}
