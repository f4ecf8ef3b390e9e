package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

import java.io.InputStream;
import java.util.ArrayList;

/** A multipart body: its subtype and its parts. */
public class MimeMultipart implements Body {
    private final String mSubType;
    private final ArrayList<Part> mParts = new ArrayList<Part>();

    public MimeMultipart(String subType) {
        mSubType = subType;
    }

    public String getSubType() {
        return mSubType;
    }

    public void addBodyPart(Part part) {
        mParts.add(part);
    }

    public int getCount() {
        return mParts.size();
    }

    public Part getBodyPart(int index) {
        return mParts.get(index);
    }

    /** A multipart has no content stream of its own; read its parts instead. */
    public InputStream getInputStream() throws MessagingException {
        throw new MessagingException("multipart/" + mSubType + " has no single content");
    }
}
