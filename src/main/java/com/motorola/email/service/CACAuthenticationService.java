package com.motorola.email.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public class CACAuthenticationService extends IntentService {

    /**
     * @param context - the context
     * @param messageId - the message id of the encrypted email
     * @param smimeFlag - the flags with encrypted info
     */
    public static void checkCACAuthentication(Context context, long messageId, int smimeFlag) {
        /*
         * decryption with smart card is not enabled
         */
    }

    public CACAuthenticationService() {
        super("CACAuthenticationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        /*
         * decryption with smart card is not enabled
         */
    }

}
