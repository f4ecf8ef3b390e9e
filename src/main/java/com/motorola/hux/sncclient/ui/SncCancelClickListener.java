/*
 * A dialog button handler that abandons authentication. It dismisses the dialog, clears the
 * activity's alert so a focus change won't reshow it, reports ERROR_CODE_CANCELED when a response
 * exists, and finishes with RESULT_CANCELED.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Click listener that cancels the authentication.
 */
class SncCancelClickListener implements DialogInterface.OnClickListener{
	SncAuthenticatorActivity activity;

	@Override
	public void onClick(DialogInterface dialog, int which) {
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
