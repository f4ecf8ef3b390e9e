/*
 * Turns a MessagingException into a user-facing message. The exception's numeric type selects a
 * string resource id, and that id is then looked up through the given context's resources. Types
 * with no case of their own fall back to a generic network error string.
 */
package com.android.email;

import android.content.Context;
import android.content.res.Resources;

import com.android.common.R;
import com.android.emailcommon.mail.MessagingException;

public class MessagingExceptionStrings {
    /**
     * Return strings for some common errors
     */
    public static String getErrorString(Context context, MessagingException err) {
        final Resources res = context.getResources();
        // Both arguments must be non-null, because the context supplies the resources and the
        // exception's type is read.
        return res.getString(getErrorStringResourceId(err));
    }

    private static int getErrorStringResourceId(MessagingException err) {
        // Being final and unassigned here, resId makes the compiler check that every switch branch
        // sets it exactly once.
        final int resId;
        switch (err.getExceptionType()) {
            case 1:
                resId = R.string.account_setup_failed_ioerror;
                break;
            case 2:
                resId = R.string.account_setup_failed_tls_required;
                break;
            case 3:
                resId = R.string.account_setup_failed_auth_required;
                break;
            // Codes 4 and 7 share one message, as do 51 and 52 below.
            case 4:
            case 7:
                resId = R.string.account_setup_failed_security;
                break;
            case 5:
                resId = R.string.account_setup_failed_dlg_auth_message;
                break;
            case 14:
                resId = R.string.account_setup_failed_access_denied;
                break;
            case 15:
                resId = R.string.attachment_not_found;
                break;
            case 17:
                resId = R.string.account_setup_failed_certificate_inaccessible;
                break;
            case 50:
                resId = R.string.error_mailbox_quota_exceeded_title;
                break;
            case 51:
            case 52:
                resId = R.string.error_request_entity_too_large;
                break;
            // Any unlisted code, such as 6, 16 or a negative value, ends up here.
            default:
                resId = R.string.status_network_error;
                break;
        }
        return resId;
    }
}
