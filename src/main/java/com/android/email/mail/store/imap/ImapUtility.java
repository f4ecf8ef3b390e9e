/*
 * Expands an IMAP sequence set string into the single numbers it names, as decimal strings in the
 * order they appear.
 */
package com.android.email.mail.store.imap;

import java.util.ArrayList;

/** Helpers for IMAP sequence sets. */
public class ImapUtility {
    /**
     * Expands a sequence set: "1:3,7" gives {"1","2","3","7"}; "*" and bad items are dropped.
     */
    public static String[] getImapSequenceValues(String set) {
        ArrayList<String> list = new ArrayList<String>();
        // A null set gives an empty array.
        if (set != null) {
            for (String item : set.split(",")) {
                int colon = item.indexOf(':');
                try {
                    if (colon < 0) {
                        // Parsing and reprinting normalises each number, e.g. " 07" becomes "7".
                        list.add(Long.toString(Long.parseLong(item.trim())));
                    } else {
                        long a = Long.parseLong(item.substring(0, colon).trim());
                        long b = Long.parseLong(item.substring(colon + 1).trim());
                        // Reversed ranges are accepted, e.g. "5:3" gives 3, 4, 5; numbers repeated
                        // across items are kept twice.
                        for (long i = Math.min(a, b); i <= Math.max(a, b); i++) {
                            list.add(Long.toString(i));
                        }
                    }
                } catch (NumberFormatException e) {
                    // not a number: skip
                }
            }
        }
        return list.toArray(new String[list.size()]);
    }
}
