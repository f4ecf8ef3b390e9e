package com.android.emailcommon.utility;

import android.content.Intent;
import android.net.Uri;

/** Builds and reads the content URIs that open the app's screens. */
public final class IntentUtilities {
    private static final String ACTIVITY_INTENT_SCHEME = "content";
    private static final String ACTIVITY_INTENT_HOST = "ui.motoemail";
    private static final String ACCOUNT_ID_PARAM = "ACCOUNT_ID";

    private IntentUtilities() {
    }

    /** A builder of content://ui.motoemail/path. */
    public static Uri.Builder createActivityIntentUrlBuilder(String path) {
        return new Uri.Builder().scheme(ACTIVITY_INTENT_SCHEME)
                .authority(ACTIVITY_INTENT_HOST).path(path);
    }

    /** Adds the account, unless it is -1 (none). */
    public static void setAccountId(Uri.Builder b, long accountId) {
        if (accountId != -1) {
            b.appendQueryParameter(ACCOUNT_ID_PARAM, Long.toString(accountId));
        }
    }

    /** The long query parameter of the intent's URI, or -1 when absent or not a number. */
    public static long getLongFromIntent(Intent intent, String paramName) {
        Uri uri = intent.getData();
        String value = uri == null ? null : uri.getQueryParameter(paramName);
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                // not a number
            }
        }
        return -1;
    }

    /** An intent that opens the screen of the URI in a new task, clearing the old one. */
    public static Intent createRestartAppIntent(Uri data) {
        Intent i = new Intent(Intent.ACTION_MAIN, data);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }
}
