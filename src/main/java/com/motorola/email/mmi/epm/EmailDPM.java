/*
 * Stores two email policy flags in a private SharedPreferences file and reports which policy
 * numbers it handles. One process-wide instance holds the application context and opens the
 * preferences on first use. Setters commit the new value before broadcasting a change intent, so a
 * receiver that reads the flag sees the new value. Unset flags read as true.
 */
package com.motorola.email.mmi.epm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class EmailDPM {
    private static EmailDPM sInstance;
    private SharedPreferences mEmailDpmPrefs;
    private Context mContext;

    /**
     * Keeping the application context rather than the caller's avoids holding a short-lived
     * context for the life of the singleton.
     */
    private EmailDPM(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized EmailDPM getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EmailDPM(context);
        }
        return sInstance;
    }

    /**
     * Opens the preference file on the first call and reuses the same object afterwards.
     */
    private SharedPreferences getDPMPrefs() {
        if (mEmailDpmPrefs == null) {
            mEmailDpmPrefs = mContext.getSharedPreferences("mot_dpm_stub",
                    Context.MODE_PRIVATE);
        }
        return mEmailDpmPrefs;
    }

    public void setConsumerEmailAllowed(boolean value){
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putBoolean("isConsumerEmailAllowed", value);
        // commit() writes synchronously, so the value is stored before the broadcast below goes
        // out.
        editor.commit();
        mContext.sendBroadcast(new Intent(
                "com.motorola.app.action.CONSUMER_EMAIL_ALLOWED_CHANGED"));
    }

    public void setPopImapAllowed(boolean value){
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putBoolean("isPopImapAllowed", value);
        editor.commit();
        mContext.sendBroadcast(new Intent(
                "com.motorola.app.action.POP3_IMAP4_EMAIL_ALLOWED_CHANGED"));
    }

    public boolean isConsumerEmailAllowed(){
        SharedPreferences policies = getDPMPrefs();
        return policies.getBoolean("isConsumerEmailAllowed", true);
    }

    public boolean isPopImapAllowed(){
        SharedPreferences policies = getDPMPrefs();
        return policies.getBoolean("isPopImapAllowed", true);
    }

    public boolean isPolicySupported(int policy) {
        boolean isSupported = false;
        // Only the POP/IMAP and consumer email account policies are handled here
        switch (policy) {
        // Only 108 and 109 return true; any other value, including negative ones, falls to the
        // default branch and gives false.
        case 108:
        case 109:
            isSupported = true;
            break;
        default:
            break;
        }
        return isSupported;
    }

    /**
     * Writes true for both flags, matching the defaults the getters use when a flag is missing; no
     * change intent is sent from here.
     */
    public void clearAllEmailPolicies() {
        SharedPreferences policies = getDPMPrefs();
        SharedPreferences.Editor editor = policies.edit();
        editor.putBoolean("isConsumerEmailAllowed", true);
        editor.putBoolean("isPopImapAllowed", true);
        editor.commit();
    }
}
