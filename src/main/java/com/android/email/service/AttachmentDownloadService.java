package com.android.email.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.email.Controller;
import com.android.email.MessagingController;
import com.android.emailcommon.provider.EmailContent;

import java.util.HashSet;

/**
 * Downloads, in the background, the attachments that are flagged for download (asked for by the
 * user, or needed to forward a message) and not stored yet: through MessagingController for
 * POP3 and IMAP accounts, through the Exchange engine for the others.
 */
public class AttachmentDownloadService extends Service {
    private static final String SELECTION = "contentUri IS NULL AND (flags & "
            + (EmailContent.Attachment.FLAG_DOWNLOAD_FORWARD
                    | EmailContent.Attachment.FLAG_DOWNLOAD_USER_REQUEST) + ") != 0";

    private HandlerThread mThread;
    private Handler mHandler;
    private ContentObserver mObserver;
    /** Attachments handed to the controller once; a failed one is not retried here. */
    private final HashSet<Long> mRequested = new HashSet<Long>();

    @Override
    public void onCreate() {
        mThread = new HandlerThread("AttachmentDownloadService");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                processQueue();
            }
        };
        getContentResolver().registerContentObserver(EmailContent.Attachment.CONTENT_URI, true,
                mObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.post(new Runnable() {
            public void run() {
                processQueue();
            }
        });
        return START_STICKY;
    }

    void processQueue() {
        Cursor c = getContentResolver().query(EmailContent.Attachment.CONTENT_URI,
                new String[] {"_id", "messageKey", "accountKey", "flags"}, SELECTION, null, null);
        if (c == null) return;
        Controller controller = Controller.getInstance(this);
        // accounts whose forwards are sent once the parts asked for here are in
        HashSet<Long> forwards = new HashSet<Long>();
        try {
            while (c.moveToNext()) {
                long attachmentId = c.getLong(0);
                long accountId = c.getLong(2);
                if (!mRequested.add(attachmentId)) continue;
                if (!controller.isMessagingController(accountId)) {
                    try {
                        // the engine reports the download to the Controller's listeners
                        controller.getServiceForAccount(accountId).loadAttachment(attachmentId,
                                true);
                    } catch (RemoteException e) {
                        // the proxy reports failures in the log, not by throwing
                    }
                    continue;
                }
                // a forwarded part comes from the original
                boolean forward =
                        (c.getInt(3) & EmailContent.Attachment.FLAG_DOWNLOAD_FORWARD) != 0;
                EmailContent.Message message = EmailContent.Message.restoreMessageWithId(this,
                        forward ? EmailContent.Body.restoreBodySourceKey(this, c.getLong(1))
                                : c.getLong(1));
                if (message == null) continue;
                MessagingController.getInstance(this, controller).loadAttachment(accountId,
                        message.mId, message.mMailboxKey, attachmentId, null, true);
                if (forward) forwards.add(accountId);
            }
        } finally {
            c.close();
        }
        for (long accountId : forwards) {
            controller.sendPendingMessages(accountId);
        }
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        mThread.quit();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
