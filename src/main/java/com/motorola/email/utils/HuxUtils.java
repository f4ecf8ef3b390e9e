/*
 * Gathers the calls that send account setup, editing, deletion and provider icons to an external
 * account client, gated on a device brand check. isHuxEnabled reads a customer id by reflection
 * and falls back to Build.BRAND; isHuxAccount adds a protocol check on top of that. The other
 * helpers build intents, extend account arrays, create settings preferences, and load per-account
 * icons from a content provider into a static cache that accountDeleted evicts.
 */
package com.motorola.email.utils;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.util.Log;

import com.motorola.email.R;
import com.motorola.emailcommon.provider.Account;
import com.motorola.hux.sncclient.utils.SncUtils;
import com.motorola.huxemail.utilities.HuxEmailUtils;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * All HUX Integration calls to other packages must be contained in this class
 */

public class HuxUtils {
    /**
     * getEmailProviderIcon appends an account id and a file name to this base URI.
     */
    private static final Uri PROVIDER_CONTENT_URI = Uri.parse("content://com.motorola.hux.sncclient.sncprovider/providers/image/account");
    /**
     * A process-wide cache of decoded icons keyed by account id; entries stay until accountDeleted
     * removes them.
     */
    private static HashMap<Long, Drawable> sProviderIconCache = new HashMap<Long, Drawable>();

    private HuxUtils() {
        // do nothing
    }

    /**
     * @return If Hux integration is enabled on this device
     */
    public static boolean isHuxEnabled() {
        String brand = getCustomerId();

        boolean isTablet = false;
        // True when the customer id matches either of two brand strings, ignoring case.
        return ("vzw".equalsIgnoreCase(brand) ||
                "verizon".equalsIgnoreCase(brand))
                && !isTablet;

    }

    /**
     * @param acctId account id to check
     * @return if the account is a Hux Email Account
     */
    public static boolean isHuxAccount(Context context, long acctId) {
        // The account's protocol is looked up only when integration is enabled, and the account
        // counts only when that protocol equals hux_imap exactly.
        return isHuxEnabled() && "hux_imap".equals(Account
                .getProtocol(context, acctId));
    }

    /**
     * Launch the Hux account the Setup Activity
     */
    public static void actionNewHuxAccount(Activity fromActivity) {
        Intent i = new Intent("com.motorola.hux.sncclient.LAUNCH_AUTHENTICATOR");
        fromActivity.startActivity(i);
    }

    public static void onIncomingSettings(Activity fromActivity, Account account) {
        Intent i = new Intent("com.motorola.hux.sncclient.EDIT_ACCOUNT");
        i.putExtra("accountId", account.mId);
        fromActivity.startActivity(i);
    }

    public static Intent getDeleteIntent(long acctId) {
        Intent i = new Intent("com.motorola.hux.sncclient.DELETE_ACCOUNT");
        i.putExtra("accountId", acctId);
        return i;
    }

    /**
     * Returns a new array with the given accounts first, followed by every account of the client's
     * type. For example, 2 given accounts and 1 found account give a length-3 array, with the
     * found one at index 2.
     */
    public static android.accounts.Account[] appendHuxAccounts(Context context, android.accounts
            .Account[] accounts) {
        android.accounts.Account[] huxAccounts = AccountManager.get(context).getAccountsByType
                ("com.verizon.hux.email");
        android.accounts.Account[] allAccounts = new android.accounts.Account[accounts.length +
                huxAccounts.length];
        System.arraycopy(accounts, 0, allAccounts, 0, accounts.length);
        System.arraycopy(huxAccounts, 0, allAccounts, accounts.length, huxAccounts.length);
        return allAccounts;
    }

    /**
     * Returns the same authenticator intent that actionNewHuxAccount starts, so the caller can
     * launch it; the context is not used.
     */
    public static Intent actionSetupPopImapIntent(Context context) {
        return new Intent("com.motorola.hux.sncclient.LAUNCH_AUTHENTICATOR");
    }

    public static String getLogicalName(String email) {
        return HuxEmailUtils.getLogicalName(email);
    }

    public static Preference getHuxAccountDetailsPreference(Context context) {
        Preference huxAccountDetails  = new Preference(context);
        huxAccountDetails.setTitle(R.string.hux_account_details_title);
        huxAccountDetails.setSummary(R.string.hux_account_details_summary);
        return huxAccountDetails;
    }

    public static Preference getHuxInboxCheckFrequencyPreference(Context context) {
        Preference huxInboxCheckFrequency = new Preference(context);
        huxInboxCheckFrequency.setTitle(context.getResources().getString(R.string.account_setup_options_mail_check_frequency_label));
        huxInboxCheckFrequency.setSummary(R.string.account_setup_options_mail_check_frequency_push);
        // Shown disabled with a fixed push summary, so the user cannot pick a frequency here.
        huxInboxCheckFrequency.setEnabled(false);
        return huxInboxCheckFrequency;
    }

    /**
     * Returns the cached icon or loads it from the provider. It returns null when the stream
     * cannot be opened, the image does not decode, or anything throws.
     */
    public static Drawable getEmailProviderIcon(Context context, long acctId) {
        // Short-circuit if we already have the email provider
        Drawable icon = sProviderIconCache.get(acctId);
        if (icon == null) {
            // Create an input stream that reads the icon from the provider
            try {
                // For account id 7, this gives the base URI followed by /7/_list.png.
                Uri providerThumbUri = Uri.withAppendedPath(
                        Uri.withAppendedPath(PROVIDER_CONTENT_URI, String.valueOf(acctId)),
                        "_list.png");
                ContentResolver resolver = context.getContentResolver();
                InputStream inputStream = resolver.openInputStream(providerThumbUri);
                if (inputStream != null) {
                    // Create a bitmap from the stream and use that to create the drawable
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Only a successful decode is cached, so a failed load is tried again on the
                    // next call.
                    if (bitmap != null) {
                        icon = new BitmapDrawable(context.getResources(), bitmap);
                        // Cache the drawable for future use
                        sProviderIconCache.put(acctId, icon);
                    }
                    inputStream.close();
                }
            } catch (Exception e) {
                // Any error, just return null;
            }
        }
        return icon;
    }

    /**
     * Drops the cached icon, so the next request for that id reloads it from the provider.
     */
    public static void accountDeleted(long acctId) {
        if(sProviderIconCache.containsKey(acctId)) {
            sProviderIconCache.remove(acctId);
        }
    }

    public static int getAccountDefaultIcon(Context context, long acctId) {
        return SncUtils.getAccountDefaultIcon(context, acctId);
    }

    /**
     * @return the defined value of the Motorola Build class CUSTOMERID field, or Build.BRAND if
     * CUSTOMERID is not found
     */
    private static String getCustomerId() {
        String customerId;
        Class buildClass;
        Field buildField;
        try {
            // The Build class and its CUSTOMERID field are looked up by name; if either is missing
            // or unreadable, the catch uses Build.BRAND instead.
            buildClass = Class.forName("com.motorola.os.Build");
            buildField = buildClass.getField("CUSTOMERID");
            customerId = (String) buildField.get(null);
        } catch (Exception e) {
            Log.v("HuxUtils", "Class com.motorola.os.Build.CUSTOMERID NOT FOUND, using android.os" +
                    ".Build.BRAND");
            customerId = Build.BRAND;
        }

        // Guarantees a non-null result for the brand comparison.
        if (customerId == null) {
            customerId = "";
        }

        return customerId;
    }
}
