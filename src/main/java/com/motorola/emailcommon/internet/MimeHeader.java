package com.motorola.emailcommon.internet;

/**
 * Extends {@link com.android.emailcommon.internet.MimeHeader} without changes.
 */
public class MimeHeader extends com.android.emailcommon.internet.MimeHeader {
}
