/*
 * Holds the provider URI and the column names that a caller passes to a ContentResolver query to
 * fetch the account selection list.
 */
package com.motorola.emailcommon.provider;

import android.net.Uri;

import com.android.emailcommon.provider.EmailContent;

/**
 * URI and projection for the account selection list.
 */
public class AccountSelection {


    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI
            + "/motorola_account_selection");

    /**
     * Cursor column indices follow this order, with rowType at 0 and _id at 1.
     */
    public static final String[] CONTENT_PROJECTION = { "rowType",
        "_id",
        "displayName",
        "emailAddress",
        "messageCount",
        "account_inboxId",
        "recentMailbox_accountId",
        "recentMailbox_Type"
    };

}
