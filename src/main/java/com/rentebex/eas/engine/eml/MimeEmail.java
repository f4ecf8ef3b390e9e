/*
 * An EmlEmail whose attachment lookup never creates records: it returns the first entry, from the
 * array given at construction, whose file name equals the requested location id.
 */
package com.rentebex.eas.engine.eml;

import android.content.Context;
import android.text.TextUtils;

import com.android.emailcommon.provider.EmailContent;

public class MimeEmail extends EmlEmail {

    private EmailContent.Attachment[] mAttachments;

    public MimeEmail(Context context, long accountId, EmailContent.Attachment[] attachments) {
        super(context, accountId);
        mAttachments = attachments;
    }

    @Override
    public EmailContent.Attachment createOrGetAttachment(Context context, long accountId,
            String locaionId, boolean isInline, String contentId) {
        // A null array or no match yields null. Matching uses only the file name, and
        // TextUtils.equals treats two nulls as equal.
        if (mAttachments != null) {
            for (EmailContent.Attachment attachment : mAttachments) {
                if (TextUtils.equals(locaionId, attachment.mFileName)) {
                    return attachment;
                }
            }
        }
        return null;
    }
}
