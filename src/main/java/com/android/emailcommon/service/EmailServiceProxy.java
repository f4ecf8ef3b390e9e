/*
 * Implements each IEmailService method except asBinder by wrapping the matching remote call in a
 * Call lambda and handing it to call. That method owns binding, threading, the timeout and the
 * fallback. Each method passes the value it wants on failure: null for void and Bundle methods, 0
 * for ints and false for booleans. The callback given to the constructor, when not null, is
 * installed before each call. The timeout set by setTimeout applies to every later call on the
 * same proxy.
 */
package com.android.emailcommon.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.eas.ExchangeEmailSearchContent;
import com.android.emailcommon.eas.ExchangeMeetingMessage;
import com.android.emailcommon.provider.HostAuth;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * IEmailService of a service reached by binding: each call binds the service, sets the callback,
 * makes the call on a worker thread and unbinds. A caller off the main thread waits for the
 * result up to the timeout; on the main thread, or on failure, it gets the default value at once
 * (so calls without result run asynchronously there).
 */
public class EmailServiceProxy implements IEmailService {
    private static final String TAG = "EmailServiceProxy";
    /**
     * Seconds that a caller off the main thread waits before taking whatever result is present.
     */
    private static final int DEFAULT_TIMEOUT = 45;

    private final Context mContext;
    private final Intent mIntent;
    /**
     * May be null; when set, it is installed on the service before each call.
     */
    private final IEmailServiceCallback mCallback;
    private int mTimeout = DEFAULT_TIMEOUT;

    /**
     * One remote call, run against a freshly bound service; void calls return null to fit the
     * generic type.
     */
    private interface Call<T> {
        T run(IEmailService service) throws RemoteException;
    }

    public EmailServiceProxy(Context context, Intent intent, IEmailServiceCallback callback) {
        mContext = context;
        mIntent = intent;
        mCallback = callback;
    }

    /** Seconds a caller waits for a result. */
    public EmailServiceProxy setTimeout(int seconds) {
        mTimeout = seconds;
        return this;
    }

    /**
     * There is no single binder behind this proxy, since each call binds anew, so there is none to
     * return.
     */
    public IBinder asBinder() {
        return null;
    }

    @SuppressWarnings("unchecked")
    private <T> T call(final Call<T> call, T failed) {
        // Shared with the worker thread; it starts at the fallback, so a failed or late call
        // leaves it unchanged.
        final Object[] result = { failed };
        // Counted down once the remote call ends, in success or failure, to release a waiting
        // caller.
        final CountDownLatch done = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            // Connection callbacks arrive on the main thread, so the binder call is moved to its
            // own thread to keep that thread free.
            public void onServiceConnected(ComponentName name, final IBinder binder) {
                // Kept so that the worker can unbind this same connection.
                final ServiceConnection self = this;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            IEmailService service = IEmailService.Stub.asInterface(binder);
                            // The callback goes in before the call, so the service already holds
                            // it when the command arrives.
                            if (mCallback != null) {
                                service.setCallback(mCallback);
                            }
                            result[0] = call.run(service);
                        } catch (RemoteException | RuntimeException e) {
                            Log.w(TAG, "call failed: " + e);
                        } finally {
                            // The latch is released before unbinding, so the waiting caller is not
                            // held up by the unbind.
                            done.countDown();
                            mContext.unbindService(self);
                        }
                    }
                }).start();
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // If binding fails, no worker runs, so the fallback is returned at once.
        if (!mContext.bindService(mIntent, connection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "cannot bind " + mIntent);
            return failed;
        }
        // On the main thread the call still proceeds and unbinds itself later, but its result is
        // not awaited and the caller gets the fallback.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return failed;
        }
        try {
            // On timeout the worker keeps running; the caller gets the fallback unless the result
            // was written just in time.
            if (!done.await(mTimeout, TimeUnit.SECONDS)) {
                Log.w(TAG, "no answer in " + mTimeout + "s");
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever result is present at that moment.
            Thread.currentThread().interrupt();
        }
        return (T) result[0];
    }

    /**
     * Inside call the service first receives mCallback, if set, and then cb.
     */
    public void setCallback(IEmailServiceCallback cb) {
        call(s -> {
            s.setCallback(cb);
            return null;
        }, null);
    }

    public int getApiLevel() {
        // 0 is returned on failure, timeout or the main thread, so it cannot be told apart from a
        // real level of 0.
        return call(s -> s.getApiLevel(), 0);
    }

    public int mxGetExtendedApiLevel() {
        return call(s -> s.mxGetExtendedApiLevel(), 0);
    }

    public void mxLoadSMIME(long messageId) {
        call(s -> {
            s.mxLoadSMIME(messageId);
            return null;
        }, null);
    }

    public void mxSearchMessages(long accountId, long mailboxId, ExchangeEmailSearchContent info) {
        call(s -> {
            s.mxSearchMessages(accountId, mailboxId, info);
            return null;
        }, null);
    }

    public void mxScheduleChanged(long accountId) {
        call(s -> {
            s.mxScheduleChanged(accountId);
            return null;
        }, null);
    }

    public void mxLoadHTML(long messageId) {
        call(s -> {
            s.mxLoadHTML(messageId);
            return null;
        }, null);
    }

    public void mxSendMeetingResponse(int cmd, long meetingMessageId, long messageId, int response, ExchangeMeetingMessage msg) {
        call(s -> {
            s.mxSendMeetingResponse(cmd, meetingMessageId, messageId, response, msg);
            return null;
        }, null);
    }

    public boolean mxIsSyncing(long mailboxId) {
        // false also stands for no answer, so a mailbox can read as not syncing when the service
        // did not reply.
        return call(s -> s.mxIsSyncing(mailboxId), false);
    }

    public void mxLoadMore(long messageId) {
        call(s -> {
            s.mxLoadMore(messageId);
            return null;
        }, null);
    }

    public int mxGetLoadStatus(long messageId) {
        return call(s -> s.mxGetLoadStatus(messageId), 0);
    }

    public Bundle mxGetOOF(long accountId, int bodyType) {
        // Null on failure, timeout or the main thread, as for every Bundle method here.
        return call(s -> s.mxGetOOF(accountId, bodyType), null);
    }

    public void mxUpdateFolderList(long accountId, boolean upSync) {
        call(s -> {
            s.mxUpdateFolderList(accountId, upSync);
            return null;
        }, null);
    }

    public void mxLoadSharedResources(long accountId, long messageId, long itemId, String serverPath, String savePath) {
        call(s -> {
            s.mxLoadSharedResources(accountId, messageId, itemId, serverPath, savePath);
            return null;
        }, null);
    }

    public int mxCreateFolder(long accountId, long parentMailboxId, String name, int mailboxType) {
        // Returns the service's int result, or 0 when none arrived.
        return call(s -> s.mxCreateFolder(accountId, parentMailboxId, name, mailboxType), 0);
    }

    public int mxDeleteFolder(long accountId, long mailboxId, boolean moveToTrash) {
        return call(s -> s.mxDeleteFolder(accountId, mailboxId, moveToTrash), 0);
    }

    public int mxRenameFolder(long accountId, long mailboxId, String newName) {
        return call(s -> s.mxRenameFolder(accountId, mailboxId, newName), 0);
    }

    public int mxSetOOF(long accountId, ExchangeContent.OofSettings oof) {
        return call(s -> s.mxSetOOF(accountId, oof), 0);
    }

    public Bundle mxGetRecipientsInfo(long accountId, String[] mailAddresses) {
        return call(s -> s.mxGetRecipientsInfo(accountId, mailAddresses), null);
    }

    public Bundle mxValidateCerts(long accountId, String[] certificateChain, String[] certificate, boolean checkCRL) {
        return call(s -> s.mxValidateCerts(accountId, certificateChain, certificate, checkCRL), null);
    }

    public int mxRecoveryPassword(long accountId, String password) {
        return call(s -> s.mxRecoveryPassword(accountId, password), 0);
    }

    public void hostChanged(long accountId) {
        call(s -> {
            s.hostChanged(accountId);
            return null;
        }, null);
    }

    public Bundle mxVerifyInstalledCertificate(long accountId, String certAlias) {
        return call(s -> s.mxVerifyInstalledCertificate(accountId, certAlias), null);
    }

    /**
     * Like every void method here, on the main thread this returns at once while the command is
     * still sent.
     */
    public void startSync(long mailboxId, boolean userRequest) {
        call(s -> {
            s.startSync(mailboxId, userRequest);
            return null;
        }, null);
    }

    public void stopSync(long mailboxId) {
        call(s -> {
            s.stopSync(mailboxId);
            return null;
        }, null);
    }

    public void loadAttachment(long attachmentId, boolean background) {
        call(s -> {
            s.loadAttachment(attachmentId, background);
            return null;
        }, null);
    }

    public void updateFolderList(long accountId) {
        call(s -> {
            s.updateFolderList(accountId);
            return null;
        }, null);
    }

    public void loadMore(long messageId) {
        call(s -> {
            s.loadMore(messageId);
            return null;
        }, null);
    }

    public boolean createFolder(long accountId, String name) {
        // false covers both a refused creation and no answer at all.
        return call(s -> s.createFolder(accountId, name), false);
    }

    public boolean deleteFolder(long accountId, String name) {
        return call(s -> s.deleteFolder(accountId, name), false);
    }

    public boolean renameFolder(long accountId, String oldName, String newName) {
        return call(s -> s.renameFolder(accountId, oldName, newName), false);
    }

    public Bundle validate(HostAuth hostAuth) {
        return call(s -> s.validate(hostAuth), null);
    }

    public void sendMeetingResponse(long messageId, int response) {
        call(s -> {
            s.sendMeetingResponse(messageId, response);
            return null;
        }, null);
    }

    public void setLogging(int flags) {
        call(s -> {
            s.setLogging(flags);
            return null;
        }, null);
    }

    public void sendMail(long accountId) {
        call(s -> {
            s.sendMail(accountId);
            return null;
        }, null);
    }

    public int searchMessages(long accountId, SearchParams searchParams, long destMailboxId) {
        return call(s -> s.searchMessages(accountId, searchParams, destMailboxId), 0);
    }

    public void deleteAccountPIMData(long accountId) {
        call(s -> {
            s.deleteAccountPIMData(accountId);
            return null;
        }, null);
    }

    /**
     * Waits like any other call, so a discovery slower than the timeout gives null.
     */
    public Bundle autoDiscover(String userName, String password) {
        return call(s -> s.autoDiscover(userName, password), null);
    }
}
