/*
 * Shows a single-choice list of the email addresses returned by EmailAccount.getAccounts,
 * preselects the account currently flagged as default, and on Next writes the chosen account as
 * the default. processData, an override from the base list activity, fills the list and sets
 * mPosition, and row clicks update mPosition. The Next handler reads mPosition to pick the account
 * id. The show_inbox extra read in onCreate chooses between setup mode (progress text, welcome
 * menu, then a success screen) and inbox mode (restart the app at the chosen account's mailbox).
 */
package com.motorola.hux.sncclient.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.utility.IntentUtilities;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.utils.EmailAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/*
* This class displays a list of (accounts restored from S&C bkup) and lets the
* user select default account from them
*/
public class SncRestoreAccountActivity extends SncBasicListActivity {

    private static final String TAG = "SncRestoreAccountActivity";

    private boolean mShowInbox;
    private SimpleCursorAdapter mAccountAdapter = null;
    private Cursor mAccountCursor = null;
    private Button mNextButton = null;
    /**
     * Index into mEmailAccntList of the checked row; the Next handler reads it to find the chosen
     * account.
     */
    private int mPosition = 0;
    /**
     * Account id to mark as default; -1 means no valid account was found.
     */
    private long mAccountId = -1;
    private List<EmailAccount> mEmailAccntList = null;
    private ArrayAdapter<String> mAccntAdapter = null;
    private TextView mTxtView_SetupProgress = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sncrestore_account_activity);
        // The extra defaults to true, so inbox mode applies unless a caller passes false to ask
        // for setup mode.
        mShowInbox = getIntent().getBooleanExtra("show_inbox",true);
        mNextButton = (Button) findViewById(R.id.btnNext);
        mTxtView_SetupProgress = (TextView) findViewById(R.id.setup_progress);

        if(!mShowInbox)
        {
          mTxtView_SetupProgress.setVisibility(View.VISIBLE);
          if (getActionBar() != null) {
              getActionBar().setIcon(R.drawable.ic_launcher);
              setTitle(R.string.setup_prompt);
          };
        }
        else
        {
          mTxtView_SetupProgress.setVisibility(View.GONE);
        }

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the row last clicked, or else the row preselected in processData, so
                // pressing Next without a click keeps the current default.
                mAccountId = mEmailAccntList.get(mPosition).getAccountId();

                if (mAccountId == -1)
                    Log.e(TAG, "Error Account id of default account is not valid");
                else
                    Log.v(TAG, "AccountId of default account selected is " + mAccountId);

                // The default is written before navigating, so the success screen or the restarted
                // app already sees the new default.
                mySetDefaultAccount();
                if(!mShowInbox)
                {
                  Intent intent = new Intent(SncRestoreAccountActivity.this, SncAccountSuccessActivity.class);
                  intent.putExtra("show_inbox",mShowInbox);
                  intent.putExtra("revisitinguser", true);
                  startActivity(intent);
                } else
                {
                  if(mAccountId !=-1)
                  {
                    // Show default account's inbox
                    Uri.Builder builder = IntentUtilities
                            .createActivityIntentUrlBuilder("/view/mailbox");
                    IntentUtilities.setAccountId(builder, mAccountId);
                    startActivity(IntentUtilities.createRestartAppIntent(builder.build()));
                  }else {
                    Log.e(TAG, "Invalid AccountID, Not able to launch inbox " + mAccountId);
                   }
                }
                // Both branches finish this screen, so going back does not return to the selection
                // list.
                finish();
            }
        });
    }

    public void mySetDefaultAccount() {
        Context context = this;
        // Read before the update below so that the previous default can still be found and cleared
        // afterwards.
        long oldDefaultAccountId = Account.getDefaultAccountId(context);
        ContentValues cv = new ContentValues(1);
        cv.put("isDefault", true);
        Account.update(context, Account.CONTENT_URI, mAccountId, cv);
        // Clear the old default only after a valid new one is set, and only when it is a real,
        // different account; with equal ids this step would undo the flag just written.
        if (mAccountId != -1 && oldDefaultAccountId != -1 && oldDefaultAccountId != mAccountId) {
               cv = new ContentValues(1);
               cv.put("isDefault", false);
               Account.update(context, Account.CONTENT_URI, oldDefaultAccountId, cv);
        }
    }

   @Override
   public void processData() {
        // With no accounts to offer, the screen closes at once and the Next handler never runs.
        mEmailAccntList = EmailAccount.getAccounts(this);
        if(mEmailAccntList == null || mEmailAccntList.isEmpty()) {
           Log.i(TAG, "no accounts found to restore");
           finish();
           return;
        }
        int defaultAccount = 0;
        // The loop maps this id to a row. For example, with account ids [5, 9, 12] and default id
        // 9, defaultAccount becomes 1. With no match it stays 0, so the first row is preselected.
        long id = Account.getDefaultAccountId(this);
        Log.d(TAG," default account in db set to accountId " + id);
        // get the email accounts user has already setup
        int index = 0;
        List<String> ids =  new ArrayList<String>();
        for(EmailAccount emailaccnt : mEmailAccntList)
        {
          ids.add(emailaccnt.getEmailAddress());
          if(emailaccnt.getAccountId() == id)
            defaultAccount=index;
          index++;
        }
        Log.d(TAG," EmailAccntList size " + mEmailAccntList.size() + " defaultAccount " +
                defaultAccount +" index " + index);

        // The array is sized from the account list, so row i of the adapter matches
        // mEmailAccntList entry i, which the Next handler relies on.
        String[] Accnts =  ids.toArray(new String[mEmailAccntList.size()]);
        Log.d(TAG," List of email accounts to select default account from " + Arrays.toString(Accnts));

        mAccntAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, Accnts);
        setListAdapter(mAccntAdapter);

        final ListView listView = getListView();
        listView.setItemsCanFocus(false);
        // Single-choice mode lets the list keep exactly one row checked and draw its mark; this
        // code only mirrors the index into mPosition.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // defaultAccount comes from the loop index or stays 0, so it falls within the non-empty
        // list checked above.
        if (defaultAccount < mEmailAccntList.size()) {
            listView.setItemChecked(defaultAccount, true);
            mPosition = defaultAccount;
        } else {
            listView.setItemChecked(0, true);
            mPosition = 0;
        }
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The list checks the row itself; this only records which account the Next button
                // should use.
                mPosition = position;
            }
        });

   }

   @Override
    public boolean onCreateOptionsMenu(Menu menu) {

      // The welcome menu is shown only in setup mode; returning true still displays the options
      // menu, which is empty in inbox mode.
      if(!mShowInbox)
      {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sncwelcome, menu);
      }
      return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAccountCursor != null) {
            mAccountCursor.close();
        }
    }
}
