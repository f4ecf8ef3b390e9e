package com.android.email;

import android.content.Context;

/**
 * Starts refreshes that the user asks for, through the Controller.
 */
public class RefreshManager {
    private static RefreshManager sInstance;
    private final Context mContext;

    private RefreshManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized RefreshManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RefreshManager(context);
        }
        return sInstance;
    }

    /** Reloads the folder list of the account from its server. */
    public void refreshMailboxListRequestedByUser(long accountId) {
        Controller.getInstance(mContext).updateMailboxList(accountId);
    }
}
