package com.android.emailcommon.mail;

import java.util.ArrayList;

/** What a folder fetch should load: Items and/or single parts. */
public class FetchProfile extends ArrayList<Object> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        FLAGS, ENVELOPE, STRUCTURE, BODY_SANE, BODY
    }
}
