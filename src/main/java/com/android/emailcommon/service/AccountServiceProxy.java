package com.android.emailcommon.service;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** What the engine asks the app about its accounts. */
public class AccountServiceProxy {
    private final Context mContext;

    public AccountServiceProxy(Context context) {
        mContext = context;
    }

    /**
     * The colour that marks the account in combined views: the entry of the app's
     * combined_view_account_colors list chosen by the account id.
     */
    public int getAccountColor(long accountId) {
        Resources res = mContext.getResources();
        TypedArray colors = res.obtainTypedArray(res.getIdentifier(
                "combined_view_account_colors", "array", mContext.getPackageName()));
        try {
            return colors.getColor((int) (Math.abs(accountId) % colors.length()), 0);
        } finally {
            colors.recycle();
        }
    }
}
