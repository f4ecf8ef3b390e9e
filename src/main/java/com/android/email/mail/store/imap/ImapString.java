package com.android.email.mail.store.imap;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** An atom, quoted string or literal of an IMAP response. NIL and absent values are empty. */
public class ImapString {
    public static final ImapString EMPTY = new ImapString(new byte[0]);

    private final byte[] mData;

    public ImapString(byte[] data) {
        mData = data;
    }

    public ImapString(String s) {
        this(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    public String getString() {
        return new String(mData, StandardCharsets.ISO_8859_1);
    }

    public byte[] getBytes() {
        return mData;
    }

    public InputStream getAsStream() {
        return new ByteArrayInputStream(mData);
    }

    public boolean isEmpty() {
        return mData.length == 0;
    }

    /** Case-insensitive comparison with an atom such as "OK" or "FETCH". */
    public boolean is(String s) {
        return s != null && getString().equalsIgnoreCase(s);
    }

    public boolean startsWith(String prefix) {
        return getString().toUpperCase().startsWith(prefix.toUpperCase());
    }

    public long getNumberOrZero() {
        try {
            return Long.parseLong(getString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
