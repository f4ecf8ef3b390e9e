/*
 * Request to fetch one attachment: the message id comes from the attachment's message key, while
 * equality and hashing use the attachment's own id.
 */
package com.rentebex.eas.engine;

import com.android.emailcommon.provider.EmailContent;

public class PartRequest extends Request {

    public final EmailContent.Attachment mAttachment;
    public final String mLocation;
    public final String mDestination;
    public final String mContentUriString;
    
    public PartRequest(EmailContent.Attachment _att, String _destination, String _contentUriString) {
        super(_att.mMessageKey);
        mAttachment = _att;
        // Captured once; a later reassignment of the attachment's mLocation does not change this
        // field.
        mLocation = mAttachment.mLocation;
        mDestination = _destination;
        mContentUriString = _contentUriString;
        
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PartRequest && ((PartRequest)o).mAttachment.mId == mAttachment.mId;
    }

    @Override
    public int hashCode() {
        return (int)mAttachment.mId;
    }
}
