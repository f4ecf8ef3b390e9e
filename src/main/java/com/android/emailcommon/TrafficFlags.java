/*
 * Builds thread traffic tags for sync, attachment and send traffic by OR-ing a per-kind reason
 * into the account's id bits.
 */
package com.android.emailcommon;

import android.content.Context;

import com.android.emailcommon.provider.Account;

/** Thread stats tags: the account id in the low 16 bits, the kind of traffic above. */
public class TrafficFlags {
    private static final int TRAFFIC_ACCOUNT_MASK = 0xFFFF;
    /**
     * Reasons sit from bit 16 upward: attachment traffic of account 5 tags as 131072 | 5 = 131077.
     */
    private static final int TRAFFIC_REASON_SYNC = 1 << 16;
    private static final int TRAFFIC_REASON_ATTACHMENT = 2 << 16;
    private static final int TRAFFIC_REASON_SEND = 3 << 16;

    /**
     * Only the low 16 bits of the id survive: id 65541 gives 5, the same tag bits as id 5.
     */
    private static int getAccountFlags(Account account) {
        return (int) account.mId & TRAFFIC_ACCOUNT_MASK;
    }

    public static int getSyncFlags(Context context, Account account) {
        return getAccountFlags(account) | TRAFFIC_REASON_SYNC;
    }

    public static int getAttachmentFlags(Context context, Account account) {
        return getAccountFlags(account) | TRAFFIC_REASON_ATTACHMENT;
    }

    public static int getSmtpFlags(Context context, Account account) {
        return getAccountFlags(account) | TRAFFIC_REASON_SEND;
    }
}
