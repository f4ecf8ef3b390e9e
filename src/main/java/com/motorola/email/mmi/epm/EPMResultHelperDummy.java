/*
 * Ignores every result report; EPMResultHelper's factory returns it when ReportResultToEPM cannot
 * be loaded.
 */
package com.motorola.email.mmi.epm;

import android.os.Bundle;

/**
 * Dummy implementation of ReportResultToEPM wrapper
 */
class EPMResultHelperDummy extends EPMResultHelper {

    @Override
    public void reportResultCode(final int exResultCode, final Bundle exReturnIntentExtras) {
    }
}
