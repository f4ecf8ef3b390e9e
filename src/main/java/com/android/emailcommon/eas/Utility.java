/*
 * Checks for the tasks content provider by asking the resolver for the MIME type of its URI. A
 * null type or any exception yields false. isSmimeEnabled always returns true.
 */
package com.android.emailcommon.eas;

import android.content.ContentResolver;

public class Utility {
    public static boolean hasTasksProvider(ContentResolver cr) {
        boolean tasksProviderExists = false;
        try {
            String type = cr.getType(EasSchema.TASKS_CONTENT_URI);
            if (type != null) {
                tasksProviderExists = true;
            }
        } catch (RuntimeException ex) {
           
        } catch (Exception e) {
           
        }
        return tasksProviderExists;
    }
    public static boolean isSmimeEnabled() {
        return true;
    }
}
