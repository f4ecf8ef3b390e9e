package com.android.emailcommon.mail;

/** Message flags as kept by a mail server. */
public enum Flag {
    DELETED, SEEN, ANSWERED, FLAGGED, DRAFT
}
