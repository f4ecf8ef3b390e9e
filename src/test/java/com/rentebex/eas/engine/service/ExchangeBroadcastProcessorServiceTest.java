package com.rentebex.eas.engine.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.email.MailTestSupport;
import com.rentebex.eas.engine.ExchangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** System broadcasts reach the engine through the manifest's receiver and this service. */
@RunWith(RobolectricTestRunner.class)
public class ExchangeBroadcastProcessorServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** Sends the broadcast and lets the service handle what the receiver hands it. */
    private void deliver(Intent broadcast) {
        mContext.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent forwarded;
        do {
            forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!ExchangeBroadcastProcessorService.class.getName().equals(
                forwarded.getComponent().getClassName()));
        Robolectric.buildService(ExchangeBroadcastProcessorService.class, forwarded).create().get()
                .onHandleIntent(forwarded);
    }

    @Test
    public void lowStorageTurnsTheEngineOffAndBackOn() {
        PackageManager pm = mContext.getPackageManager();
        ComponentName engine = new ComponentName(mContext, ExchangeService.class);
        deliver(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(engine));
        deliver(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(engine));
    }

    @Test
    public void receivedSmsGoesToTheInboxOfAnAccountThatSyncsSms() {
        MailTestSupport.setUpProviders();
        Account account = new Account();
        account.mEmailAddress = "alice@example.com";
        account.getOrCreateHostAuthRecv(mContext).setConnection("eas", "127.0.0.1", 443,
                HostAuth.FLAG_NONE);
        account.mProtocolVersion = "14.0";
        account.mSyncSMS = true;
        account.save(mContext);
        Mailbox inbox = new Mailbox();
        inbox.mAccountKey = account.mId;
        inbox.mType = Mailbox.TYPE_INBOX;
        inbox.mDisplayName = "Inbox";
        inbox.save(mContext);

        // An SMS-DELIVER from +31641600986: "How are you?"
        byte[] pdu = new java.math.BigInteger("07911326040000F0040B911346610089F600002080629173"
                + "14080CC8F71D14969741F977FD07", 16).toByteArray();
        deliver(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu}).putExtra("format", "3gpp"));

        Cursor c = mContext.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"fromList", "subject"}, "mailboxKey=? and flags=268435456",
                new String[] {Long.toString(inbox.mId)}, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("+31641600986", c.getString(0));
            assertEquals("How are you?", c.getString(1));
        } finally {
            c.close();
        }
    }
}
