package com.motorola.app.epm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the device platform's reply to an enterprise policy request (not available off the
 * device): the result that would go back to the request's sender is written to the system log.
 */
public class ReportResultToEPM {
    private final Intent mRequest;

    public ReportResultToEPM(Context context, Intent request) {
        mRequest = request;
    }

    public void reportResultCode(int resultCode, Bundle extras) {
        Log.i("ReportResultToEPM", mRequest.getAction() + " result " + resultCode + " " + extras);
    }
}
