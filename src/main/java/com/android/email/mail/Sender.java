package com.android.email.mail;

import android.content.Context;

import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

/**
 * Sends messages from the outbox. getInstance picks the class by the scheme of the account's send
 * HostAuth and builds it through the class's static newInstance(Account, Context).
 */
public abstract class Sender {
    private static final String[][] SENDERS = {
        {"smtp", "com.android.email.mail.transport.SmtpSender"},
        {"hux_smtp", "com.android.email.mail.transport.HuxSmtpSender"},
    };

    public static Sender getInstance(Context context, Account account) throws MessagingException {
        return (Sender) Store.newInstance(SENDERS,
                account.getOrCreateHostAuthSend(context).mProtocol, account, context);
    }

    public abstract void open() throws MessagingException;

    public abstract void sendMessage(long messageId) throws MessagingException;

    public abstract void close();
}
