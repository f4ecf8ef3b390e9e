/*
 * Displays one stored message and redraws it as its missing parts arrive. onCreate restores the
 * message, marks it read, draws it with show, and asks the controller for the rest of the body or
 * for the S/MIME content. Completions come back through mLoaded, which calls reload to re-read the
 * message off the main thread and draw it again. show rebuilds the whole view tree from the
 * database on each call, including the S/MIME buttons and one button per attachment. Attachment
 * downloads pass through a data-saver fragment that answers in onCheckUserChoiceComplete. The .eml
 * menu item stays disabled while a saver runs.
 */
package com.android.email.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.email.Controller;
import com.android.email.R;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.activity.DataSaverAttachDetails;
import com.motorola.email.activity.DataSaverCheckFragment;
import com.motorola.email.activity.smime.EncryptionDetailsDialog;
import com.motorola.email.activity.smime.EncryptionDetailsDialog.EncryptionStatus;
import com.motorola.email.activity.smime.SignatureDetailsDialog;
import com.motorola.email.activity.smime.SignatureDetailsDialog.SignatureStatus;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.service.EmlEmailSaver;
import com.motorola.emailcommon.mail.MotorolaAddress;
import com.motorola.emailcommon.provider.Message;
import com.rentebex.eas.engine.smime.NativeSMIME;

import java.util.ArrayList;

/**
 * One message: its header, body and attachments, with what is missing of its body or S/MIME
 * content loaded on open. Signed or encrypted messages get buttons that open the S/MIME details;
 * an attachment not yet loaded is fetched after the data-saver check; the menu replies, forwards
 * and saves the message as an .eml file.
 */
public class MessageView extends Activity implements DataSaverCheckFragment.Callback {
    /**
     * Read in onCreate, defaulting to -1 when absent; a message that cannot be restored closes the
     * activity.
     */
    private static final String EXTRA_MESSAGE_ID = "message_id";
    /** Check mode of DataSaverHelper for downloading attachments. */
    private static final int DATA_SAVER_DOWNLOAD = 1;
    /**
     * Menu item ids, added in onCreateOptionsMenu and dispatched in onOptionsItemSelected.
     * MENU_SAVE_EML is also looked up in onPrepareOptionsMenu.
     */
    private static final int MENU_SAVE_EML = 1;
    private static final int MENU_REPLY = 2;
    private static final int MENU_REPLY_ALL = 3;
    private static final int MENU_FORWARD = 4;

    /**
     * Replaced by each successful reload; null only when restoring failed in onCreate.
     */
    private Message mMessage;
    /**
     * Re-read on every show call.
     */
    private Attachment[] mAttachments;
    /** The .eml saver has ended: saving is offered again. */
    private final BroadcastReceiver mSaverFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebuilding the menu runs onPrepareOptionsMenu, which enables the save item again
            // once no saver instance remains.
            invalidateOptionsMenu();
        }
    };

    /**
     * Shows the message again once the rest of its body, its S/MIME content, or an attachment
     * (which then opens when tapped) has come in; a verified signature is then checked against the
     * sender.
     */
    private final Controller.Result mLoaded = new Controller.Result() {
        @Override
        public void loadMessageForViewCallback(MessagingException result, long accountId,
                long messageId, int progress) {
            // Only a finished load (progress 100) of this message redraws. A body or S/MIME load
            // redraws even when result carries an error.
            if (messageId == mMessage.mId && progress == 100) reload(false);
        }

        @Override
        public void loadSMIMEMessageForViewCallback(MessagingException result, long messageId,
                int progress) {
            // Only this path asks reload to check the signer.
            if (messageId == mMessage.mId && progress == 100) reload(true);
        }

        @Override
        public void loadAttachmentCallback(MessagingException result, long accountId,
                long messageId, long attachmentId, int progress) {
            // Attachments redraw only on success, so a failed download leaves the view as it was.
            if (messageId == mMessage.mId && result == null && progress == 100) reload(false);
        }
    };

    public static void actionView(Context context, long messageId) {
        context.startActivity(new Intent(context, MessageView.class)
                .putExtra(EXTRA_MESSAGE_ID, messageId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.debugSetWindowFlags(this);
        final long id = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
        mMessage = Message.restoreMessageWithId(this, id);
        // Nothing is registered before this return, so onDestroy checks mMessage before
        // unregistering.
        if (mMessage == null) {
            finish();
            return;
        }
        registerReceiver(mSaverFinished,
                new IntentFilter("com.android.email.emlemailsaver.FINISHED"));
        // Opening an unread message marks it read through the controller.
        if (!mMessage.mFlagRead) {
            MotorolaController.getInstance(this).setMessagesRead(true, new long[] { id });
        }
        // The stored state is drawn at once; the loads below only trigger later redraws.
        show();
        final Controller controller = Controller.getInstance(this);
        // The callback is added before either load is requested, so completions of these loads
        // reach mLoaded.
        controller.addResultCallback(mLoaded);
        // Only a body not marked FLAG_LOADED_COMPLETE is fetched again.
        if (mMessage.mFlagLoaded != Message.FLAG_LOADED_COMPLETE) {
            controller.loadMessageForView(id);
        }
        // received S/MIME (the message class) not yet decrypted or verified
        if ((mMessage.mFlags & 0x600000) != 0 && mMessage.mSMIMEFlags == 0) {
            controller.loadSMIMEMessageForView(id);
        }
    }

    /**
     * checkSigner is true only after an S/MIME load completes.
     */
    private void reload(final boolean checkSigner) {
        final long id = mMessage.mId;
        new EmailAsyncTask<Void, Void, Message>(null) {
            @Override
            protected Message doInBackground(Void... params) {
                final Message m = Message.restoreMessageWithId(MessageView.this, id);
                // S/MIME flags: 1 signed, 4 verified; 0x400 the signer isn't the sender
                if (checkSigner && m != null && (m.mSMIMEFlags & 5) == 5
                        && NativeSMIME.checkSignatureInfo(MessageView.this, m.mAccountKey,
                                m.mFrom, m.getSMIMESignature(MessageView.this)) != 1) {
                    final ContentValues cv = new ContentValues();
                    cv.put("smimeFlags", (m.mSMIMEFlags & ~4) | 0x400);
                    m.update(MessageView.this, cv);
                    return Message.restoreMessageWithId(MessageView.this, id);
                }
                return m;
            }

            @Override
            protected void onSuccess(Message m) {
                // A null message, or an activity already destroyed, keeps the current view.
                if (m != null && !isDestroyed()) {
                    mMessage = m;
                    show();
                }
            }
        }.executeParallel();
    }

    private void show() {
        final long id = mMessage.mId;
        // A fresh tree replaces the content view on every call, so repeated reloads never stack
        // views.
        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        addText(root, R.id.subject, mMessage.mSubject);
        addText(root, R.id.from, MotorolaAddress.toFriendly(Address.unpack(mMessage.mFrom), ", "));
        addText(root, R.id.to, MotorolaAddress.toFriendly(Address.unpack(mMessage.mTo), ", "));
        addText(root, R.id.date, DateUtils.formatDateTime(this, mMessage.mTimeStamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        addSmimeButtons(root, id);
        // HTML content wins over plain text. With no body row, the content view stays empty.
        final Body body = Body.restoreBodyWithMessageId(this, id);
        final TextView content = addText(root, R.id.message_content, "");
        if (body != null) {
            content.setText(body.mHtmlContent != null ? Html.fromHtml(body.mHtmlContent)
                    : body.mTextContent);
        }
        final LinearLayout attachments = new LinearLayout(this);
        attachments.setId(R.id.attachments);
        attachments.setOrientation(LinearLayout.VERTICAL);
        // Each button keeps its attachment as its tag and passes it to onAttachmentClicked.
        mAttachments = Attachment.restoreAttachmentsWithMessageId(this, id);
        for (final Attachment a : mAttachments) {
            final Button b = new Button(this);
            b.setText(a.mFileName + " (" + android.text.format.Formatter.formatShortFileSize(this,
                    a.mSize) + ")");
            b.setTag(a);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAttachmentClicked(a);
                }
            });
            attachments.addView(b);
        }
        root.addView(attachments);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Returns the view so the caller can fill it later, as show does with the body.
     */
    private TextView addText(LinearLayout root, int id, CharSequence text) {
        final TextView v = new TextView(this);
        v.setId(id);
        v.setText(text);
        root.addView(v);
        return v;
    }

    /** The S/MIME state kept in the message's flags, as the details dialogs take it. */
    private void addSmimeButtons(LinearLayout root, final long id) {
        // Both statuses come from a different flags field than the one reload rewrites.
        final int signed = Message.getSmimeSignedStatus(mMessage.mMotorolaFlags);
        final int encrypted = Message.getSmimeEncryptedStatus(mMessage.mMotorolaFlags);
        if (signed != 0) {
            // Each listed value maps to one signature status; any other non-zero value becomes
            // GENERAL_ERROR.
            final SignatureStatus status = signed == 0x10 ? SignatureStatus.SUCCESS
                    : signed == 0x20 ? SignatureStatus.MODIFIED_CONTENT
                    : signed == 0x40 ? SignatureStatus.EXPIRED_CERTIFICATE
                    : signed == 0x80 ? SignatureStatus.INVALID_SENDER
                    : signed == 0x100 ? SignatureStatus.UNKNOWN_AUTHORITY
                    : SignatureStatus.GENERAL_ERROR;
            addDialogButton(root, R.string.message_view_signature_details,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Statuses are fixed when the button is built. A good signature on a
                            // message whose encryption status is 0x400 opens as SUCCESS_ENCRYPTED.
                            SignatureDetailsDialog.newInstance(encrypted == 0x400 && status
                                    == SignatureStatus.SUCCESS ? SignatureStatus.SUCCESS_ENCRYPTED
                                    : status, id).show(getFragmentManager(), "SignatureDetails");
                        }
                    });
        }
        // Compressed messages get this button too. An encrypted status of 0 reaches this point
        // only through that case, and it maps to COMPRESSED_MESSAGE.
        if (encrypted != 0 || Message.isCompressedMessage(mMessage.mMotorolaFlags)) {
            final EncryptionStatus status = encrypted == 0x400 ? EncryptionStatus.SUCCESS
                    : encrypted == 0x800 ? EncryptionStatus.NO_PRIVATE_KEY
                    : encrypted == 0x1000 ? EncryptionStatus.PROTOCOL_NOT_SUPPORTED
                    : encrypted == 0 ? EncryptionStatus.COMPRESSED_MESSAGE
                    : EncryptionStatus.GENERAL_ERROR;
            addDialogButton(root, R.string.message_view_encryption_details,
                    new Runnable() {
                        @Override
                        public void run() {
                            EncryptionDetailsDialog.newInstance(status, id)
                                    .show(getFragmentManager(), "EncryptionDetails");
                        }
                    });
        }
    }

    /**
     * label is a string resource id.
     */
    private void addDialogButton(LinearLayout root, int label, final Runnable action) {
        final Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
        root.addView(b);
    }

    private void onAttachmentClicked(Attachment a) {
        // An attachment with a content URI is already stored and opens in a viewer with read
        // access granted.
        if (a.mContentUri != null) {
            // Types match case-sensitively: the server's APPLICATION/PDF finds no viewer
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(a.mContentUri),
                    Intent.normalizeMimeType(a.mMimeType)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            return;
        }
        // Otherwise the data-saver fragment checks this one attachment and reports back in
        // onCheckUserChoiceComplete.
        final ArrayList<DataSaverAttachDetails> list = new ArrayList<DataSaverAttachDetails>();
        list.add(new DataSaverAttachDetails(a.mId, a.mSize, mMessage.mAccountKey, 0));
        getFragmentManager().beginTransaction().add(DataSaverCheckFragment.newInstance(
                DATA_SAVER_DOWNLOAD, list, null), DataSaverCheckFragment.TAG).commit();
    }

    /** 0: allowed (or no policy), so the attachments are loaded; otherwise nothing is fetched. */
    @Override
    public void onCheckUserChoiceComplete(int userChoiceResult,
            ArrayList<DataSaverAttachDetails> attachDetailList) {
        if (userChoiceResult == 0) {
            for (DataSaverAttachDetails d : attachDetailList) {
                // Each load completes through mLoaded.loadAttachmentCallback, whose redraw gives
                // the button a content URI to open.
                Controller.getInstance(this).loadAttachment(d.getId(), mMessage.mId,
                        mMessage.mAccountKey);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items appear in this order; the ids are matched in onOptionsItemSelected.
        menu.add(0, MENU_REPLY, 0, R.string.reply_action);
        menu.add(0, MENU_REPLY_ALL, 0, R.string.reply_all_action);
        menu.add(0, MENU_FORWARD, 0, R.string.forward_action);
        menu.add(0, MENU_SAVE_EML, 0, R.string.message_view_save_eml);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // One save at a time: the item waits for the running saver to end
        menu.findItem(MENU_SAVE_EML).setEnabled(!EmlEmailSaver.hasInstance());
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver and the callback were registered only when a message was restored, which
        // this null check mirrors.
        if (mMessage != null) {
            unregisterReceiver(mSaverFinished);
            Controller.getInstance(this).removeResultCallback(mLoaded);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SAVE_EML:
                // The save runs in a service. The receiver registered in onCreate re-enables the
                // item when the FINISHED broadcast arrives.
                startService(new Intent(this, EmlEmailSaver.class)
                        .putExtra("message_id", mMessage.mId).putExtra("save_for_service", 0));
                return true;
            case MENU_REPLY:
            case MENU_REPLY_ALL:
                // Reply and reply-all share one call, told apart by the boolean.
                MessageCompose.actionReply(this, mMessage.mId, item.getItemId() == MENU_REPLY_ALL);
                return true;
            case MENU_FORWARD:
                MessageCompose.actionForward(this, mMessage.mId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
