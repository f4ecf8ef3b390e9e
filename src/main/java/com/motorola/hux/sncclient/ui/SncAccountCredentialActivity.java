/*
 * Collects an email address, password, optional account name and display name for one sync
 * provider named in the launching intent, asks TransactionService to add the account, and waits
 * for a broadcast reply. onCreate only reads the intent extras. processData queries the provider's
 * services and the existing accounts on a background thread, then showUI builds the layout, wires
 * the widgets and registers the response receiver. The Next button runs postAuthenticationRequest,
 * which checks the address, starts the service and shows a spinner until SncRespBroadcastReceiver
 * either finishes the activity on success or shows an error dialog on failure. mShowInbox switches
 * between the account-manager flow (notify the authenticator, open the inbox) and the standalone
 * flow (success screen).
 */
package com.motorola.hux.sncclient.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.android.emailcommon.utility.IntentUtilities;
import com.motorola.emailcommon.provider.Account;
import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.protocol.EndpointServices;
import com.motorola.hux.sncclient.protocol.UserEndpoint;
import com.motorola.hux.sncclient.provider.SncProvider;
import com.motorola.hux.sncclient.services.TransactionService;
import com.motorola.hux.sncclient.utils.EmailAccount;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;
import com.motorola.hux.sncclient.utils.SncAccountPrefs.SncRetryStatus;
import com.motorola.hux.sncclient.utils.SncActions;
import com.motorola.hux.sncclient.utils.SncCheckinStats;
import com.motorola.hux.sncclient.utils.SncUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class builds the UI to accept the credentials
 */
public class SncAccountCredentialActivity extends SncBasicActivity {

    private final static String LOG_TAG = "SncAccountCredentialActivity";

    private EditText     mUserNameView;
    private CheckBox     mShowPassword;
    private CheckBox     mDefaultAccount;
    private CheckBox     mEmailService;
    private CheckBox     mContactsService;
    private EditText     mPassword;
    private EditText     mAccountName;
    private EditText     mNickName;
    private TextView     mSignInText;
    private String       mProvider;
    private String       mProviderDisplayName;
    private String       mProviderId;
    private String       mUserEndpointId;
    /**
     * Account-manager callback taken from the intent; null when the activity is started without
     * it. It gets onResult on success and onError on back press, but only when mShowInbox is true.
     */
    private AccountAuthenticatorResponse mAuthenticatorResponse = null;
    /**
     * Created and registered only in showUI, so it stays null if the UI was never built; onDestroy
     * unregisters it only when non-null.
     */
    private SncRespBroadcastReceiver     mReceiver = null;
    /**
     * Standard email address pattern; the user name must match all of it before any request is
     * sent.
     */
    private final Pattern mPattern = Patterns.EMAIL_ADDRESS;
    /**
     * Written on the background thread in processData and closed on the main thread, either in
     * showUI after use or in onPostExecute when the activity is already destroyed.
     */
    private Cursor         mServiceInfoCursor;
    private Button mNextButton = null;
    private Button mHelpButton = null;
    private ProgressDialog  mProgressSpinner;
    private TextView        mTxtView_SetupProgress = null ;
    /**
     * Error dialog from a failed add request; kept in a field so it can be shown later when the
     * window regains focus, replaced by a newer error, or dismissed in onDestroy.
     */
    private AlertDialog     mAlertDialog = null;
    private AlertDialog     mEmailErrorDlg = null;
    /**
     * Tracks window focus; showAddEndpointErrorMessage shows its dialog at once only when this is
     * true, otherwise onWindowFocusChanged shows it later.
     */
    private boolean         mHasFocus = false;
    private static final HashMap<String, String> domainMapping = new HashMap<String, String>();
    /**
     * From the "show_inbox" extra, default true. True means the account-manager flow; false shows
     * the setup progress text, the app title and icon, the options menu and the success activity.
     */
    private boolean mShowInbox;
    /**
     * Set in onDestroy and checked by the background task so that a finished task does not build
     * UI on a destroyed activity.
     */
    private boolean mDestroyed = false;

    static {
        domainMapping.put("AOL", "@aol.com");
        domainMapping.put("YAHOO", "@yahoo.com");
        domainMapping.put("MSN", "@hotmail.com");
        domainMapping.put("GOOGLE", "@gmail.com");

    }

    /**
     * Only reads extras here; the layout is built later in showUI. The display name is defaulted
     * to an empty string because showUI passes it to String.replace, which does not accept null.
     */
    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mAuthenticatorResponse = intent.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        mShowInbox = intent.getBooleanExtra("show_inbox", true);
        mProvider = intent.getStringExtra("provider");
        mProviderDisplayName = intent.getStringExtra("provider_disp_name");
        if(mProviderDisplayName == null) {
            mProviderDisplayName = "";
        }
        mProviderId = intent.getStringExtra("provider_id");

     }

    /**
     * The menu is inflated only in the standalone flow; returning true in both flows is still
     * required for the menu to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       // Inflate the menu; this adds items to the action bar if it is present.
        if(!mShowInbox) {
            getMenuInflater().inflate(R.menu.cred_ui_options_menu, menu);
        }
        return true;

    }

    /**
     * Database work runs off the main thread; the result is true when there are no accounts, so
     * the new account must become the default.
     */
    @Override
    public void processData() {
        new AsyncTask<Void,Void,Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                mServiceInfoCursor = mAdapter.getServicesProvided(mProviderId);
                // A null or empty array means no accounts exist yet, which yields true.
                Account[] accounts = Account.restoreAccounts(SncAccountCredentialActivity.this);
                if((accounts == null) || (accounts.length == 0)) {
                    return true;
                } else {
                    return false;
                }
           }
            @Override
            protected void onPostExecute(Boolean result) {
                // If onDestroy ran first, the cursor is closed and no UI is built, so the receiver
                // is never registered in this case.
                if (mDestroyed) {
                    if (mServiceInfoCursor != null) {
                        mServiceInfoCursor.close();
                    }
                    return;
                }
                showUI(result);
            }

        }.execute();
    }

    /**
     * Order matters here: mSignInText must be found before displayProviderIcon sets its drawable,
     * mDefaultAccount before setupDefaultAccountCheckBox, and the Next button before any text
     * watcher can call validateNextButton. The receiver is registered last, only once the widgets
     * it touches exist.
     */
    private void showUI(Boolean defaultAccount) {
        setContentView(R.layout.credentials_activity);

        mTxtView_SetupProgress = (TextView)findViewById(R.id.setup_progress);
        if(!mShowInbox) {
            mTxtView_SetupProgress.setVisibility(View.VISIBLE);
            this.setTitle(com.motorola.hux.sncclient.R.string.snc_activity_name);
            if(getActionBar() != null)
                getActionBar().setIcon(com.motorola.hux.sncclient.R.drawable.ic_launcher);
         } else {
             mTxtView_SetupProgress.setVisibility(View.GONE);
         }

        mSignInText = (TextView) findViewById(R.id.textView_EnterCredential);
        displayProviderIcon();
        // Substitutes the literal "{0}" placeholder in the resource string with the provider
        // display name.
        mSignInText.setText(getString(R.string.snc_cred_signin_to_service).replace("{0}",mProviderDisplayName));

        mDefaultAccount = (CheckBox) findViewById(R.id.checkBox_DefaultAccount);
        // showServices reads the current row before moving, in a do-while, so the cursor is
        // positioned on the first row here and an empty cursor is skipped entirely.
        if((mServiceInfoCursor != null) && (mServiceInfoCursor.getCount() > 0)) {
          mServiceInfoCursor.moveToFirst();
          showServices(mServiceInfoCursor);
        }

        // Closed right after use, so the cursor is not read again later.
        if (mServiceInfoCursor != null) {
            mServiceInfoCursor.close();
        }
        setupDefaultAccountCheckBox(defaultAccount);

        setUpActionBar();
        setUpUserNameTextBox();
        setUpPasswordTextBox();
        setAccountAndRealNames();

        // Now, register to receive responses from Sync Service
        mReceiver = new SncRespBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.motorola.hux.sncclient.SNC_RESPONSE");
        // The permission argument limits delivery to senders that hold the SNC_RESPONSE
        // permission.
        registerReceiver(mReceiver, intentFilter,
                "com.motorola.hux.sncclient.permission.SNC_RESPONSE", null);

    }

    /**
     * Shows an error dialog that was created while the window lacked focus, once focus returns.
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mHasFocus = hasFocus;
        if (hasFocus && (mAlertDialog != null) && !mAlertDialog.isShowing()) {
            mAlertDialog.show();
        }
    }

    /**
     * Marks the activity destroyed for the background task, unregisters the receiver, and
     * dismisses any open dialog so none outlives the activity window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        if ((mEmailErrorDlg != null) && mEmailErrorDlg.isShowing()) {
            mEmailErrorDlg.dismiss();
        }
        if ((mProgressSpinner != null) && mProgressSpinner.isShowing()) {
            mProgressSpinner.dismiss();
        }
    }

    /**
     * Cancellation is reported to the authenticator only in the account-manager flow; the activity
     * finishes in either flow.
     */
    @Override
    public void onBackPressed() {
        if (mAuthenticatorResponse != null && mShowInbox) {
          mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "Cancelled");
        }
        finish();
    }
    /**
     * When no accounts exist, the box is forced checked and locked; otherwise it keeps its layout
     * state and stays editable.
     */
    private  void setupDefaultAccountCheckBox(Boolean defaultAccount) {
        if(defaultAccount) {
            mDefaultAccount.setChecked(true);
            mDefaultAccount.setEnabled(false);
        }
    }
    /**
     * Loads the provider thumbnail from the content URI IMAGE_URI/<providerId>/_thumb.png and sets
     * it as the left drawable of the sign-in text. The ic_setup fallback is used only when opening
     * or decoding throws.
     */
    private void displayProviderIcon() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Rect outRect = new Rect(-1, -1, -1, -1);
        options.inPurgeable = true;
        ParcelFileDescriptor fd = null;
        Bitmap bitmap = null;
        Uri providerIconUri = Uri.withAppendedPath(
                SncProvider.Providers.IMAGE_URI, mProviderId);
        // For example, provider id "5" gives IMAGE_URI/5/_thumb.png.
        Uri  uri = Uri.withAppendedPath(providerIconUri, "_thumb.png");
        try {
            fd = getContentResolver().openFileDescriptor(uri, "r");
            if(fd != null) {
                bitmap = BitmapFactory.decodeFileDescriptor(
                 fd.getFileDescriptor(), outRect, options);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG,"Could not find the resource, Taking default");
            bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_setup,options);
        } finally {
            // The descriptor is closed on both the success and the exception path; a failure while
            // closing is ignored.
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                }
            }
        }
        mSignInText.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
    }
    /**
     * Walks the rows from the current position. Service id "1" (email) is shown, checked and
     * locked because email is always requested; "2" (contacts) is shown and left toggleable. Any
     * other id is ignored. mContactsService stays null when this is never called.
     */
    private void showServices (Cursor cursor) {

         mEmailService = (CheckBox) findViewById(R.id.checkBox_Email);
         mContactsService = (CheckBox) findViewById(R.id.checkBox_Contacts);
         do {
             String serviceId = cursor.getString(cursor.getColumnIndex("service_id"));
             // "1" is the email sync service
             if("1".equals(serviceId)) {
                    mEmailService.setVisibility(View.VISIBLE);
                    mEmailService.setEnabled(false);
                    mEmailService.setChecked(true);
             }
             // "2" is the contacts sync service
             if("2".equals(serviceId)) {
                    mContactsService.setVisibility(View.VISIBLE);
                    mContactsService.setEnabled(true);
             }
         }while(cursor.moveToNext());

    }
    /**
     * Help opens the help activity and Next sends the request. Next starts disabled until
     * validateNextButton sees both fields filled.
     */
    private void setUpActionBar() {
        mHelpButton = (Button)findViewById(R.id.button_SncHelp);
        mHelpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SncAccountCredentialActivity.this,SncServiceHelpActivity.class);
                startActivity(intent);
            }
        });

        mNextButton = (Button)findViewById(R.id.button_SncNext);
        mNextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                postAuthenticationRequest();
            }
        });

        mNextButton.setEnabled(false);
    }
    /**
     * Enables Next only when both the password and the user name are non-empty. It is called from
     * both text watchers and again after a failure response.
     */
    private void validateNextButton() {
        if ((mPassword.length() > 0) && (mUserNameView.length() > 0)){
             mNextButton.setEnabled(true);
        } else {
             mNextButton.setEnabled(false);
        }
    }
    private void setUpUserNameTextBox() {
        mUserNameView = (EditText) findViewById(R.id.editText_UserName);

        String domain = null;
        Set<Map.Entry<String, String>> entries = domainMapping.entrySet();
        for (Iterator<Map.Entry<String, String>> iterator = entries.iterator(); iterator.hasNext();) {
            Map.Entry<String, String> mapping =  iterator.next();

            if ((mProvider != null) && (mProvider.equalsIgnoreCase(mapping.getKey())))
            {
                domain = mapping.getValue();
                break;
            }

        }

        // The text is set before the watcher is added, so prefilling does not call
        // validateNextButton.
        if (domain != null) {
            mUserNameView.setText(domain);
        }

        mUserNameView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateNextButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
    private void setUpPasswordTextBox() {
       // Password Text Box with text watcher
        mPassword = (EditText) findViewById(R.id.editText_Password);
        mPassword.addTextChangedListener(new TextWatcher() {

             @Override
             public void onTextChanged(CharSequence s, int start, int before, int count) {
                validateNextButton();
             }

             @Override
             public void beforeTextChanged(CharSequence s, int start, int count, int after) {
             }

             @Override
             public void afterTextChanged(Editable s) {
             }
        });

        mShowPassword = (CheckBox) findViewById(R.id.checkBox_ShowPassword);
        // Switches between visible and hidden password input types. Changing the input type can
        // move the cursor, so the selection start is saved first and restored afterwards.
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (buttonView == mShowPassword) {
                    int curPos = mPassword.getSelectionStart();
                    if (isChecked) {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    } else {
                        mPassword.setInputType(InputType.TYPE_CLASS_TEXT
                                | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                    mPassword.setSelection(curPos);
                }
            }
        });
    }
    private void setAccountAndRealNames() {
        mAccountName = (EditText) findViewById(R.id.editText_AccountName);
        mNickName = (EditText) findViewById(R.id.editText_RealName);
    }
    /**
     * Next is disabled first to prevent a second submission. An invalid address shows a dialog
     * that re-enables Next when closed; a valid one is sent to TransactionService and the spinner
     * waits for the broadcast reply.
     */
    private void postAuthenticationRequest() {

        mNextButton.setEnabled(false);
        String emailAddress = mUserNameView.getText().toString();
        if(!(mPattern.matcher(mUserNameView.getText().toString()).matches())) {
             showEmailAddressError();
        } else {
             UserEndpoint endPoint = new UserEndpoint();
             endPoint.mEmailAddress = emailAddress;
             endPoint.mPassword = mPassword.getText().toString();
             endPoint.mAccountName = mAccountName.getText().toString();
             endPoint.mDisplayName = mNickName.getText().toString();
             endPoint.mProvider = mProvider;
             endPoint.mProviderDisplayName = mProviderDisplayName;
             endPoint.mProviderId = mProviderId;
             // The list always holds service "1"; "2" is added only when the contacts box exists
             // and is checked.
             endPoint.mServiceInfo = new ArrayList<EndpointServices>();
             // Email sync service is always requested
             EndpointServices serviceInfo = new EndpointServices();
             serviceInfo.mServiceId = "1";
             endPoint.mServiceInfo.add(serviceInfo);
             if((mContactsService != null) && (mContactsService.isChecked())) {
                 serviceInfo = new EndpointServices();
                 serviceInfo.mServiceId = "2";
                 endPoint.mServiceInfo.add(serviceInfo);
             }
             // Ask the transaction service to add the account
             Intent intent = new Intent(SncAccountCredentialActivity.this,TransactionService.class);
             intent.putExtra("snc_action", SncActions.ADD_ACCOUNT);
             intent.putExtra("snc_request", endPoint);
             // The default choice is sent with the request and is read again from the checkbox
             // when the success reply arrives.
             intent.putExtra("is_default", mDefaultAccount.isChecked());
             // The service runs asynchronously; its result comes back through
             // SncRespBroadcastReceiver, not through this call.
             startService(intent);
             mProgressSpinner = new ProgressDialog(this);
             mProgressSpinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
             mProgressSpinner.setIndeterminate(true);
             // Not cancelable, and the SEARCH key is consumed, so the spinner closes only through
             // the receiver or onDestroy.
             mProgressSpinner.setCancelable(false);
             mProgressSpinner.setMessage(getResources().getString(R.string.snc_verifying_cred_msg));
             mProgressSpinner.setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // disable SEARCH keypress
                        return (keyCode == KeyEvent.KEYCODE_SEARCH);
                    }
                } );
             mProgressSpinner.show();
             // The message view exists only after show(), so the text size is set afterwards and
             // only if the view is found.
             if(mProgressSpinner.findViewById(android.R.id.message) != null) {
                 ((TextView)mProgressSpinner.findViewById(android.R.id.message)).setTextSize(
                         18.0F);
             }
        }
    }
    /**
     * Chooses the message by code: 1000, 1001 and 1002 map to fixed strings, 401 depends on the
     * stored retry status, and any other code uses the server message or a generic sync failure
     * string. On a 401 with retries allowed, OK restarts the credential screen through the
     * authenticator intent and finishes this one.
     */
    private void showAddEndpointErrorMessage(final int errorCode, String errorMsg) {
        AlertDialog.Builder bldDlg = new AlertDialog.Builder(this);
        bldDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int v) {
                dlg.dismiss();
                mAlertDialog = null;

                // Start the Credentials UI for the user to re-create the user endpoint
                if (errorCode == 401) {
                    // The retry status is read again at click time, not when the dialog is built.
                    if (SncRetryStatus.RETRY_ALLOWED == SncAccountPrefs.get401RetryStatus(SncAccountCredentialActivity.this)) {
                        Intent intent = SncUtils.getAuthenticatorIntent(
                                SncAccountCredentialActivity.this, mShowInbox, mAuthenticatorResponse);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        bldDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mAlertDialog = null;

            }
        });
        bldDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // disable SEARCH keypress
                return (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
        // An error code of -1, the receiver's default when no code is sent, falls to the default
        // case.
        switch(errorCode) {
          case 1000:
                bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_no_network);
                break;
          case 1001:
                bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_service_url);
                break;
          case 1002:
                bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_no_credentials);
                break;
          case 401:
                // No retries allowed, so display retries exhausted message
                if (SncRetryStatus.RETRY_ALLOWED != SncAccountPrefs.get401RetryStatus(this))
                    bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_retries_exhausted);
                else
                    bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_credentials_reject);
                break;
          default:
               if(errorMsg != null) {
                 bldDlg.setMessage(errorMsg);
               } else {
                 bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_sync_failed);
               }
               break;
        }
        bldDlg.setIcon(android.R.drawable.ic_dialog_alert);
        bldDlg.setTitle(android.R.string.dialog_alert_title);
        // Only one error dialog is kept; an older one still showing is dismissed before being
        // replaced.
        if ((mAlertDialog != null) && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = bldDlg.create();
        // Without focus the dialog is only stored, and onWindowFocusChanged shows it later; the
        // larger text sizes are applied only on this immediate path.
        if(mHasFocus && mAlertDialog != null) {
            mAlertDialog.show();
            if(mAlertDialog.findViewById(android.R.id.message) != null) {
                ((TextView)mAlertDialog.findViewById(android.R.id.message)).setTextSize(
                        18.0F);
            }
            if(mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18.0F);
            }
            if(mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18.0F);
            }
        }
    }
    /**
     * Both OK and cancel re-enable Next, because postAuthenticationRequest disabled it before the
     * address check failed.
     */
    private void showEmailAddressError() {
        AlertDialog.Builder bldDlg = new AlertDialog.Builder(this);
        bldDlg.setMessage(com.motorola.hux.sncclient.R.string.snc_error_email_address);
        bldDlg.setTitle(com.motorola.hux.sncclient.R.string.snc_error_dlg_email_address_title);
        bldDlg.setIcon(android.R.drawable.ic_dialog_alert);
        bldDlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int v) {
                dlg.dismiss();
                mEmailErrorDlg = null;
                mNextButton.setEnabled(true);
            }
        });
        bldDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mEmailErrorDlg = null;
                mNextButton.setEnabled(true);

            }
        });
        bldDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // disable SEARCH keypress
                return (keyCode == KeyEvent.KEYCODE_SEARCH);
            }
        });
        mEmailErrorDlg = bldDlg.create();
        if(mEmailErrorDlg != null) {
            mEmailErrorDlg.show();
            if(mEmailErrorDlg.findViewById(android.R.id.message) != null) {
                ((TextView)mEmailErrorDlg.findViewById(android.R.id.message)).setTextSize(
                        18.0F);
            }

            if(mEmailErrorDlg.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
                mEmailErrorDlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(18.0F);
            }
            if(mEmailErrorDlg.getButton(AlertDialog.BUTTON_NEGATIVE) != null) {
                mEmailErrorDlg.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(18.0F);
            }
         }
    }
    /**
     * Looks up the new endpoint, reads setupdb_account_id, and opens the "/view/mailbox" URL for
     * that account through a restart-app intent. Nothing is launched when the cursor is null or
     * empty; it is closed on both paths.
     */
    private void LaunchInbox() {
        Cursor cursor = mAdapter.getUserEndpointDetails(mUserEndpointId);
        if ((cursor != null) && (cursor.getCount() != 0) && cursor.moveToFirst()) {
            long accountId = cursor.getLong(cursor.getColumnIndex("setupdb_account_id"));
            Uri.Builder builder = IntentUtilities.createActivityIntentUrlBuilder(
                            "/view/mailbox");
            IntentUtilities.setAccountId(builder, accountId);
            startActivity(IntentUtilities.createRestartAppIntent(builder.build()));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Makes the endpoint's account the default only when its id is positive; for example, an id of
     * 0 is skipped. The cursor is closed on every non-null path.
     */
    private void updateSetupDB (String userEndpointId) {
        Cursor cursor = mAdapter.getUserEndpointDetails(userEndpointId);
        if ((cursor != null) && (cursor.getCount() != 0) && cursor.moveToFirst()) {
            long accountId = cursor.getLong(cursor.getColumnIndex("setupdb_account_id"));
            cursor.close();
            if (accountId > 0) {
                EmailAccount.setDefaultAccount(this, accountId);
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }
    /**
     * Handles only SNC_RESPONSE broadcasts whose action extra is ADD_ACCOUNT; any other broadcast
     * is ignored.
     */
    private class SncRespBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SncActions sncAction = (SncActions)intent.getSerializableExtra("snc_action");
            boolean isSuccess = intent.getBooleanExtra("snc_response_status", false);
            int errorCode = intent.getIntExtra("snc_error_code", -1);
            if("com.motorola.hux.sncclient.SNC_RESPONSE".equals(action) && (SncActions.ADD_ACCOUNT.equals(sncAction))) {
                // Got the response from sync service
                if (isSuccess) {
                    mUserEndpointId = intent.getStringExtra("user_endpoint_id");
                    // The default choice is read when the reply arrives, so it reflects the
                    // checkbox at that moment.
                    if (mDefaultAccount.isChecked()) {
                        updateSetupDB(mUserEndpointId);
                    }
                    Log.i(LOG_TAG,"onReceive: Received Success Response");
                    if((mProgressSpinner != null)&&(mProgressSpinner.isShowing())) {
                        mProgressSpinner.dismiss();
                    }
                    // onResult is sent only in the account-manager flow; the standalone flow never
                    // touches the authenticator.
                    if(mAuthenticatorResponse != null && (mShowInbox)) {
                        mAuthenticatorResponse.onResult(null);
                    }
                    // The standalone flow opens the success screen, and the account-manager flow
                    // opens the new account's mailbox.
                    if(!mShowInbox) {
                        Intent accountSetupSuccessIntent = new Intent(SncAccountCredentialActivity.this,SncAccountSuccessActivity.class);
                        startActivity(accountSetupSuccessIntent);
                    } else {
                        LaunchInbox();
                    }
                    SncCheckinStats sncCheckinStats = SncCheckinStats.getInstance(context);
                    sncCheckinStats.logAccountsSetup(mProvider, "ADD");
                    // Finishing leads to onDestroy, which unregisters this receiver.
                    finish();
                } else {
                    Log.e(LOG_TAG,"onReceive: Received Failure Response");
                    if((mProgressSpinner != null)&&(mProgressSpinner.isShowing())) {
                        mProgressSpinner.dismiss();
                    }
                    String errorMsg = intent.getStringExtra("snc_error_message");
                    // After the error dialog, validateNextButton re-enables Next if both fields
                    // are still filled, so the user can retry.
                    showAddEndpointErrorMessage(errorCode, errorMsg);
                    validateNextButton();
                }
            }
        }
    }
}
