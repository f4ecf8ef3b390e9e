package com.motorola.app.epm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the device platform's EDM status reply (not available off the device): the status
 * that would go back to the device-management requester is written to the system log.
 */
public class EdmErrorCode {
    public EdmErrorCode(Context context) {
    }

    public void returnEdmStatus(int statusCode, Bundle errorExtras) {
        Log.i("EdmErrorCode", "status " + statusCode + " " + errorExtras);
    }
}
