/*
 * Lists account providers for the user to pick and routes the choice into one of two setup
 * screens. onCreate sets the screen up for the "show_inbox" mode (inbox or backup/restore),
 * registers a broadcast receiver and, unless "skip_refresh" is false, asks TransactionService for
 * GET_PROVIDERS. When the provider response arrives in the receiver, or when processData is
 * called, populateProviderData merges the stored endpoints with three fixed rows into a
 * MatrixCursor that the adapter shows. onStop closes that cursor and onStart rebuilds it. An item
 * click fills in setup state and starts the next screen with the authenticator response, and
 * several exit paths report cancellation to that response.
 */
package com.motorola.hux.sncclient.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.email.activity.Welcome;
import com.android.email.activity.setup.AccountSetupBasics;
import com.android.email.activity.setup.SetupData;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.MasterEndpoint;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncUtils;

@SuppressWarnings("deprecation")
public class SncAddAccountActivity extends SncBasicListActivity {
	/**
	 * Comes from the launching intent; it is forwarded to the next screen, and ERROR_CODE_CANCELED
	 * is sent to it when the user leaves by certain paths.
	 */
	private AccountAuthenticatorResponse mAuthenticatorResponse = null;
	private Button mDoneButton = null;
	private TextView mDetailText = null;
	private TextView mTxtView_SetupProgress = null;
	private AddAccountAdapter mAddAccountAdapter = null;
	/**
	 * Built by populateProviderData and owned here; it is closed in onStop and again before each
	 * rebuild in the receiver.
	 */
	private Cursor mMasterEndpointCursor = null;
	/**
	 * One object serves both registerReceiver calls in onCreate and is unregistered in onDestroy.
	 */
	private SncRespBroadcastReceiver mReceiver = null;
	/**
	 * Set once a provider row has been clicked; Back, home and Done read it to decide whether to
	 * report cancellation.
	 */
	private boolean mLaunchNext = false;
	private boolean mShowInbox = false;
	/**
	 * Set by processData so that onStart knows data has arrived and can rebuild the cursor that
	 * onStop closed.
	 */
	private boolean mDataAvailable = false;
	/**
	 * Set when an account-add broadcast arrives and cleared by a new row click; onResume in backup
	 * mode consumes it to open the success screen.
	 */
	private boolean mBrdCastAccntCreation = false;

	// onCreate
	// ==================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		setContentView(R.layout.snc_add_account_screen_layout);
		mTxtView_SetupProgress = (TextView) findViewById(R.id.setup_progress);
		mDoneButton = (Button) findViewById(R.id.activity_done_button);
		mAuthenticatorResponse = intent.getParcelableExtra("accountAuthenticatorResponse");
		mShowInbox = intent.getBooleanExtra("show_inbox", true);

		// Backup/restore mode: Done is labelled Cancel, the progress text is shown, and
		// account-add broadcasts are received from the start.
		if (!mShowInbox) {
			mDoneButton.setText(R.string.activity_cancel_button);
			mTxtView_SetupProgress.setVisibility(View.VISIBLE);
			setTitle(R.string.snc_auto_backup_restore_actionbar);
			if(getActionBar() != null){
				getActionBar().setIcon(R.drawable.snc_header_backup_title);
			}
			if (mReceiver == null) {
				mReceiver = new SncRespBroadcastReceiver();
			}
			IntentFilter filter = new IntentFilter("com.motorola.blur.setup.ACCOUNT_ADD");
			// Only senders holding the SNC_RESPONSE permission can deliver broadcasts to this
			// receiver.
			registerReceiver(mReceiver, filter,
					"com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);
		} else {
			mDoneButton.setText(R.string.add_account_action);
			mTxtView_SetupProgress.setVisibility(View.GONE);
			if(getActionBar() != null){
				getActionBar().setDisplayHomeAsUpEnabled(mShowInbox);
			}
		}
		Log.d("SncAddAccountActivity","========mShowInbox========"+mShowInbox);
		mDetailText = (TextView) findViewById(R.id.detail_text);

		// mAddAccountAdapter is still null at this point; the list gets its rows later from
		// processData, onStart or the provider response.
		setListAdapter(mAddAccountAdapter);
		ListView lv = getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setItemChecked(0, true);
		lv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked row's tag is cast to MasterEndpoint; the next two calls take the
				// provider details from it.
				MasterEndpoint endPoint = (MasterEndpoint) view.getTag();
				// initSetupData changes SetupData only for non-Hux providers; Hux providers get
				// their details as intent extras instead.
				initSetupData(endPoint);
				Intent intent = getNextActivityIntent(endPoint);
				startActivity(intent);
				mLaunchNext = true;
				mBrdCastAccntCreation = false;
				// In inbox mode this screen closes after launching. In backup mode it stays, so
				// that onResume can open the success screen after an account-add broadcast.
				if (mShowInbox)
					finish();
			}
		});
		setUpActionBar();
		// The default is true, so the provider list is refreshed unless the caller passes false.
		// The receiver is registered here for both the response and the account-add actions.
		if (intent.getBooleanExtra("skip_refresh", true)) {
			Intent intentservice = new Intent(SncAddAccountActivity.this,
					TransactionService.class);
			intentservice.putExtra("snc_action",
					SncActions.GET_PROVIDERS);
			if (mReceiver == null)
				mReceiver = new SncRespBroadcastReceiver();
			IntentFilter filter = new IntentFilter("com.motorola.hux.sncclient.SNC_RESPONSE");
			filter.addAction("com.motorola.blur.setup.ACCOUNT_ADD");    
			registerReceiver(mReceiver, filter,
					"com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);
			// The reply comes back as an SNC_RESPONSE broadcast carrying GET_PROVIDERS, handled by
			// SncRespBroadcastReceiver.
			startService(intentservice);
		} 


	}
	// onCreateOptionsMenu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!mShowInbox)
		{
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.activity_snc_main_nav_menu, menu);
		}
		return true;
	}
	// processData
	@Override
	public void processData() {
		// The flag is set before any early return, so onStart can still rebuild the list later.
		mDataAvailable = true;
		// An existing cursor is reused; only a missing one is built again.
		if (mMasterEndpointCursor == null) {
			mMasterEndpointCursor = populateProviderData();
			if (mMasterEndpointCursor == null)
				return;
		}
		if (mAddAccountAdapter == null) {
			mAddAccountAdapter = new AddAccountAdapter(this, mMasterEndpointCursor);
			setListAdapter(mAddAccountAdapter);
		} else {
			mAddAccountAdapter.changeCursor(mMasterEndpointCursor);
		}
		mAddAccountAdapter.setFlow(mShowInbox);
		// A separate query checks whether any endpoint is stored. The list already shows the fixed
		// rows either way, but an empty result also brings up the failure toast. The query cursor
		// is closed on both branches.
		Cursor cursor = mAdapter.getAllMasterEndpoints();
		if (cursor == null || cursor.getCount() == 0) {
			if(cursor != null) {
				cursor.close();
				cursor = null;
			}
			Toast toast = Toast.makeText(this, R.string.snc_getproviders_failed_toast, Toast.LENGTH_LONG);
			toast.show();
			return;
		} else {
			cursor.close();
			cursor = null;
		}
	}
	// setUpActionBar
	private void setUpActionBar() {

		mDoneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancellation is reported if no provider was launched, and in backup mode even
				// after a launch; for example, in backup mode a click followed by Done still sends
				// ERROR_CODE_CANCELED.
				if ((!mLaunchNext || !mShowInbox) && mAuthenticatorResponse != null)
					mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
				finish();
			}
		});
	}
	// onBackPressed
	@Override
	public void onBackPressed()
	{
		// In backup mode Back does nothing at all: no cancellation is reported and the screen
		// stays.
		if(mShowInbox)
		{
			if (!mLaunchNext && mAuthenticatorResponse != null)
				mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
			finish();
		}
	}
	// onOptionsItemSelected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// If email accounts already exist, up navigation opens Welcome as a launcher entry,
			// reporting cancellation first when nothing was launched. Otherwise the screen just
			// closes without notifying the response.
			if (SncUtils.EmailAccountsConfigured(this)) {
				Intent intent = new Intent(this, Welcome.class);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setAction(Intent.ACTION_MAIN);
				if (!mLaunchNext && mAuthenticatorResponse != null){
					mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
				}
				startActivity(intent);  
				this.finish();
			}
			else{
				finish();
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}
	// onStart
	@Override
	protected void onStart() {
		super.onStart();
		// Acts only after processData has run once: it rebuilds the cursor that onStop closed and
		// binds it to a new or existing adapter.
		if (mDataAvailable) {
			if (mMasterEndpointCursor == null) {
				mMasterEndpointCursor = populateProviderData();
				if (mMasterEndpointCursor == null)
					return;
			}
			if (mAddAccountAdapter == null) {
				mAddAccountAdapter = new AddAccountAdapter(this, mMasterEndpointCursor);
				setListAdapter(mAddAccountAdapter);
			} else {
				mAddAccountAdapter.changeCursor(mMasterEndpointCursor);
			}

		}
	}
	// onStop
	@Override
	protected void onStop() {
		super.onStop();
		if (mMasterEndpointCursor != null) {
			mMasterEndpointCursor.close();
			mMasterEndpointCursor = null;
		}
		// The adapter is dropped together with its closed cursor, so onStart creates a new adapter
		// instead of reusing it.
		mAddAccountAdapter = null;

	}
	// onDestroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both registrations in onCreate use this one receiver object.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
	}
	// onResume
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.d("SncAddAccountActivity","onResume mShowInbox " + mShowInbox + " BrdCastAccntCreation " + mBrdCastAccntCreation);
		// In backup mode, an account-add broadcast received while this screen was covered opens
		// the success screen once. It is launched without extras, so it uses its defaults:
		// show_inbox true and revisitinguser false. The flag is cleared first so that later
		// resumes do not repeat the launch.
		if(!mShowInbox && mBrdCastAccntCreation)
		{
			mBrdCastAccntCreation = false;
			Intent i = new Intent(this,SncAccountSuccessActivity.class);
			startActivity(i);
		}
	}

	// onActivityResult
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Any RESULT_OK, whatever the request code, is passed on as an ACTION_ACCOUNT_CREATED
		// broadcast.
		if (resultCode == RESULT_OK){
			Intent intent = new Intent();
			intent.setAction("com.motorola.blur.setup.ACTION_ACCOUNT_CREATED");
			sendBroadcast(intent);
		}
	}

	/**
    * initSetupData initializes the SetupData class with the flow for a non-Hux provider:
    * 1 for AOL, otherwise 0 in case inbox & 2 in case backup-res.
    * Verizon also gets its email address domain.
    */

	private void initSetupData(MasterEndpoint endPoint) {
		if (!endPoint.isHuxProvider()){
			if (endPoint.mProviderDisplayName.equals(getString(R.string.AOL_Provider_Display_Name))){
				SetupData.init(1);
			} else{
				SetupData.init(mShowInbox ? 0 : 2);
			}
			// Every other non-Hux provider gets the domain set to null explicitly, rather than
			// keeping what was set before.
			if(endPoint.mProviderDisplayName.equals(getString(R.string.Verizon_Provider_Display_Name))){
				SetupData.setEmailAddressDomain("@verizon.net");
			} else {
				SetupData.setEmailAddressDomain(null);
			}
		}
	}

	/**
	 * Starts with AccountSetupBasics for non-Hux providers and replaces it with
	 * SncAccountCredentialActivity for Hux providers, adding their id, name, provider and mode.
	 * Both intents carry the authenticator response.
	 */
	private Intent getNextActivityIntent(MasterEndpoint endPoint) {
		Intent intent = new Intent(this, AccountSetupBasics.class);
		if (endPoint.isHuxProvider()) {
			intent = new Intent(this, SncAccountCredentialActivity.class);
			intent.putExtra("provider_disp_name", endPoint.mProviderDisplayName);
			intent.putExtra("provider_id", endPoint.mProviderId);
			intent.putExtra("provider", endPoint.mProvider);
			intent.putExtra("show_inbox", mShowInbox);
		}

		intent.putExtra("accountAuthenticatorResponse", mAuthenticatorResponse);
		return intent;
	}

	/**
	 * Returns a non-null MatrixCursor with the same five columns as the endpoint query. With no
	 * stored endpoints it holds only three fixed rows. Otherwise it holds the stored rows, those
	 * matching the literal provider name first and then the rest, each group in query order,
	 * followed by the same three fixed rows. It also sets the detail text for the current mode.
	 */
	private Cursor populateProviderData() {
		MatrixCursor mc = new MatrixCursor(new String[] { "_id",
				"provider_id", "provider",
				"provider_display_name", "setupdb_provider_id" }); 
		Cursor c = mAdapter.getAllMasterEndpoints();
		if (c == null || c.getCount() == 0) {
			if(c != null) {
				c.close();
				c = null;
			}
			// Base id for the fixed entries appended after the Snc providers
			final Long hiddenProviderId = new Long(2130706433L);
			if (!mShowInbox) {
				mDetailText.setText(R.string.sync_options_link);
			} else {
				mDetailText.setText(R.string.activity_add_account_detail);
			}
			// The two named providers get base+1 and base+2 as ids and the sync-options entry gets
			// the base itself. Every fixed row stores the base in setupdb_provider_id.
			mc.addRow(new Object[] { (hiddenProviderId + 1), Long.toString(hiddenProviderId + 1), this.getString(R.string.Verizon_Provider_Display_Name),
					this.getString(R.string.Verizon_Provider_Display_Name),hiddenProviderId });
			mc.addRow(new Object[] { (hiddenProviderId + 2), Long.toString(hiddenProviderId + 2), this.getString(R.string.AOL_Provider_Display_Name),
					this.getString(R.string.AOL_Provider_Display_Name),hiddenProviderId });
			mc.addRow(new Object[] { hiddenProviderId, Long.toString(hiddenProviderId),this.getString(R.string.sync_options_title),this.getString(R.string.sync_options_title),
					hiddenProviderId });
			mc.moveToFirst();
		} else {

			// With stored providers, only backup mode changes the detail text; inbox mode keeps
			// the text from the layout.
			if (!mShowInbox) {
				mDetailText.setText(getString(R.string.activity_add_account_detail_backup_restore));
			}

			final int db_id_col_index = c
					.getColumnIndex("_id");
			final int provider_id_col_index = c
					.getColumnIndex("provider_id");
			final int provider_col_index = c
					.getColumnIndex("provider");
			final int provider_display_name_col_index = c
					.getColumnIndex("provider_display_name");
			final int dbToProviderId = c
					.getColumnIndex("setupdb_provider_id");


			// Google providers are listed first, then all other providers
			c.moveToFirst();
			// getCount is non-zero here, so moveToFirst lands on a row and this do-while visits
			// each row once; the second pass below starts again from the first row.
			do {
				if( "Google".equals(c.getString(provider_col_index))) {

					mc.addRow(new Object[] { c.getLong(db_id_col_index),
							c.getString(provider_id_col_index),
							c.getString(provider_col_index),
							c.getString(provider_display_name_col_index),
							c.getLong(dbToProviderId) 
					});
				}
			} while (c.moveToNext());
			c.moveToFirst();
			// Base id for the fixed entries appended after the Snc providers
			final Long skipProviderId = new Long(2130706433L);
			do {
				if(!"Google".equals(c.getString(provider_col_index))) {

					mc.addRow(new Object[] { c.getLong(db_id_col_index),
							c.getString(provider_id_col_index),
							c.getString(provider_col_index),
							c.getString(provider_display_name_col_index),
							c.getLong(dbToProviderId)
					});
				}
			} while (c.moveToNext());


			// The same fixed rows as in the empty case, appended after all stored providers.
			mc.addRow(new Object[] {
					(skipProviderId + 1),
					Long.toString(skipProviderId + 1),
					this.getString(R.string.Verizon_Provider_Display_Name),
					this.getString(R.string.Verizon_Provider_Display_Name),
					skipProviderId});
			mc.addRow(new Object[] {
					(skipProviderId + 2),
					Long.toString(skipProviderId + 2),
					this.getString(R.string.AOL_Provider_Display_Name),
					this.getString(R.string.AOL_Provider_Display_Name),
					skipProviderId});
			mc.addRow(new Object[] {
					skipProviderId,
					Long.toString(skipProviderId),
					this.getString(R.string.sync_options_title),
					this.getString(R.string.sync_options_title),
					skipProviderId});
			mc.moveToFirst();
			// The query cursor is closed once its values have been copied into mc.
			c.close();
			c=null;
		}
		return mc;
	}

	// SncRespBroadcastReceiver
	private class SncRespBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			SncActions cmdStatus = (SncActions) intent
					.getSerializableExtra("snc_action");
			boolean responseStatus = intent.getBooleanExtra(
					"snc_response_status", false);
			// An account-add broadcast only sets the flag; the success screen is opened on the
			// next onResume in backup mode.
			if("com.motorola.blur.setup.ACCOUNT_ADD".equals(action)){
				mBrdCastAccntCreation = true;
				String serverType = intent.getStringExtra("server_type");
				Log.d("SncAddAccountActivity","received Add/Modify account, serverType is " + serverType);
			}
			// Only a successful GET_PROVIDERS response rebuilds the list; a failure is only
			// logged.
			if ("com.motorola.hux.sncclient.SNC_RESPONSE".equals(action)) {
				if (SncActions.GET_PROVIDERS.equals(cmdStatus)) {
					if (responseStatus) {
						if (!hasWindowFocus()) {
							// Only refresh the list while this window has focus
							return;
						}
						// When focus was lost, the early return above keeps the old cursor, which
						// processData and onStart then reuse. Here it is closed before being
						// rebuilt.
						if (mMasterEndpointCursor != null) {
							mMasterEndpointCursor.close();
							mMasterEndpointCursor = null;
						}
						Log.i("SncAddAccountActivity",
								"Received Get Providers Response");
						mMasterEndpointCursor = populateProviderData();
						if (mMasterEndpointCursor != null) {
							if (mAddAccountAdapter == null) {
								mAddAccountAdapter = new AddAccountAdapter(
										SncAddAccountActivity.this,
										mMasterEndpointCursor);
								setListAdapter(mAddAccountAdapter);
							} else {
								mAddAccountAdapter
								.changeCursor(mMasterEndpointCursor);
							}
						}
					} else {
						Log.e("SncAddAccountActivity",
								"Received Failure for get providers");
					}
				}
			}
		}
	}
}
