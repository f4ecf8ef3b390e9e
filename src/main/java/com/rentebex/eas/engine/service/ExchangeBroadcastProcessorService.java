package com.rentebex.eas.engine.service;

import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.android.emailcommon.utility.TextUtilities;
import com.rentebex.eas.Eas;
import com.rentebex.eas.engine.ExchangeService;

import java.util.ArrayList;

/**
 * Service used to process broadcast Intents forwarded to it, and SMS sync requests.
 */
public class ExchangeBroadcastProcessorService extends IntentService {
	private static final String TAG = "ExchangeBroadcastProcessorService";

    private static final String ACTION_BROADCAST = "broadcast_receiver";

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    private static final String ACTION_SYNC_SMS = "action_sync_sms";

    // Line 1 number of the device, used as recipient of synced SMS.
    private String mPhoneNumber;

    private static int DELAY_TIMEOUT = 5;
    
    public ExchangeBroadcastProcessorService() {
        super(ExchangeBroadcastProcessorService.class.getName());
        // If the process dies before onHandleIntent returns, the system restarts the service with
        // the same intent, so any action here may run more than once.
        setIntentRedelivery(true);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Read once per service instance; the telephony service may report null when the line
		// number is unknown.
		mPhoneNumber = tMgr.getLine1Number();
	
	}
	
	/**
     * Entry point for broadcast listeners passing broadcast intents to this service. Because this
     * class extends {@link IntentService}, the initial call to start the service will come to
     * {@link android.app.Service#onStartCommand} and the intent is then passed on
     * to {@link #onHandleIntent}.
     *
     * @param broadcastIntent The original broadcast intent forwarded to the service.
     */
    public static void processBroadcastIntent(Context context, Intent broadcastIntent) {
        Intent i = new Intent(context, ExchangeBroadcastProcessorService.class);
        i.setAction(ExchangeBroadcastProcessorService.ACTION_BROADCAST);
        i.putExtra(Intent.EXTRA_INTENT, broadcastIntent);
        context.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        
        if (ACTION_BROADCAST.equals(action)) {
            // The forwarded broadcast is the EXTRA_INTENT set by processBroadcastIntent; an
            // ACTION_BROADCAST intent without it throws a NullPointerException on the next line.
            Intent broadcastIntent = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
            final String broadcastAction = broadcastIntent.getAction();

            if (Intent.ACTION_BOOT_COMPLETED.equals(broadcastAction) || "com.motorola.internal.intent.Intents.BOOT_COMPLETED_2".equals(broadcastAction) || "com.motorola.internal.intent.Intents.BOOT_COMPLETED_3".equals(broadcastAction) || "com.motorola.internal.intent.Intents.FIRST_RADIO_ON".equals(broadcastAction) || "com.motorola.internal.intent.Intents.FIRST_CONNECTIVITY_CONNECTED".equals(broadcastAction)) {
            	onBootCompleted();
            	
            } else if (AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION.equals(broadcastAction)) {
                // The list of accounts has changed, so perform a reconcile.
                if (Eas.USER_LOG) {
                    Log.d("Email", "Login accounts changed; reconciling...");
                }
                ExchangeService.runAccountReconcilerSync(this);
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(broadcastAction)) {
                Uri data = broadcastIntent.getData();
                // Package broadcasts carry a "package:" URI, so the scheme-specific part is the
                // package name; without data, pkg is null and nothing starts.
                String pkg = data != null ? data.getSchemeSpecificPart() : null;

                // The exchange package has been replaced, so start the exchange service again.
                if ("com.rentebex.eas".equals(pkg)) {
                    Intent startIntent = new Intent("com.android.email.EXCHANGE_INTENT");
                    startService(startIntent);
                }
            } else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(broadcastAction)) {
                disableExchangeService();
            } else if (Intent.ACTION_DEVICE_STORAGE_OK.equals(broadcastAction)) {
                enableExchangeService();
            } else if (SMS_RECEIVED.equals(broadcastAction)) {
                scheduleSync(this, DELAY_TIMEOUT, mPhoneNumber,
                        Telephony.Sms.Intents.getMessagesFromIntent(broadcastIntent));
            } 

        } else if (ACTION_SYNC_SMS.equals(action)) {

			syncSMS(this);
			
		}
	}
	
	private void disableExchangeService() {
        // Stop the sync service
        stopService(new Intent(this, ExchangeService.class));
        // The service is stopped before its component is disabled; DONT_KILL_APP keeps this
        // process alive through the change.
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, ExchangeService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
    
	private void enableExchangeService() {
        getPackageManager().setComponentEnabledSetting(
                new ComponentName(this, ExchangeService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

         // The component must be enabled first, since a disabled service cannot be started.
         startService(new Intent(this, ExchangeService.class));
    }
	
    private void onBootCompleted() {
        try {
            // This blocks the single worker thread, so intents queued behind the boot broadcast
            // wait too; an interrupt only shortens the wait.
            Thread.sleep(5000L); // wait five seconds before starting the service
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        startService(new Intent(this, ExchangeService.class));

    }
    
    /**
     * Schedule a new scheduled sync
     * 
     * @param inSeconds
     *            Relative time in seconds.
     */
    private static void scheduleSync(Context ctx, int inSeconds,
            String phoneNumber, SmsMessage[] smsMessage) {

        try {
    		// Any exception from setupSyncSMS, including ProviderUnavailableException, returns
    		// before any alarm is cancelled or set.
    		if (!setupSyncSMS(ctx, phoneNumber, smsMessage)) {
    			Log.d(TAG,
    					"Not scheduling sync because auto sync is disabled.");
    			return;
    		}
        } catch (Exception e) {
        	return;
        }

        AlarmManager aMgr = (AlarmManager) ctx
                .getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = createPendingIntent(ctx);
        aMgr.cancel(pi);

        // The 1000L keeps the product a long; e.g. inSeconds 5 gives now plus 5000 ms.
        long atTime = System.currentTimeMillis() + inSeconds * 1000L;
        aMgr.set(AlarmManager.RTC_WAKEUP, atTime, pi);
        Log.d(TAG, "Scheduled sync due in " + inSeconds + " seconds.");
    }

    /**
     * Create a PendingIntent that starts this service with the SMS sync action.
     * 
     * @return A PendingIntent for the SMS sync action.
     */
    private static PendingIntent createPendingIntent(Context ctx) {
        Intent si = new Intent(ctx, ExchangeBroadcastProcessorService.class);
        si.setAction(ACTION_SYNC_SMS);
        // Request code 0 and no flags give an equal PendingIntent on every call, which lets cancel
        // in scheduleSync drop the earlier alarm.
        return PendingIntent.getService(ctx, 0, si, 0);
    }
    
    public static final String SMS_FORMAT_3GPP = "3gpp";
	public static final String SMS_FORMAT_3GPP2 = "3gpp2";
	private static final String ACCOUNT_AND_TYPE_INBOX = "accountKey=? AND type=0";
	private static final String[] ID_PROJECTION = {"_id"};

    public static final String MESSAGE_TYPE_NEW = "new";
    public static final String MESSAGE_TYPE_INBOX = "1";
    public static final String MESSAGE_TYPE_SENT = "2";
    public static final String MESSAGE_TYPE_CONVERSATIONS = "3";
	
    /**
     * Saves the SMS messages into the inbox of every EAS account that has SMS sync enabled.
     * 
     * @param phoneNumber
     * 		The phone number used as recipient of the messages
     * @param smsMessage
     * 		A list of SMS messages
     * 
     * @return True if the messages were handed to an account, false if no account qualified
     * 		or an account with a protocol version below 14.0 or an unreadable one stopped the scan
     */
    private static boolean setupSyncSMS(Context context, String phoneNumber, SmsMessage[] smsMessage) {
    	boolean supportSyncSMS = false;
    	
    	ContentResolver resolver = context.getContentResolver();
    	
		Cursor c = resolver.query(Account.CONTENT_URI, Account.CONTENT_PROJECTION,
				null, null, null);
		
		if (c == null) {
			throw new ProviderUnavailableException();
		}
		
		try {
			while (c.moveToNext()) {
				// Columns: 6 receive host auth key, 29 SMS sync flag, 0 id, 13 protocol version
				long hostAuthId = c.getLong(6);
				boolean isSMSEnabled = (c.getInt(29) == 1);
				long accountId = c.getLong(0);
				String protocolVersion = c.getString(13);

				// Accounts without SMS sync, without a host auth, or not using "eas" are passed
				// over without changing the result.
				if (hostAuthId > 0 && isSMSEnabled) {
					HostAuth ha = HostAuth.restoreHostAuthWithId(context, hostAuthId);
					
					if (ha != null && ha.mProtocol.equals("eas")) {
						// An EAS account with a known protocol version below 14.0 ends the scan
						if (protocolVersion != null) {
							// Reset before the version check, so a break for an old or unparseable
							// version returns false even if earlier accounts already got the
							// messages. "12.1" stops the scan, "14.0" passes, a null version skips
							// the check.
							supportSyncSMS = false;
							try {
								if (Double.valueOf(protocolVersion) < 14.0) {
									break;
								}
							} catch (NumberFormatException e) {
								break;
							}
						}
						
						Cursor mailboxIdCursor = resolver.query(Mailbox.CONTENT_URI, 
								ID_PROJECTION,
								ACCOUNT_AND_TYPE_INBOX,
								new String[] {Long.toString(accountId)}, null);

						if (mailboxIdCursor != null) {
							try {
								// Only the first matching mailbox is used; with none, nothing is
								// saved for this account, yet it still counts as supporting SMS
								// sync.
								if (mailboxIdCursor.moveToFirst()) {
									long mailboxId = mailboxIdCursor.getLong(0);
									
						            ArrayList<EmailContent.Message> localEmails = new ArrayList<EmailContent.Message>();
						            // A null array throws here; scheduleSync catches it and sets
						            // no alarm.
						            for (SmsMessage sms : smsMessage) {
						                EmailContent.Message msg = new EmailContent.Message();
						                msg.mAccountKey = accountId;
						                msg.mMailboxKey = mailboxId;
						                msg.mServerId = null;
						                msg.mText = sms.getMessageBody();
						                msg.mTimeStamp = sms.getTimestampMillis();
						                // Only a message stored on the SIM as read is marked read;
						                // all others are saved unread.
						                msg.mFlagRead = sms.getStatusOnIcc() == SmsManager.STATUS_ON_ICC_READ;
						                msg.mFlags = 0x10000000;
						                // The subject is a snippet of the body text.
						                msg.mSubject = TextUtilities.makeSnippetFromPlainText(msg.mText);
						                msg.mFrom = sms.getOriginatingAddress();
						                msg.mDisplayName = sms.getOriginatingAddress();
						                msg.mTo = phoneNumber;
						                msg.mBodyType = 2;
						                msg.mFlagLoaded = EmailContent.Message.FLAG_LOADED_COMPLETE;
						                localEmails.add(msg);
						            }
						            saveEmail(context, localEmails);
								}
							} finally {
								mailboxIdCursor.close();
							}
						}
						
						supportSyncSMS = true;
					}
				} 
			} 
		}
		finally {
			c.close();
		}
		
		return supportSyncSMS;
    }
    
    /**
     * Saves the messages through the email provider in batches of five, falling back
     * to saving them one by one when a batch returns no result.
     * 
     * @param context
     * 		Context for the broadcast.
     * @param emails
     * 		Individual messages to be stored.
     */
    private static void saveEmail(Context context, ArrayList<EmailContent.Message> emails) {
		ArrayList<EmailContent.Message> hangOnMessage = new ArrayList<EmailContent.Message>();
		ArrayList<ContentProviderOperation> newMailOps = new ArrayList<ContentProviderOperation>();
		
		ContentResolver resolver = context.getContentResolver();
		int count = 0;
		for (EmailContent.Message message : emails) {
			message.addSaveOps(newMailOps);
			hangOnMessage.add(message);
			
			// Send the operations in batches of five
            if (++count >= 5) {
                try {
					ContentProviderResult[] result = resolver.applyBatch(
							"com.android.email.provider", newMailOps);
					// A null result falls back to saving each message of this batch on its own.
					if (result == null) {
						Log.w(TAG, "applyBatch failed!!");
						for (EmailContent.Message hangOnMessage1 : hangOnMessage) {
							hangOnMessage1.save(context);
						}
					}
                    count = 0;
                    newMailOps.clear();
                    hangOnMessage.clear();
                } catch (RemoteException e) {
                    // Ignored; the operations stay queued for the next batch
                } catch (OperationApplicationException e) {
                    // Ignored; the operations stay queued for the next batch
				}
            }
		}
		
        // Messages left over from the last full batch go here; e.g. 12 messages give batches of 5
        // and 5, leaving 2.
        if (count > 0) {
            if (!newMailOps.isEmpty()) {
            	try {
		            ContentProviderResult[] result = resolver.applyBatch("com.android.email.provider", newMailOps);
		            if (result == null) {
		            	Log.w(TAG, "applyBatch failed!!");
		            	for (EmailContent.Message hangOnMessage1 : hangOnMessage) {
							hangOnMessage1.save(context);
						}
		            }
				} catch (RemoteException e1) {
					// Ignored
				} catch (OperationApplicationException e) {
					// Ignored
				}
            }
        }
	}
    
    
    /** Syncs up the mailboxes that hold SMS messages the server doesn't have yet. */
    private static void syncSMS(Context context) {
        Cursor c = context.getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[] {"mailboxKey"}, "syncServerId is null and flags=268435456",
                null, null);
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                ExchangeService.serviceRequest(c.getLong(0), ExchangeService.SYNC_UPSYNC);
            }
        } finally {
            c.close();
        }
    }
}
