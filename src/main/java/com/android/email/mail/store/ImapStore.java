/*
 * Connects the app to an IMAP server: it lists folders, checks settings, lends out logged-in
 * connections and runs one push thread per mailbox. Callers take a connection from getConnection
 * and hand it back through poolConnection, which leaves it in a shared queue for the next caller.
 * Push threads sit in a map keyed by mailbox name and guarded by locking that map. Folder names
 * pass through encodeFolderName and decodeFolderName, which add or strip the path prefix and
 * convert to and from modified UTF-7.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import com.android.email.mail.Store;
import com.android.email.mail.store.imap.ImapResponse;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.mail.Folder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/** IMAP4rev1 store: folders, a pool of logged-in connections and IDLE push threads. */
public class ImapStore extends Store {
    protected Account mAccount;
    protected String mPathPrefix;
    /**
     * Idle connections wait here between uses; the concurrent queue lets several threads take and
     * return connections without a lock.
     */
    final ConcurrentLinkedQueue<ImapConnection> mConnectionPool =
            new ConcurrentLinkedQueue<ImapConnection>();
    /**
     * Holds at most one push thread per mailbox name; every access synchronizes on this map.
     */
    private final HashMap<String, ImapPushThread> mPushThreads =
            new HashMap<String, ImapPushThread>();
    private boolean mIsHuxImapStore;

    public static Store newInstance(Account account, Context context) throws MessagingException {
        return new ImapStore(context, account);
    }

    protected ImapStore(Context context, Account account) throws MessagingException {
        mContext = context;
        mAccount = account;
        HostAuth recv = account.getOrCreateHostAuthRecv(context);
        if (recv == null) {
            throw new MessagingException("No receive settings");
        }
        // The domain field of the receive settings serves as the folder path prefix and may be
        // null, which the name codecs treat as no prefix.
        mPathPrefix = recv.mDomain;
    }

    public void setAsHuxImapStore() {
        mIsHuxImapStore = true;
    }

    public boolean isHuxImapStore() {
        return mIsHuxImapStore;
    }

    public Context getContext() {
        return mContext;
    }

    public long getAccountId() {
        return mAccount.mId;
    }

    HostAuth getHostAuth() {
        return mAccount.getOrCreateHostAuthRecv(mContext);
    }

    @Override
    public Folder getFolder(String name) {
        return new ImapFolder(this, name);
    }

    /** LIST of the folders under the path prefix; \Noselect folders are left out. */
    @Override
    public Folder[] updateFolders() throws MessagingException {
        ImapConnection connection = getConnection();
        try {
            ArrayList<Folder> folders = new ArrayList<Folder>();
            String prefix = mPathPrefix == null ? "" : mPathPrefix;
            for (ImapResponse r : connection.executeSimpleCommand(
                    "LIST \"\" \"" + encodeFolderName("*", prefix) + "\"")) {
                // A LIST line reads LIST, then the attribute list, the delimiter and the name, so
                // element 3 holds the encoded folder name.
                if (!r.isDataResponse(0, "LIST") || r.getListOrEmpty(1).contains("\\NOSELECT")) {
                    continue;
                }
                String name = decodeFolderName(r.getStringOrEmpty(3).getString(), prefix);
                // The prefix folder itself decodes to an empty name and is skipped.
                if (name.length() > 0) {
                    folders.add(getFolder(name));
                }
            }
            return folders.toArray(new Folder[folders.size()]);
        } catch (IOException ioe) {
            connection.close();
            throw new MessagingException(MessagingException.IOERROR, "Unable to list folders",
                    ioe);
        } finally {
            poolConnection(connection, false);
        }
    }

    @Override
    public Bundle checkSettings() throws MessagingException {
        Bundle bundle = new Bundle();
        // A fresh connection, not a pooled one, is opened; it is closed in finally rather than
        // pooled.
        ImapConnection connection = new ImapConnection(this);
        try {
            connection.open();
            // -1 marks success; on failure the code is the exception type, or IOERROR for an I/O
            // failure.
            bundle.putInt("validate_result_code", -1);
        } catch (IOException ioe) {
            bundle.putInt("validate_result_code", MessagingException.IOERROR);
        } catch (MessagingException me) {
            bundle.putInt("validate_result_code", me.getExceptionType());
        } finally {
            connection.close();
        }
        return bundle;
    }

    /** A pooled connection that still answers NOOP, or a new one. */
    ImapConnection getConnection() {
        ImapConnection connection;
        // Each pooled connection is probed with NOOP, and one that throws is closed and dropped
        // before the next is tried; once the queue is empty, a new connection is created.
        while ((connection = mConnectionPool.poll()) != null) {
            try {
                connection.executeSimpleCommand("NOOP");
                connection.destroyResponses();
                return connection;
            } catch (IOException e) {
                connection.close();
            } catch (MessagingException e) {
                connection.close();
            }
        }
        return new ImapConnection(this);
    }

    void poolConnection(ImapConnection connection, boolean inLoginMode) {
        // A null connection is ignored; responses left on a connection are destroyed before it
        // goes back into the queue.
        if (connection != null) {
            connection.destroyResponses();
            mConnectionPool.add(connection);
        }
    }

    @Override
    public boolean requireCopyMessageToSentFolder() {
        return true;
    }

    @Override
    public void startPushMode(long aAccountId, String mailboxName) {
        synchronized (mPushThreads) {
            // Starting push for a mailbox that already has a thread does nothing.
            if (!mPushThreads.containsKey(mailboxName)) {
                ImapPushThread thread = new ImapPushThread(aAccountId, this, mailboxName);
                mPushThreads.put(mailboxName, thread);
                thread.start();
            }
        }
    }

    @Override
    public void stopPushMode(long aAccountId, String mailboxName) {
        ImapPushThread thread;
        synchronized (mPushThreads) {
            // The thread is removed under the lock, but prepareForExit runs after the lock is
            // released.
            thread = mPushThreads.remove(mailboxName);
        }
        if (thread != null) {
            thread.prepareForExit();
        }
    }

    /** Called by a push thread that gives up (e.g. login failed). */
    public void pushThreadExiting(long accountId, String mailboxName) {
        synchronized (mPushThreads) {
            // Removing a name that is absent does nothing, so both this call and stopPushMode can
            // run for the same thread.
            mPushThreads.remove(mailboxName);
        }
    }

    /** The push sessions reconnect over the new network. */
    @Override
    protected void onNetworkChange() {
        synchronized (mPushThreads) {
            for (ImapPushThread thread : mPushThreads.values()) {
                // The map stays locked across each suspend and resume, so no push thread can be
                // added or removed meanwhile.
                thread.suspendPushHandling();
                thread.resumePushHandling();
            }
        }
    }

    /** Prefix plus name in modified UTF-7 (RFC 3501 5.1.3), e.g. "Entwürfe" -> "Entw&APw-rfe". */
    public static String encodeFolderName(String name, String prefix) {
        if (name == null) return null;
        StringBuilder sb = new StringBuilder();
        // INBOX, in any letter case, never gets the prefix, and the prefix is added without
        // encoding.
        if (prefix != null && !name.equalsIgnoreCase("INBOX")) sb.append(prefix);
        int i = 0;
        while (i < name.length()) {
            char c = name.charAt(i);
            // Printable ASCII is copied as is, except '&', which becomes "&-".
            if (c >= 0x20 && c <= 0x7e) {
                sb.append(c == '&' ? "&-" : String.valueOf(c));
                i++;
            } else {
                int j = i;
                while (j < name.length() && (name.charAt(j) < 0x20 || name.charAt(j) > 0x7e)) j++;
                byte[] utf16 = name.substring(i, j).getBytes(StandardCharsets.UTF_16BE);
                sb.append('&').append(Base64.encodeToString(utf16, Base64.NO_WRAP | Base64.NO_PADDING)
                        .replace('/', ',')).append('-');
                i = j;
            }
        }
        return sb.toString();
    }

    public static String decodeFolderName(String name, String prefix) {
        // The prefix is removed only when it matches exactly, including letter case.
        if (prefix != null && name.startsWith(prefix)) name = name.substring(prefix.length());
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < name.length()) {
            int amp = name.indexOf('&', i);
            int dash = amp < 0 ? -1 : name.indexOf('-', amp);
            // With no '&', or no '-' after it, the rest of the name is copied unchanged.
            if (amp < 0 || dash < 0) {
                sb.append(name.substring(i));
                break;
            }
            sb.append(name, i, amp);
            String b64 = name.substring(amp + 1, dash).replace(',', '/');
            // "&-" leaves an empty block, which decodes to '&'; otherwise ',' turns back into '/'
            // and the bytes are read as UTF-16BE, so "Entw&APw-rfe" gives "Entwürfe".
            sb.append(b64.isEmpty() ? "&" : new String(Base64.decode(b64, Base64.DEFAULT),
                    StandardCharsets.UTF_16BE));
            i = dash + 1;
        }
        return sb.toString();
    }
}
