/*
 * A base activity that fetches the shared SnCDBAdapter in onCreate and asks it to load the
 * database, passing itself as both the context and the LoadCallback; subclasses then read
 * mAdapter.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.os.Bundle;

import com.motorola.hux.sncclient.db.SnCDBAdapter;

public abstract class SncBasicActivity extends Activity implements SnCDBAdapter.LoadCallback {

	protected SnCDBAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = SnCDBAdapter.getInstance(getApplicationContext());
		mAdapter.loadDb(this, this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
