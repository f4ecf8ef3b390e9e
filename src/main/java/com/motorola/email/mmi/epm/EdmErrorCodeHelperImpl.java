package com.motorola.email.mmi.epm;

import android.content.Context;
import android.os.Bundle;

import com.motorola.app.epm.EdmErrorCode;

/**
 * EdmErrorCode wrapper
 */
class EdmErrorCodeHelperImpl extends EdmErrorCodeHelper {
    /**
     * Decided once at class load from whether EdmErrorCode can be loaded; the factory tries this
     * wrapper first when it is true.
     */
    public static final boolean DEPENDENCIES_OK;
    static { // Check if the class is present
        boolean ok;
        try {
            Class.forName("com.motorola.app.epm.EdmErrorCode");
            ok = true;
        } catch (Throwable e) {
            ok = false;
        }
        DEPENDENCIES_OK = ok;
    }

    private EdmErrorCode mInstance;

    public EdmErrorCodeHelperImpl(Context context) {
        mInstance = new EdmErrorCode(context);
    }

    @Override
    public void returnEdmStatus(int statusCode, Bundle errorExtras) {
        mInstance.returnEdmStatus(statusCode, errorExtras);
    }
}
