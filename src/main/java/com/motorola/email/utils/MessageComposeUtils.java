/*
 * Strips leading reply, forward and other known prefixes from an email subject. A lazily created
 * singleton loads the prefix list once from resources, normalizes each entry, and records the
 * shortest and longest lengths. removePrefixesFromSubject then tries only substrings within that
 * range.
 */
package com.motorola.email.utils;

import android.content.Context;

import java.util.HashSet;
import java.util.Locale;
import com.motorola.email.R;

public class MessageComposeUtils {
    private static MessageComposeUtils sInstance;
    private final Context mContext;
    private final HashSet<String> PREFIXES;
    private final int MIN_PREFIX_LENGTH;
    private final int MAX_PREFIX_LENGTH;

    private MessageComposeUtils(Context context) {
        mContext = context.getApplicationContext();
        CharSequence[] prefixArray = context.getResources().getTextArray(R.array.motorola_msg_subject_prefixes);
        PREFIXES = new HashSet<String>(prefixArray.length);
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (CharSequence prefix : prefixArray) {
            // Entries are lowercased, trimmed and given a trailing colon, so an entry "AW" is
            // stored as "aw:" with length 3.
            String lowerPrefix = prefix.toString().toLowerCase(Locale.US).trim() + ":";
            max = Math.max(max, lowerPrefix.length());
            min = Math.min(min, lowerPrefix.length());
            PREFIXES.add(lowerPrefix);
        }
        // With an empty prefix array, min stays at Integer.MAX_VALUE and is reset to 0; the set is
        // then empty, so no lookup can match.
        if (min == Integer.MAX_VALUE) {
            min = 0;
        }
        MIN_PREFIX_LENGTH = min;
        MAX_PREFIX_LENGTH = max;
    }

    /**
     * Synchronized so that concurrent first calls build one instance; later calls ignore their
     * context.
     */
    public static synchronized MessageComposeUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageComposeUtils(context);
        }

        return sInstance;
    }

    /**
     * Returns the subject with leading spaces and prefixes removed, keeping the original case of
     * the rest; null gives an empty string. For example, with "aw:" in the set and neither reply
     * nor forward prefix matching, "AW: AW:  Hi" moves chars through 0, 3, 4, 7, 8 and 9 and
     * returns "Hi".
     */
    public String removePrefixesFromSubject(String subject) {
        if (subject == null) {
            return "";
        }
        String lowercaseSubject = subject.toLowerCase(Locale.US);
        int chars = 0;
        final int length = lowercaseSubject.length();
        String replyPrefix = mContext.getString(R.string.motorola_subject_response_prefix)
                .toLowerCase(Locale.US).trim();
        String forwardPrefix = mContext.getString(R.string.motorola_subject_forward_prefix)
                .toLowerCase(Locale.US).trim();
        // Repeatedly skip spaces and known prefixes at the start of the subject
        nextPrefix:
        while (true) {
            if ((chars < length) && (lowercaseSubject.charAt(chars) == ' ')) {
                chars++;
                continue;
            }
            if (chars == length) {
                break;
            }
            if (lowercaseSubject.startsWith(replyPrefix, chars)) {
                chars += replyPrefix.length();
                continue;
            } else if (lowercaseSubject.startsWith(forwardPrefix, chars)) {
                chars += forwardPrefix.length();
                continue;
            }
            // Tries each length from shortest to longest, capped by the characters left, and
            // restarts the outer loop on the first match; no match ends the scan.
            int prefixMax = Math.min(MAX_PREFIX_LENGTH, length - chars);
            for (int prefixLen = MIN_PREFIX_LENGTH; prefixLen <= prefixMax; prefixLen++) {
                String substr = lowercaseSubject.substring(chars, chars + prefixLen);
                if (PREFIXES.contains(substr)) {
                    chars += prefixLen;
                    continue nextPrefix;
                }
            }
            break;
        }
        return subject.substring(chars);
    }
}
