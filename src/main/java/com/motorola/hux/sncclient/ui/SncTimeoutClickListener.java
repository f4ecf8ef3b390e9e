/*
 * The button form of SncTimeoutCancelListener. It sends REQ_TIMEOUT to the service, clears the
 * alert and ends authentication as cancelled, reporting ERROR_CODE_CANCELED only when a response
 * is present.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.content.DialogInterface;

import com.motorola.hux.sncclient.utils.SncActions;

class SncTimeoutClickListener implements DialogInterface.OnClickListener{

	SncAuthenticatorActivity activity;

	@Override
	public void onClick(final DialogInterface dialog, int which) {

		dialog.dismiss();
		activity.mAlertDialog = null;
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
