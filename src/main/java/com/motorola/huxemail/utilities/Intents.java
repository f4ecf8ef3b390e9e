/*
 * Intent action strings for the adapter service to add an account, delete an account and sync
 * email.
 */
package com.motorola.huxemail.utilities;

public class Intents {
    public static final String ADAPTER_SERVICE_ADD_ACCOUNT =
            "com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT";
    public static final String ADAPTER_SERVICE_DELETE_ACCOUNT =
            "com.motorola.huxemail.ADAPTER_SERVICE_DELETE_ACCOUNT";
    public static final String ADAPTER_SERVICE_SYNC_EMAILS =
            "com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS";
}
