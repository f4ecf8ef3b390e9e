/*
 * When the timeout dialog is cancelled, this tells TransactionService REQ_TIMEOUT and then cancels
 * as usual: it dismisses, clears the alert, sets RESULT_CANCELED, reports ERROR_CODE_CANCELED if a
 * response exists, and finishes.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.motorola.hux.sncclient.utils.SncActions;

class SncTimeoutCancelListener implements DialogInterface.OnCancelListener{
	SncAuthenticatorActivity activity;

	@Override
	public void onCancel(final DialogInterface dialog) {
		dialog.dismiss();
		activity.mAlertDialog = null;
		// The service is notified before finish, while the activity can still start services.
		activity.startTransactionService(SncActions.REQ_TIMEOUT);
		activity.setResult(Activity.RESULT_CANCELED);
		if (null != activity.mAuthenticatorResponse) {
			activity.mAuthenticatorResponse
					.onError(android.accounts.AccountManager.ERROR_CODE_CANCELED,
							"canceled");
		}
		activity.finish();
	}

}
