/*
 * Forwards result reports to a ReportResultToEPM built from the given context and intent.
 */
package com.motorola.email.mmi.epm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.motorola.app.epm.ReportResultToEPM;

/**
 * ReportResultToEPM wrapper
 */
class EPMResultHelperImpl extends EPMResultHelper {
    /**
     * Checked once at class load; EPMResultHelper's factory builds this class only when it is
     * true, and catching Throwable makes linkage errors read as false.
     */
    public static final boolean DEPENDENCIES_OK;
    static { // Check if the class is present
        boolean ok;
        try {
            Class.forName("com.motorola.app.epm.ReportResultToEPM");
            ok = true;
        } catch (Throwable e) {
            ok = false;
        }
        DEPENDENCIES_OK = ok;
    }

    private ReportResultToEPM mInstance;

    EPMResultHelperImpl(Context context, Intent intent) {
        mInstance = new ReportResultToEPM(context, intent);
    }

    @Override
    public void reportResultCode(int exResultCode, Bundle exReturnIntentExtras) {
        // Exceptions from the wrapped call are not caught here and reach the caller.
        mInstance.reportResultCode(exResultCode, exReturnIntentExtras);
    }
}
