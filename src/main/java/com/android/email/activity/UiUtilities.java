package com.android.email.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.email.R;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.service.AccountServiceProxy;
import com.motorola.email.utils.HuxUtils;

import java.util.ArrayList;

/** Small helpers the mail screens share. */
public class UiUtilities {
    private UiUtilities() {
    }

    /** findViewById that throws when the view is missing. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId) {
        final View view = parent.findViewById(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View 0x" + Integer.toHexString(viewId) + " not found");
        }
        return (T) view;
    }

    /** Two panes (folders beside messages) on large screens. */
    public static boolean useTwoPane(Context context) {
        return context.getResources().getBoolean(R.bool.use_two_pane);
    }

    /** Marks the account with its colour, a cloud account with its provider's icon. */
    public static void setAccountIconResource(Context context, ImageView view, long accountId) {
        int icon = HuxUtils.isHuxAccount(context, accountId)
                ? HuxUtils.getAccountDefaultIcon(context, accountId) : -1;
        if (icon != -1) {
            view.setImageResource(icon);
        } else {
            view.setImageDrawable(new android.graphics.drawable.ColorDrawable(
                    new AccountServiceProxy(context).getAccountColor(accountId)));
        }
    }

    /** Turns the account spinner of an action bar view on or off. */
    public static void setSpinnerEnabled(boolean enabled, ViewGroup actionBarView,
            View.OnClickListener listener) {
        actionBarView.setClickable(enabled);
        actionBarView.setOnClickListener(enabled ? listener : null);
    }

    /**
     * What a message list shows for a sent message: the recipients (to, then cc, then bcc) by
     * their friendly names, separated by commas.
     */
    public static String makeDestinationDisplayName(Context context, String toList, String ccList,
            String bccList) {
        final ArrayList<String> names = new ArrayList<String>();
        for (String packed : new String[] { toList, ccList, bccList }) {
            if (packed != null) {
                for (Address a : Address.unpack(packed)) {
                    names.add(a.toFriendly());
                }
            }
        }
        return android.text.TextUtils.join(", ", names);
    }
}
