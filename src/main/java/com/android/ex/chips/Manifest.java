/*
 * Holds permission names as string constants in a nested class, so code can refer to each
 * permission by name instead of repeating its literal text.
 */
package com.android.ex.chips;

public final class Manifest {
    public static final class permission {
        /**
         * These are compile-time constants, so Java copies their values into any class that uses
         * them, and those classes must be recompiled after a value changes.
         */
        public static final String ACCESS_PROVIDER =
                "com.android.email.permission.ACCESS_PROVIDER";

        public static final String READ_ATTACHMENT = "com.android.email.permission.READ_ATTACHMENT";

        /** SNC **/
        public static final String READ_DEVICE_STATUS = "com.motorola.hux.sncclient.permission.READ_DEVICE_STATUS";

        public static final String SNC_RESPONSE = "com.motorola.hux.sncclient.permission.SNC_RESPONSE";
    }
}
