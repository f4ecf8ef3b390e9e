/*
 * Runs the same cancellation steps as SncCancelClickListener, but fires when the dialog is
 * cancelled rather than when a button is pressed, so either route ends the authenticator with
 * ERROR_CODE_CANCELED.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Cancel Listeners
 */
class SncCancelListener implements DialogInterface.OnCancelListener{
	SncAuthenticatorActivity activity;

	@Override
	public void onCancel(final DialogInterface dialog) {
		dialog.dismiss();
		activity.mAlertDialog = null;
		activity.setResult(Activity.RESULT_CANCELED);
		if (null != activity.mAuthenticatorResponse) {
			activity.mAuthenticatorResponse
					.onError(android.accounts.AccountManager.ERROR_CODE_CANCELED,
							"canceled");
		}
		activity.finish();
	}
}
