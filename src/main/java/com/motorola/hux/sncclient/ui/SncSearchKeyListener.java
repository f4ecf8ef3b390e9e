/*
 * Consumes only the search key by returning true for it; every other key returns false and keeps
 * the dialog's normal handling.
 */
package com.motorola.hux.sncclient.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Disable Dialog Window Keys.
 */
class SncSearchKeyListener implements DialogInterface.OnKeyListener {
	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return (keyCode == KeyEvent.KEYCODE_SEARCH);
	}
}
