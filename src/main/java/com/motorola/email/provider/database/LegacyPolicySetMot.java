package com.motorola.email.provider.database;

import com.motorola.emailcommon.provider.Policy;

/**
 * Unpacks two packed 64-bit policy words into Policy fields.
 */
class LegacyPolicySetMot {

    /**
     * In policyFlags, bits 56-62 hold booleans, bit 0 is HTML, bit 1 is attachments, bits 2-4 and
     * 5-7 are lookbacks, and bits 8-38 are the attachment size. policyFlags2 holds two 32-bit
     * truncation sizes.
     */
    public static void flagsToPolicy(Policy dstPolicy, long policyFlags, long policyFlags2) {
        dstPolicy.mRequireManualSyncWhenRoaming = getRequireManualSyncWhenRoaming(policyFlags);

        // the following settings are stored as "don't allow" fields in the policy, so invert them here.
        dstPolicy.mDontAllowCamera = !getAllowCamera(policyFlags);
        dstPolicy.mDontAllowAttachments = !getAttachmentsEnabled(policyFlags);
        dstPolicy.mDontAllowHtml = !getAllowHTMLEmail(policyFlags);
        dstPolicy.mMaxAttachmentSize = getMaxAttachmentSize(policyFlags);
        dstPolicy.mMaxTextTruncationSize = getMaxEmailBodyTruncationSize(policyFlags2);
        dstPolicy.mMaxHtmlTruncationSize = getMaxEmailHTMLBodyTruncationSize(policyFlags2);
        dstPolicy.mMaxEmailLookback = getMaxEmailAgeFilter(policyFlags);
        dstPolicy.mMaxCalendarLookback = getMaxCalendarAgeFilter(policyFlags);
        dstPolicy.mPasswordRecoveryEnabled = getPasswordRecoveryEnabled(policyFlags);
        dstPolicy.mDontAllowSimpleDevicePassword = !getAllowSimpleDevicePassword(policyFlags);
        dstPolicy.mDontAllowWiFi = !getAllowWifi(policyFlags);
        dstPolicy.mDontAllowBrowser = !getAllowBrowser(policyFlags);
        dstPolicy.mDontAllowStorageCard = !getAllowStorageCard(policyFlags);
    }

    //
    // motorola policy flags 1
    //
    private static boolean getAllowSimpleDevicePassword(long policyFlags) {
        // In the allow getters a set bit means not allowed, so an all-clear word allows
        // everything.
        return (policyFlags & 0x4000000000000000L) == 0;
    }

    private static boolean getAllowWifi(long policyFlags) {
        return (policyFlags & 0x2000000000000000L) == 0;
    }

    private static boolean getAllowBrowser(long policyFlags) {
        return (policyFlags & 0x1000000000000000L) == 0;
    }

    private static boolean getAllowCamera(long policyFlags) {
        return (policyFlags & 0x0800000000000000L) == 0;
    }

    /**
     * Return whether the storage card is allowed (1 bit)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields).
     * @return true if storage card is allowed, false if not allowed
     */
    private static boolean getAllowStorageCard(long policyFlags) {
        return (policyFlags & 0x0400000000000000L) == 0;
    }

    /**
     * Return whether request to perform manual sync when roaming (1 bit)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields).
     * @return a boolean
     */
    private static boolean getRequireManualSyncWhenRoaming(long policyFlags) {
        // Unlike the allow getters, a set bit here means the feature is on.
        return (policyFlags & 0x0200000000000000L) != 0;
    }

    /**
     * Return whether password recovery is enabled. (1 bit)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields).
     * @return a boolean
     */
    private static boolean getPasswordRecoveryEnabled(long policyFlags) {
        return (policyFlags & 0x0100000000000000L) != 0;
    }

    /**
     * Return whether HTML email is allowed (1 bit)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields).
     * @return a boolean
     */
    private static boolean getAllowHTMLEmail(long policyFlags) {
        return (policyFlags & 1L) == 0;
    }

    /**
     * Return whether attachments are allowed (1 bit)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields).
     * @return a boolean
     */
    private static boolean getAttachmentsEnabled(long policyFlags) {
        return (policyFlags & 2L) == 0;
    }

    /**
     * Return the maximum attachment size (31 bits)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields).
     * @return the maximum attachment size
     */
    private static int getMaxAttachmentSize(long policyFlags) {
        // Bits 8-38. The 31-bit mask keeps the int non-negative. Example: flags 0x1000 gives 16.
        int maxSize = (int)((policyFlags >> 8) &
                0x7fffffffL);
        return maxSize;
    }

    /**
     * Return the maximum calendar lookback for syncing data (3 bits)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields)
     * @return the calendar lookback value
     */
    private static int getMaxCalendarAgeFilter(long policyFlags) {
        // Bits 2-4, range 0-7. Example: flags 0x14 gives 5.
        int value = (int)((policyFlags >> 2) &
                7L);
        return value;
    }

    /**
     * Return the maximum email lookback for syncing data (3 bits)
     *
     * @param policyFlags Eas14Policy policy flags (combination of bit fields)
     * @return the email lookback value
     */
    private static int getMaxEmailAgeFilter(long policyFlags) {
        // Bits 5-7, range 0-7. Example: flags 0x60 gives 3.
        int value = (int)((policyFlags >> 5) &
                7L);
        return value;
    }

    //
    // motorola policy flags 2
    //
    private static int getMaxEmailHTMLBodyTruncationSize(long policyFlags) {
        // Low 32 bits. The int cast keeps the sign, so 0xffffffff becomes -1 before conversion.
        int value = (int)((policyFlags >> 0) &
                0xffffffffL);
        return convertTruncationForFlags(value);
    }

    private static int getMaxEmailBodyTruncationSize(long policyFlags)
    {
        // High 32 bits. Example: 0x0000100000000000 gives 4096.
        int value = (int)((policyFlags >> 32) &
                0xffffffffL);
        return convertTruncationForFlags(value);
    }

    // Swaps the stored values for "no limit" (0) and "truncate to 0" (-1).
    private static int convertTruncationForFlags(int value) {
        // Every value other than 0 and -1 passes through unchanged.
        if (value == 0) {
            value = -1;
        } else if (value == -1) {
            value = 0;
        }
        return value;
    }
}
