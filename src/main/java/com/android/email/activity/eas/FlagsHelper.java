/*
 * Completes, clears or sets the flag record of one message through EmailContent.Flags loaded by
 * message id. flagComplete and flagSet change the record, then update it if it is already stored
 * or save it as new otherwise. flagClear acts only on a stored record. Each method returns true
 * once its calls finish without throwing.
 */
package com.android.email.activity.eas;

import android.content.Context;

import com.android.emailcommon.provider.EmailContent;

public class FlagsHelper {
    public static boolean flagComplete(Context context, long msgId) {
        EmailContent.Flags f = EmailContent.Flags.restoreFlagsWithMessageId(context, msgId);
        f.setFlagsToComplete(msgId);
        if (f.isSaved()) {
            f.update(context, f.toContentValues());
        } else {
            f.save(context);
        }
        return true;
    }

    public static boolean flagClear(Context context, long msgId) {
        EmailContent.Flags f = EmailContent.Flags.restoreFlagsWithMessageId(context, msgId);
        if (f.isSaved()) f.flagClear(context);
        return true;
    }

    public static boolean flagSet(Context context, long msgId) {
        EmailContent.Flags f = EmailContent.Flags.restoreFlagsWithMessageId(context, msgId);
        f.setFlagToSet(msgId);
        if (f.isSaved()) {
            f.update(context, f.toContentValues());
        } else {
            f.save(context);
        }
        return true;
    }
}
