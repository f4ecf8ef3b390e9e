package com.motorola.email.address;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.motoemail.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves a set of email addresses as a contacts group.
 */
public class AddressGroup {
    private final String[] SAVE_GROUP_PROJECTION = new String[] {
            Contacts._ID, Email.DATA
    };
    /**
     * Maps each bare address to its personal name; entries whose address is found in contacts are
     * removed, leaving the ones with no match.
     */
    private Bundle unmatchedEmailsBundle = new Bundle();
    /**
     * The _ID values of matching rows, sent as EXTRA_LONG_ARRAY_DATAIDS.
     */
    private ArrayList<Long> matchedEmailsArrayList = new ArrayList<Long>();
    private PackedAddresses mPackedAddresses;

    private Activity mActivity;
    private EmailAsyncTask.Tracker mTracker;

    private ProgressDialog mAsyncTaskTransientDialog;

    public AddressGroup(Activity activity, EmailAsyncTask.Tracker tracker,
                        PackedAddresses PackedAddresses) {
        this.mPackedAddresses = PackedAddresses;
        this.mActivity = activity;
        this.mTracker = tracker;
    }

    /**
     * All three constructor arguments must be non-null, or this throws IllegalStateException
     * before any dialog is shown. The progress dialog is removed on success or cancel, and the
     * save-group intent is sent only on success.
     */
    public void save() {
        // validate
        if (mPackedAddresses == null) {
            throw new IllegalStateException(
                    "AddressGroup created wrongly: mPackedAddresses is null!");
        }

        if (mActivity == null) {
            throw new IllegalStateException(
                    "AddressGroup created wrongly: mActivity is null!");
        }

        if (mTracker == null) {
            throw new IllegalStateException(
                    "AddressGroup created wrongly: mTracker is null!");
        }

        showProgressDialog();

        EmailAsyncTask<Void, Void, Void> saveGroupAsyncTask = new EmailAsyncTask<Void, Void, Void>(
                mTracker) {

            @Override
            protected Void doInBackground(Void... params) {
                processAddressDataSync();
                return null;
            }

            @Override
            protected void onCancelled(Void ignored) {
                removeProgressDialog();
            }

            @Override
            protected void onSuccess(Void ignored) {
                removeProgressDialog();
                sendIntent();
            }

        };

        saveGroupAsyncTask.cancelPreviousAndExecuteSerial();
    }

    /**
     * Runs on the background thread. Neither collection is cleared here, so calling save() again
     * on the same instance adds to the earlier results.
     */
    private void processAddressDataSync() {
        Address[] addressArray = mPackedAddresses.unpackAll();
        String sqlDataString = getAddressSQLDataString(addressArray);

        // With no usable address, nothing is queried and an intent with empty extras is still
        // sent.
        if (!TextUtils.isEmpty(sqlDataString)) {

            // Every address starts as unmatched; duplicate addresses collapse to one key, and the
            // last personal name wins.
            for (Address address : addressArray) {
                unmatchedEmailsBundle.putString(address.getAddress(), address.getPersonal());
            }

            Cursor cursor = queryContactsByEmailAddress(sqlDataString);
            // A null cursor leaves every address in the unmatched bundle.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long dataId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
                        matchedEmailsArrayList.add(dataId);
                        unmatchedEmailsBundle
                            .remove(cursor.getString(cursor.getColumnIndex(Email.DATA)));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
    }

    private void sendIntent() {
        Intent mSaveGroupIntent = new Intent("com.motorola.contacts.ACTION_SAVING_GROUP");
        mSaveGroupIntent.putExtra("EXTRA_GROUP_NAME", "");
        mSaveGroupIntent.putExtra("EXTRA_BUNDLE_EMAIL2NAME", unmatchedEmailsBundle);
        // The intent extra needs a primitive long[], so the boxed list is copied element by
        // element.
        long[] matchedEmailsLongArray = new long[matchedEmailsArrayList.size()];
        for (int i = 0; i < matchedEmailsArrayList.size(); i++) {
            matchedEmailsLongArray[i] = matchedEmailsArrayList.get(i);
        }
        mSaveGroupIntent.putExtra("EXTRA_LONG_ARRAY_DATAIDS", matchedEmailsLongArray);
        mActivity.startActivity(mSaveGroupIntent);
    }

    private Cursor queryContactsByEmailAddress(String sqlDataString) {
        // An empty list yields no cursor rather than an "in" clause with nothing after it, which
        // would be invalid SQL.
        return (!TextUtils.isEmpty(sqlDataString)) ?
            mActivity.getContentResolver().query(
                Email.CONTENT_URI,
                SAVE_GROUP_PROJECTION,
                Email.DATA + " in " + sqlDataString,
                null,
                null
            ): null;
    }

    /**
     * Each non-null address adds its bare address and its toString() form, each quoted by
     * sqlEscapeString, so a contact row stored in either form matches. The trailing comma is
     * trimmed: "'x','y'," becomes "('x','y')". No usable address gives "".
     */
    private String getAddressSQLDataString(Address[] addressArray) {
        StringBuilder sb = new StringBuilder();
        for (Address address : addressArray) {
            if (address != null) {
                String addrString = address.getAddress();
                if (!TextUtils.isEmpty(addrString)) {
                    sb.append(DatabaseUtils.sqlEscapeString(addrString)).append(",");
                }
                String addrDisplayString = address.toString();
                if (!TextUtils.isEmpty(addrDisplayString)) {
                    sb.append(DatabaseUtils.sqlEscapeString(addrDisplayString)).append(",");
                }
            }
        }

        return (TextUtils.isEmpty(sb.toString()))
                ? "" : "(" + sb.substring(0, sb.length() - 1) + ")";
    }

    private void showProgressDialog() {
        mAsyncTaskTransientDialog = new ProgressDialog(mActivity);
        mAsyncTaskTransientDialog.setMessage(mActivity.getString(R.string.removing_contact_emails));
        mAsyncTaskTransientDialog.show();
    }

    private void removeProgressDialog() {
        // Cleared after dismissing, so a second call does nothing.
        if (mAsyncTaskTransientDialog != null && mAsyncTaskTransientDialog.isShowing()) {
            mAsyncTaskTransientDialog.dismiss();
            mAsyncTaskTransientDialog = null;
        }
    }

    /**
     * True only if some activity handles the action; startActivity in save() throws
     * ActivityNotFoundException when none does.
     */
    public static boolean isSaveGroupAvailable(Context context) {
        Intent mSaveGroupIntent = new Intent("com.motorola.contacts.ACTION_SAVING_GROUP");
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(mSaveGroupIntent, 0);
        return (list != null && !list.isEmpty());
    }

    public static void sendContactsConfirmGroupIntent(Activity activity, String aggGroupName, int requestCode) {
        Intent intent = new Intent("com.motorola.contacts.ACTION_CONFIRM_GROUP");
        intent.setType("vnd.android.cursor.item/email_v2");
        intent.putExtra("INTENTEXTRA_AGG_GROUP_NAME", aggGroupName);
        // requestCode comes back in the activity's onActivityResult.
        activity.startActivityForResult(intent, requestCode);
    }
}
