/*
 * Holds the parsed elements of one IMAP list, each an ImapString or a nested ImapList, and offers
 * typed lookups that fall back to shared empty values instead of returning null for absent or
 * mistyped elements. Keyed lookups read the list as key followed by value, as in FETCH data.
 */
package com.android.email.mail.store.imap;

import java.util.ArrayList;

/** A parenthesised (or bracketed) list of an IMAP response; elements are ImapString or ImapList. */
public class ImapList {
    /**
     * Returned by every list lookup that finds nothing, so all callers share this one instance.
     */
    public static final ImapList EMPTY = new ImapList();

    final ArrayList<Object> mList = new ArrayList<Object>();

    void add(Object element) {
        mList.add(element);
    }

    public int size() {
        return mList.size();
    }

    public boolean isEmpty() {
        return mList.isEmpty();
    }

    /**
     * An index past the end gives null instead of throwing; the index must not be negative.
     */
    public Object getElementOrNone(int index) {
        return index < mList.size() ? mList.get(index) : null;
    }

    public ImapList getListOrEmpty(int index) {
        Object e = getElementOrNone(index);
        return e instanceof ImapList ? (ImapList) e : EMPTY;
    }

    public ImapString getStringOrEmpty(int index) {
        Object e = getElementOrNone(index);
        return e instanceof ImapString ? (ImapString) e : ImapString.EMPTY;
    }

    public boolean is(int index, String s) {
        return getStringOrEmpty(index).is(s);
    }

    /**
     * Only direct string elements are compared, case-insensitively; nested lists are not searched.
     */
    public boolean contains(String s) {
        for (Object e : mList) {
            if (e instanceof ImapString && ((ImapString) e).is(s)) {
                return true;
            }
        }
        return false;
    }

    /** The element after the key, e.g. "UID" in (UID 5 FLAGS (\Seen)); keys match by prefix. */
    public Object getKeyedElementOrNull(String key, boolean prefixMatch) {
        // Stops before the last element because a key needs a following value, e.g. in (UID 5
        // FLAGS X) the key FLAGS gives X while a trailing key gives null; the first match wins.
        for (int i = 0; i < mList.size() - 1; i += 1) {
            ImapString k = getStringOrEmpty(i);
            if (prefixMatch ? k.startsWith(key) : k.is(key)) {
                return mList.get(i + 1);
            }
        }
        return null;
    }

    public ImapString getKeyedStringOrEmpty(String key) {
        Object e = getKeyedElementOrNull(key, false);
        return e instanceof ImapString ? (ImapString) e : ImapString.EMPTY;
    }

    public ImapString getKeyedStringOrEmpty(String key, boolean prefixMatch) {
        Object e = getKeyedElementOrNull(key, prefixMatch);
        return e instanceof ImapString ? (ImapString) e : ImapString.EMPTY;
    }

    public ImapList getKeyedListOrEmpty(String key) {
        Object e = getKeyedElementOrNull(key, false);
        return e instanceof ImapList ? (ImapList) e : EMPTY;
    }

    /** The elements as a list, e.g. [FETCH, [UID, 5]]; parsers of GENURLAUTH replies rely on it. */
    @Override
    public String toString() {
        return mList.toString();
    }
}
