/*
 * Shows the accounts passed in the ACCOUNTS_LIST extra as a full-width list dialog and returns the
 * user's choice to the caller from the overridden finish(). Picking a row records its position and
 * closes the dialog. The skip and delete buttons close it with result codes 3 and 4, while a row
 * pick keeps the default code 2. When a 401 retry is pending, both buttons and the do-not-restore
 * text are hidden and the message changes, leaving only the list.
 */
package com.motorola.hux.sncclient.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.hux.sncclient.R;
import com.motorola.hux.sncclient.utils.SncAccountPrefs;

import java.util.ArrayList;
import java.util.Arrays;

public class SncImportAccountsDialogActivity extends ListActivity{

    private TextView mDoNotRestore;
    ArrayList<String> mAccountsToImport = null;
    /**
     * Result code passed to setResult in finish(): 2 unless skip sets 3 or delete sets 4.
     */
    int mBtnPressed = 2;
    /**
     * Position of the clicked row; it stays 0, the row pre-checked in onCreate, if no row is
     * clicked.
     */
    int mAccntSelected = 0;
    private Button BtnSkip = null;
    private Button mListButton = null;
    private Button BtnDelete = null;
    private TextView mImportMessageText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.snc_import_accounts_dialog);

        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(wmlp);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Touching outside does not dismiss the dialog, so it closes only through a row, a button,
        // or some other call to finish().
        setFinishOnTouchOutside(false);

        mDoNotRestore = (TextView) findViewById(R.id.do_not_restore_text);

        BtnSkip = (Button) findViewById(R.id.snc_import_dialog_skip_mobile_accounts);
        BtnDelete = (Button) findViewById(R.id.snc_import_dialog_delete_from_moto_device);
        BtnSkip.setTextSize(18.0F);
        BtnDelete.setTextSize(18.0F);

        Intent intent = getIntent();
        // The ACCOUNTS_LIST extra must be present, since Arrays.asList throws on a null array; the
        // names are copied into an ArrayList that the adapter shares.
        mAccountsToImport = new ArrayList<String>(Arrays.asList(intent.getStringArrayExtra("ACCOUNTS_LIST")));

        mImportMessageText = (TextView) findViewById(R.id.snc_import_dialog_message_text);
        if (SncAccountPrefs.SncRetryStatus.NO_OP != SncAccountPrefs.get401RetryStatus(this)) {
            mImportMessageText.setText(R.string.snc_relaunch_import_flow);
            BtnSkip.setVisibility(View.GONE);
            BtnDelete.setVisibility(View.GONE);
            mDoNotRestore.setVisibility(View.GONE);
        } else {
            mImportMessageText.setText(R.string.snc_import_dialog_message_text);
        }


        MyListAdapter adapter = new MyListAdapter(this, R.layout.snc_import_accounts_dialog_list_item, mAccountsToImport);
        setListAdapter(adapter);
        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        // Row 0 is marked checked to match mAccntSelected starting at 0.
        listView.setItemChecked(0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Log.v("SncImportAccountsDialog", "ITEM Selected" + position);
                mAccntSelected = position;
                finish();
            }}
        );
        BtnSkip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mBtnPressed = 3;
                finish();
            }});

        BtnDelete.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mBtnPressed = 4;
                finish();
            }});
    }

    /**
     * Each finish() call made by this class runs this code, so the caller gets ACCOUNT_SELECTED
     * with mBtnPressed as the result code; for example, skip returns code 3 with position 0.
     */
    @Override
    public void finish() {
        Log.v("SncImportAccountsDialog", "Inside finish, before exit");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ACCOUNT_SELECTED", mAccntSelected);
        setResult(mBtnPressed, resultIntent);
        super.finish();
    }

    class MyListAdapter extends ArrayAdapter<String> {

        LayoutInflater mInflater;

        public MyListAdapter(Context context, int textViewResourceId,
                ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mAccountsToImport = objects;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final String text = getItem(position);
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.snc_import_accounts_dialog_list_item,
                        null);
            }
            final TextView tv = (TextView) convertView.findViewById(R.id.account_item_name);
            tv.setText(mAccountsToImport.get(position));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mAccntSelected = position;
                    Log.d("SncImportAccountsDialog", text);
                    finish();
                }
            });

            return convertView;
        }
    }
}
