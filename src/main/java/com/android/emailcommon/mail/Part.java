/*
 * Contract for a MIME entity made of headers and a body: header values are read as an array per
 * name, replaced or appended, and content type, MIME type, disposition and content id are read
 * from it.
 */
package com.android.emailcommon.mail;

/** A MIME entity: headers plus a body. */
public interface Part {
    String[] getHeader(String name) throws MessagingException;

    void setHeader(String name, String value) throws MessagingException;

    void addHeader(String name, String value) throws MessagingException;

    Body getBody() throws MessagingException;

    void setBody(Body body) throws MessagingException;

    String getContentType() throws MessagingException;

    String getMimeType() throws MessagingException;

    String getDisposition() throws MessagingException;

    String getContentId() throws MessagingException;
}
