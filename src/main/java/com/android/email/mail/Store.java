/*
 * Registry and cache of remote message stores. getInstance reads the account's receive HostAuth
 * and builds a key from the account id, protocol, login, password, address and port. It returns
 * the store cached under that key, or creates one by reflection through newInstance. Sender calls
 * newInstance too, passing its own registry table. The base class supplies defaults for the
 * optional operations: an empty folder list, no autodiscover, a required copy to Sent, and mx
 * requests that throw.
 */
package com.android.email.mail;

import android.content.Context;
import android.os.Bundle;

import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * A remote message store. getInstance picks the class by the scheme of the account's receive
 * HostAuth and builds it through the class's static newInstance(Account, Context); one instance is
 * kept per account, server and credentials.
 */
public abstract class Store {
    /**
     * Maps a scheme to a class name; getInstance matches the HostAuth protocol exactly against the
     * first column.
     */
    private static final String[][] STORES = {
        {"imap", "com.android.email.mail.store.ImapStore"},
        {"pop3", "com.android.email.mail.store.Pop3Store"},
        {"hux_imap", "com.android.email.mail.store.HuxImapStore"},
        {"eas", "com.android.email.mail.store.ExchangeStore"},
    };
    /**
     * Accessed only inside the synchronized getInstance and removeInstance; entries leave only
     * through removeInstance.
     */
    private static final HashMap<String, Store> sStores = new HashMap<String, Store>();

    protected Context mContext;

    /** A new password (a retry of the setup check) gets a new store, which carries it. */
    private static String storeKey(Account account, HostAuth recv) {
        return account.mId + ":" + recv.mProtocol + "://" + recv.mLogin + ":" + recv.mPassword
                + "@" + recv.mAddress + ":" + recv.mPort;
    }

    public static synchronized Store getInstance(Account account, Context context)
            throws MessagingException {
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        String key = storeKey(account, recv);
        Store store = sStores.get(key);
        // The first call for a key builds and caches the store; later calls with the same settings
        // share that instance.
        if (store == null) {
            store = (Store) newInstance(STORES, recv.mProtocol, account, context);
            sStores.put(key, store);
        }
        return store;
    }

    public static synchronized Store removeInstance(Account account, Context context) {
        // The key is rebuilt from the account's current HostAuth, so the entry is found only if
        // those settings still match the ones getInstance used; returns the removed store, or
        // null.
        return sStores.remove(storeKey(account, account.getOrCreateHostAuthRecv(context)));
    }

    /** Calls the static newInstance(Account, Context) of the class registered for the scheme. */
    public static Object newInstance(String[][] registry, String scheme, Account account,
            Context context) throws MessagingException {
        for (String[] entry : registry) {
            if (!entry[0].equals(scheme)) continue;
            try {
                // Takes the first public method named newInstance with two parameters, inherited
                // ones included, and calls it with a null receiver, which works only for a static
                // method.
                for (Method m : Class.forName(entry[1]).getMethods()) {
                    if (m.getName().equals("newInstance") && m.getParameterTypes().length == 2) {
                        return m.invoke(null, account, context);
                    }
                }
            } catch (InvocationTargetException e) {
                // A MessagingException thrown inside the factory is rethrown unchanged so callers
                // keep its type; any other cause is wrapped.
                if (e.getCause() instanceof MessagingException) {
                    throw (MessagingException) e.getCause();
                }
                throw new MessagingException("Can't instantiate " + entry[1], e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new MessagingException("Can't instantiate " + entry[1], e);
            }
        }
        // Reached when no row matches the scheme, or when a matching class has no two-parameter
        // newInstance.
        throw new MessagingException("Unknown scheme " + scheme);
    }

    public abstract Folder getFolder(String name) throws MessagingException;

    /** The folders on the server. */
    public Folder[] updateFolders() throws MessagingException {
        // Default for stores without a folder list: an empty array, not null.
        return new Folder[0];
    }

    public abstract Bundle checkSettings() throws MessagingException;

    public Bundle autoDiscover(Context context, String userName, String password) {
        // Default returns null.
        return null;
    }

    /** Removes what the store keeps for the account; the server copy stays. */
    public void delete(Account account) {
    }

    public boolean requireCopyMessageToSentFolder() {
        // Default tells callers that a sent message must also be copied to the Sent folder.
        return true;
    }

    public void startPushMode(long accountId, String mailboxName) {
    }

    public void stopPushMode(long accountId, String mailboxName) {
    }

    protected void onNetworkChange() {
    }

    // Exchange-only requests; other stores don't support them.
    public Bundle mxGetOOF(long accountId, int timeout) throws MessagingException {
        // Each mx request throws in this base class; a store answers only if it overrides the
        // method.
        throw new MessagingException("Not supported");
    }

    public int mxSetOOF(long accountId, ExchangeContent.OofSettings oofs)
            throws MessagingException {
        throw new MessagingException("Not supported");
    }

    public Bundle mxGetRecipientsInfo(long accountId, String[] to_addr_list)
            throws MessagingException {
        throw new MessagingException("Not supported");
    }

    public Bundle mxValidateCerts(long accountId, String[] base64CertData, String[] password,
            boolean trustCert) throws MessagingException {
        throw new MessagingException("Not supported");
    }

    public int mxRecoveryPassword(long accountId, String address) throws MessagingException {
        throw new MessagingException("Not supported");
    }

    public Bundle mxVerifyInstalledCertificate(long accountId, String certificateName)
            throws MessagingException {
        throw new MessagingException("Not supported");
    }
}
