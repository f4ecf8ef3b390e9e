/*
 * Shows a short confirmation screen after account setup and closes itself after a delay. The
 * "show_inbox" extra (default true) picks the mode: true hides the title bar and the
 * setup-progress text and lets Back work, while false keeps the action bar with the backup icon
 * and title, inflates the navigation menu and ignores Back. The "revisitinguser" extra (default
 * false) chooses between the two success messages.
 */
package com.motorola.hux.sncclient.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import com.motorola.hux.sncclient.R;

public class SncAccountSuccessActivity extends Activity {
	private Button mNextButton = null;
	private TextView mTxtView = null;
	private TextView mTxtView_SetupProgress = null;
	private boolean successMsg;
	private boolean mShowInbox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView, so the extra is read here
		// ahead of the field assignments below.
		if (getIntent().getBooleanExtra("show_inbox", true))
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		mShowInbox = intent.getBooleanExtra("show_inbox", true);
		successMsg = intent.getBooleanExtra("revisitinguser", false);

		setContentView(R.layout.snc_account_succ_layout);
		// Touches outside the window do not dismiss it, so only the timer or Back in inbox mode
		// closes the screen.
		setFinishOnTouchOutside(false);
		Log.v("SncAccountSuccess", "mShowInbox is " + mShowInbox + " revisitinguser is " + successMsg);
		mTxtView = (TextView) findViewById(R.id.text_success);
		mTxtView_SetupProgress = (TextView) findViewById(R.id.setup_progress);
		if (!mShowInbox) {
			if(getActionBar() != null){
				getActionBar().setIcon(R.drawable.snc_header_backup_title);
				/* Set the title of the Actionbar */
				setTitle(R.string.snc_auto_backup_restore_actionbar);
			}
		} else {
			mTxtView_SetupProgress.setVisibility(View.GONE);
		}
		if (successMsg) {
			mTxtView.setText(R.string.snc_register_configure_success_A8Q1);
		} else {
			mTxtView.setText(R.string.quickstart_broadcast_success);
		}

		// Close the screen automatically after three seconds
		Handler handler = new Handler();
		// The Handler is created on the main thread inside onCreate, so finish() also runs on the
		// UI thread once the 3000 ms delay passes.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();
			}
		}, 3000);     
	}

	@Override
	public void onBackPressed()
	{ 
		// In the non-inbox mode Back is consumed with no effect, leaving the timer to close the
		// screen.
		if(mShowInbox)
			super.onBackPressed();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(!mShowInbox)
		{
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.activity_snc_main_nav_menu, menu);
		}
		return true;
	}


}
