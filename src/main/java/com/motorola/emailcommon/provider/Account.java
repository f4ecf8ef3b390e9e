package com.motorola.emailcommon.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.email.R;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.ProviderUnavailableException;
import com.motorola.email.utils.ResourceManager;

/**
 * Class Account represents the description of an Email Account. It is the
 * "central repository" for each account.
 */
public class Account extends com.android.emailcommon.provider.Account implements Parcelable,
    MotorolaEmailContent.MotorolaAccountColumns {

    /**
     * To query for the number of accounts without fetching all the data
     */
    public static final Uri URI_NUMBER_OF_ACCOUNTS = Uri.parse(EmailContent.CONTENT_URI
            + "/motorola_number_of_accounts");

    /**
     * To append more columns to the EmailContent Account Projection
     */
    private static final int MOTOROLA_FIRST_COLUMN = com.android.emailcommon.provider.Account.CONTENT_PROJECTION.length;

    /**
     * Motorola columns come after the base projection, so their indexes start at its length. With
     * N base columns these are N, N+1 and N+2.
     */
    public static final int CONTENT_MOTOROLA_FLAGS_COLUMN = MOTOROLA_FIRST_COLUMN + 0;

    public static final int CONTENT_COMPOSER_PREFERENCES_COLUMN = MOTOROLA_FIRST_COLUMN + 1;

    public static final int CONTENT_MOTOROLA_MAXIMUM_MESSAGE_SIZE = MOTOROLA_FIRST_COLUMN + 2;

    /**
     * Must stay one past the last Motorola index. A new column needs its own index, a bump here
     * and a name in the static block.
     */
    private static final int CONTENT_PROJECTION_LENGTH = MOTOROLA_FIRST_COLUMN + 3;
    public static final String[] CONTENT_PROJECTION = new String[CONTENT_PROJECTION_LENGTH];

    /**
     * Fields that are motorola specifics
     */
    public int mMotorolaFlags;
    public String mComposerPreferences;
    public int mMotorolaMaximumMsgSize = 0;

    public static final String TAG_RM = ResourceManager.class.getSimpleName();

    static {
        // The base columns are copied first so super.restore() reads the same indexes. The three
        // names must match the keys in toContentValues().
        System.arraycopy(com.android.emailcommon.provider.Account.CONTENT_PROJECTION, 0, CONTENT_PROJECTION, 0,
                com.android.emailcommon.provider.Account.CONTENT_PROJECTION.length);
        CONTENT_PROJECTION[CONTENT_MOTOROLA_FLAGS_COLUMN] = "motorola_flags";
        CONTENT_PROJECTION[CONTENT_COMPOSER_PREFERENCES_COLUMN] = "composer_preferences";
        CONTENT_PROJECTION[CONTENT_MOTOROLA_MAXIMUM_MESSAGE_SIZE] = "motorola_maximumMsgSize";
    }


    public Account() {
        super();
    }

    /**
     * Read order must mirror writeToParcel: superclass fields, a presence byte and HostAuth for
     * receive, then for send, then preferences, flags and maximum size.
     */
    public Account(Parcel in) {
        super(in);
        if (in.readByte() == 1) {
            mHostAuthRecv = new HostAuth(in);
        }
        if (in.readByte() == 1) {
            mHostAuthSend = new HostAuth(in);
        }
        mComposerPreferences = in.readString();
        mMotorolaFlags = in.readInt();
        mMotorolaMaximumMsgSize = in.readInt();
    }

    /**
     * Restore all Accounts in the database
     *
     * @param context
     * @return an array containing all the Accounts
     */
    public static Account[] restoreAccounts(Context context) {
        // Returns null, not an empty array, when the table has no rows. A null cursor throws
        // ProviderUnavailableException.
        Account[] allAccounts = null;
        Cursor c = context.getContentResolver().query(Account.CONTENT_URI,
                CONTENT_PROJECTION, null, null, null);
        if(c == null) {
            throw new ProviderUnavailableException();
        }
        int numAccounts = c.getCount();
        if (numAccounts > 0) {
            try {
                allAccounts = new Account[numAccounts];
                int index = 0;
                while (c.moveToNext()) {
                    Account account = new Account();
                    account.restore(c);
                    allAccounts[index++] = account;
                }
            } finally {
                c.close();
            }
        }
        return allAccounts;
    }

    /**
     * Refresh this Account from the database
     */
    @Override
    public void refresh(Context context) {
        // Re-reads the row by its own URI with the extended projection, so the Motorola fields are
        // refreshed together with the base ones.
        Uri uri = this.getUri();
        Cursor cursor = context.getContentResolver()
                .query(uri, CONTENT_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                restore(cursor);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

            }
        }
    }

    @Override
    public void restore(Cursor cursor) {
        // The superclass fills the base columns first. The Motorola fields then come from the
        // appended indexes.
        super.restore(cursor);
        mMotorolaFlags = cursor.getInt(CONTENT_MOTOROLA_FLAGS_COLUMN);
        mComposerPreferences = cursor.getString(CONTENT_COMPOSER_PREFERENCES_COLUMN);
        mMotorolaMaximumMsgSize = cursor.getInt(CONTENT_MOTOROLA_MAXIMUM_MESSAGE_SIZE);
    }

    /**
     * Get composer preferences
     *
     * @return String with composer preferrences
     */
    public String getComposerPreferences() {
        return mComposerPreferences;
    }

    /**
     * Set composer preferences
     *
     * @param composerPreferences String
     */
    public void setComposerPreferences(String composerPreferences) {
        this.mComposerPreferences = composerPreferences;
    }

    /**
     * Set the truncation size
     *
     * @param size Truncation size for messages of this Account
     */
    public void setBodyTruncationSize(int size) {
        mBodyTruncationSize = size;
    }

    /**
     * Check if this is a Google account
     *
     * @param context
     * @return true if this is a Google account
     */
    public boolean isGoogleAccount(Context context) {
        // Compares the end of the receive host address after trim and lower-casing, so case and
        // surrounding spaces do not matter.
        return compareAccountDomain(context, ".google.com");
    }

    /**
     * Compare account domain to the one provided
     *
     * @param context
     * @param toCompare domain to compare
     * @return if accounts domain is equal the provided domain
     */
    private boolean compareAccountDomain(Context context, String toCompare) {
        // This may load the HostAuth from the database. A null HostAuth or address gives false.
        HostAuth hostAuth = getOrCreateHostAuthRecv(context);
        String address = hostAuth == null ? null : hostAuth.mAddress;
        return address != null && address.trim().toLowerCase().endsWith(toCompare);
    }

    /**
     * Generate the content values for this account
     *
     * @return ContentValues
     */
    @Override
    public ContentValues toContentValues() {
        // These keys must equal the names placed in CONTENT_PROJECTION, or restore() and writes
        // will use different columns.
        ContentValues values = super.toContentValues();
        values.put("motorola_flags", mMotorolaFlags);
        values.put("composer_preferences", mComposerPreferences);
        values.put("motorola_maximumMsgSize", mMotorolaMaximumMsgSize);
        return values;
    }

    /**
     * Restore a Account from the database, given its unique id
     *
     * @param context
     * @param id
     * @return the instantiated Account
     */
    public static Account restoreAccountWithId(Context context, long id) {
        return restoreContentWithId(context, Account.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    /**
     * Returns the Account Name identifier for a message with a given id.
     *
     * @param context the caller's context
     * @param messageId the id of the message
     * @return the unique account for this message, or null if no such account exists
     */
    public static Account getAccountForMessageId(final Context context, final long messageId) {
        final long accountId = getAccountIdForMessageId(context, messageId);
        Account result = null;
        // -1 means no account was found for the message, and null is returned without a query.
        if (accountId != -1L) {
            result = restoreAccountWithId(context, accountId);
        }
        return result;
    }

    /**
     * Get the outgoing host auth - if we don't know then load up the whole thing ...
     * @param context the caller's context
     * @return the send host auth - will load if necessary (even if null)
     */
    public HostAuth getOrCreateHostAuthSend(Context context) {
        // instanceof is false for null too, so a missing or base-class value triggers a load. Key
        // 0 means no stored record, and an unsaved blank HostAuth is created. A failed restore
        // leaves null, which is returned.
        if (!(mHostAuthSend instanceof HostAuth)) {
            if (mHostAuthKeySend != 0) {
                mHostAuthSend = HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend);
            } else {
                mHostAuthSend = new HostAuth();
            }
        }
        return (HostAuth)mHostAuthSend;
    }

    /**
     * Get the incoming host auth - if we don't know then load up the whole thing ...
     * @param context the caller's context
     * @return the receive host auth - will load if necessary (even if null)
     */
    public HostAuth getOrCreateHostAuthRecv(Context context) {
        // Same rules as the send side: key 0 creates a blank unsaved HostAuth, and a failed
        // restore returns null.
        if (!(mHostAuthRecv instanceof HostAuth)) {
            if (mHostAuthKeyRecv != 0) {
                mHostAuthRecv = HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv);
            } else {
                mHostAuthRecv = new HostAuth();
            }
        }
        return (HostAuth)mHostAuthRecv;
    }


    /**
     * Set all motorola account settings to default values
     *
     * @param context
     */
    public void setDefaultAccountSettings(Context context) {
        // Only sets fields on this object, with nothing saved. The Wi-Fi default becomes bit 0x1
        // of mMotorolaFlags.
        setSignature(getDefaultSignature(context));
        setRingtone(getDefaultRingtone(context));
        setBodyTruncationSize(getDefaultDownloadSizeSetting(context));
        setMotorolaSyncWifi(getDefaultSyncWifiSetting(context));
    }

    /**
     * Get Default Signature defined in the 3PAP
     *
     * @param context
     * @return the default signature
     */
    public static String getDefaultSignature(Context context) {
        String defaultSignature = ResourceManager.getInstance(context)
                .getString(R.string.motorola_account_default_signature);
        if (defaultSignature == null) {
            android.util.Log.d(TAG_RM, "Resource motorola_account_default_signature not found"
                    + " when accessing external package");
        }
        // A missing resource is logged and becomes an empty string, so callers never get null.
        return defaultSignature == null ? "" :defaultSignature;
    }

    /**
     * Get the WiFi sync setting defined in the 3PAP
     *
     * @param context
     * @return true if the overriden in Wifi property is true for account
     */
    public static boolean getDefaultSyncWifiSetting(Context context) {
        int syncWifiResourceValue = ResourceManager.getInstance(context)
                .getInteger(R.integer.account_default_overridesync_wifi);
        // Only the value 1 turns the setting on. Any other integer means off.
        return syncWifiResourceValue == 1;
    }

    /**
     * Get the downloadSize setting defined in the 3PAP
     *
     * @param context
     * @return the default Truncation Size
     */
    public static Integer getDefaultDownloadSizeSetting(Context context) {
        // The Integer is unboxed when passed to setBodyTruncationSize(int).
        return ResourceManager.getInstance(context).getInteger(
                R.integer.motorola_account_default_download_size);
    }

    /**
     * Get the Default Ringtone defined in the 3PAP
     *
     * @param context
     * @return the default ringtone
     */
    public static String getDefaultRingtone(Context context) {
        String defaultRingtone = ResourceManager.getInstance(context)
                .getString(R.string.motorola_account_default_ringtone);
        if (defaultRingtone == null) {
            android.util.Log.d(TAG_RM, "Resource motorola_account_default_ringtone not found"
                    + " when accessing external package");
        }
        return defaultRingtone == null ? "" :defaultRingtone;
    }

    /**
     * Checks to see if sync starts automatically over Wifi as defined in the
     * {@link Account#CONTENT_URI} db table.
     * @return true if it uses WiFi for sync Over Wifi for this
     *         particular account
     */
    public boolean isMotorolaSyncWifi() {
        // mMotorolaFlags bits: 0x1 Wi-Fi sync, 0x4 suggestions, 0x8 auto signature changed, 0x10
        // S/MIME encryption, 0x20 S/MIME signature, 0x40 QRESYNC, 0x80 data push. A new flag needs
        // an unused bit.
        return (mMotorolaFlags & 1) == 1;
    }

    /**
     * Set account specific Sync on WiFi property
     *
     * @param setOverWifi boolean true for sending automatically account over Wifi
     */
    public void setMotorolaSyncWifi(boolean setOverWifi) {
        if (setOverWifi) {
            // Setting or clearing one bit leaves all the other flags unchanged.
            mMotorolaFlags |= 1;
        } else {
            mMotorolaFlags &= ~1;
        }
    }

    public static boolean isSMIMEEncryptionDefault (Account account) {
        return (account.mMotorolaFlags & 0x10) != 0;
    }

    public boolean isSMIMEEncryptionDefault() {
        return isSMIMEEncryptionDefault(this);
    }

    public static void setSMIMEEncryptionDefault (Account account, boolean value) {
        if (value) {
            account.mMotorolaFlags |= 0x10;
        } else {
            account.mMotorolaFlags &= ~0x10;
        }
    }

    public void setSMIMEEncryptionDefault (boolean value) {
        setSMIMEEncryptionDefault(this, value);
    }

    public static boolean isSMIMESignatureDefault (Account account) {
        return (account.mMotorolaFlags & 0x20) != 0;
    }

    public boolean isSMIMESignatureDefault () {
        return isSMIMESignatureDefault(this);
    }

    public static void setSMIMESignatureDefault (Account account, boolean value) {
        if (value) {
            account.mMotorolaFlags |= 0x20;
        } else {
            account.mMotorolaFlags &= ~0x20;
        }
    }

    public void setSMIMESignatureDefault (boolean value) {
        setSMIMESignatureDefault(this, value);
    }

    public boolean isDataPushSupported() {
        return (mMotorolaFlags & 0x80) != 0;
    }

    public void setDataPushSupported(boolean value) {
        if (value) {
            mMotorolaFlags |= 0x80;
        } else {
            mMotorolaFlags &= ~0x80;
        }
    }
    /**
     * Checks whether the non-EAS account with the given email address has a
     * sync interval of -1
     *
     * @param context
     * @param email
     * @return true if the matching account's sync interval is -1
     */
    public static boolean getSyncIntervalForAccount(Context context, String email) {
        // Loads every account on each call. Only the first non-EAS account whose address matches,
        // ignoring case, counts. No match gives false.
        boolean checkForInterval = false;
        Account[] currentAccounts = Account.restoreAccounts(context);
        if (currentAccounts != null && currentAccounts.length > 0) {
            for (Account acc : currentAccounts) {
                // do not consider EAS accounts
                if (acc.isEasAccount(context))
                    continue;

                // that's what we are looking for...
                if (acc.mEmailAddress.equalsIgnoreCase(email)) {
                    checkForInterval = (acc.mSyncInterval == -1) ? true : false;
                    break;
                }
            }
        }
        return checkForInterval;

    }

    /**
     * Writes only syncInterval, to the first matching non-EAS account. Update errors are logged,
     * with the email as the tag, and swallowed. No match writes nothing.
     */
    public static void setSyncIntervalForAccount(Context context, String email, int interval) {
        ContentValues syncIntervalValues = new ContentValues();
        syncIntervalValues.put("syncInterval", interval);
        Account[] currentAccounts = Account.restoreAccounts(context);
        if (currentAccounts != null && currentAccounts.length > 0) {
            for (Account acc : currentAccounts) {
                // do not consider EAS accounts
                if (acc.isEasAccount(context))
                    continue;
                // that's what we are looking for...
                if (acc.mEmailAddress.equalsIgnoreCase(email)) {
                    Uri uri = ContentUris.withAppendedId(CONTENT_URI, acc.mId);
                    try {
                        context.getContentResolver().update(uri, syncIntervalValues, null, null);
                    } catch (Exception e) {
                        Log.e(email, e.getLocalizedMessage());
                    }
                    break;
                }
            }
        }
    }

    /**
     * False when no non-EAS account matches the address ignoring case.
     */
    public static boolean getSyncOverWifi(Context context, String email) {
        Account[] currentAccounts = Account.restoreAccounts(context);
        if (currentAccounts != null && currentAccounts.length > 0) {
            for (Account acc : currentAccounts) {
                // do not consider EAS accounts
                if (acc.isEasAccount(context))
                    continue;
                // that's what we are looking for...
                if (acc.mEmailAddress.equalsIgnoreCase(email)) {
                    return acc.isMotorolaSyncWifi();
                }
            }
        }
        return false;
    }

    public boolean supportsOutOfOffice(final Context context) {
        try {
            // Needs EAS 12.0 or later and a receive host that is not Google. A null or unknown
            // version string throws and is caught, giving false.
            if (isEasAccount(context) && getEasProtocolVersionDouble(mProtocolVersion) >= 12.0
                    && !isGoogleAccount(context)) {
                return true;
            }
        } catch (IllegalArgumentException e) {
            // wrongly formatted VersionString
            Log.w("Email", "Unsupported EAS version: " + e.getMessage());
        }
        return false;
    }

    /**
     * Only these five exact strings are accepted. Null or anything else throws
     * IllegalArgumentException.
     */
    public static Double getEasProtocolVersionDouble(String protocolVersionString) {
        Double protocolVersion;
        if ("2.5".equals(protocolVersionString)) {
            protocolVersion = 2.5;
        } else if ("12.0".equals(protocolVersionString)) {
            protocolVersion = 12.0;
        } else if ("12.1".equals(protocolVersionString)) {
            protocolVersion = 12.1;
        } else if ("14.0".equals(protocolVersionString)) {
            protocolVersion = 14.0;
        } else if ("14.1".equals(protocolVersionString)) {
            protocolVersion = 14.1;
        } else {
            throw new IllegalArgumentException(
                    "illegal protocol version: " + protocolVersionString);
        }
        return protocolVersion;
    }

    public boolean hasSuggestionsEnabled() {
        return (mMotorolaFlags & 4) != 0;
    }

    public void setSuggestions(final boolean value) {
        if (value) {
            mMotorolaFlags |= 4;
        } else {
            mMotorolaFlags &= ~4;
        }
    }

    public boolean isAutoSignatureChanged() {
        return (mMotorolaFlags & 8) != 0;
    }

    public void setAutoSignatureChanged(final boolean value) {
        if (value) {
            mMotorolaFlags |= 8;
        } else {
            mMotorolaFlags &= ~8;
        }
    }

    public boolean supportsQresync() {
        return (mMotorolaFlags & 0x40) != 0;
    }

    /**
     * Set whether the account supports QRESYNC
     *
     * @param enable true if QRESYNC is supported
     */
    public void setSupportsQresync(boolean enable) {
        if (enable) {
            mMotorolaFlags |= 0x40;
        } else {
            mMotorolaFlags &= ~0x40;
        }
    }

    /**
     * Returns the number of accounts as reported by the provider's count URI.
     * @param context
     * @return the number of accounts, or 0 if none is reported
     */
    public static int getApproximateNumberOfAccounts(final Context context) {
        // The count URI gives one row whose first column is the count. A null or empty cursor
        // gives 0.
        Cursor c = context.getContentResolver().query(
                Account.URI_NUMBER_OF_ACCOUNTS, null, null, null, null);
        if (c == null) {
            return 0;
        }
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            if (c != null) c.close();
        }
        return 0;
    }

    /**
     * Defined in Parcelable interface. Used to create Account objects from a Parcel.
     */
    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel source) {
            return new Account(source);
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    /**
     * Defined in Parcelable interface. Used to create a Parcel from an Account.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The HostAuths are taken out before super.writeToParcel so the superclass does not write
        // them. They are written afterwards and put back.
        HostAuth hostAuthRecv = null;
        HostAuth hostAuthSend = null;

        // pull out the HostAuths and place them in temporary variables
        if (mHostAuthRecv instanceof HostAuth) {
            hostAuthRecv = (HostAuth) mHostAuthRecv;
            mHostAuthRecv = null;
        }
        if (mHostAuthSend instanceof HostAuth) {
            hostAuthSend = (HostAuth) mHostAuthSend;
            mHostAuthSend = null;
        }

        // Let the Account superclass do most of the work
        super.writeToParcel(out, flags);

        // Write out our HostAuths and put them back into this Account
        if (hostAuthRecv == null) {
            // The presence byte, 0 for absent and 1 for present, is what the Parcel constructor
            // checks before reading a HostAuth.
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            hostAuthRecv.writeToParcel(out, flags);
            mHostAuthRecv = hostAuthRecv;
        }
        if (hostAuthSend == null) {
            out.writeByte((byte)0);
        } else {
            out.writeByte((byte)1);
            hostAuthSend.writeToParcel(out, flags);
            mHostAuthSend = hostAuthSend;
        }

        // These three must stay last and in this order to match the Parcel constructor.
        out.writeString(mComposerPreferences);
        out.writeInt(mMotorolaFlags);
        out.writeInt(mMotorolaMaximumMsgSize);
    }
}
