/*
 * Robolectric tests that an e-mail notification pushed over WAP ends in a sync request for the
 * account it names. Each test stores the app's account with an address, adds an AccountManager
 * account of type com.android.email with the same address, and runs EMNHandleService with a
 * notice. Each then polls until the service stops itself. The first test also acts as the system
 * sync manager: it binds the app's declared sync adapter and waits for the message held on a local
 * IMAP server to reach the provider. The helpers annAccount, notice and runService share this
 * setup among the later tests.
 */
package com.motorola.emnuseragent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.email.MailTestSupport;
import com.android.emailcommon.provider.EmailContent;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class EMNBroadcastReceiverTest {
    /**
     * Namespace of the android: attributes; getAttributeValue looks an attribute up by namespace
     * and name, so the adapter XML cannot be read without it.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Authority the sync requests are counted under, and the one a sync adapter must declare to be
     * run below.
     */
    private static final String AUTHORITY = "com.android.email.provider";

    /** A notice for an IMAP account requests its sync, which the app's sync adapter runs. */
    @Test
    public void emnPushForKnownAccountBringsItsMail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Background data is switched on before anything runs; annAccount does the same for the
        // other tests.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        MailTestSupport.setUpProviders();
        // Port 0 lets the socket take a free port; the real one is read back with
        // getImap().getPort() when the account is built.
        GreenMail server = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap"));
        server.start();
        try {
            // Creates the mailbox and puts one message with subject noticed in it; the last
            // assertion counts that subject in the provider.
            server.setUser("ann@vodafone.gr", "ann", "pw").deliver(
                    GreenMailUtil.newMimeMessage("Subject: noticed\r\n\r\nx\r\n"));
            // Points the app's account at the IMAP server's actual port, with the same login and
            // password as the mailbox.
            com.motorola.emailcommon.provider.Account mine = MailTestSupport.account(app, "imap",
                    server.getImap().getPort(), "smtp", 1, "ann", "pw");
            mine.mEmailAddress = "ann@vodafone.gr";
            mine.update(app, mine.toContentValues());
            // The sync request is looked up under this AccountManager account, so its name and
            // type must be the ones the service asks to sync.
            Account account = new Account("ann@vodafone.gr", "com.android.email");
            shadowOf(AccountManager.get(app)).addAccount(account);

            // <emn mailbox="mailat:ann@vodafone.gr" timestamp="20261216100000"/>
            byte[] doc = {3, 0x0D, 0x6A, 0, (byte) 0x85, 7, 3, 'a', 'n', 'n', '@', 'v', 'o', 'd',
                    'a', 'f', 'o', 'n', 'e', '.', 'g', 'r', 0, 5, (byte) 0xC3, 7, 0x20, 0x26, 0x12,
                    0x16, 0x10, 0, 0, 1};
            // Earlier starts are cleared so that getNextStartedService returns the one this
            // receiver call makes.
            shadowOf(app).clearStartedServices(); // (the test host matches manifest receivers by action only)
            // The receiver is called directly rather than through a broadcast, with the push
            // header and data as extras.
            new EMNBroadcastReceiver().onReceive(app,
                    new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                    .setType("application/vnd.wap.emn+wbxml")
                    .putExtra("header", new byte[] {(byte) 0xAF, (byte) 0x8A}).putExtra("data", doc));
            // The queued start is handed to a new service instance; buildService only creates it,
            // so onStartCommand is called by hand.
            Intent start = shadowOf(app).getNextStartedService();
            EMNHandleService service =
                    Robolectric.buildService(EMNHandleService.class, start).create().get();
            service.onStartCommand(start, 0, 1);
            // Waits up to 100 × 50 ms = 5 s for stopSelf, and stops waiting as soon as it is seen.
            for (int i = 0; i < 100 && !shadowOf(service).isStoppedBySelf(); i++) {
                Thread.sleep(50);
            }
            // Exactly one request is counted for this account and authority.
            assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

            // the system's sync manager runs the sync adapter declared for the account type
            // and authority
            ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID);
            PackageManager pm = app.getPackageManager();
            // Reads each SyncAdapter service's XML through the resource id in its meta-data.
            for (ResolveInfo r : pm.queryIntentServices(new Intent("android.content.SyncAdapter"),
                    PackageManager.GET_META_DATA)) {
                XmlResourceParser x = app.getResources()
                        .getXml(r.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
                // Skips the document start to reach the first tag, the element whose attributes
                // hold the account type and authority.
                while (x.next() != XmlResourceParser.START_TAG) { }
                // Only an adapter declared for both this account type and this authority is run.
                if (account.type.equals(x.getAttributeValue(ANDROID, "accountType"))
                        && AUTHORITY.equals(x.getAttributeValue(ANDROID, "contentAuthority"))) {
                    // Creates the adapter service by class name, binds it, and tells its
                    // ISyncAdapter to sync with no sync context and empty extras.
                    Service adapter = Robolectric.buildService(Class.forName(r.serviceInfo.name)
                            .asSubclass(Service.class)).create().get();
                    ISyncAdapter.Stub.asInterface(adapter.onBind(
                            new Intent("android.content.SyncAdapter")))
                            .startSync(null, AUTHORITY, account, new Bundle());
                }
            }
            // The count is checked before each wait, for up to 200 × 50 ms = 10 s.
            for (int i = 0; i < 200 && EmailContent.count(app, EmailContent.Message.CONTENT_URI,
                    "subject='noticed'", null) == 0; i++) {
                Thread.sleep(50);
            }
            // One message, the single one delivered to the mailbox.
            assertEquals(1, EmailContent.count(app, EmailContent.Message.CONTENT_URI,
                    "subject='noticed'", null));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop();
        }
    }

    /** The timestamp of a notice is optional: one without it after a dated one still syncs. */
    @Test
    public void emnPushWithoutTimestampRequestsSync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Flags 0, unlike the 1 in the next test, put no Wi-Fi-only limit on syncing.
        Account account = annAccount(app, 0);
        // The dated notice, then the undated one; the count reaches 2 only if the second also
        // requests a sync.
        runService(notice(true));
        runService(notice(false));
        assertEquals(2, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);
    }

    /** A notice waiting for Wi-Fi survives a later run of the service and syncs on a tickle. */
    @Test
    public void waitingNoticeSurvivesAnotherRunOfTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Account account = annAccount(app, 1); // syncs over Wi-Fi only, and Wi-Fi is off
        // The notice cannot sync yet and is held.
        runService(notice(true));
        // A separate start with action id 2 and no notice; the held notice must outlive this run
        // and its destroy.
        runService(new Intent(app, EMNHandleService.class).putExtra("whichActionID", 2));
        com.motorola.emailcommon.provider.Account mine =
                com.motorola.emailcommon.provider.Account.restoreAccounts(app)[0];
        // Clearing the flags in the stored account lifts the Wi-Fi-only limit before the next run.
        mine.mMotorolaFlags = 0;
        mine.update(app, mine.toContentValues());
        // Action id 1 is the tickle from the test's title; it should sync the held notice.
        runService(new Intent(app, EMNHandleService.class).putExtra("whichActionID", 1));
        // The true argument creates the status when none exists, so a missing request reads 0
        // rather than a null status.
        assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY, true).syncRequests);
    }

    /**
     * Setup shared by the second and third tests: providers, the app's account with the given
     * flags and incoming port 1, and the matching AccountManager account.
     */
    private static Account annAccount(Application app, int motorolaFlags) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setBackgroundDataSetting(true);
        MailTestSupport.setUpProviders();
        com.motorola.emailcommon.provider.Account mine =
                MailTestSupport.account(app, "imap", 1, "smtp", 1, "ann", "pw");
        mine.mEmailAddress = "ann@vodafone.gr";
        mine.mMotorolaFlags = motorolaFlags;
        mine.update(app, mine.toContentValues());
        Account account = new Account("ann@vodafone.gr", "com.android.email");
        shadowOf(AccountManager.get(app)).addAccount(account);
        return account;
    }

    /** The service's start for the notice of ann@vodafone.gr, dated 20261216100000 or undated. */
    private static Intent notice(boolean dated) {
        // The same document as in the first test.
        byte[] doc = {3, 0x0D, 0x6A, 0, (byte) 0x85, 7, 3, 'a', 'n', 'n', '@', 'v', 'o', 'd', 'a',
                'f', 'o', 'n', 'e', '.', 'g', 'r', 0, 5, (byte) 0xC3, 7, 0x20, 0x26, 0x12, 0x16,
                0x10, 0, 0, 1};
        if (!dated) {
            // Keeps only the first 24 bytes and sets the last kept one, index 23, to 1.
            doc = java.util.Arrays.copyOf(doc, 24);
            doc[23] = 1;
        }
        // Action id 0 hands the header and data straight to the service, without the receiver.
        return new Intent(RuntimeEnvironment.getApplication(), EMNHandleService.class)
                .putExtra("whichActionID", 0)
                .putExtra("header", new byte[] {(byte) 0xAF, (byte) 0x8A}).putExtra("data", doc);
    }

    /** Runs one start of the service to its stopSelf, then destroys it as the system does. */
    private static void runService(Intent start) throws InterruptedException {
        // Flags 0 and start id 1, as in the first test's direct call.
        ServiceController<EMNHandleService> c =
                Robolectric.buildService(EMNHandleService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !shadowOf(c.get()).isStoppedBySelf(); i++) {
            Thread.sleep(50);
        }
        // Destroying after each start means every run begins with a new instance, which the
        // waiting-notice test relies on.
        c.destroy();
    }
}
