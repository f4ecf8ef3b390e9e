package com.motorola.email.mmi.epm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Helper to create ReportResultToEPM wrapper instance
 */
abstract public class EPMResultHelper {
    /**
     * Uses the ReportResultToEPM wrapper only when that class loads; otherwise a dummy that drops
     * results, so callers need no check.
     */
    public static EPMResultHelper newInstance(final Context context, final Intent intent) {
          if (EPMResultHelperImpl.DEPENDENCIES_OK) {
            return new EPMResultHelperImpl(context, intent);
        } else {
            return new EPMResultHelperDummy();
        }
    }

    /**
     * Reports back the result to EPM
     */
    abstract public void reportResultCode(int exResultCode, Bundle exReturnIntentExtras);
}
