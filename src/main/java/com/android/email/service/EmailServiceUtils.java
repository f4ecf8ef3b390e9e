package com.android.email.service;

import android.content.Context;
import android.content.Intent;

import com.android.emailcommon.service.EmailServiceProxy;
import com.android.emailcommon.service.IEmailService;
import com.android.emailcommon.service.IEmailServiceCallback;
import com.rentebex.eas.engine.ExchangeService;

/**
 * Starts the Exchange engine and gives the app its IEmailService.
 */
public class EmailServiceUtils {

    private static Intent exchangeIntent(Context context) {
        return new Intent(context, ExchangeService.class).setAction(ExchangeService.EXCHANGE_INTENT);
    }

    public static void startExchangeService(Context context) {
        context.startService(exchangeIntent(context));
    }

    /** The engine's binder, bound for each call; its results come back through callback. */
    public static IEmailService getExchangeService(Context context, IEmailServiceCallback callback) {
        return new EmailServiceProxy(context, exchangeIntent(context), callback);
    }
}
