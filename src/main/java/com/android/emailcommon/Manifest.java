/*
 * Holds permission names as string constants, so other code can refer to them through
 * Manifest.permission fields instead of repeating the literal strings.
 */
package com.android.emailcommon;

public final class Manifest {
    /**
     * Key permissions
     */
    public static final class permission
    {
		/**
		 * The constants here and on the last line share one package prefix; the middle two share
		 * another.
		 */
		public static final String READ_DEVICE_STATUS = "com.motorola.hux.sncclient.permission.READ_DEVICE_STATUS";
		public static final String READ_ATTACHMENT = "com.android.email.permission.READ_ATTACHMENT";
		public static final String ACCESS_PROVIDER = "com.android.email.permission.ACCESS_PROVIDER";
    	public static final String SNC_RESPONSE = "com.motorola.hux.sncclient.permission.SNC_RESPONSE";
    }
}
