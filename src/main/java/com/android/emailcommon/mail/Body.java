package com.android.emailcommon.mail;

import java.io.InputStream;

/** The content of a part: decoded bytes for a leaf, or a multipart. */
public interface Body {
    InputStream getInputStream() throws MessagingException;
}
