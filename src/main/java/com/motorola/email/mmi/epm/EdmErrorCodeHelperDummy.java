package com.motorola.email.mmi.epm;

import android.os.Bundle;

/**
 * Dummy implementation of returnEdmStatus wrapper
 */
class EdmErrorCodeHelperDummy extends EdmErrorCodeHelper {
    /**
     * Used when neither wrapper's dependencies load; status reports are dropped.
     */
    @Override
    public void returnEdmStatus(int statusCode, Bundle errorExtras) {
        // Do nothing
    }
}
