/*
 * Holds one Exchange security policy as a Policy table row and converts it between cursor,
 * ContentValues and Parcel, plus a DevicePolicyManager password quality. A reflection table built
 * at class load links each column to its field. The cursor, ContentValues and Parcel conversions
 * walk that table in COLUMNS order, as do equals, hashCode and toString, so that order is the
 * shared layout of the projection, the parcel and the value arrays. Static helpers load a policy
 * by id with NO_POLICY as the fallback, attach a saved policy to an account while dropping its old
 * row, and re-mark the account's attachments under new limits.
 */
package com.android.emailcommon.provider;

import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The security policy an Exchange server set for an account. Each column is the field of the same
 * name with an "m" prefix; all fields are int, boolean or String.
 */
public class Policy extends EmailContent implements EmailContent.PolicyColumns, Parcelable {
    public static final String TABLE_NAME = "Policy";
    /**
     * Base URI of policy rows; restore and both constructors set mBaseUri to it, and
     * setAccountPolicy deletes an old row by appending its id to it.
     */
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");
    /**
     * normalize and getDPManagerPasswordQuality branch on these modes; any other value gets
     * PASSWORD_QUALITY_UNSPECIFIED, and normalize then keeps all its rules except
     * mPasswordComplexChars.
     */
    public static final int PASSWORD_MODE_NONE = 0;
    public static final int PASSWORD_MODE_SIMPLE = 1;
    public static final int PASSWORD_MODE_STRONG = 2;

    /**
     * This order is used at once by the projection, FIELDS, values(), ContentValues and the
     * Parcel, so a column must be added here together with its field, and inserting one shifts
     * every later index in all of them.
     */
    private static final String[] COLUMNS = {
        "passwordMode", "passwordMinLength", "passwordMaxFails", "passwordHistory",
        "passwordExpirationDays", "passwordComplexChars", "maxScreenLockTime",
        "requireRemoteWipe", "requireEncryption", "requireEncryptionExternal",
        "requireManualSyncWhenRoaming", "dontAllowCamera", "dontAllowAttachments",
        "dontAllowHtml", "maxAttachmentSize", "maxTextTruncationSize", "maxHtmlTruncationSize",
        "maxEmailLookback", "maxCalendarLookback", "passwordRecoveryEnabled", "allowBluetooth",
        "dontAllowSimpleDevicePassword", "dontAllowStorageCard", "dontAllowUnsignedApplications",
        "dontAllowUnsignedInstallationPackages", "dontAllowWiFi", "dontAllowTextMessaging",
        "dontAllowPop3Imap", "dontAllowIrDA", "dontAllowDesktopSync", "dontAllowBrowser",
        "dontAllowConsumerEmail", "dontAllowRemoteDesktop", "dontAllowInternetSharing",
        "requireSignedSMIMEMessages", "requireEncryptedSMIMEMessages",
        "requireSignedSMIMEAlgorithm", "requireEncryptionSMIMEAlgorithm",
        "allowSMIMEEncryptionAlgorithmNegotiation", "allowSMIMESoftCerts",
        "alphanumericDevicePasswordRequired", "approvedInRomApplicationList",
        "unapprovedInRomApplicationList"
    };
    /**
     * RECORD_ID sits at index 0 and COLUMNS at 1 to n, so restore reads FIELDS[i] from cursor
     * column i + 1.
     */
    public static final String[] CONTENT_PROJECTION = new String[COLUMNS.length + 1];
    /**
     * FIELDS[i] is the field for COLUMNS[i]; it is filled by the static block below, which runs
     * before NO_POLICY is built.
     */
    private static final Field[] FIELDS = new Field[COLUMNS.length];
    static {
        CONTENT_PROJECTION[0] = RECORD_ID;
        System.arraycopy(COLUMNS, 0, CONTENT_PROJECTION, 1, COLUMNS.length);
        try {
            for (int i = 0; i < COLUMNS.length; i++) {
                // The field name is "m" plus the column with its first letter upper-cased, for
                // example "maxScreenLockTime" becomes mMaxScreenLockTime.
                FIELDS[i] = Policy.class.getDeclaredField(
                        "m" + Character.toUpperCase(COLUMNS[i].charAt(0)) + COLUMNS[i].substring(1));
            }
        } catch (NoSuchFieldException e) {
            // A column without a matching field makes class initialisation fail, so a misspelt
            // name shows up on the first use of Policy and not as a silent gap.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Shared instance holding the field defaults, returned by restorePolicyWithIdProxy when an
     * account has no saved policy.
     */
    public static final Policy NO_POLICY = new Policy();

    public int mPasswordMode;
    public int mPasswordMinLength;
    public int mPasswordMaxFails;
    public int mPasswordHistory;
    public int mPasswordExpirationDays;
    public int mPasswordComplexChars;
    public int mMaxScreenLockTime;
    public boolean mRequireRemoteWipe;
    public boolean mRequireEncryption;
    public boolean mRequireEncryptionExternal;
    public boolean mRequireManualSyncWhenRoaming;
    public boolean mDontAllowCamera;
    public boolean mDontAllowAttachments;
    public boolean mDontAllowHtml;
    public int mMaxAttachmentSize;
    /** -1: no limit (the EAS default when the server sets none). */
    public int mMaxTextTruncationSize = -1;
    public int mMaxHtmlTruncationSize = -1;
    public int mMaxEmailLookback;
    public int mMaxCalendarLookback;
    public boolean mPasswordRecoveryEnabled;
    /**
     * This default of 2, the 2 of mAllowSMIMEEncryptionAlgorithmNegotiation and the true of
     * mAllowSMIMESoftCerts hold only in a new Policy and in NO_POLICY; restore and the Parcel
     * constructor set every field from their source.
     */
    public int mAllowBluetooth = 2;
    public boolean mDontAllowSimpleDevicePassword;
    public boolean mDontAllowStorageCard;
    public boolean mDontAllowUnsignedApplications;
    public boolean mDontAllowUnsignedInstallationPackages;
    public boolean mDontAllowWiFi;
    public boolean mDontAllowTextMessaging;
    public boolean mDontAllowPop3Imap;
    public boolean mDontAllowIrDA;
    public boolean mDontAllowDesktopSync;
    public boolean mDontAllowBrowser;
    public boolean mDontAllowConsumerEmail;
    public boolean mDontAllowRemoteDesktop;
    public boolean mDontAllowInternetSharing;
    public boolean mRequireSignedSMIMEMessages;
    public boolean mRequireEncryptedSMIMEMessages;
    public int mRequireSignedSMIMEAlgorithm;
    public int mRequireEncryptionSMIMEAlgorithm;
    public int mAllowSMIMEEncryptionAlgorithmNegotiation = 2;
    public boolean mAllowSMIMESoftCerts = true;
    public boolean mAlphanumericDevicePasswordRequired;
    /**
     * String fields may stay null: restore, setValue and the Parcel round trip carry null through,
     * and toContentValues puts null for the column.
     */
    public String mApprovedInRomApplicationList;
    public String mUnapprovedInRomApplicationList;

    public Policy() {
        mBaseUri = CONTENT_URI;
    }

    /**
     * Loads the row through CONTENT_PROJECTION, whose layout restore expects.
     */
    public static Policy restorePolicyWithId(Context context, long policyId) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION,
                policyId);
    }

    /** The saved policy, or NO_POLICY when the account has none. */
    public static Policy restorePolicyWithIdProxy(Context context, long policyId) {
        // Ids of 0 or less skip the query, and a missing row also ends as NO_POLICY, so the caller
        // never gets null; for example, policyId 0 returns NO_POLICY without touching the
        // provider.
        Policy policy = policyId > 0 ? restorePolicyWithId(context, policyId) : null;
        return policy == null ? NO_POLICY : policy;
    }

    /**
     * Stores policy as the account's policy with the given security sync key, replacing the
     * account's previous policy row; a null policy clears it.
     */
    public static void setAccountPolicy(Context context, Account account, Policy policy,
            String securitySyncKey) {
        long oldKey = account.mPolicyKey;
        long newKey = 0;
        if (policy != null) {
            // mId is reset before save, and the id that save leaves in mId becomes the account's
            // new policy key.
            policy.mId = NOT_SAVED;
            policy.save(context);
            newKey = policy.mId;
        }
        ContentValues cv = new ContentValues();
        // A null policy writes key 0, which leaves the account without a policy.
        cv.put(AccountColumns.POLICY_KEY, newKey);
        cv.put(AccountColumns.SECURITY_SYNC_KEY, securitySyncKey);
        ContentResolver resolver = context.getContentResolver();
        // The account row points at the new key before the old policy row is deleted.
        resolver.update(ContentUris.withAppendedId(Account.CONTENT_URI, account.mId), cv, null,
                null);
        // The old row is deleted only if there was one and it is not the row just written; for
        // example, oldKey 7 and newKey 9 delete row 7, while oldKey 0 deletes nothing.
        if (oldKey > 0 && oldKey != newKey) {
            resolver.delete(ContentUris.withAppendedId(CONTENT_URI, oldKey), null, null);
        }
        // The in-memory account is updated after the provider writes, so it matches the stored
        // row.
        account.mPolicyKey = newKey;
        account.mSecuritySyncKey = securitySyncKey;
        account.mPolicy = policy;
    }

    /**
     * Marks the account's attachments that the policy forbids (all when attachments are not
     * allowed, else those over the size limit) and clears the mark on the others.
     */
    public static void setAttachmentFlagsForNewPolicy(Context context, Account account,
            Policy policy) {
        ContentResolver resolver = context.getContentResolver();
        // Fetches only id, flags and size, at cursor indexes 0, 1 and 2, for attachments whose
        // account key is this account's id.
        Cursor c = resolver.query(EmailContent.Attachment.CONTENT_URI, new String[] {
                RECORD_ID, AttachmentColumns.FLAGS, AttachmentColumns.SIZE},
                AttachmentColumns.ACCOUNT_KEY + "=?",
                new String[] {Long.toString(account.mId)}, null);
        // A null cursor means the provider could not answer; it is reported rather than treated as
        // an account with no attachments.
        if (c == null) {
            throw new ProviderUnavailableException();
        }
        try {
            while (c.moveToNext()) {
                int flags = c.getInt(1);
                // A size limit of 0 or less means no limit. Example: with limit 1000, size 1500
                // sets the flag and size 800 clears it; with mDontAllowAttachments, every
                // attachment is flagged whatever its size.
                boolean disallowed = policy.mDontAllowAttachments
                        || (policy.mMaxAttachmentSize > 0
                                && c.getLong(2) > policy.mMaxAttachmentSize);
                int newFlags = disallowed
                        ? flags | EmailContent.Attachment.FLAG_POLICY_DISALLOWED
                        : flags & ~EmailContent.Attachment.FLAG_POLICY_DISALLOWED;
                // Rows whose flag already matches are not written, so repeating the call with the
                // same policy makes no updates.
                if (newFlags != flags) {
                    ContentValues cv = new ContentValues();
                    cv.put(AttachmentColumns.FLAGS, newFlags);
                    resolver.update(ContentUris.withAppendedId(
                            EmailContent.Attachment.CONTENT_URI, c.getLong(0)), cv, null, null);
                }
            }
        } finally {
            c.close();
        }
    }

    /** Drops the password rules that the password mode makes meaningless. */
    public void normalize() {
        // With no password required, every password rule is zeroed.
        if (mPasswordMode == PASSWORD_MODE_NONE) {
            mPasswordMaxFails = 0;
            mMaxScreenLockTime = 0;
            mPasswordMinLength = 0;
            mPasswordComplexChars = 0;
            mPasswordHistory = 0;
            mPasswordExpirationDays = 0;
        } else if (mPasswordMode != PASSWORD_MODE_STRONG) {
            mPasswordComplexChars = 0;
        }
    }

    public int getDPManagerPasswordQuality() {
        switch (mPasswordMode) {
            case PASSWORD_MODE_SIMPLE:
                return DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
            case PASSWORD_MODE_STRONG:
                // A strong mode asking for no complex characters maps to alphanumeric quality; any
                // count above 0 maps to complex quality.
                return mPasswordComplexChars == 0
                        ? DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC
                        : DevicePolicyManager.PASSWORD_QUALITY_COMPLEX;
            default:
                return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
    }

    private Object[] values() {
        // Boxes each field through reflection in COLUMNS order: Integer for int, Boolean for
        // boolean, and String or null for String.
        Object[] values = new Object[FIELDS.length];
        try {
            for (int i = 0; i < FIELDS.length; i++) {
                values[i] = FIELDS[i].get(this);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    private void setValue(int i, Object value) {
        try {
            Class<?> type = FIELDS[i].getType();
            if (type == boolean.class) {
                // A Boolean comes from a Parcel and a Number from a cursor; only the number 1
                // counts as true, so 0, 2 and null all give false.
                FIELDS[i].setBoolean(this, value instanceof Boolean ? (Boolean) value
                        : value != null && ((Number) value).intValue() == 1);
            } else if (type == int.class) {
                // Null becomes 0 for int fields.
                FIELDS[i].setInt(this, value == null ? 0 : ((Number) value).intValue());
            } else {
                FIELDS[i].set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        // Column 0 is the row id, as placed by CONTENT_PROJECTION.
        mId = cursor.getLong(0);
        for (int i = 0; i < FIELDS.length; i++) {
            // Booleans are stored as integers, so every non-String field is read with getInt and
            // converted by setValue.
            setValue(i, FIELDS[i].getType() == String.class ? cursor.getString(i + 1)
                    : (Object) cursor.getInt(i + 1));
        }
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        Object[] v = values();
        for (int i = 0; i < v.length; i++) {
            // The put overload follows the boxed type, so booleans are stored as booleans and ints
            // as integers.
            if (v[i] instanceof Boolean) {
                values.put(COLUMNS[i], (Boolean) v[i]);
            } else if (v[i] instanceof Integer) {
                values.put(COLUMNS[i], (Integer) v[i]);
            } else {
                // Anything else is a String field, null included.
                values.put(COLUMNS[i], (String) v[i]);
            }
        }
        return values;
    }

    @Override
    public boolean equals(Object other) {
        // Compares field values only; mId and mBaseUri are ignored, so a saved policy equals an
        // unsaved one with the same rules.
        return other instanceof Policy && Arrays.equals(values(), ((Policy) other).values());
    }

    @Override
    public int hashCode() {
        // Built from the same values as equals, so equal policies hash alike.
        return Arrays.hashCode(values());
    }

    @Override
    public String toString() {
        return "[Policy " + Arrays.toString(values()) + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the id as a long, then each field through writeValue in FIELDS order; the
        // Parcel constructor reads in this same order.
        dest.writeLong(mId);
        for (Object value : values()) {
            dest.writeValue(value);
        }
    }

    public Policy(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        for (int i = 0; i < FIELDS.length; i++) {
            // readValue returns the Boolean, Integer or String written by writeToParcel, and
            // setValue stores it into FIELDS[i].
            setValue(i, in.readValue(null));
        }
    }

    public static final Parcelable.Creator<Policy> CREATOR = new Parcelable.Creator<Policy>() {
        @Override
        public Policy createFromParcel(Parcel in) {
            return new Policy(in);
        }

        @Override
        public Policy[] newArray(int size) {
            return new Policy[size];
        }
    };
}
