/*
 * Runnable that asks the account's service to refresh its folder list, passing upSync along. When
 * Controller.getServiceForAccount returns null, as it does for pop3, imap and hux_imap accounts,
 * MessagingController lists the folders instead.
 */
package com.android.email;

import android.os.RemoteException;

import com.android.emailcommon.service.IEmailService;
import com.motorola.emailcommon.utility.EmailLogger;

/*package*/ class FolderUpdateTask implements Runnable {
    Controller controller;
    long accountId;
    boolean upSync;

    @Override
    public void run() {
        IEmailService service = controller.getServiceForAccount(accountId);
        if (service != null) {
            try {
                service.mxUpdateFolderList(accountId, upSync);
            } catch (RemoteException e) {
                // A failed remote call is only logged, and no Result listener is told about it.
                EmailLogger.warn("Email/Controller",
                        "updateFolderList() accountId: " + accountId + " RemoteException", e);
            }
        } else {
            // Not a service-based account; delegate to MessagingController
            controller.mLegacyController.listFolders(accountId, controller.mLegacyListener);
        }
    }
}
