/*
 * A retry button handler. It clears the alert, reshows the cached progress dialog 10, rearms the
 * 120-second timeout with the activity's existing Runnable, counts the attempt and sends
 * GET_PROVIDERS again.
 */
package com.motorola.hux.sncclient.ui;

import android.content.DialogInterface;

import com.motorola.hux.sncclient.utils.SncActions;

class SncRetryClickListener implements DialogInterface.OnClickListener{
	SncAuthenticatorActivity activity;

	@Override
	public void onClick(final DialogInterface dialog, int which) {
		dialog.dismiss();
		activity.mAlertDialog = null;
		// RETRY TIMEOUT SELECTED
		activity.showDialog(10);
		activity.mHandler.postDelayed(activity.mDismisDialogHandler, 120000); // 2min
		// resend the request.
		activity.mAttempts++;
		activity.startTransactionService(SncActions.GET_PROVIDERS);
	}
}
