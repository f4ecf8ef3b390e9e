/*
 * Looks up Android resource ids by name at runtime. The constructor builds one holder for string
 * resources and one for drawables. Each holder's constructor walks its own int fields, looks up
 * the resource of its type whose name matches the field name in the context's package, and writes
 * that id into the field. Callers then read ids such as string.meeting_when.
 */
package com.android.emailcommon.provider;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.lang.reflect.Field;

public class EngineResources {
    public Xstring string;
    public Xdrawable drawable;


    /**
     * Both holders are filled here, once per instance, so the context must already supply
     * resources and a package name.
     */
    public EngineResources(Context context) {
        string = new Xstring(context);
        drawable = new Xdrawable(context);
    }

    public class Xstring extends BaseResources {
        public int mailbox_name_server_inbox;
        public int mailbox_name_server_outbox;
        public int mailbox_name_server_drafts;
        public int mailbox_name_server_trash;
        public int mailbox_name_server_sent;
        public int mailbox_name_server_junk;

        public int meeting_canceled;
        public int meeting_accepted;
        public int meeting_declined;
        public int meeting_tentative;
        public int meeting_when;
        public int meeting_where;
        public int meeting_allday;
        public int meeting_allday_recurring;
        public int meeting_recurring;

        public int exception_updated;
        public int exception_cancel;
        public int meeting_updated;

        public int exchange_name;
        public int exchange_name_alternate;

        public int notification_exchange_calendar_added;

        /**
         * Passing Xstring.class limits the scan to the fields declared here; the implicit
         * outer-instance field is not int and is skipped.
         */
        private Xstring(Context context) {
            super(Xstring.class, "string",context);
        }
    }

    public class Xdrawable extends BaseResources {
        public int stat_notify_calendar;

        private Xdrawable(Context context) {
            super(Xdrawable.class, "drawable",context);
        }
    }



    // Fills every int field of the subclass with the id of the same-named resource of the given type.
    private static class BaseResources {
        protected BaseResources(Class<?> myClass,String restype, Context context) {
            Resources res = context.getResources();
            String pkg = context.getPackageName();
            for (Field field: myClass.getDeclaredFields()) {
                    if (field.getType().equals(int.class)) {
                    String fieldName = field.getName();
                    try {
                        int resId = res.getIdentifier(fieldName, restype, pkg);
                        // getIdentifier returns 0 for an unknown name; the miss is logged but 0 is
                        // still stored, so callers should treat 0 as absent.
                        if(resId ==0)Log.e(TAG,"Resource: " +fieldName +", Type: "+restype + " not found");
                        // If setInt throws, the exception is dropped and the field keeps its
                        // default of 0.
                        field.setInt(BaseResources.this, resId);
                    } catch (Exception ignore) {}
                }
            }
        }
    }

    private static final String TAG = "EngineResources";
}
