/*
 * isCalendarForwardingDisabled always returns false, so calendar forwarding is never treated as
 * disabled.
 */
package com.motorola.email.utils;

public class EmailConfig {

    private EmailConfig() {
    }

    public static boolean isCalendarForwardingDisabled() {
        return false;
    }

}
