/*
 * Holds one MIME part as a header set plus a body. Every header read takes the first value of that
 * header name, unfolded. The package-level static helpers apply the same reads to any MimeHeader,
 * so other classes can get Content-Type and Content-ID the same way.
 */
package com.android.emailcommon.internet;

import com.android.emailcommon.mail.Body;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;

/** One part of a multipart body. */
public class MimeBodyPart implements Part {
    protected final MimeHeader mHeader = new MimeHeader();
    protected Body mBody;

    public MimeBodyPart() {
    }

    /**
     * A null mimeType leaves Content-Type unset, so getContentType then reports text/plain.
     */
    public MimeBodyPart(Body body, String mimeType) {
        mBody = body;
        if (mimeType != null) {
            mHeader.setHeader("Content-Type", mimeType);
        }
    }

    public String[] getHeader(String name) {
        return mHeader.getHeader(name);
    }

    public void setHeader(String name, String value) {
        mHeader.setHeader(name, value);
    }

    public void addHeader(String name, String value) {
        mHeader.addHeader(name, value);
    }

    public Body getBody() {
        return mBody;
    }

    public void setBody(Body body) {
        mBody = body;
    }

    public String getContentType() {
        return contentType(mHeader);
    }

    public String getMimeType() {
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }

    public String getDisposition() {
        return unfolded(mHeader, "Content-Disposition");
    }

    public String getContentId() {
        return contentId(mHeader);
    }

    /** The Content-Type, text/plain when there is none (RFC 2045). */
    static String contentType(MimeHeader header) {
        String type = unfolded(header, "Content-Type");
        return type == null ? "text/plain" : type;
    }

    static String contentId(MimeHeader header) {
        String id = unfolded(header, "Content-ID");
        // Trims first, then strips one leading < and one trailing >: " <abc@host> " becomes
        // abc@host.
        return id == null ? null : id.trim().replaceAll("^<|>$", "");
    }

    /**
     * Only the first header of that name is read; any later duplicates are ignored.
     */
    static String unfolded(MimeHeader header, String name) {
        return MimeUtility.unfold(header.getFirstHeader(name));
    }
}
