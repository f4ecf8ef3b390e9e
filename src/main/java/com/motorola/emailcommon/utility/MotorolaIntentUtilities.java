/*
 * Stores a conversation id and a mailbox server id as query parameters on an intent's data URI and
 * reads them back. It also builds the PendingIntent that opens a widget's configuration screen.
 * The setters skip sentinel inputs (-1, or an empty or null string), so readers must handle an
 * absent parameter.
 */
package com.motorola.emailcommon.utility;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.emailcommon.utility.IntentUtilities;

public class MotorolaIntentUtilities {
    private static final String CONVERSATION_ID_QUERY_PARAM = "CONVERSATION_ID";
    private static final String MAILBOX_SERVER_ID_QUERY_PARAM = "MAILBOX_SERVER_ID_";

    private MotorolaIntentUtilities() {
    }

    public static void setConversationId(Uri.Builder b, long conversationId) {
        // -1 marks no conversation, and nothing is appended for it.
        if (conversationId != -1) {
            b.appendQueryParameter(CONVERSATION_ID_QUERY_PARAM, Long.toString(conversationId));
        }
    }

    public static long getConversationIdFromIntent(Intent intent) {
        // Reads the parameter under the same name through IntentUtilities.getLongFromIntent; the
        // value for a missing parameter is decided there.
        return IntentUtilities.getLongFromIntent(intent, CONVERSATION_ID_QUERY_PARAM);
    }

    public static void setMailboxServerId(Uri.Builder b, String serverId) {
        if (!TextUtils.isEmpty(serverId)) {
            b.appendQueryParameter(MAILBOX_SERVER_ID_QUERY_PARAM, serverId);
        }
    }

    public static String getMailboxServerIdFromIntent(Intent intent) {
        return getStringFromIntent(intent, MAILBOX_SERVER_ID_QUERY_PARAM);
    }

    /**
     * Returns null when the intent has no data URI or the URI lacks the parameter.
     */
    public static String getStringFromIntent(Intent intent, String paramName) {
        String str = null;
        Uri uri = intent.getData();
        if (uri != null) {
            str = uri.getQueryParameter(paramName);
        }
        return str;
    }

    public static PendingIntent getWidgetConfigurationIntent(Context context, int widgetId) {
        Intent widgetIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // NEW_TASK with CLEAR_TASK starts the configuration activity in a task cleared of any
        // activities already in it.
        widgetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The widgetId is the request code, so each widget has its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, each call refreshes that widget's extras.
        return PendingIntent.getActivity(context, widgetId /* requestCode */, widgetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
