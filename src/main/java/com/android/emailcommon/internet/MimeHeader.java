package com.android.emailcommon.internet;

import java.util.ArrayList;

/** The header fields of a MIME entity, in order; names compare without case. */
public class MimeHeader {
    private final ArrayList<String[]> mFields = new ArrayList<String[]>();

    public String getFirstHeader(String name) {
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    public void addHeader(String name, String value) {
        mFields.add(new String[] { name, value });
    }

    /** Replaces every field of the name; a null value only removes them. */
    public void setHeader(String name, String value) {
        removeHeader(name);
        if (value != null) {
            addHeader(name, value);
        }
    }

    /** All values of the name, or null when there is none. */
    public String[] getHeader(String name) {
        ArrayList<String> values = new ArrayList<String>();
        for (String[] field : mFields) {
            if (field[0].equalsIgnoreCase(name)) {
                values.add(field[1]);
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[values.size()]);
    }

    public void removeHeader(String name) {
        for (int i = mFields.size() - 1; i >= 0; i--) {
            if (mFields.get(i)[0].equalsIgnoreCase(name)) {
                mFields.remove(i);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String[] field : mFields) {
            sb.append(field[0]).append(": ").append(field[1]).append("\r\n");
        }
        return sb.toString();
    }
}
