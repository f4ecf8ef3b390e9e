/*
 * Queues remote mail work per account and carries it out through the account's Store and Sender.
 * Results go into the email provider, and progress is reported to the listeners added here. Each
 * public entry point wraps its work in a Runnable for the account's CommandExecutor, so one
 * account's commands run strictly in order while accounts run in parallel on a cached pool.
 * "hux_imap" accounts take a separate path, partly through HuxControllerHelper. A generic sync
 * first upsyncs pending local changes, then reconciles local rows with server UIDs, downloads the
 * visible window and refreshes flags.
 */
package com.android.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.android.email.mail.Sender;
import com.android.email.mail.Store;
import com.android.email.mail.store.HuxImapFolder;
import com.android.email.mail.store.HuxImapStore;
import com.android.email.mail.store.ImapFolder;
import com.android.email.mail.store.ImapStore;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.FetchProfile;
import com.android.emailcommon.mail.Flag;
import com.android.emailcommon.mail.Folder;
import com.android.emailcommon.mail.Message;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Part;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.service.SearchParams;
import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.Mailbox;
import com.motorola.emailcommon.utility.AttachmentUtilities;
import com.motorola.emailcommon.utility.EmailLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the remote work of POP3, IMAP and cloud ("hux_imap") accounts: folder lists, mailbox syncs,
 * sending the outbox, loading messages and attachments and upsyncing local changes. Commands of
 * one account run one at a time, in order, on a shared pool.
 */
public class MessagingController {
    private static final String TAG = "Email/MessagingController";
    /**
     * Window size for a generic sync, and the visible limit of new mailboxes, when the mailbox has
     * no positive limit of its own.
     */
    private static final int DEFAULT_VISIBLE_LIMIT = 25;
    /**
     * Column order matters: rows are read by index. 0 is the id, 1 read, 2 favorite, 3 loaded, 4
     * server UID, 5 mailbox, 6 account and 7 flags.
     */
    private static final String[] LOCAL_MESSAGE_PROJECTION = {
        "_id", "flagRead", "flagFavorite", "flagLoaded", "syncServerId", "mailboxKey",
        "accountKey", "flags"
    };

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static MessagingController sInstance;

    private final Context mContext;
    /**
     * Callbacks of every command go through this group, so any listener added here receives events
     * for all accounts.
     */
    private final GroupMessagingListener mListeners = new GroupMessagingListener();
    private final ExecutionPool mPool = new ExecutionPool();
    /**
     * Holds one executor per account id. Each is created on first use under a lock on this map and
     * stays in it.
     */
    private final HashMap<Long, CommandExecutor> mExecutors = new HashMap<Long, CommandExecutor>();
    private final HuxControllerHelper mHuxHelper;

    protected MessagingController(Context context) {
        // The application context is kept when there is one, so the process-wide instance does not
        // hold on to an activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext()
                : context;
        // The helper gets this controller and the same listener group, so the callbacks it sends
        // reach the same listeners.
        mHuxHelper = new HuxControllerHelper(mContext, this, mListeners);
    }

    /** The engine shared by the given controller (there is one per process). */
    public static synchronized MessagingController getInstance(Context context,
            Controller controller) {
        // Synchronized on the class so that two threads cannot create two instances; once the
        // instance exists, later calls ignore their arguments.
        if (sInstance == null) {
            sInstance = new MessagingController(context);
        }
        return sInstance;
    }

    public void addListener(MessagingListener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(MessagingListener listener) {
        mListeners.removeListener(listener);
    }

    /** Threads shared by the command executors of all accounts. */
    public static class ExecutionPool {
        /**
         * Threads are created as needed and reused, with no fixed upper bound. Each
         * CommandExecutor keeps at most one of them busy at a time.
         */
        final ExecutorService mExecutor = Executors.newCachedThreadPool();
    }

    /** Runs the commands of one account one after another on the pool. */
    public static class CommandExecutor {
        private final ExecutionPool mPool;
        final long mAccountId;
        private final LinkedList<Runnable> mQueue = new LinkedList<Runnable>();
        /**
         * Guarded by this executor's monitor. It is true exactly while a drain task is scheduled
         * or running.
         */
        private boolean mRunning;

        public CommandExecutor(ExecutionPool pool, long accountId) {
            mPool = pool;
            mAccountId = accountId;
        }

        /**
         * Only a put that finds no drain running schedules one; later puts just append, and the
         * running drain picks them up. For example, with put A then put B in quick succession, a
         * single pool task runs A and then B.
         */
        public synchronized void put(Runnable command) {
            mQueue.add(command);
            if (!mRunning) {
                mRunning = true;
                mPool.mExecutor.execute(new Runnable() {
                    public void run() {
                        runQueue();
                    }
                });
            }
        }

        /**
         * Each command is taken under the lock but run outside it, so put and abort are not
         * blocked while a long command runs. mRunning is cleared in the same locked block that
         * finds the queue empty, so a concurrent put either lands before the poll and is run, or
         * sees mRunning false and schedules a new drain.
         */
        private void runQueue() {
            while (true) {
                Runnable command;
                synchronized (this) {
                    command = mQueue.poll();
                    if (command == null) {
                        mRunning = false;
                        return;
                    }
                }
                try {
                    // Only RuntimeException needs catching, since Runnable.run cannot throw
                    // checked exceptions. After a logged failure the next queued command still
                    // runs.
                    command.run();
                } catch (RuntimeException e) {
                    EmailLogger.warn(TAG, "command failed", e);
                }
            }
        }

        /** Drops the commands not started yet. */
        public synchronized void abort() {
            // Only queued commands are removed; a command that is already running goes on to
            // completion.
            mQueue.clear();
        }
    }

    private boolean isHux(long accountId) {
        // Reads the account's protocol from the provider on each call, so the result follows the
        // stored account rather than a cached value.
        return "hux_imap".equals(Account.getProtocol(mContext, accountId));
    }

    /**
     * Every command goes through here. The executor is chosen once per account and cached; hux
     * accounts take the helper's executor instead of a new one.
     */
    private void put(long accountId, Runnable command) {
        CommandExecutor executor;
        synchronized (mExecutors) {
            executor = mExecutors.get(accountId);
            if (executor == null) {
                executor = isHux(accountId) ? mHuxHelper.getHuxAssignedExecutor(mPool, accountId)
                        : new CommandExecutor(mPool, accountId);
                mExecutors.put(accountId, executor);
            }
        }
        // Queued outside the map lock, so adding a command never waits on another account's
        // executor.
        executor.put(command);
    }

    public void abortCommandsFromAccount(long accountId) {
        synchronized (mExecutors) {
            CommandExecutor executor = mExecutors.get(accountId);
            // An account that has never queued a command has no executor, and the call does
            // nothing.
            if (executor != null) executor.abort();
        }
    }

    // ----- folder list -----

    public void listFolders(final long accountId, final MessagingListener listener) {
        put(accountId, new Runnable() {
            public void run() {
                if (isHux(accountId)) {
                    mHuxHelper.listFolders(accountId, listener);
                } else {
                    // Runs inside the account's queue, so it cannot overlap a sync or send of the
                    // same account.
                    listFoldersSynchronous(accountId);
                }
            }
        });
    }

    /** Adds a mailbox per server folder, drops user mailboxes gone from the server. */
    void listFoldersSynchronous(long accountId) {
        mListeners.listFoldersStarted(accountId);
        try {
            Account account = Account.restoreAccountWithId(mContext, accountId);
            if (account == null) {
                throw new MessagingException("No account " + accountId);
            }
            // Each server folder name is used both to look up an existing mailbox and as the new
            // mailbox's server id and display name.
            Folder[] remoteFolders = Store.getInstance(account, mContext).updateFolders();
            HashSet<String> remoteNames = new HashSet<String>();
            for (Folder folder : remoteFolders) {
                String name = folder.getName();
                remoteNames.add(name);
                // Mailboxes are created only for folders with no mailbox of that path yet;
                // existing mailboxes keep their settings.
                if (Mailbox.restoreMailboxForPath(mContext, accountId, name) == null) {
                    int type = typeOfFolder(name);
                    // A folder whose name suggests a system type becomes a plain mail folder when
                    // that type already has a mailbox, so this loop does not add a second one. For
                    // example, "Sent Items" becomes TYPE_MAIL when a Sent mailbox exists.
                    if (type != Mailbox.TYPE_MAIL
                            && Mailbox.findMailboxOfType(mContext, accountId, type) != -1) {
                        type = Mailbox.TYPE_MAIL;
                    }
                    Mailbox box = new Mailbox();
                    box.mDisplayName = name;
                    box.mServerId = name;
                    box.mAccountKey = accountId;
                    box.mType = type;
                    box.mFlagVisible = true;
                    box.mVisibleLimit = DEFAULT_VISIBLE_LIMIT;
                    box.mSyncInterval = account.mSyncInterval;
                    box.save(mContext);
                }
            }
            // Second pass: only TYPE_MAIL rows whose server id the server no longer lists are
            // deleted. System mailboxes stay even when the server has no such folder.
            Cursor c = mContext.getContentResolver().query(Mailbox.CONTENT_URI,
                    new String[] {"_id", "serverId", "type"}, "accountKey=?",
                    new String[] {Long.toString(accountId)}, null);
            try {
                while (c.moveToNext()) {
                    if (c.getInt(2) == Mailbox.TYPE_MAIL && !remoteNames.contains(c.getString(1))) {
                        mContext.getContentResolver().delete(ContentUris.withAppendedId(
                                Mailbox.CONTENT_URI, c.getLong(0)), null, null);
                    }
                }
            } finally {
                c.close();
            }
            // Third pass: each of these five system types gets a local mailbox if it has none.
            // Junk is not created here.
            for (int type : new int[] {Mailbox.TYPE_INBOX, Mailbox.TYPE_DRAFTS,
                    Mailbox.TYPE_OUTBOX, Mailbox.TYPE_SENT, Mailbox.TYPE_TRASH}) {
                if (Mailbox.findMailboxOfType(mContext, accountId, type) == -1) {
                    // The inbox is named "INBOX"; the others take the fixed names from systemName.
                    Mailbox.newSystemMailbox(accountId, type,
                            type == Mailbox.TYPE_INBOX ? "INBOX" : systemName(type)).save(mContext);
                }
            }
            mListeners.listFoldersFinished(accountId);
        } catch (MessagingException e) {
            // Only MessagingException is reported as a failure here. A runtime error goes on to
            // the executor, which logs it.
            mListeners.listFoldersFailed(accountId, e);
        }
    }

    /**
     * Called only for drafts, outbox, sent and trash; any other type falls through to "Trash".
     */
    private static String systemName(int type) {
        switch (type) {
            case Mailbox.TYPE_DRAFTS: return "Drafts";
            case Mailbox.TYPE_OUTBOX: return "Outbox";
            case Mailbox.TYPE_SENT: return "Sent";
            default: return "Trash";
        }
    }

    /**
     * Tests are case-insensitive and run in this order. "inbox" must match exactly; the others
     * match by prefix. For example, "Drafts" gives drafts, "Deleted Items" trash, "Spam" junk and
     * "Archive" plain mail.
     */
    private static int typeOfFolder(String name) {
        String n = name.toLowerCase();
        if (n.equals("inbox")) return Mailbox.TYPE_INBOX;
        if (n.startsWith("draft")) return Mailbox.TYPE_DRAFTS;
        if (n.startsWith("sent")) return Mailbox.TYPE_SENT;
        if (n.startsWith("trash") || n.startsWith("deleted")) return Mailbox.TYPE_TRASH;
        if (n.startsWith("junk") || n.startsWith("spam")) return Mailbox.TYPE_JUNK;
        return Mailbox.TYPE_MAIL;
    }

    // ----- mail check and mailbox sync -----

    public void checkMail(final long accountId, final long tag, final MessagingListener listener) {
        put(accountId, new Runnable() {
            public void run() {
                // Inside the command the order is: the started callback, the outbox send, then the
                // inbox sync.
                mListeners.checkMailStarted(mContext, accountId, tag);
                if (isHux(accountId)) {
                    // For hux accounts the helper does the rest, including the finished or failed
                    // callback.
                    mHuxHelper.checkMail(accountId, listener, tag);
                    return;
                }
                Account account = Account.restoreAccountWithId(mContext, accountId);
                if (account == null) {
                    mListeners.checkMailFailed(accountId,
                            new MessagingException("No account " + accountId), tag);
                    return;
                }
                long sentboxId = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_SENT);
                // The outbox is sent only when a Sent mailbox exists, since sent messages are
                // moved into it.
                if (sentboxId != -1) {
                    sendPendingMessagesSynchronous(account, sentboxId);
                }
                long inboxId = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX);
                // With no inbox yet, a folder list creates the system mailboxes and the lookup is
                // repeated. If the inbox is still missing, the check fails with "No inbox".
                if (inboxId == -1) {
                    listFoldersSynchronous(accountId);
                    inboxId = Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX);
                }
                Mailbox inbox = Mailbox.restoreMailboxWithId(mContext, inboxId);
                // synchronizeMailboxSynchronous returns its failure instead of throwing, so null
                // here means success.
                MessagingException e = inbox == null ? new MessagingException("No inbox")
                        : synchronizeMailboxSynchronous(account, inbox, false);
                if (e != null) {
                    mListeners.checkMailFailed(accountId, e, tag);
                } else {
                    mListeners.checkMailFinished(mContext, accountId, inboxId, tag);
                }
            }
        });
    }

    /** Automatic sync is blocked: the check ends at once without going to the server. */
    public void processCheckMailBlocked(final long accountId, final long tag) {
        // Queued like a real check, so it ends after the commands already queued for the account.
        // Listeners get finished without a matching started.
        put(accountId, new Runnable() {
            public void run() {
                mListeners.checkMailFinished(mContext, accountId,
                        Mailbox.findMailboxOfType(mContext, accountId, Mailbox.TYPE_INBOX), tag);
            }
        });
    }

    public void synchronizeMailbox(final Account account, final Mailbox folder,
            final MessagingListener listener, final boolean isLoadMore) {
        put(account.mId, new Runnable() {
            public void run() {
                // isLoadMore changes only the hux path; the generic sync ignores it.
                synchronizeMailboxSynchronous(account, folder, isLoadMore);
            }
        });
    }

    /**
     * Runs on the caller's thread, not on the account queue. Mailboxes deleted in the meantime are
     * skipped. A failure in one mailbox does not stop the others, since failures are returned
     * rather than thrown.
     */
    public void synchronizeMailboxesSynchronous(Account account, long[] mailboxIds) {
        for (long id : mailboxIds) {
            Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, id);
            if (mailbox != null) {
                synchronizeMailboxSynchronous(account, mailbox, false);
            }
        }
    }

    /** Syncs one mailbox and reports to the listeners; the failure, or null. */
    MessagingException synchronizeMailboxSynchronous(Account account, Mailbox folder,
            boolean isLoadMore) {
        mListeners.synchronizeMailboxStarted(account.mId, folder.mId);
        try {
            ArrayList<Long> added = new ArrayList<Long>();
            int total;
            // Hux accounts run the helper's step first, then the sync below. Other accounts upsync
            // pending local changes first, so the server already reflects them when UIDs are
            // compared.
            if (isHux(account.mId)) {
                mHuxHelper.synchronizeMailboxSynchronous(account, folder, isLoadMore);
                total = synchronizeHuxMailbox(account, folder, isLoadMore, added);
            } else {
                processPendingActionsSynchronous(account);
                total = synchronizeMailboxGeneric(account, folder, added);
            }
            // total is the server's count for a generic sync, or the number of messages handled
            // for hux; added holds the provider ids of the rows created.
            mListeners.synchronizeMailboxFinished(account.mId, folder.mId, total, added.size(),
                    added);
            return null;
        } catch (MessagingException e) {
            EmailLogger.warn(TAG, "sync of mailbox " + folder.mId + " failed", e);
            // For hux accounts, an authentication error raises the login notification; any other
            // error is logged with its exception type.
            if (isHux(account.mId)) {
                if (e instanceof com.android.emailcommon.mail.AuthenticationFailedException) {
                    mHuxHelper.showLoginFailedNotification(account.mId);
                } else {
                    mHuxHelper.logCheckinSyncError("hux",
                            Integer.toString(e.getExceptionType()), "sync");
                }
            }
            mListeners.synchronizeMailboxFailed(account.mId, folder.mId, e);
            return e;
        }
    }

    /** serverId -> {_id, flagRead, flagFavorite, flagLoaded} of the cursor's rows. */
    private static HashMap<String, long[]> localMessages(Cursor c) {
        // Rows with no server id are left out, so a sync never deletes them or updates their
        // flags. Each value holds the id, read, favorite, loaded, mailbox and account columns in
        // that order. A later row with the same UID replaces an earlier one. The cursor is closed
        // here, and a null cursor gives an empty map.
        HashMap<String, long[]> map = new HashMap<String, long[]>();
        if (c == null) return map;
        try {
            while (c.moveToNext()) {
                if (c.getString(4) != null) {
                    map.put(c.getString(4), new long[] {c.getLong(0), c.getInt(1), c.getInt(2),
                            c.getInt(3), c.getLong(5), c.getLong(6)});
                }
            }
        } finally {
            c.close();
        }
        return map;
    }

    private int synchronizeMailboxGeneric(Account account, Mailbox mailbox, ArrayList<Long> added)
            throws MessagingException {
        ContentResolver resolver = mContext.getContentResolver();
        HashMap<String, long[]> local = localMessages(resolver.query(
                EmailContent.Message.CONTENT_URI, LOCAL_MESSAGE_PROJECTION, "mailboxKey=?",
                new String[] {Long.toString(mailbox.mId)}, null));
        Store store = Store.getInstance(account, mContext);
        Folder remoteFolder = store.getFolder(mailbox.mServerId);
        // Opened read-write and closed without expunging in the finally below, whatever happens.
        remoteFolder.open(Folder.OpenMode.READ_WRITE);
        try {
            int count = remoteFolder.getMessageCount();
            // Every message of the folder is listed, not only the window, because the full UID set
            // decides which local rows are deleted.
            Message[] all = remoteFolder.getMessages(1, count, null);
            HashSet<String> remoteUids = new HashSet<String>();
            for (Message m : all) remoteUids.add(m.getUid());
            // Expunged on the server: gone here too
            for (String uid : local.keySet()) {
                // A deleted row loses its attachment files as well.
                if (!remoteUids.contains(uid)) {
                    long id = local.get(uid)[0];
                    AttachmentUtilities.deleteAllAttachmentFiles(mContext, account.mId, id);
                    resolver.delete(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                            id), null, null);
                }
            }
            // The window is the last limit messages by position. For example, 100 on the server
            // with limit 25 gives indexes 75 through 99. Older server messages missing here are
            // not downloaded, and are not deleted locally either.
            int limit = mailbox.mVisibleLimit > 0 ? mailbox.mVisibleLimit
                    : DEFAULT_VISIBLE_LIMIT;
            ArrayList<Message> window = new ArrayList<Message>();
            for (int i = Math.max(0, all.length - limit); i < all.length; i++) window.add(all[i]);
            ArrayList<Message> unsynced = new ArrayList<Message>();
            for (Message m : window) {
                if (!local.containsKey(m.getUid())) unsynced.add(m);
            }
            downloadNewMessages(remoteFolder, unsynced, account.mId, mailbox.mId, added);
            // Flags changed on the server
            if (remoteFolder instanceof ImapFolder && !window.isEmpty()) {
                // Flags are refreshed only for IMAP folders and only within the window. Messages
                // downloaded just above have no entry in local, so they are skipped.
                Message[] known = window.toArray(new Message[window.size()]);
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.FLAGS);
                remoteFolder.fetch(known, fp, null);
                for (Message m : known) {
                    long[] row = local.get(m.getUid());
                    if (row != null) updateFlags(row[0], row, m);
                }
            }
            updateSyncTime(mailbox);
            // Returns the server's total, not the size of the window.
            return count;
        } finally {
            remoteFolder.close(false);
        }
    }

    /**
     * Writes only when read or favorite differs from the cached row. For example, row[1] = 0 with
     * SEEN set updates flagRead to true. No other server flags are copied.
     */
    private void updateFlags(long id, long[] row, Message m) throws MessagingException {
        boolean read = m.isSet(Flag.SEEN);
        boolean favorite = m.isSet(Flag.FLAGGED);
        if ((row[1] != 0) != read || (row[2] != 0) != favorite) {
            ContentValues cv = new ContentValues();
            cv.put("flagRead", read);
            cv.put("flagFavorite", favorite);
            mContext.getContentResolver().update(ContentUris.withAppendedId(
                    EmailContent.Message.CONTENT_URI, id), cv, null, null);
        }
    }

    private void updateSyncTime(Mailbox mailbox) {
        ContentValues cv = new ContentValues();
        cv.put("syncTime", System.currentTimeMillis());
        mailbox.update(mContext, cv);
    }

    /**
     * Headers and flags of the new messages, then their texts; POP3 messages come whole. For the
     * cloud account each message goes to the account and mailbox its headers name.
     */
    private void downloadNewMessages(Folder remoteFolder, ArrayList<Message> unsynced,
            long accountId, long mailboxId, ArrayList<Long> added) throws MessagingException {
        // An empty list means no server round trip at all.
        if (unsynced.isEmpty()) return;
        Message[] messages = unsynced.toArray(new Message[unsynced.size()]);
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.FLAGS);
        fp.add(FetchProfile.Item.ENVELOPE);
        fp.add(FetchProfile.Item.STRUCTURE);
        // One batched fetch brings the flags, envelope and structure of all the new messages.
        remoteFolder.fetch(messages, fp, null);
        for (Message message : messages) {
            long accountKey = accountId;
            long mailboxKey = mailboxId;
            if (message instanceof HuxImapStore.HuxImapMessage) {
                HuxImapStore.HuxImapMessage hux = (HuxImapStore.HuxImapMessage) message;
                // A hux message with no mapped account or mailbox is skipped. Otherwise its row
                // goes to the mapped account and mailbox rather than the one being synced, though
                // added still collects it.
                if (hux.getAccountId() == -1 || hux.getMailboxId() == -1) continue;
                accountKey = hux.getAccountId();
                mailboxKey = hux.getMailboxId();
            }
            com.motorola.emailcommon.provider.Message local =
                    new com.motorola.emailcommon.provider.Message();
            LegacyConversions.updateMessageFields(local, message, accountKey, mailboxKey);
            // Saved before the body, so the body and attachment rows written next can key on its
            // id.
            local.save(mContext);
            added.add(local.mId);
            ArrayList<Part> viewables = new ArrayList<Part>();
            ArrayList<Part> attachments = new ArrayList<Part>();
            // Only for IMAP, each viewable part costs one extra fetch that fills its body. The
            // part lists are built again inside copyOneMessageToProvider.
            if (remoteFolder instanceof ImapFolder) {
                // the texts; attachments are loaded on request
                MimeUtility.collectParts(message, viewables, attachments);
                for (Part part : viewables) {
                    FetchProfile partFp = new FetchProfile();
                    partFp.add(part);
                    remoteFolder.fetch(new Message[] {message}, partFp, null);
                }
            }
            // Marked complete even for IMAP, where attachment contents stay on the server until
            // they are requested.
            copyOneMessageToProvider(message, local, EmailContent.Message.FLAG_LOADED_COMPLETE,
                    mContext);
        }
    }

    /** Cloud account sync: QRESYNC when the server and the cache allow it, else a full pass. */
    private int synchronizeHuxMailbox(Account account, Mailbox mailbox, boolean isLoadMore,
            ArrayList<Long> added) throws MessagingException {
        ContentResolver resolver = mContext.getContentResolver();
        mHuxHelper.buildHuxAccountMapTable();
        HuxImapFolder folder = (HuxImapFolder) Store.getInstance(account, mContext)
                .getFolder(mailbox.mServerId);
        folder.setupForQresync(mailbox, isLoadMore);
        folder.open(Folder.OpenMode.READ_WRITE);
        try {
            // The steps up to here run in this order before any message is fetched.
            folder.setSyncKey(mailbox);
            HashMap<String, long[]> local = localMessages(
                    mHuxHelper.getLocalUidCursor(account, mailbox));
            Message[] changed;
            if (folder.isQresync()) {
                HashSet<String> vanished = new HashSet<String>();
                mHuxHelper.getLocalUidsToDelete(folder, vanished);
                for (String uid : vanished) {
                    // The vanished UID is also removed from the map, so the flag pass below does
                    // not look for it.
                    long[] row = local.remove(uid);
                    if (row != null) {
                        resolver.delete(ContentUris.withAppendedId(
                                EmailContent.Message.CONTENT_URI, row[0]), null, null);
                    }
                }
                changed = folder.getMessages(0, 0, null);
            } else {
                int count = folder.getMessageCount();
                changed = folder.getMessages(1, count, null);
                HashSet<String> remoteUids = new HashSet<String>();
                for (Message m : changed) remoteUids.add(m.getUid());
                for (String uid : local.keySet()) {
                    if (!remoteUids.contains(uid)) {
                        resolver.delete(ContentUris.withAppendedId(
                                EmailContent.Message.CONTENT_URI, local.get(uid)[0]), null, null);
                    }
                }
                int limit = mailbox.mVisibleLimit > 0 ? mailbox.mVisibleLimit : 200;
                if (changed.length > limit) {
                    Message[] window = new Message[limit];
                    System.arraycopy(changed, changed.length - limit, window, 0, limit);
                    changed = window;
                }
            }
            ArrayList<Message> unsynced = new ArrayList<Message>();
            ArrayList<Message> known = new ArrayList<Message>();
            // Each message goes into exactly one list: those known by UID get their flags updated,
            // and the rest are downloaded.
            for (Message m : changed) {
                (local.containsKey(m.getUid()) ? known : unsynced).add(m);
            }
            if (!known.isEmpty()) {
                Message[] msgs = known.toArray(new Message[known.size()]);
                FetchProfile fp = new FetchProfile();
                fp.add(FetchProfile.Item.FLAGS);
                folder.fetch(msgs, fp, null);
                for (Message m : msgs) {
                    long[] row = local.get(m.getUid());
                    // row is never null here, because known was built only from UIDs present in
                    // local.
                    updateFlags(row[0], row, m);
                }
            }
            downloadNewMessages(folder, unsynced, account.mId, mailbox.mId, added);
            // The stored mod-sequence moves on only after the flags and downloads succeed; a throw
            // before this line leaves the old state for the next sync.
            folder.setHighestModSeq();
            mHuxHelper.updateSyncTime(mailbox);
            // Returns how many messages this pass handled, not the server's total.
            return changed.length;
        } finally {
            folder.close(false);
        }
    }

    // ----- loading -----

    /** Body, texts and attachment rows of the message; the message row gets loadStatus. */
    public void copyOneMessageToProvider(Message message, EmailContent.Message localMessage,
            int loadStatus, Context context) {
        // Errors are logged, not thrown. The message row then keeps its old load state, which
        // loadMessageForView checks afterwards.
        try {
            ArrayList<Part> viewables = new ArrayList<Part>();
            ArrayList<Part> attachments = new ArrayList<Part>();
            MimeUtility.collectParts(message, viewables, attachments);
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context,
                    localMessage.mId);
            // An existing body is overwritten in place by message id; otherwise a new body row is
            // inserted.
            boolean newBody = body == null;
            if (newBody) body = new EmailContent.Body();
            LegacyConversions.updateBodyFields(body, localMessage, viewables);
            if (newBody) {
                body.save(context);
            } else {
                EmailContent.Body.updateBodyWithMessageId(context, localMessage.mId,
                        body.toContentValues());
            }
            LegacyConversions.updateAttachments(context, localMessage, attachments);
            // Also set on the object, so callers holding it see the new status.
            localMessage.mFlagLoaded = loadStatus;
            ContentValues cv = new ContentValues();
            cv.put("flagLoaded", loadStatus);
            // flagAttachment is true whenever the message has any attachment part, even if its row
            // already existed.
            cv.put("flagAttachment", localMessage.mFlagAttachment || !attachments.isEmpty());
            cv.put("snippet", localMessage.mSnippet);
            context.getContentResolver().update(ContentUris.withAppendedId(
                    EmailContent.Message.CONTENT_URI, localMessage.mId), cv, null, null);
        } catch (MessagingException e) {
            EmailLogger.warn(TAG, "copyOneMessageToProvider failed", e);
        } catch (IOException e) {
            EmailLogger.warn(TAG, "copyOneMessageToProvider failed", e);
        }
    }

    private Folder openFolderOfMessage(Account account, long mailboxId) throws MessagingException {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
        // The caller owns the opened folder and must close it.
        if (mailbox == null) throw new MessagingException("No mailbox " + mailboxId);
        Folder folder = Store.getInstance(account, mContext).getFolder(mailbox.mServerId);
        folder.open(Folder.OpenMode.READ_WRITE);
        return folder;
    }

    /** Loads the whole message from the server when only part of it is here. */
    public void loadMessageForView(final long messageId, final MessagingListener listener) {
        // The account id is resolved now, on the caller's thread, to pick the account's queue.
        final long accountId = Account.getAccountIdForMessageId(mContext, messageId);
        put(accountId, new Runnable() {
            public void run() {
                mListeners.loadMessageForViewStarted(messageId);
                Folder folder = null;
                try {
                    com.motorola.emailcommon.provider.Message message =
                            com.motorola.emailcommon.provider.Message.restoreMessageWithId(
                                    mContext, messageId);
                    if (message == null) throw new MessagingException("No message " + messageId);
                    // A message that is already complete needs no server trip, and finished is
                    // reported at once.
                    if (message.mFlagLoaded != EmailContent.Message.FLAG_LOADED_COMPLETE) {
                        Account account = Account.restoreAccountWithId(mContext, accountId);
                        folder = openFolderOfMessage(account, message.mMailboxKey);
                        Message remote = folder.createMessage(message.mServerId);
                        FetchProfile fp = new FetchProfile();
                        fp.add(FetchProfile.Item.BODY);
                        folder.fetch(new Message[] {remote}, fp, null);
                        copyOneMessageToProvider(remote, message,
                                EmailContent.Message.FLAG_LOADED_COMPLETE, mContext);
                        // copyOneMessageToProvider swallows its own errors, so the load status is
                        // what tells success from failure.
                        if (message.mFlagLoaded != EmailContent.Message.FLAG_LOADED_COMPLETE) {
                            throw new MessagingException("Message " + messageId + " not stored");
                        }
                    }
                    mListeners.loadMessageForViewFinished(messageId);
                } catch (MessagingException e) {
                    mListeners.loadMessageForViewFailed(messageId, e.getMessage());
                } finally {
                    if (folder != null) folder.close(false);
                }
            }
        });
    }

    /** Downloads one attachment into the attachment store. */
    public void loadAttachment(final long accountId, final long messageId, final long mailboxId,
            final long attachmentId, final MessagingListener listener, final boolean background) {
        // Started is reported on the caller's thread before queuing, always with requiresDownload
        // true.
        mListeners.loadAttachmentStarted(accountId, messageId, attachmentId, true);
        put(accountId, new Runnable() {
            public void run() {
                Folder folder = null;
                try {
                    EmailContent.Attachment att = EmailContent.Attachment
                            .restoreAttachmentWithId(mContext, attachmentId);
                    EmailContent.Message message = EmailContent.Message.restoreMessageWithId(
                            mContext, messageId);
                    if (att == null || message == null) {
                        throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND,
                                "Attachment or message gone");
                    }
                    Account account = Account.restoreAccountWithId(mContext, accountId);
                    folder = openFolderOfMessage(account, mailboxId);
                    Message remote = folder.createMessage(message.mServerId);
                    FetchProfile fp = new FetchProfile();
                    // IMAP fetches the structure first and the single part later; other stores
                    // fetch the whole message at once.
                    fp.add(folder instanceof ImapFolder ? FetchProfile.Item.STRUCTURE
                            : FetchProfile.Item.BODY);
                    folder.fetch(new Message[] {remote}, fp, null);
                    ArrayList<Part> viewables = new ArrayList<Part>();
                    ArrayList<Part> parts = new ArrayList<Part>();
                    MimeUtility.collectParts(remote, viewables, parts);
                    Part found = null;
                    for (Part part : parts) {
                        String[] loc = part.getHeader(LegacyConversions.STORE_DATA_HEADER);
                        String name = MimeUtility.getHeaderParameter(part.getContentType(),
                                "name");
                        // A part with a store-data header is matched by that location only, and a
                        // part without one by its name. When several parts match, the last one is
                        // used.
                        if (loc != null ? loc[0].equals(att.mLocation)
                                : name != null && name.equals(att.mFileName)) {
                            found = part;
                        }
                    }
                    if (found == null) {
                        throw new MessagingException(MessagingException.ATTACHMENT_NOT_FOUND,
                                "No such part");
                    }
                    if (folder instanceof ImapFolder) {
                        FetchProfile partFp = new FetchProfile();
                        partFp.add(found);
                        folder.fetch(new Message[] {remote}, partFp, null);
                    }
                    // For IMAP the part's body comes from the part fetch above; for other stores
                    // it comes from the whole-message fetch.
                    AttachmentUtilities.saveAttachmentContents(mContext, att, accountId,
                            found.getBody().getInputStream());
                    mListeners.loadAttachmentFinished(accountId, messageId, attachmentId);
                } catch (MessagingException me) {
                    mListeners.loadAttachmentFailed(accountId, messageId, attachmentId, me,
                            background);
                } catch (IOException ioe) {
                    // I/O failures are wrapped as IOERROR, so listeners always receive a
                    // MessagingException.
                    mListeners.loadAttachmentFailed(accountId, messageId, attachmentId,
                            new MessagingException(MessagingException.IOERROR, ioe.toString(),
                                    ioe), background);
                } finally {
                    if (folder != null) folder.close(false);
                }
            }
        });
    }

    // ----- upsync -----

    public void processPendingActions(final long accountId) {
        put(accountId, new Runnable() {
            public void run() {
                Account account = Account.restoreAccountWithId(mContext, accountId);
                // A deleted account ends the command silently, without any callback.
                if (account == null) return;
                try {
                    processPendingActionsSynchronous(account);
                } catch (MessagingException e) {
                    EmailLogger.warn(TAG, "processPendingActions failed", e);
                }
            }
        });
    }

    /**
     * Sends the local deletes, moves and flag changes of an IMAP account: a row in the deleted or
     * updated table holds the message as the server still has it.
     */
    private void processPendingActionsSynchronous(Account account) throws MessagingException {
        ContentResolver resolver = mContext.getContentResolver();
        String[] args = new String[] {Long.toString(account.mId)};
        Store store = Store.getInstance(account, mContext);
        // For stores that are not IMAP, the pending rows below are still removed, without any
        // server work.
        boolean imap = store instanceof ImapStore;
        Cursor c = resolver.query(EmailContent.Message.DELETED_CONTENT_URI,
                LOCAL_MESSAGE_PROJECTION, "accountKey=?", args, null);
        try {
            while (c != null && c.moveToNext()) {
                try {
                    // A server delete marks the message DELETED and expunges it in its original
                    // mailbox, taken from the pending row.
                    if (imap && c.getString(4) != null) {
                        ImapFolder folder = openImap(store, c.getLong(5));
                        if (folder != null) {
                            try {
                                folder.createMessage(c.getString(4)).setFlag(Flag.DELETED, true);
                                folder.expunge();
                            } finally {
                                folder.close(false);
                            }
                        }
                    }
                } catch (MessagingException e) {
                    // A refused delete is dropped. An I/O error propagates instead, leaving this
                    // row and the ones after it for the next run.
                    dropUnlessIoError(e);
                }
                // The pending row is removed once its server step succeeds or is dropped. Rows
                // without a UID are removed without any server step.
                resolver.delete(ContentUris.withAppendedId(
                        EmailContent.Message.DELETED_CONTENT_URI, c.getLong(0)), null, null);
            }
        } finally {
            if (c != null) c.close();
        }
        c = resolver.query(EmailContent.Message.UPDATED_CONTENT_URI, LOCAL_MESSAGE_PROJECTION,
                "accountKey=?", args, null);
        try {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(0);
                // The updated table holds the state as last synced and now is the current row, so
                // the differences between them are the local changes.
                EmailContent.Message now = EmailContent.Message.restoreMessageWithId(mContext, id);
                try {
                    if (imap && now != null && c.getString(4) != null) {
                        ImapFolder folder = openImap(store, c.getLong(5));
                        if (folder != null) {
                            try {
                                Message remote = folder.createMessage(c.getString(4));
                                // A different mailbox key means a move: the message is copied to
                                // the target, then the original is deleted and expunged.
                                if (now.mMailboxKey != c.getLong(5)) {
                                    Mailbox target = Mailbox.restoreMailboxWithId(mContext,
                                            now.mMailboxKey);
                                    if (target == null || target.mServerId == null) {
                                        throw new MessagingException("No target mailbox");
                                    }
                                    String newUid = null;
                                    if (target != null && target.mServerId != null) {
                                        newUid = folder.copyMessages(new Message[] {remote},
                                                target.mServerId);
                                    }
                                    remote.setFlag(Flag.DELETED, true);
                                    folder.expunge();
                                    // The copy is known by its new uid; without one, the message
                                    // comes again with the next sync of the target
                                    ContentValues cv = new ContentValues();
                                    // A null UID is written first, then the row is deleted just
                                    // below.
                                    cv.put("syncServerId", newUid);
                                    resolver.update(ContentUris.withAppendedId(
                                            EmailContent.Message.CONTENT_URI, id), cv, null, null);
                                    if (newUid == null) {
                                        resolver.delete(ContentUris.withAppendedId(
                                                EmailContent.Message.CONTENT_URI, id), null, null);
                                    }
                                } else {
                                    // Only flags that differ between the snapshot and the current
                                    // row are sent. For example, read 0 in the snapshot and 1 now
                                    // sets SEEN.
                                    if (now.mFlagRead != (c.getInt(1) != 0)) {
                                        remote.setFlag(Flag.SEEN, now.mFlagRead);
                                    }
                                    if (now.mFlagFavorite != (c.getInt(2) != 0)) {
                                        remote.setFlag(Flag.FLAGGED, now.mFlagFavorite);
                                    }
                                    // answered by a reply sent from here (SendEmailCmd)
                                    if ((now.mFlags & 0x40000) != 0 && (c.getInt(7) & 0x40000) == 0) {
                                        // Set only when the bit is newly on; clearing it locally
                                        // is not sent to the server.
                                        remote.setFlag(Flag.ANSWERED, true);
                                    }
                                }
                            } finally {
                                folder.close(false);
                            }
                        }
                    }
                } catch (MessagingException e) {
                    dropUnlessIoError(e);
                }
                resolver.delete(ContentUris.withAppendedId(
                        EmailContent.Message.UPDATED_CONTENT_URI, id), null, null);
            }
        } finally {
            if (c != null) c.close();
        }
    }

    /** A change the server refuses is dropped; on an I/O error it is kept for the next sync. */
    private static void dropUnlessIoError(MessagingException e) throws MessagingException {
        if (e.getExceptionType() == MessagingException.IOERROR) {
            throw e;
        }
        EmailLogger.warn(TAG, "pending change dropped", e);
    }

    private ImapFolder openImap(Store store, long mailboxId) throws MessagingException {
        Mailbox mailbox = Mailbox.restoreMailboxWithId(mContext, mailboxId);
        // Null when the mailbox is gone or has no server id. The caller then skips the server step
        // but still removes the pending row.
        if (mailbox == null || mailbox.mServerId == null) return null;
        ImapFolder folder = (ImapFolder) store.getFolder(mailbox.mServerId);
        folder.open(Folder.OpenMode.READ_WRITE);
        return folder;
    }

    // ----- sending -----

    public void sendPendingMessages(final Account account, final long sentFolderId,
            final MessagingListener listener) {
        put(account.mId, new Runnable() {
            public void run() {
                sendPendingMessagesSynchronous(account, sentFolderId);
            }
        });
    }

    /** Sends each outbox message whose forwarded parts are here; a sent one moves to Sent. */
    public void sendPendingMessagesSynchronous(Account account, long sentFolderId) {
        long outboxId = Mailbox.findMailboxOfType(mContext, account.mId, Mailbox.TYPE_OUTBOX);
        // With no outbox, or an empty one, the method returns without any callbacks and without
        // opening a sender.
        if (outboxId == -1) return;
        ContentResolver resolver = mContext.getContentResolver();
        Cursor c = resolver.query(EmailContent.Message.CONTENT_URI, new String[] {"_id"},
                "mailboxKey=?", new String[] {Long.toString(outboxId)}, null);
        if (c == null) return;
        try {
            if (c.getCount() == 0) return;
            Sender sender;
            Store store;
            try {
                // Both are created once for the whole batch. A failure here is reported with
                // message id -1, since no single message is involved.
                sender = Sender.getInstance(mContext, account);
                store = Store.getInstance(account, mContext);
            } catch (MessagingException e) {
                mListeners.sendPendingMessagesFailed(account.mId, -1, e);
                return;
            }
            while (c.moveToNext()) {
                long messageId = c.getLong(0);
                if (EmailContent.count(mContext, EmailContent.Attachment.CONTENT_URI,
                        "messageKey=? AND contentUri IS NULL AND (flags & "
                                + EmailContent.Attachment.FLAG_DOWNLOAD_FORWARD + ") != 0",
                        new String[] {Long.toString(messageId)}) > 0) {
                    // A skipped message stays in the outbox and is tried again by a later send.
                    continue; // its forwarded parts are still downloading
                }
                mListeners.sendPendingMessagesStarted(account.mId, messageId);
                try {
                    sender.sendMessage(messageId);
                } catch (MessagingException me) {
                    mListeners.sendPendingMessagesFailed(account.mId, messageId, me);
                    // A failed message stays in the outbox, and the loop goes on with the next
                    // one.
                    continue;
                }
                ContentValues cv = new ContentValues();
                // The move is a provider update of the mailbox key to Sent, with the message
                // marked read.
                cv.put("mailboxKey", sentFolderId);
                cv.put("flagRead", true);
                if (store instanceof ImapStore && store.requireCopyMessageToSentFolder()) {
                    // When the IMAP store needs it, the message is appended to the server's Sent
                    // folder and its UID stored; a failed append stores null.
                    cv.put("syncServerId", copyToSentFolder(store, messageId, sentFolderId));
                }
                resolver.update(ContentUris.withAppendedId(EmailContent.Message.CONTENT_URI,
                        messageId), cv, null, null);
            }
            sender.close();
            // Completed is reported even when some messages failed or were skipped.
            mListeners.sendPendingMessagesCompleted(account.mId);
        } finally {
            c.close();
        }
    }

    /** Appends the sent message to the server's Sent folder; the copy's UID, or null. */
    private String copyToSentFolder(Store store, long messageId, long sentFolderId) {
        Mailbox sent = Mailbox.restoreMailboxWithId(mContext, sentFolderId);
        if (sent == null || sent.mServerId == null) return null;
        ImapFolder folder = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The full message is written into memory first, then appended with a single call.
            Rfc822Output.writeTo(mContext, messageId, out, false, true, true);
            folder = (ImapFolder) store.getFolder(sent.mServerId);
            folder.open(Folder.OpenMode.READ_WRITE);
            return folder.appendMessage(out.toByteArray());
        } catch (IOException | MessagingException e) {
            EmailLogger.warn(TAG, "no copy of " + messageId + " in the server's Sent folder", e);
            return null;
        } finally {
            if (folder != null) folder.close(false);
        }
    }

    // ----- search -----

    /** Server search (IMAP TEXT) of a mailbox; the hits go into the search mailbox. */
    public int searchMailbox(long accountId, SearchParams searchParams, long destMailboxId)
            throws MessagingException {
        // Runs on the caller's thread, not on the account queue.
        Account account = Account.restoreAccountWithId(mContext, accountId);
        if (account == null) throw new MessagingException("No account " + accountId);
        Folder folder = openFolderOfMessage(account, searchParams.mMailboxId);
        try {
            if (!(folder instanceof ImapFolder)) return 0;
            // The filter is quoted for IMAP, backslashes doubled first and quotes escaped after.
            // For example, say "hi" becomes TEXT "say \"hi\"".
            String[] uids = ((ImapFolder) folder).searchForUids("TEXT \""
                    + searchParams.mFilter.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            ArrayList<Message> page = new ArrayList<Message>();
            // UIDs are walked from the end, skipping mOffset of them. For example, 50 hits with
            // offset 10 and limit 20 give indexes 39 down to 20.
            for (int i = uids.length - 1 - searchParams.mOffset;
                    i >= 0 && page.size() < searchParams.mLimit; i--) {
                page.add(folder.createMessage(uids[i]));
            }
            Message[] messages = page.toArray(new Message[page.size()]);
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.FLAGS);
            fp.add(FetchProfile.Item.ENVELOPE);
            folder.fetch(messages, fp, null);
            for (Message m : messages) {
                com.motorola.emailcommon.provider.Message local =
                        new com.motorola.emailcommon.provider.Message();
                // Hits are saved with envelope and flags only, in the destination mailbox, with no
                // bodies.
                LegacyConversions.updateMessageFields(local, m, accountId, destMailboxId);
                local.save(mContext);
            }
            // Returns the total number of hits, not the size of the page.
            return uids.length;
        } finally {
            folder.close(false);
        }
    }
}
