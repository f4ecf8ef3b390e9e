/*
 * Index i of UNDO_NAMES names the undo counter that EmailStats reports.
 */
package com.motorola.emailcommon.utility;

public interface CheckinConstants {
    public static final String[] UNDO_NAMES = new String[] {
            "send",
            "delete",
            "move"
    };
}
