/*
 * Checks that confirming the remove-accounts dialog deletes the IMAP and POP3 accounts and leaves
 * the Exchange one as the only and default account. Three accounts are saved, the activity is
 * started on that dialog and its positive button is clicked. The test then polls the provider,
 * because the removal finishes asynchronously, and idles the main looper between checks so posted
 * work can run.
 */
package com.motorola.email.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.motorola.emailcommon.provider.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowDialogActivityTest {

    @Test
    public void removesThePopImapAccountsOnOk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One account per protocol; only the eas one should survive.
        for (String protocol : new String[] {"imap", "pop3", "eas"}) {
            Account account = new Account();
            account.setEmailAddress(protocol + "@example.com");
            account.getOrCreateHostAuthRecv(context).setConnection(protocol, "127.0.0.1", 1,
                    HostAuth.FLAG_NONE);
            account.save(context);
        }
        Robolectric.buildActivity(ShowDialogActivity.class, ShowDialogActivity.createIntent(
                context, ShowDialogActivity.REMOVE_POP_IMAP_ACCOUNTS_DIALOG)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls at most 100 times with 50 ms sleeps, about five seconds, and stops as soon as one
        // account remains; if the limit runs out, the assertions below report the failure.
        for (int i = 0; i < 100
                && EmailContent.count(context, Account.CONTENT_URI, null, null) > 1; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // With the other two removed, the default account must fall to the remaining eas account.
        assertEquals("eas", Account.getProtocol(context, Account.getDefaultAccountId(context)));
        assertEquals(1, EmailContent.count(context, Account.CONTENT_URI, null, null));
    }
}
