/*
 * Specializes the IMAP store for Hux accounts: folders are HuxImapFolder objects, connections are
 * pooled after an optional LOGOUT, and messages carry their account and mailbox. Those ids are
 * resolved from a source-user header and from vDraft/vSent flags. Push mode is shared through a
 * static map from account id to ImapPushThread, so one thread serves every Hux account. Starting
 * push reuses a running thread, while stopping it or a cellular network change ends it and clears
 * the map for all accounts. The push methods change the map only while synchronized on it.
 */
package com.android.email.mail.store;

import android.content.Context;
import android.util.Log;

import com.android.email.Controller;
import com.android.email.mail.Store;
import com.android.email.mail.store.imap.ImapString;
import com.android.emailcommon.mail.MessagingException;
import com.motorola.emailcommon.mail.Folder;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.utility.EmailLogger;
import com.motorola.huxemail.utilities.HuxEmailUtils;
import com.motorola.motoemail.Email;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HuxImapStore extends ImapStore {
    private static final String TAG = "Email [HUXIMAP]";

    /**
     * Static, so every HuxImapStore instance sees the same entries; the values are normally one
     * thread stored under several account ids.
     */
    private static final HashMap<Long, ImapPushThread> mHuxPushThreadMap =
        new HashMap<Long, ImapPushThread>(2);

    public static Store newInstance(Account account, Context context)
            throws MessagingException {
        return new HuxImapStore(context, account);
    }

    private HuxImapStore(Context context, Account acct) throws MessagingException {
        super(context, acct);
        mContext = context;
        mAccount = acct;
        setAsHuxImapStore();
    }

    @Override
    public Folder getFolder(String name) {
        return new HuxImapFolder(this, name);
    }

    /**
     * Clears pending responses first. In login mode an open transport is logged out and closed,
     * and LOGOUT failures are swallowed so the close still happens. The connection is added to
     * mConnectionPool in both modes, and a null connection is ignored.
     */
    void poolConnection(ImapConnection connection, boolean inLoginMode) {
        if (connection != null) {
            connection.destroyResponses();
            if (inLoginMode) {
                if (connection.isTransportOpenForTest()) {
                    try {
                        connection.executeSimpleCommand("LOGOUT");
                    } catch (IOException ioe) {
                        // ignored, the connection is closed below
                    } catch (MessagingException me) {
                        // ignored, the connection is closed below
                    }
                    connection.close();
                }
            }
            mConnectionPool.add(connection);
        }
    }

    /**
     * Records which account and mailbox a fetched message belongs to. Both ids stay 0 until
     * updateHuxMessage runs and become -1 when they can't be resolved.
     */
    public static class HuxImapMessage extends ImapMessage {
        long mAccountId;
        long mMailboxId;

        /**
         * Set by setIfHuxFlag from the message flags. They must be set before updateHuxMessage,
         * which reads them to choose the mailbox.
         */
        boolean mIsVDraft;

        boolean mIsVSent;

        HuxImapMessage(String uid, ImapFolder folder) {
            super(uid, folder);
        }

        public void setMailboxId(long mailboxId) {
            mMailboxId = mailboxId;
        }

        public void setAccountId(long accountId) {
            mAccountId = accountId;
        }

        public long getAccountId() {
            return mAccountId;
        }

        public long getMailboxId() {
            return mMailboxId;
        }

        /**
         * Resolves the account first because the mailbox lookup needs its id. Both ids are stored
         * even on failure, and false means either one is -1.
         */
        public boolean updateHuxMessage(Context ctx, String hdrs) {
            Log.d(TAG, "=========================");
            Log.d(TAG, "Header =" + hdrs);
            Log.d(TAG, "=========================");

            long accountId = getAccountId(hdrs);
            long mailboxId = getMailboxId(ctx, accountId);

            setAccountId(accountId);
            setMailboxId(mailboxId);

            if ((accountId == -1) || (mailboxId == -1))
                return false;
            else
                return true;
        }

        /**
         * A flag matching neither name leaves both fields as they were; this method only ever sets
         * them.
         */
        public void setIfHuxFlag(ImapString is) {
            if (is.is("vDraft")) {
                mIsVDraft = true;
            } else if (is.is("vSent")) {
                mIsVSent = true;
            }
        }

        /**
         * Sent wins over draft when both flags are set. Otherwise the folder's logical name
         * decides: UnifiedInbox maps to the inbox, Trash to trash, and any other folder gives -1.
         */
        private long getMailboxId(Context ctx, long accountId) {
            Mailbox mailbox = null;
            if (accountId != -1) {
                if (mIsVSent) {
                    mailbox = Mailbox.restoreMailboxOfType(ctx, accountId,
                                Mailbox.TYPE_SENT);
                } else if (mIsVDraft) {
                    mailbox = Mailbox.restoreMailboxOfType(ctx, accountId,
                        Mailbox.TYPE_DRAFTS);
                } else {

                    String folderName = HuxEmailUtils.getLogicalName(this.getFolder().getName());
                    if (folderName.equalsIgnoreCase("UnifiedInbox")) {
                        mailbox = Mailbox.restoreMailboxOfType(ctx, accountId,
                                Mailbox.TYPE_INBOX);
                    } else if (folderName.equalsIgnoreCase("Trash")) {
                        mailbox = Mailbox.restoreMailboxOfType(ctx, accountId,
                                Mailbox.TYPE_TRASH);
                    }
                }
                if (mailbox != null) {
                    return mailbox.mId;
                }
            }
            return -1;
        }

        /**
         * Takes the first header line that starts with the exact, case-sensitive prefix including
         * its space. Splitting on \n leaves a trailing \r on CRLF headers, which is removed below;
         * for example a value "alice\r" becomes "alice". No matching line gives -1.
         */
        private long getAccountId(String hdrs) {
            long accountId = -1;
            String[] headerLines = hdrs.split("\n");
            String vzwUserId = null;
            for (int i = 0; i < headerLines.length; i++) {
                if (headerLines[i].startsWith("X-VZW-SOURCE-USER: ")) {
                    vzwUserId = headerLines[i].substring(
                            "X-VZW-SOURCE-USER: ".length());
                    break;
                }
            }
            if (vzwUserId != null) {
                vzwUserId = vzwUserId.replace("\r", "");
                Log.d(TAG, "====SOURCE USER ID IS====" + vzwUserId);
                accountId = HuxEmailUtils.getAccountId(vzwUserId);
            }
            return accountId;
        }
    }

    /**
     * Tells callers that this store needs no copy of a sent message placed in the Sent folder.
     */
    @Override
    public boolean requireCopyMessageToSentFolder() {
        return false;
    }

    /**
     * Only a cellular network coming up stops push. After the shared thread is told to exit, the
     * map is cleared so that the next startPushMode creates a fresh thread.
     */
    @Override
    protected void onNetworkChange() {
        Log.d("Email", "Checking for cellular nw");

        //Stop the push thread only for cellular network up.
        boolean isCellular = HuxEmailUtils.isCellularNetworkUp(mContext);
        if (isCellular) {
            synchronized ( mHuxPushThreadMap ) {
                ImapPushThread pushThread = getHuxPushThread();
                if (pushThread != null) {
                    Log.d("Email", "Calling prepare for exit");
                    pushThread.prepareForExit();
                    //Clear the map.
                    mHuxPushThreadMap.clear();
                }
            }
        }
    }

    /**
     * Stops push mode operations on this store
     */
    private void stopPushMode(long aAccountId) {
        if (Email.DEBUG) {
            Log.d("Email", "ImapStore.stopPushMode()");
        }
        // Defaults the mailbox name to UnifiedInbox.
        stopPushMode(aAccountId, "UnifiedInbox");
    }

    @Override
    public void stopPushMode(long aAccountId, String mailboxName) {
        if (Email.DEBUG) {
            Log.d("Email", "ImapStore.stopPushThread(): acctId=" + aAccountId
                    + ", push map size=" + mHuxPushThreadMap.size());
        }
        // All accounts share one thread, so when this id has no entry, any thread in the map is
        // used instead. The whole map is then cleared, which stops push for every Hux account, not
        // only aAccountId.
        synchronized ( mHuxPushThreadMap ) {
            ImapPushThread pushThread = mHuxPushThreadMap.get(aAccountId);
            Log.d("Email", "ImapStore.stopPushThread(): Push =" + pushThread);
            if (pushThread == null) {
                //Set the push thread to the existing one.
                pushThread = getHuxPushThread();
            }
            if (pushThread != null) {
                Log.d("Email", "Calling prepare for exit");
                pushThread.prepareForExit();
            }
            Log.d("Email", "ImapStore.stopPushThread(): acctId=" + aAccountId + ", push map size="
                    + mHuxPushThreadMap.size());
            mHuxPushThreadMap.clear();
        }
    }

    /**
     * Loads the account and its Store, then starts or stops push. A missing account or a null
     * store does nothing, and a MessagingException is only logged.
     */
    private void startOrStopPushMode(Context ctx,
            long aAccountId, String aMailboxName,
            boolean isStartPushing) {
        if (Email.DEBUG) {
            if (isStartPushing) {
                Log.d(TAG, "MailService.startOrStopPushMode(), non-push to push case,"
                        + " need to start push");
            } else {
                Log.d(TAG, "MailService.startOrStopPushMode(), push to non-push case"
                        + ", need to stop push");
            }
        }
        Account account = Account.restoreAccountWithId(ctx, aAccountId);
        if (account != null) {
            try {
                Store store = Store.getInstance(account, ctx);

                if (store != null) {
                    if (Email.DEBUG)
                        Log.d(TAG, "MailService.startOrStopPushMode(),"
                               + " start/stop puth thread for acctId=" + aAccountId);
                    if (isStartPushing) {
                        store.startPushMode(aAccountId, aMailboxName);
                    } else {
                        store.stopPushMode(aAccountId, aMailboxName);
                    }
                }
            } catch (MessagingException ex) {
                Log.d(TAG, "MailService.startOrStopPushMode()"
                        + " - MessagingException: " + ex);
            }
        }
    }

    private void startPushMode(long aAccountId) {
        if (Email.DEBUG) {
            Log.d("Email", "ImapStore.startPushMode()");
        }
        startPushMode(aAccountId, "UnifiedInbox");
    }

    @Override
    public void startPushMode(long aAccountId, String mailboxName) {
        EmailLogger.debug(TAG, "ImapStore.startPushMode(): acctId=" + aAccountId
            + ", push map size=" + mHuxPushThreadMap.size());

        // Mail is checked for the account before push starts, outside the map lock.
        Controller.getInstance(mContext).serviceCheckMail(aAccountId, 0);

        synchronized (mHuxPushThreadMap) {
            // If any entry exists, the running thread is reused and this account is mapped to it.
            // Only an empty map starts a new thread, which is then stored under every Hux account
            // id. If that id list is null or empty, the thread runs but nothing is recorded, and
            // the next call finds the map empty again.
            if (mHuxPushThreadMap.size() > 0) {
                ImapPushThread existingPushThread = getHuxPushThread();
                mHuxPushThreadMap.put(aAccountId, existingPushThread);
            } else if (!mHuxPushThreadMap.containsKey(aAccountId)) {
                ImapPushThread newPushThread = new ImapPushThread(aAccountId, this, mailboxName);
                newPushThread.start();
                // Map every Hux account to the shared push thread.
                ArrayList<Long> huxAccountIds = HuxEmailUtils.getHuxAccountIds(mContext);
                if ((huxAccountIds != null) && (huxAccountIds.size() != 0)) {
                    for (Long aId : huxAccountIds) {
                        long accountId = aId.longValue();
                        mHuxPushThreadMap.put(accountId, newPushThread);
                    }
                }
            }
        }
    }

    /**
     * Returns the first non-null value in HashMap iteration order, which is unspecified; since
     * entries normally share one thread, the choice does not matter. Callers in this class hold
     * the map lock, and an empty map yields null.
     */
    private ImapPushThread getHuxPushThread() {
        ImapPushThread pushThread = null;
        Iterator<Map.Entry<Long, ImapPushThread>> iterator = mHuxPushThreadMap.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ImapPushThread> pairs = iterator.next();
            Log.d(TAG, pairs.getKey() + " = " + pairs.getValue());
            if (pairs.getValue() != null) {
                pushThread = pairs.getValue();
                break;
            }
        }
        return pushThread;
    }
}
