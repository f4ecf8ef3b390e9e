/*
 * Picks an EDM status reporter in a fixed order: the directly linked wrapper if its class loads,
 * else the reflection-based one, else a no-op. Each call creates a new instance.
 */
package com.motorola.email.mmi.epm;

import android.content.Context;
import android.os.Bundle;

/**
 * Helper to create EdmErrorCode wrapper instance
 */
abstract public class EdmErrorCodeHelper {
    public static EdmErrorCodeHelper newInstance(Context context) {
        if (EdmErrorCodeHelperImpl.DEPENDENCIES_OK) {
            return new EdmErrorCodeHelperImpl(context);
        }
        else if (EdmErrorCodeHelperImpl2.DEPENDENCIES_OK) {
            return new EdmErrorCodeHelperImpl2(context);
        }
        else {
            return new EdmErrorCodeHelperDummy();
        }
    }

    abstract public void returnEdmStatus(int statusCode, Bundle errorExtras);
}
