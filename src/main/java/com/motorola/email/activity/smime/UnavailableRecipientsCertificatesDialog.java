package com.motorola.email.activity.smime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.motorola.motoemail.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Shows the recipients that lack a certificate and reports the user's choice, tagged with
 * mErrorFlag, to the hosting activity.
 */
public class UnavailableRecipientsCertificatesDialog extends GenericSmimeErrorDialog {

    private ArrayList<String> mEmailsWithoutCertificate;

    public static UnavailableRecipientsCertificatesDialog newInstance(int errorFlag,
            ArrayList<String> emailsWOCertificate) {
        UnavailableRecipientsCertificatesDialog frag =
            new UnavailableRecipientsCertificatesDialog();
        Bundle args = new Bundle();
        frag.setArguments(args);
        // The list is kept only in this field, not in the arguments; onSaveInstanceState stores it
        // so a recreated fragment can read it back below.
        frag.mEmailsWithoutCertificate = emailsWOCertificate;
        frag.mErrorFlag = errorFlag;
        return frag;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The key must match the one used in onSaveInstanceState, or a recreated dialog has no
        // list to show.
        if (savedInstanceState != null) {
            mEmailsWithoutCertificate =
                savedInstanceState.getStringArrayList("emails_wo_certificate");
            mErrorFlag = savedInstanceState.getInt("error_flag");
        }

        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getResources()
                        .getString(R.string.certificates_not_available_for_this_recipients));

        builder.setNegativeButton(R.string.smime_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnavailableRecipientsCertificatesDialog.this.dismiss();
                // The host activity must implement Callback, otherwise this cast throws
                // ClassCastException.
                Callback cb = (Callback) getActivity();
                cb.onNegativeButtonClicked(mErrorFlag);

            }
        });

        builder.setPositiveButton(R.string.text_ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UnavailableRecipientsCertificatesDialog.this.dismiss();
                Callback cb = (Callback) getActivity();
                cb.onPositiveButtonClicked(mErrorFlag);
            }
        });

        builder.setView(initView());
        Dialog dialog = builder.show();
        // The custom layout holding email_list is looked up only after show() has built the
        // dialog.
        TextView tx = ((TextView) (((AlertDialog)dialog)).findViewById(R.id.email_list));
        tx.setText(getEmailListToShow());
        return dialog;
    }

    private View initView() {
        return getActivity().getLayoutInflater().inflate(R.layout.smime_unavaust_cert_dialog, null);
    }

    /**
     * Joins with ", " and a line break, with nothing after the last entry: [a, b] gives "a, \nb";
     * an empty list gives "".
     */
    private String getEmailListToShow() {
        Iterator<String> iter = mEmailsWithoutCertificate.iterator();
        StringBuilder  builder = new StringBuilder();
        while (iter.hasNext()) {
            String email = iter.next();
            builder.append(email);
            if (iter.hasNext()) {
                builder.append(", \n");
            }
        }
        return builder.toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("emails_wo_certificate", mEmailsWithoutCertificate);
    }
}
