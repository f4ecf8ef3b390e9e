package com.android.email.mail.store;

import android.content.Context;

import com.android.email.mail.Store;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.service.IEmailService;
import com.motorola.emailcommon.provider.Account;

/**
 * The store of Exchange accounts: the checks of the account setup reach the server through
 * the EAS engine.
 */
public class ExchangeStore extends ServiceStore {

    private ExchangeStore(Account account, Context context) throws MessagingException {
        super(account, context);
    }

    public static Store newInstance(com.android.emailcommon.provider.Account account,
            Context context) throws MessagingException {
        return new ExchangeStore((Account) account, context);
    }

    @Override
    protected IEmailService getService() {
        return EmailServiceUtils.getExchangeService(mContext, null);
    }

    /** Exchange folders are synced by the engine, not opened through the store. */
    @Override
    public Folder getFolder(String name) throws MessagingException {
        throw new MessagingException("Exchange folders are synced by the engine");
    }
}
