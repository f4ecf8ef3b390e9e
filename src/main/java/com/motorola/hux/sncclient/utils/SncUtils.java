/*
 * Static helpers for the SNC client. They broadcast responses, read the phone number and test
 * settings from a "TestConfig" preference file, and schedule or cancel broadcast alarms keyed by
 * action string. They also query the email provider's Account and HostAuth tables, forward account
 * events to SncAdapter, and resolve an account's provider name and icon through SnCDBAdapter. The
 * token-expiry path reads the expiry date from SncAccountPrefs, converts it to epoch milliseconds
 * in getTokenExpiryTimeInUtc and hands it to addAlarm. The class keeps no state of its own; shared
 * state lives in preferences, the content providers and the SnC database.
 */
package com.motorola.hux.sncclient.utils;

import android.accounts.AccountAuthenticatorResponse;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.motorola.emailcommon.provider.Account;
import com.motorola.emailcommon.provider.HostAuth;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.db.SnCDBAdapter;
import com.motorola.huxemail.services.SncAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SncUtils {

    private static final String LOG_TAG = "HuxSncUtils";
    /**
     * Column order of rows built by getExchangeAccountIdsCursor, which adds each row's values in
     * exactly this order, so changing one requires changing the other.
     */
    public static final String[] MATRIX_PROJECTION = new String[] {
        "_id",
        "domain",
        "emailAddress",
        "displayName",
        "address",
        "login"
    };
    /**
     * Broadcasts a failure response for the given action with status false and the code and
     * message as extras; only receivers holding the SNC_RESPONSE permission get it.
     */
    public static void notifyFailure(Context context, SncActions action, int errorCode,
            String errorMessage) {
        Intent intent = new Intent("com.motorola.hux.sncclient.SNC_RESPONSE");
        intent.putExtra("snc_action", action);
        intent.putExtra("snc_response_status", false);
        intent.putExtra("snc_error_code", errorCode);
        intent.putExtra("snc_error_message", errorMessage);

        context.sendBroadcast(intent, "com.motorola.hux.sncclient.permission.SNC_RESPONSE");
    }

    /**
     * True only when the intent's action is the device-auth request; a null action yields false
     * because equals is called on the constant.
     */
    public static boolean isSsoSignup(Intent intent) {
        boolean isSsoSignup = false;
        String intentAction = intent.getAction();
        if ("com.motorola.hux.sncclient.action.ACTION_DEVICE_AUTH_REQ".equals(intentAction)){
            isSsoSignup = true;
        }
        return isSsoSignup;
    }

    /**
     * Unlike notifyFailure, this broadcast names no permission, so any receiver registered for the
     * action gets the status.
     */
    public static void notifyDeviceVerifiedStatus(Context context, boolean status){
        Intent intent = new Intent("com.motorola.hux.sncclient.action.ACTION_DEVICE_AUTH_RESP");
        intent.putExtra("snc_response_status", status);
        context.sendBroadcast(intent);
    }

    public static void sendSMS(Context context, String destNumber, String text){
        PendingIntent pi = PendingIntent.getActivity(context, 0, new Intent(), 0);
        SmsManager sm = SmsManager.getDefault();
        sm.sendTextMessage(destNumber, null, text, pi, null);
    }

    /**
     * A non-empty test MDN in the TestConfig preferences overrides the telephony value. Otherwise
     * the SIM's line number is used, but only when it is non-null and the SIM state is READY; in
     * the other cases the result is an empty string.
     */
    public static String getPhoneMdn(Context context) {

        String mdn = "";
        SharedPreferences prefs = context.getSharedPreferences(
                "TestConfig", 0);

        String testMdn = prefs.getString("VERIZON_TEST_MDN", "");
        if (testMdn == null || testMdn.isEmpty()) {
            TelephonyManager tMgr = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mdn = tMgr.getLine1Number();

            if (mdn == null || tMgr.getSimState() != TelephonyManager.SIM_STATE_READY) {
                Log.e(LOG_TAG, "Invalid MDN or SIM is not in READY state ");
                mdn = "";
            }
        }
        else {
            mdn = testMdn;
        }
        return mdn;
    }

    /**
     * Does nothing when no expiry date is stored; if the stored date cannot be parsed,
     * getTokenExpiryTimeInUtc returns null and addAlarm schedules nothing.
     */
    public static void addTokenExpiryAlarm(Context context) {
        if (SncAccountPrefs.getTokenExpiry(context).isEmpty() == false) {
            addAlarm(context, "com.motorola.hux.sncclient.TOKEN_EXPIRIED", getTokenExpiryTimeInUtc(context));
        }
    }

    /**
     * A null trigger time schedules nothing. The alarm is identified by its action string and
     * request code 0, so calling again with the same action replaces the earlier alarm rather than
     * adding a second one.
     */
    public static void addAlarm(Context context, String alarmAction, Long triggerValue) {
        if (triggerValue != null) {
            Log.d(LOG_TAG, "Added Alarm");

            Intent intent = new Intent(alarmAction);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // FLAG_NO_CREATE only looks up an existing PendingIntent for this action and returns
            // null when none exists, in which case there is nothing to cancel.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null)
            {
                am.cancel(pendingIntent);
            }

            // FLAG_CANCEL_CURRENT discards any remaining matching PendingIntent before creating a
            // fresh one; triggerValue is absolute wall-clock milliseconds, as RTC requires.
            pendingIntent = PendingIntent.getBroadcast(context,0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            //set.Not specifying wakeup, so that it gets queued untill system wakes up
            am.set(AlarmManager.RTC, triggerValue, pendingIntent);
        }
    }

    /**
     * Builds the same action-only broadcast PendingIntent that addAlarm uses, so AlarmManager
     * matches it and drops the scheduled alarm; cancelling an action that was never scheduled has
     * no effect.
     */
    public static void cancelAlarm(Context context, String alarmAction) {

        Log.v(LOG_TAG, "cancelAlarm");

        Intent intent = new Intent(alarmAction);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
    }

    // Reversible Base64 encoding of strings; this is not real encryption.
    public static String encryptData(String strData) {
        return Base64.encodeToString(strData.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Inverse of encryptData, decoding NO_WRAP Base64 back to a string; input that is not valid
     * Base64 makes Base64.decode throw IllegalArgumentException.
     */
    public static String decryptData(String strData) {
        return (new String(Base64.decode(strData.getBytes(), Base64.NO_WRAP)));
    }

    /**
     * Parses the stored expiry as MM/dd/yyyy in GMT, so the result is midnight GMT at the start of
     * that day in epoch milliseconds. Returns null when parsing fails, which addAlarm treats as no
     * alarm.
     */
    private static Long getTokenExpiryTimeInUtc(Context context) {
        Long TokenExpDate = null;

        try {

            SimpleDateFormat simpledateformat = new SimpleDateFormat("MM/dd/yyyy");
            simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
            String tokenExpiryEst = SncAccountPrefs.getTokenExpiry(context);
            Date date = simpledateformat.parse(tokenExpiryEst);

            Log.v(LOG_TAG, "Token Expiry date =  " + date.toGMTString() + "  in local  = " +
                    date.toString()+ " time =" +date.getTime());
            TokenExpDate = date.getTime();

        } catch (ParseException ex) {
            ex.printStackTrace();
        }
        return TokenExpDate;
    }

    /**
     * Returns the GSM_SIM_NUMBER test setting, or an empty string when it is unset; the telephony
     * service is not consulted.
     */
    public static String getLocalPhoneNumber(Context context) {
        String localPhoneNumber = null;
        SharedPreferences prefs = context.getSharedPreferences(
                "TestConfig", 0);

        localPhoneNumber = prefs.getString("GSM_SIM_NUMBER", "");

        return localPhoneNumber;
    }

    /**
     * Reads the same GSM_SIM_NUMBER key as getLocalPhoneNumber; any non-empty value counts as a
     * test configuration.
     */
    public static boolean isConfiguredForTest(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "TestConfig", 0);
        String tempLocalPhoneNumber = prefs.getString("GSM_SIM_NUMBER", "");
        return tempLocalPhoneNumber.isEmpty() ? false : true ;
    }

   /**
    * True when the email provider returns at least one account row; a null cursor counts as no
    * accounts, and the cursor is closed before returning.
    */
   public static boolean EmailAccountsConfigured(Context context){
       String[] ACCOUNT_PROJECTION = {
         "_id", "hostAuthKeyRecv"
       };


       Cursor c = context.getContentResolver().query(Account.CONTENT_URI, ACCOUNT_PROJECTION,
           null, null, null);

       boolean mEmailAccountsConfigured = false;

       if ((c != null) && (c.getCount() != 0))
       {
           mEmailAccountsConfigured = true;
       }
       if (c != null)
        c.close();

       return mEmailAccountsConfigured;
    }

   /**
    * Handled in the caller's thread by calling SncAdapter.processRequest directly rather than
    * through SncAdapterService, so no wake lock is taken here.
    */
   public static void notifyNewAccount(Context context, long AccountId){
       Log.i(LOG_TAG, "Send add account intent to Email engine for account: "+ AccountId);
       Intent i = new Intent("com.motorola.huxemail.ADAPTER_SERVICE_ADD_ACCOUNT");
       i.putExtra("accountId", AccountId);
       SncAdapter.processRequest(context, i);
   }

   /**
    * Same direct path as notifyNewAccount; processRequest turns this into an inbox sync and, when
    * the id is -1, falls back to the first hux account.
    */
   public static void notifyNewMail(Context context, long AccountId){
       Log.d(LOG_TAG, "Notifying email sync");
       Intent mailIntent = new Intent("com.motorola.huxemail.ADAPTER_SERVICE_SYNC_EMAILS");
       mailIntent.putExtra("accountId", AccountId);
       SncAdapter.processRequest(context, mailIntent);
   }

   /**
    * Returns a cursor of Exchange accounts with the MATRIX_PROJECTION columns, or null. The caller
    * owns and must close a non-null result, which can be empty when no account uses the eas
    * protocol.
    */
   public static Cursor getExchangeAccountIdsCursor(Context context){

       ArrayList<String> ids = new ArrayList<String>();
       String[] ACCOUNT_PROJECTION = {
         "_id", "hostAuthKeyRecv", "emailAddress",
         "displayName"
       };

       MatrixCursor mc = new MatrixCursor(MATRIX_PROJECTION);

       Cursor c = context.getContentResolver().query(Account.CONTENT_URI, ACCOUNT_PROJECTION,
               null, null, null);

       // No accounts at all gives null rather than an empty cursor.
       if ((c == null) || (c.getCount() == 0))
       {
           if (c != null){
               c.close();
           }
           return null;
       }

       int recvColId = c.getColumnIndex("hostAuthKeyRecv");
       int idColId = c.getColumnIndex("_id");
       int emailAddressId = c.getColumnIndex("emailAddress");
       int displayNameId = c.getColumnIndex("displayName");

       String HOST_AUTH_PROJECTION[] = new String[] {
           "protocol",
           "domain",
           "address",
           "login"
       };

       long hostAuthId = 0;

       // Each account's receive HostAuth row is fetched by its id, so there is one extra query per
       // account.
       while(c.moveToNext()){
           hostAuthId = c.getLong(recvColId);
           Cursor csrHostAuth = context.getContentResolver().query(HostAuth.CONTENT_URI, HOST_AUTH_PROJECTION,
                   "_id"+"="+hostAuthId, null, null);
           // A missing HostAuth row for any single account aborts the whole scan and returns null,
           // discarding rows already built.
           if (csrHostAuth == null || csrHostAuth.getCount() == 0)
           {
               if (csrHostAuth != null)
                   csrHostAuth.close();
               c.close();
               return null;
           }

           if (csrHostAuth.moveToFirst())
           {
               String protocol = csrHostAuth.getString
                       (csrHostAuth.getColumnIndex("protocol"));

               int domaincolumnIndex = csrHostAuth.getColumnIndex("domain");
               int addressColumnIndex = csrHostAuth.getColumnIndex("address");
               int loginIndex = csrHostAuth.getColumnIndex("login");
               String domain = "";
               String address = "";
               String login = "";

               // Only Exchange (EAS) accounts are reported
               if("eas".equals(protocol))
               {
                   MatrixCursor.RowBuilder builder = mc.newRow();
                   builder.add(c.getLong(idColId));
                   domain = csrHostAuth.getString(domaincolumnIndex);
                   builder.add(domain);
                   builder.add(c.getString(emailAddressId));
                   builder.add(c.getString(displayNameId));
                   address = csrHostAuth.getString(addressColumnIndex);
                   builder.add(address);
                   login = csrHostAuth.getString(loginIndex);
                   builder.add(login);
               }


           }
           if (csrHostAuth != null)
               csrHostAuth.close();
       }

       if (c != null)
           c.close();

       return mc;
    }

   /**
    * Stored in the default shared preferences under exchange_state; commit writes synchronously
    * before returning.
    */
   public static void SetExchangeAccountState(Context context, String state)
   {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
       SharedPreferences.Editor editor = settings.edit();
       editor.putString("exchange_state", state);
       Log.d(LOG_TAG, " Setting Exchange State to ==>" + state);
       editor.commit();
   }

   /**
    * Empty string when no state has been saved.
    */
   public static String GetExchangeAccountState(Context context)
   {
       SharedPreferences currentSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
       return currentSharedPrefs.getString("exchange_state","");
   }

   /**
    * The intent names only an action, so the system resolves which component handles it; the
    * authenticator response travels as a Parcelable extra.
    */
   public static Intent getAuthenticatorIntent(
           Context context, boolean showInbox, AccountAuthenticatorResponse accountAuthenticatorResp) {
       Intent myIntent  = new Intent("com.motorola.hux.sncclient.LAUNCH_AUTHENTICATOR");
       myIntent.putExtra("show_inbox", showInbox);
       myIntent.putExtra("accountAuthenticatorResponse",
               accountAuthenticatorResp);
       return myIntent;
   }

   /**
    * Shows the inbox and passes no authenticator response.
    */
   public static Intent getAuthenticatorIntent(Context context) {
      return getAuthenticatorIntent(context, true, null);
   }

   /**
    * Tries to determine a default icon based on the provider for the account.
    * @param acctId - Account Id for which the icon is required
    * @return resource Id of the icon, or -1 if none is known
    */
   public static int getAccountDefaultIcon(Context context, long acctId){
       int iconRes = -1;
       SnCDBAdapter dbAdapter = SnCDBAdapter.getInstance(context);
       // The SnC database is loaded before the provider-id lookup; an empty or missing provider id
       // returns -1 without querying endpoint details.
       dbAdapter.loadDb(null, true);
       String providerId = dbAdapter.getProviderId(acctId);
       if (providerId == null || providerId.isEmpty()){
           return iconRes;
       }
       Cursor userData = null;
       userData = dbAdapter.getMasterEndpointDetails(providerId);

       if (userData != null){
           if (userData.getCount() > 0 && userData.moveToFirst()){

               String provider =
                       userData.getString(userData.getColumnIndex("provider"));
               // Provider names are matched case-insensitively, and any name other than the four
               // listed leaves the result at -1.
               if (provider != null && !provider.isEmpty()){
                   // Drawable resource ids of the provider icons
                   if ("Google".equalsIgnoreCase(provider)){
                       iconRes = R.drawable.gmail_small;
                   } else if ("AOL".equalsIgnoreCase(provider)){
                       iconRes = R.drawable.aol_small;
                   } else if ("MSN".equalsIgnoreCase(provider)){
                       iconRes = R.drawable.hotmail_small;
                   } else if ("Yahoo".equalsIgnoreCase(provider)){
                       iconRes = R.drawable.yahoo_small;
                   }

               }
           }
           // Closed whether or not a row was read.
           userData.close();
       }
       return iconRes;
   }

   /**
    * Same lookup path as getAccountDefaultIcon but returns the raw provider string, or null when
    * the account has no provider id or no endpoint row.
    */
   public static String getProvider(Context context, long acctId){
       String provider = null;
       SnCDBAdapter dbAdapter = SnCDBAdapter.getInstance(context);
       dbAdapter.loadDb(null, true);
       String providerId = dbAdapter.getProviderId(acctId);
       if (providerId == null || providerId.isEmpty()){
           return provider;
       }
       Cursor userData = null;
       userData = dbAdapter.getMasterEndpointDetails(providerId);

       if (userData != null){
           if (userData.getCount() > 0 && userData.moveToFirst()){

               provider = userData.getString(userData.getColumnIndex("provider"));
               userData.close();
           } else {
               userData.close();
           }
       }
       return provider;
   }

}
