package com.android.emailcommon.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of named values kept in one string ("KEY\u0002value" entries joined by \u0001), as stored
 * in message columns such as the meeting info.
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\u0001';
    private static final char DELIMITER_TAG = '\u0002';

    private final Map<String, String> mValues;

    public PackedString(String packed) {
        mValues = explode(packed);
    }

    /** The value of the tag, or null when it is absent. */
    public String get(String tag) {
        return mValues.get(tag);
    }

    private static Map<String, String> explode(String packed) {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        if (packed == null || packed.length() == 0) {
            return map;
        }
        for (String element : packed.split(String.valueOf(DELIMITER_ELEMENT), -1)) {
            int tagAt = element.indexOf(DELIMITER_TAG);
            if (tagAt > 0) {
                map.put(element.substring(0, tagAt), element.substring(tagAt + 1));
            }
        }
        return map;
    }

    private static String implode(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (sb.length() > 0) {
                sb.append(DELIMITER_ELEMENT);
            }
            sb.append(entry.getKey()).append(DELIMITER_TAG).append(entry.getValue());
        }
        return sb.toString();
    }

    /** Collects values and packs them; a second put of a tag replaces the first. */
    public static class Builder {
        private final Map<String, String> mValues;

        public Builder() {
            mValues = new LinkedHashMap<String, String>();
        }

        public Builder put(String tag, String value) {
            if (value == null) {
                mValues.remove(tag);
            } else {
                mValues.put(tag, value);
            }
            return this;
        }

        @Override
        public String toString() {
            return implode(mValues);
        }
    }
}
