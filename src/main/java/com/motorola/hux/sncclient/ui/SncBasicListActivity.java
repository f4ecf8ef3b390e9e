/*
 * The ListActivity counterpart of SncBasicActivity: onCreate fetches the shared SnCDBAdapter and
 * starts loadDb with this activity as both context and LoadCallback.
 */
package com.motorola.hux.sncclient.ui;

import android.app.ListActivity;
import android.os.Bundle;

import com.motorola.hux.sncclient.db.SnCDBAdapter;

public abstract class SncBasicListActivity extends ListActivity implements SnCDBAdapter.LoadCallback {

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
