/*
 * Adapts the parent security Policy so that policies can be loaded, copied and compared as this
 * subclass. fromSuper converts a parent instance by writing it to a Parcel and reading it back
 * through the Parcel constructor; NO_POLICY and restorePolicyWithIdProxy pass through it.
 * compareNoCaps works on a parcel copy made by mclone and overwrites the fields allowed to differ
 * with the remote values. It then calls equals, which adds the alphanumeric-password field to the
 * parent comparison. getDPManagerPasswordQuality maps the password mode to a DevicePolicyManager
 * quality constant, and toString appends the extra fields that differ from their defaults.
 */
package com.motorola.emailcommon.provider;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.emailcommon.provider.EmailContent;
import com.motorola.emailcommon.utility.EmailLogger;

/**
 * Motorola extension of the AOSP email Policy.
 */
public class Policy extends com.android.emailcommon.provider.Policy{

   /**
    * Initialised through fromSuper, so it is a converted copy unless the parent constant is
    * already this type.
    */
   public static final Policy NO_POLICY = fromSuper(com.android.emailcommon.provider.Policy.NO_POLICY);

   /**
    * Lets parcels rebuild this subclass instead of the parent type, reading the same layout as the
    * Parcel constructor.
    */
   public static final Parcelable.Creator<com.motorola.emailcommon.provider.Policy> CREATOR =
           new Parcelable.Creator<com.motorola.emailcommon.provider.Policy>() {
        public com.motorola.emailcommon.provider.Policy createFromParcel(Parcel p) {
            return new com.motorola.emailcommon.provider.Policy(p);
        }

        public com.motorola.emailcommon.provider.Policy[] newArray(int size) {
            return new com.motorola.emailcommon.provider.Policy[size];
        }
    };

    public Policy() {
        super();
    }

    public Policy(Parcel p) {
        super(p);
    }

    /**
     * A null argument returns null, and an instance of this class is returned as the same object.
     * Any other argument is cast to the parent Policy, which throws ClassCastException for
     * unrelated types, then written to a parcel and read back as a new instance.
     */
    public static com.motorola.emailcommon.provider.Policy fromSuper(Object policy) {
        com.motorola.emailcommon.provider.Policy p;

        // if policy is not null, and not Motorola ContentProvider type, attempt to create a new one.
        if (policy != null && !(policy instanceof com.motorola.emailcommon.provider.Policy)) {
            Parcel parcel = Parcel.obtain();
            com.android.emailcommon.provider.Policy aospPolicy = (com.android.emailcommon.provider.Policy) policy;
            try {
                aospPolicy.writeToParcel(parcel, 0);
                // Rewinding to position 0 makes the constructor read from the start of what was
                // just written.
                parcel.setDataPosition(0);
                p = new com.motorola.emailcommon.provider.Policy(parcel);
            }
            finally {
                // Recycling in finally returns the parcel to the pool even if reading it back
                // throws.
                parcel.recycle();
            }
        }
        else {
            p = (com.motorola.emailcommon.provider.Policy) policy;
        }

        return p;
    }

    /**
     * Converts the parent's result, so a null from the parent stays null.
     */
    public static Policy restorePolicyWithIdProxy(Context context, long id) {
        return fromSuper(com.android.emailcommon.provider.Policy.restorePolicyWithIdProxy(context, id));
    }

    public static Policy restorePolicyWithId(Context context, long policyId) {
        // Loads straight into this class using the inherited URI and projection, so no conversion
        // step is needed.
        return EmailContent.restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION, policyId);
    }

    @Override
    public int getDPManagerPasswordQuality() {
        // Modes other than 1 and 2 keep 0, the value of PASSWORD_QUALITY_UNSPECIFIED.
        int security = 0;
        switch (mPasswordMode) {
            case 1:
                security = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
                break;
            case 2:
                // A strong password without complex characters falls back to a weaker quality
                if(mPasswordComplexChars == 0) {
                   EmailLogger.warn("Email/Policy", "mPasswordComplexChars should not be zero here");
                   security = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                }
                else{
                 security = DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC;
                }
                break;
        }
        return security;
    }

    /**
     * Builds a separate instance through a parcel, so compareNoCaps can change the copy without
     * altering the caller's object.
     */
    private com.motorola.emailcommon.provider.Policy mclone() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return new com.motorola.emailcommon.provider.Policy(parcel);
        }
        finally {
            parcel.recycle();
        }
    }

    /**
     *
     * Compares two instances of policy in every parameter except for S/MIME caps.
     * S/MIME caps are allowed to be different without affecting the result.
     *
     * @param localPolicy
     * @param remotePolicy
     * @return True if and only if all fields are equal except for caps
     */
    public static boolean compareNoCaps(Policy localPolicy, Policy remotePolicy) {
        // A null on either side counts as not equal, even when both are null.
        if (localPolicy == null || remotePolicy == null) {
            return false;
        }

        // The S/MIME caps are allowed to be different.
        localPolicy = localPolicy.mclone();
        // The remote values are copied onto the local clone, so these fields compare equal
        // whatever they hold.
        localPolicy.mAllowSMIMESoftCerts = remotePolicy.mAllowSMIMESoftCerts;
        localPolicy.mAllowSMIMEEncryptionAlgorithmNegotiation = remotePolicy.mAllowSMIMEEncryptionAlgorithmNegotiation;

        // Password parameters are ignored when the local policy has no password mode
        if (localPolicy.mPasswordMode == 0) {
            // Only the local mode is checked. When it is 0, these six fields are made equal to the
            // remote ones, while mPasswordMode itself is left as it is.
            localPolicy.mPasswordMinLength = remotePolicy.mPasswordMinLength;
            localPolicy.mPasswordComplexChars = remotePolicy.mPasswordComplexChars;
            localPolicy.mPasswordExpirationDays = remotePolicy.mPasswordExpirationDays;
            localPolicy.mPasswordHistory = remotePolicy.mPasswordHistory;
            localPolicy.mPasswordMaxFails = remotePolicy.mPasswordMaxFails;
            localPolicy.mMaxScreenLockTime = remotePolicy.mMaxScreenLockTime;
        }

        // Calls the overriding equals below, so mAlphanumericDevicePasswordRequired is also
        // compared.
        return localPolicy.equals(remotePolicy);
    }

    @Override
    public boolean equals(Object obj) {
        // The cast is reached only after super.equals has returned true for obj.
        if (super.equals(obj)) {
            // all parents fields are equal, check this class
            com.android.emailcommon.provider.Policy remotePolicy = (com.android.emailcommon.provider.Policy)obj;
            return (mAlphanumericDevicePasswordRequired == remotePolicy.mAlphanumericDevicePasswordRequired);
        }
        return false;
    }

    @Override
    public String toString() {
        // Appends a bracketed list after the parent text: each boolean that is set, and each
        // number that differs from the value treated as default here (0, or 2 for mAllowBluetooth
        // and mAllowSMIMEEncryptionAlgorithmNegotiation). Truncation sizes print only when
        // positive. Example: MaxEmailLookback 3 with DontAllowWiFi set gives [MaxEmailLookback:3
        // DontAllowWiFi ].
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append("[");
        if (mDontAllowHtml) {
            sb.append("DontAllowHtml ");
        }
        if (mMaxTextTruncationSize > 0) {
            appendPolicy(sb, "MaxTextTruncationSize", mMaxTextTruncationSize);
        }
        if (mMaxHtmlTruncationSize > 0) {
            appendPolicy(sb, "MaxHtmlTruncationSize", mMaxHtmlTruncationSize);
        }
        if (mMaxCalendarLookback != 0) {
            appendPolicy(sb, "MaxCalendarLookback", mMaxCalendarLookback);
        }
        if (mMaxEmailLookback != 0) {
            appendPolicy(sb, "MaxEmailLookback", mMaxEmailLookback);
        }
        if (mPasswordRecoveryEnabled) {
            sb.append("PasswordRecoveryEnabled ");
        }
        if (mAllowBluetooth != 2) {
            appendPolicy(sb, "DontAllowBluetooth", mAllowBluetooth);
        }
        if (mDontAllowSimpleDevicePassword) {
            sb.append("DontAllowSimpleDevicePassword ");
        }
        if (mDontAllowStorageCard) {
            sb.append("DontAllowStorageCard ");
        }
        if (mDontAllowUnsignedApplications) {
            sb.append("DontAllowUnsignedApplications ");
        }
        if (mDontAllowWiFi) {
            sb.append("DontAllowWiFi ");
        }
        if (mDontAllowTextMessaging) {
            sb.append("DontAllowTextMessaging ");
        }
        if (mDontAllowIrDA) {
            sb.append("DontAllowIrDA ");
        }
        if (mDontAllowDesktopSync) {
            sb.append("DontAllowDesktopSync ");
        }
        if (mDontAllowBrowser) {
            sb.append("DontAllowBrowser ");
        }
        if (mDontAllowConsumerEmail) {
            sb.append("DontAllowConsumerEmail ");
        }
        if (mDontAllowRemoteDesktop) {
            sb.append("mDontAllowRemoteDesktop ");
        }
        if (mDontAllowInternetSharing) {
            sb.append("DontAllowInternetSharing ");
        }
        if (mRequireEncryptedSMIMEMessages) {
            sb.append("RequireEncryptedSMIMEMessages ");
        }
        // This flag is printed when false, the reverse of the other booleans.
        if (!mAllowSMIMESoftCerts) {
            sb.append("DontAllowSMIMESoftCerts ");
        }
        if (mAllowSMIMEEncryptionAlgorithmNegotiation != 2) {
            appendPolicy(sb, "AllowSMIMEEncryptionAlgorithmNegotiation", mAllowSMIMEEncryptionAlgorithmNegotiation);
        }
        if (mRequireSignedSMIMEMessages) {
            sb.append("RequireSignedSMIMEMessages ");
        }
        if (mRequireSignedSMIMEAlgorithm != 0) {
            appendPolicy(sb, "RequireSignedSMIMEAlgorithm", mRequireSignedSMIMEAlgorithm);
        }
        if (mRequireEncryptionSMIMEAlgorithm != 0) {
            appendPolicy(sb, "RequireEncryptionSMIMEAlgorithm", mRequireEncryptionSMIMEAlgorithm);
        }
        if (mDontAllowPop3Imap) {
            sb.append("DontAllowPopImap ");
        }
        if (mDontAllowUnsignedInstallationPackages) {
            sb.append("DontAllowUnsignedInstallationPackages ");
        }
        if (mAlphanumericDevicePasswordRequired) {
            sb.append("mAlphanumericDevicePasswordRequired");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes name:value followed by a space, so consecutive entries stay separated.
     */
    private static void appendPolicy(StringBuilder sb, String policyName, int policyValue) {
        sb.append(policyName);
        sb.append(":");
        sb.append(policyValue);
        sb.append(" ");
    }
}
