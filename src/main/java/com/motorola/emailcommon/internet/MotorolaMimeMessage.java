package com.motorola.emailcommon.internet;

import android.text.TextUtils;

import com.android.emailcommon.internet.MimeMessage;
import com.android.emailcommon.mail.MessagingException;

/**
 * This extends {@link MimeMessage}, setting the "Priority" and "Importance" headers from a
 * priority value and reading a priority back from the "Importance", "X-Priority" or "Priority" header.
 */
public class MotorolaMimeMessage extends MimeMessage {

    public void setPriority(String importance) throws MessagingException {
        // Any other value, including null or "normal", sets nothing and leaves existing headers
        // unchanged.
        if ("high".equalsIgnoreCase(importance)) {
            setHeader("Priority", "urgent");
            setHeader("Importance", "high");
        } else if ("low".equalsIgnoreCase(importance)) {
            setHeader("Priority", "non-urgent");
            setHeader("Importance", "low");
        }
    }

    /**
     * get the first value of the given header
     * @return Returns the first header value or <code>null</code> if the header is not present
     */
    private static String getFirstHeader(MimeMessage message, String name) throws MessagingException {
        String[] headers = message.getHeader(name);
        return (headers == null) || (headers.length == 0) ? null : headers[0];
    }

    /**
     * get message priority as an integer
     * @return Returns a priority (1 high, 3 normal, 5 low), defaulting to 3 when no information is found.
     */
    public static int getPriority(MimeMessage message) throws MessagingException {
        int priority = 3;
        String value;
        // A non-empty "Importance" header decides alone, even with an unrecognized value like
        // "normal" (giving 3). Only an absent or empty one falls through to "X-Priority", then
        // "Priority".
        if (!TextUtils.isEmpty(value = getFirstHeader(message, "Importance"))) { /* default priority type: "Importance" */
            if ("high".equalsIgnoreCase(value)) {
                priority = 1;
            } else if ("low".equalsIgnoreCase(value)) {
                priority = 5;
            }
        } else if (!TextUtils.isEmpty(value = getFirstHeader(message, "X-Priority"))) {
            try {
                // The number is returned as parsed with no range check, so "9" yields 9. A value
                // with trailing text such as "1 (Highest)" fails to parse and leaves 3.
                priority = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {
                /* priority keeps the default in this case */
            }
        } else if (!TextUtils.isEmpty(value = getFirstHeader(message, "Priority"))) {
            if ("urgent".equalsIgnoreCase(value)) {
                priority = 1;
            } else if ("non-urgent".equalsIgnoreCase(value)) {
                priority = 5;
            }
        }
        return priority;
    }
}
