/*
 * Runs one end-to-end folder scenario against an in-process Exchange stub. An account with a
 * loopback EAS host auth is saved, sync is enabled, and the engine service is bound and started.
 * The test waits for the first folder sync, then drives ManageFoldersActivity and MailboxSettings
 * through their menu, dialogs and buttons, polling the stub account's folder list after each step.
 * The server and service are kept in fields so tearDown can stop them after each test.
 */
package com.motorola.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.android.email.R;
import com.android.email.activity.setup.MailboxSettings;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.rentebex.eas.engine.ExchangeService;
import com.rentebex.eas.engine.ExchangeServiceTest;
import com.rentebex.eas.stub.EasStubAccount;
import com.rentebex.eas.stub.EasStubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

/** From the folder screens a folder is created, renamed and deleted (moved to the trash) on the Exchange server. */
@RunWith(RobolectricTestRunner.class)
public class ManageFoldersTest {
    private EasStubServer mServer;
    private ServiceController<ExchangeService> mService;

    @After
    public void tearDown() {
        mService.destroy();
        mServer.stop();
    }

    /**
     * Polls for up to 20 seconds. Each round checks the condition, fails with "timed out" once the
     * deadline has passed, runs the main looper's queued tasks and sleeps 50 ms. Exceptions thrown
     * by the condition propagate.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Takes Object so the result of getLatestDialog can be passed in as it is.
     */
    private static Button button(Object dialog, int which) {
        return ((AlertDialog) dialog).getButton(which);
    }

    @Test
    public void folderIsCreatedRenamedAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mServer = new EasStubServer();
        EasStubAccount alice = mServer.addAccount("alice@example.com", "alice", "pw", "Alice");
        mService = ExchangeServiceTest.bindEngine(context);
        // The app's device admin is marked active and its password sufficient before the engine
        // starts syncing the account.
        org.robolectric.shadows.ShadowDevicePolicyManager dpm = shadowOf(
                context.getSystemService(android.app.admin.DevicePolicyManager.class));
        dpm.setActiveAdmin(new ComponentName(context,
                com.android.email.SecurityPolicy.PolicyAdmin.class));
        dpm.setActivePasswordSufficient(true);
        Account a = new Account();
        a.mEmailAddress = "alice@example.com";
        a.mSyncInterval = Account.CHECK_INTERVAL_PUSH;
        HostAuth ha = new HostAuth();
        // Plain connection, no SSL, to the stub's port on the loopback address.
        ha.setConnection("eas", "127.0.0.1", mServer.port(), HostAuth.FLAG_NONE);
        ha.setLogin("alice", "pw");
        a.mHostAuthRecv = ha;
        a.save(context);
        // Sync is switched on both globally and for this account, under the com.android.exchange
        // type and the EmailContent authority.
        ContentResolver.setMasterSyncAutomatically(true);
        ContentResolver.setSyncAutomatically(new android.accounts.Account(a.mEmailAddress,
                "com.android.exchange"), EmailContent.AUTHORITY, true);
        mService.startCommand(0, 1);
        // The trash mailbox appearing locally shows that the server's folder list has been stored.
        await(() -> Mailbox.findMailboxOfType(context, a.mId, Mailbox.TYPE_TRASH) != Mailbox.NO_MAILBOX);

        ManageFoldersActivity manage = Robolectric.buildActivity(ManageFoldersActivity.class,
                new Intent(context, ManageFoldersActivity.class).putExtra("account_id", a.mId))
                .setup().get();
        // The menu item is fed straight to the handler by its id.
        manage.onOptionsItemSelected(new RoboMenuItem(R.id.new_folder));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog create = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) create.getWindow().getDecorView().getFocusables(0).get(0)).setText("Projects");
        button(create, AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> Mailbox.restoreMailboxOfType(context, a.mId, Mailbox.TYPE_MAIL) != null);
        // The first mailbox of TYPE_MAIL is taken as the new folder, and its server id is then
        // used to look it up on the stub.
        Mailbox folder = Mailbox.restoreMailboxOfType(context, a.mId, Mailbox.TYPE_MAIL);
        assertEquals("Projects", alice.folder(folder.mServerId).name);

        MailboxSettings settings = Robolectric.buildActivity(MailboxSettings.class,
                new Intent(context, MailboxSettings.class).putExtra("MAILBOX_ID", folder.mId))
                .setup().get();
        // The first EditText among the focusable views is the folder name field.
        EditText name = (EditText) settings.getWindow().getDecorView().getFocusables(0).stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        name.setText("Plans");
        java.util.ArrayList<android.view.View> found = new java.util.ArrayList<>();
        // The rename button is found by its label text, not by id.
        settings.getWindow().getDecorView().findViewsWithText(found,
                context.getString(R.string.folder_rename_action), android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        // Waits until the stub reports the new name for the same server id.
        await(() -> "Plans".equals(alice.folder(folder.mServerId).name));

        found.clear();
        settings.getWindow().getDecorView().findViewsWithText(found,
                context.getString(R.string.folder_delete_action), android.view.View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the delete dialog.
        button(ShadowAlertDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting moves the folder into the trash on the server.
        String trash = Mailbox.restoreMailboxOfType(context, a.mId, Mailbox.TYPE_TRASH).mServerId;
        // Waits until the folder's parent on the stub is the trash folder.
        await(() -> trash.equals(alice.folder(folder.mServerId).parentId));
    }
}
