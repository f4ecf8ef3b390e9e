package com.android.email.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;

import com.android.email.Controller;
import com.android.email.mail.Store;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.email.service.ImapPushKeeperService;
import com.motorola.email.service.MailServiceBroadcastReceiver;
import com.motorola.email.utils.HuxUtils;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.utility.EmailLogger;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Scheduled mail checks of POP3/IMAP accounts (an alarm to MailServiceBroadcastReceiver, which
 * starts this service), IMAP push sessions of push accounts, sending of pending mail, and the
 * system account (AccountManager) of each account, matched again when the system accounts change.
 */
public class MailService extends Service {
    private static final String TAG = "Email/MailService";
    public static final String ACTION_CHECK_MAIL = "com.android.email.intent.action.MAIL_SERVICE_WAKEUP";
    public static final String ACTION_RESCHEDULE = "com.android.email.intent.action.MAIL_SERVICE_RESCHEDULE";
    public static final String ACTION_SEND_PENDING_MAIL = "com.android.email.intent.action.MAIL_SERVICE_SEND_PENDING";
    private static final String EXTRA_ACCOUNT = "com.android.email.intent.extra.ACCOUNT";
    /** Account id meaning every account. */
    private static final long ACCOUNT_ID_ALL = 1152921504606846976L;
    private static final String ACCOUNT_TYPE_EMAIL = "com.android.email";

    /** accountId -> elapsed-realtime time of its next check, as known in this process. */
    private static final HashMap<Long, Long> sNextCheck = new HashMap<Long, Long>();

    public static void actionReschedule(Context context) {
        Intent i = new Intent(ACTION_RESCHEDULE);
        i.setClass(context, MailService.class);
        context.startService(i);
    }

    public static void actionSendPendingMail(Context context, long accountId) {
        Intent i = new Intent(ACTION_SEND_PENDING_MAIL);
        i.setClass(context, MailService.class);
        i.putExtra(EXTRA_ACCOUNT, accountId);
        context.startService(i);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_RESCHEDULE : intent.getAction();
        Controller controller = Controller.getInstance(this);
        if (ACTION_SEND_PENDING_MAIL.equals(action)) {
            long accountId = intent.getLongExtra(EXTRA_ACCOUNT, ACCOUNT_ID_ALL);
            if (accountId != ACCOUNT_ID_ALL) {
                // Controller sends an Exchange account's mail through the engine
                controller.sendPendingMessages(accountId);
            } else {
                for (long id : popImapAccountIds(this)) {
                    controller.sendPendingMessages(id);
                }
            }
        } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(action)) {
            if (hasMismatchInPopImapAccounts(this)) {
                reconcilePopImapAccounts(this);
            }
        } else if (ACTION_CHECK_MAIL.equals(action)) {
            long now = SystemClock.elapsedRealtime();
            synchronized (sNextCheck) {
                for (long id : popImapAccountIds(this)) {
                    Account account = Account.restoreAccountWithId(this, id);
                    if (account != null && account.mSyncInterval > 0
                            && nextCheck(this, account, now) <= now) {
                        controller.serviceCheckMail(id, 0);
                        sNextCheck.put(id, now + account.mSyncInterval * 60000L);
                    }
                }
            }
            reschedule(this);
        } else {
            reschedule(this);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Sets the next check of each account with a sync interval (minutes), starts push for push
     * accounts, and arms the alarm for the earliest check.
     */
    static void reschedule(Context context) {
        long now = SystemClock.elapsedRealtime();
        long next = Long.MAX_VALUE;
        boolean push = false;
        synchronized (sNextCheck) {
            for (long id : popImapAccountIds(context)) {
                Account account = Account.restoreAccountWithId(context, id);
                if (account == null) continue;
                if (account.mSyncInterval == Account.CHECK_INTERVAL_PUSH) {
                    push |= startPush(context, account);
                } else if (account.mSyncInterval > 0) {
                    next = Math.min(next, nextCheck(context, account, now));
                } else {
                    sNextCheck.remove(id);
                }
            }
        }
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(ACTION_CHECK_MAIL);
        i.setClass(context, MailServiceBroadcastReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (next == Long.MAX_VALUE) {
            alarms.cancel(pi);
        } else {
            alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, pi);
        }
        if (push) {
            ImapPushKeeperService.actionImapPushEnabled(context);
        }
    }

    /**
     * The next check of the account: as kept in this process, else (in a new process) its
     * inbox's last sync plus the interval; one interval from now for an account never synced.
     */
    private static long nextCheck(Context context, Account account, long now) {
        Long due = sNextCheck.get(account.mId);
        if (due == null) {
            Mailbox inbox = Mailbox.restoreMailboxOfType(context, account.mId, Mailbox.TYPE_INBOX);
            long wallNow = System.currentTimeMillis();
            long last = inbox == null || inbox.mSyncTime == 0 ? wallNow : inbox.mSyncTime;
            due = now + last - wallNow + account.mSyncInterval * 60000L;
            sNextCheck.put(account.mId, due);
        }
        return due;
    }

    private static boolean startPush(Context context, Account account) {
        try {
            Store store = Store.getInstance(account, context);
            String protocol = account.getProtocol(context);
            store.startPushMode(account.mId, "hux_imap".equals(protocol) ? "UnifiedInbox"
                    : "INBOX");
            return true;
        } catch (MessagingException e) {
            EmailLogger.warn(TAG, "push not started for " + account.mId, e);
            return false;
        }
    }

    /** Ids of the accounts that are not Exchange accounts. */
    static long[] popImapAccountIds(Context context) {
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI, Account.ID_PROJECTION,
                null, null, null);
        if (c == null) return new long[0];
        try {
            long[] ids = new long[c.getCount()];
            int n = 0;
            while (c.moveToNext()) {
                long id = c.getLong(0);
                if (!"eas".equals(Account.getProtocol(context, id))) ids[n++] = id;
            }
            return java.util.Arrays.copyOf(ids, n);
        } finally {
            c.close();
        }
    }

    /** The system accounts of the POP3/IMAP and the cloud account types. */
    private static android.accounts.Account[] popImapSystemAccounts(Context context) {
        return HuxUtils.appendHuxAccounts(context,
                AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE_EMAIL));
    }

    /** Whether a POP3/IMAP or cloud account lacks its system account (or the other way round). */
    public static boolean hasMismatchInPopImapAccounts(Context context) {
        android.accounts.Account[] amAccounts = popImapSystemAccounts(context);
        long[] ids = popImapAccountIds(context);
        int matched = 0;
        for (long id : ids) {
            Account account = Account.restoreAccountWithId(context, id);
            if (account == null) continue;
            for (android.accounts.Account am : amAccounts) {
                if (am.name.equals(account.mEmailAddress)) matched++;
            }
        }
        return matched != ids.length || amAccounts.length != ids.length;
    }

    /**
     * As the engine does for Exchange accounts: a POP3/IMAP or cloud account whose system account
     * is gone is deleted with its mail, a system account without its account is removed.
     */
    static void reconcilePopImapAccounts(Context context) {
        android.accounts.Account[] system = popImapSystemAccounts(context);
        HashSet<String> names = new HashSet<String>();
        for (android.accounts.Account a : system) names.add(a.name);
        HashSet<String> provider = new HashSet<String>();
        for (long id : popImapAccountIds(context)) {
            Account account = Account.restoreAccountWithId(context, id);
            if (account == null) continue;
            provider.add(account.mEmailAddress);
            if ((account.mFlags & Account.FLAGS_INCOMPLETE) != 0) continue;
            if (!names.contains(account.mEmailAddress)) {
                Controller.getInstance(context).deleteAccountSync(id, context);
            }
        }
        for (android.accounts.Account a : system) {
            if (!provider.contains(a.name)) AccountManager.get(context).removeAccountExplicitly(a);
        }
    }

    /** Removes the system account of a POP3/IMAP or cloud account. */
    public static void removeAccountManagerAccount(Context context, Account account) {
        for (android.accounts.Account a : popImapSystemAccounts(context)) {
            if (a.name.equals(account.mEmailAddress)) {
                AccountManager.get(context).removeAccountExplicitly(a);
            }
        }
    }

    /** Adds the system account of a provider account, with what it syncs. */
    public static void setupAccountManagerAccount(Context context, Account account,
            boolean email, boolean calendar, boolean contacts, boolean tasks,
            AccountManagerCallback<Bundle> callback) {
        Bundle options = new Bundle();
        options.putString("username", account.mEmailAddress);
        options.putString("password",
                account.getOrCreateHostAuthRecv(context).mPassword);
        options.putBoolean("contacts", contacts);
        options.putBoolean("calendar", calendar);
        options.putBoolean("email", email);
        options.putBoolean("tasks", tasks);
        String type = account.isEasAccount(context) ? "com.android.exchange" : ACCOUNT_TYPE_EMAIL;
        AccountManager.get(context).addAccount(type, null, null, options, null, callback, null);
    }
}
