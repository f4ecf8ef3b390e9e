/*
 * Composes and sends one message for one account. onCreate picks the account from the draft, the
 * answered message, the intent extra or the default, in that order, then fills the fields from a
 * saved draft or, for a reply or forward, from the original through setUpResponse. Sending runs as
 * a chain: onSend checks recipients and subject, send checks the own certificate when signing,
 * checkRecipients checks the recipients' certificates when encrypting, and sendNow saves and hands
 * the message on; each dialog's buttons re-enter the chain through the callback methods. saveDraft
 * writes every field to one message row, inserting it in Drafts the first time and updating it
 * afterwards, and both sending and Back go through it.
 */
package com.android.email.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.email.Controller;
import com.android.email.R;
import com.android.email.mail.Store;
import com.android.emailcommon.eas.ExchangeContent;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.motorola.email.activity.NoSubjectAlertDialog;
import com.motorola.email.activity.smime.ExpiredPersonalCertDialog;
import com.motorola.email.activity.smime.GenericSmimeErrorDialog;
import com.motorola.email.activity.smime.InexistentPersonalCertDialog;
import com.motorola.email.activity.smime.SmimeServicesView;
import com.motorola.email.activity.smime.SmimeServicesView.SmimeEncryptionStates;
import com.motorola.email.activity.smime.SmimeServicesView.SmimeSignatureStates;
import com.motorola.email.activity.smime.UnavailableRecipientsCertificatesDialog;
import com.motorola.email.controller.MotorolaController;
import com.motorola.email.provider.MotorolaBaseRecipientAdapter;
import com.motorola.email.utils.MessageComposeUtils;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.edit.Xhtml;
import com.motorola.email.view.richtext.toolbar.ToolbarView;
import com.motorola.emailcommon.provider.Message;

import java.util.ArrayList;

/**
 * Writes a new message, a reply or forward quoting the original, or goes on with a draft:
 * recipients as chips with suggestions from the address history, a rich-text body sent as HTML,
 * and the choice to sign or encrypt. Send puts the message in the outbox through a command that
 * can be undone; a missing subject is asked about first. Save and Back keep it in Drafts.
 */
public class MessageCompose extends Activity implements NoSubjectAlertDialog.AlertCallback,
        SmimeServicesView.Callback, GenericSmimeErrorDialog.Callback {
    /**
     * Intent extras; -1 stands for an absent draft, source or account id.
     */
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final String EXTRA_MESSAGE_ID = "message_id";
    private static final String EXTRA_SOURCE_ID = "source_message_id";
    private static final String EXTRA_TYPE = "message_type";
    private static final String EXTRA_REPLY_ALL = "reply_all";
    private static final int MENU_SEND = 1;
    private static final int MENU_SAVE = 2;
    private static final int MENU_SMIME = 3;
    /** Attachment flag of a forwarded part, which a smart forward leaves to the server. */
    private static final int ATTACHMENT_FLAG_SMART_FORWARD = 0x100;
    /** S/MIME request bits of the message: sign, encrypt. */
    private static final int SMIME_SIGN = 1;
    private static final int SMIME_ENCRYPT = 2;
    /** Error flag of the dialog that lists the recipients without a certificate. */
    private static final int ERROR_RECIPIENTS_CERTIFICATES = 1;
    /** Error flag of the personal certificate dialogs (InexistentPersonalCertDialog keeps 0). */
    private static final int ERROR_PERSONAL_CERTIFICATE = 0;

    /**
     * Tracks the background tasks started here and by the recipient fields, so onDestroy can
     * cancel them together.
     */
    private final EmailAsyncTask.Tracker mTracker = new EmailAsyncTask.Tracker();
    private Account mAccount;
    /**
     * The message being edited; null for a new message until its first save, after which every
     * save updates it.
     */
    private Message mDraft;
    /** The message answered or forwarded, its body, and Message.FLAG_TYPE_REPLY or _FORWARD. */
    private Message mSource;
    private Body mSourceBody;
    /**
     * Stays 0 unless setUpResponse ran, so saveDraft then adds no reply or forward flag.
     */
    private int mType;
    /**
     * Header line placed before the quoted original; also stored on the message.
     */
    private String mIntro;
    private ChipsAddressTextView mTo;
    private ChipsAddressTextView mCc;
    private ChipsAddressTextView mBcc;
    private EditText mSubject;
    private RichText mBody;
    private SmimeServicesView mSmime;
    /**
     * Holds only the SMIME_SIGN and SMIME_ENCRYPT bits; it drives the strip and the send chain and
     * is copied to the message on save.
     */
    private int mSmimeFlags;

    public static void actionCompose(Context context, long accountId) {
        context.startActivity(new Intent(context, MessageCompose.class)
                .putExtra(EXTRA_ACCOUNT_ID, accountId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void actionEditDraft(Context context, long messageId) {
        context.startActivity(new Intent(context, MessageCompose.class)
                .putExtra(EXTRA_MESSAGE_ID, messageId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Answers the message: to its sender, or with replyAll also to its other recipients. */
    public static void actionReply(Context context, long messageId, boolean replyAll) {
        actionRespond(context, messageId, Message.FLAG_TYPE_REPLY, replyAll);
    }

    /** Forwards the message with its attachments. */
    public static void actionForward(Context context, long messageId) {
        actionRespond(context, messageId, Message.FLAG_TYPE_FORWARD, false);
    }

    private static void actionRespond(Context context, long messageId, int type, boolean replyAll) {
        context.startActivity(new Intent(context, MessageCompose.class)
                .putExtra(EXTRA_SOURCE_ID, messageId).putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_REPLY_ALL, replyAll));
    }

    /** Suggestions for one account; gal entries use the default picture. */
    static class RecipientAdapter extends MotorolaBaseRecipientAdapter {
        RecipientAdapter(Context context, long accountId) {
            super(context);
            // Suggestions come from this account only.
            setAccountId(accountId);
        }

        @Override
        protected int getDefaultResourceForGal() {
            return getDefaultPhotoResource();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.debugSetWindowFlags(this);
        final long draftId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1);
        if (draftId != -1) {
            mDraft = Message.restoreMessageWithId(this, draftId);
        }
        final long sourceId = getIntent().getLongExtra(EXTRA_SOURCE_ID, -1);
        if (sourceId != -1) {
            mSource = Message.restoreMessageWithId(this, sourceId);
        }
        // Precedence: a draft's account, then the original's, then the extra, then the default
        // account. Replying to a message of account 5 uses 5 whatever the extra says.
        long accountId = mDraft != null ? mDraft.mAccountKey : mSource != null ? mSource.mAccountKey
                : getIntent().getLongExtra(EXTRA_ACCOUNT_ID, -1);
        if (accountId == -1) {
            accountId = Account.getDefaultAccountId(this);
        }
        mAccount = Account.restoreAccountWithId(this, accountId);
        // With no account restored the activity closes before any view is set up, so the code
        // below can rely on mAccount.
        if (mAccount == null) {
            finish();
            return;
        }
        setContentView(R.layout.message_compose);
        ((TextView) findViewById(R.id.from)).setText(mAccount.getEmailAddress());
        // Must follow the restore of mAccount, which gives each suggestion adapter its account id;
        // only To is configured as the To field.
        mTo = setUpRecipients(R.id.to, true);
        mCc = setUpRecipients(R.id.cc, false);
        mBcc = setUpRecipients(R.id.bcc, false);
        mSubject = UiUtilities.getView(getWindow().getDecorView(), R.id.subject);
        mBody = UiUtilities.getView(getWindow().getDecorView(), R.id.rich_text);
        final ToolbarView toolbar = UiUtilities.getView(getWindow().getDecorView(), R.id.format_toolbar);
        toolbar.initView(mBody);
        toolbar.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
        mSmime = UiUtilities.getView(getWindow().getDecorView(), R.id.motorola_smime_services_section);
        mSmime.setCallback(this);
        mSmime.setClickableButton(true);
        if (mDraft != null) {
            mTo.setText(Address.packedToHeader(mDraft.mTo));
            mCc.setText(Address.packedToHeader(mDraft.mCc));
            mBcc.setText(Address.packedToHeader(mDraft.mBcc));
            mSubject.setText(mDraft.mSubject);
            // Only the two request bits reach the UI; saveDraft replaces just these two, so other
            // S/MIME bits of the draft survive.
            mSmimeFlags = mDraft.mSMIMEFlags & (SMIME_SIGN | SMIME_ENCRYPT);
            // An HTML body wins over plain text; a body with neither leaves the editor empty.
            final Body body = Body.restoreBodyWithMessageId(this, draftId);
            if (body != null && body.mHtmlContent != null) {
                mBody.setHtmlText(body.mHtmlContent);
            } else if (body != null && body.mTextContent != null) {
                mBody.setPlainText(body.mTextContent);
            }
            if (body != null) {
                // A draft's quote comes from the reply fields saveDraft stored, not from the
                // original message.
                showQuote(body.mIntroText, body.mTextReply, body.mHtmlReply);
            }
        } else if (mSource != null) {
            // An answered message that could not be restored leaves mSource null and the form
            // blank.
            setUpResponse(getIntent().getIntExtra(EXTRA_TYPE, Message.FLAG_TYPE_REPLY),
                    getIntent().getBooleanExtra(EXTRA_REPLY_ALL, false));
        }
        // For a new message the flags are 0, so the strip starts unsigned and unencrypted.
        updateSmimeStrip();
    }

    /** Recipients, subject and the quoted original of a reply or forward. */
    private void setUpResponse(int type, boolean replyAll) {
        mType = type;
        // May be null; then no quote is shown and no part of the original body is saved with the
        // draft.
        mSourceBody = Body.restoreBodyWithMessageId(this, mSource.mId);
        final String subject = MessageComposeUtils.getInstance(this)
                .removePrefixesFromSubject(mSource.mSubject);
        final String from = Address.packedToHeader(mSource.mFrom);
        if (type == Message.FLAG_TYPE_FORWARD) {
            mSubject.setText(getString(R.string.motorola_subject_forward_prefix) + " " + subject);
            // The forward header uses the original subject before its prefixes were removed.
            mIntro = getString(R.string.message_compose_fwd_header_fmt, from, mSource.mSubject);
        } else {
            mSubject.setText(getString(R.string.motorola_subject_response_prefix) + " " + subject);
            mIntro = getString(R.string.message_compose_reply_header_fmt, from);
            final Address[] replyTo = Address.unpack(mSource.mReplyTo);
            // The reply goes to Reply-To when the original has one, otherwise to its sender.
            mTo.setText(Address.toHeader(replyTo.length > 0 ? replyTo
                    : Address.unpack(mSource.mFrom)));
            if (replyAll) {
                final ArrayList<Address> cc = new ArrayList<Address>();
                // Reply-all puts the original's To and Cc into Cc, dropping each address equal,
                // ignoring case, to this account's; duplicates are kept. An original sent to this
                // account and one other person, with a third in Cc, gives those two others in Cc.
                for (String packed : new String[] { mSource.mTo, mSource.mCc }) {
                    for (Address a : Address.unpack(packed)) {
                        if (!a.getAddress().equalsIgnoreCase(mAccount.getEmailAddress())) cc.add(a);
                    }
                }
                mCc.setText(Address.toHeader(cc.toArray(new Address[cc.size()])));
            }
        }
        if (mSourceBody != null) {
            showQuote(mIntro, mSourceBody.mTextContent, mSourceBody.mHtmlContent);
        }
    }

    private void showQuote(String intro, String text, String html) {
        ((TextView) findViewById(R.id.quoted_text)).setText((intro == null ? "" : intro)
                + (text != null ? text : html != null ? Html.fromHtml(html).toString() : ""));
    }

    private ChipsAddressTextView setUpRecipients(int id, boolean isTo) {
        final ChipsAddressTextView view = UiUtilities.getView(getWindow().getDecorView(), id);
        view.setAdapter(new RecipientAdapter(this, mAccount.mId));
        // All three fields share mTracker, so their lookups are canceled with the rest in
        // onDestroy.
        view.configure(isTo, mTracker);
        return view;
    }

    private void updateSmimeStrip() {
        // Called after every change to mSmimeFlags so the strip matches the bits.
        mSmime.setSignatureState((mSmimeFlags & SMIME_SIGN) != 0 ? SmimeSignatureStates.SIGNED
                : SmimeSignatureStates.UNSIGNED);
        mSmime.setEncryptionState((mSmimeFlags & SMIME_ENCRYPT) != 0
                ? SmimeEncryptionStates.ENCRYPTED : SmimeEncryptionStates.UNENCRYPTED);
    }

    /** Sign and encrypt are chosen in a dialog; the strip shows the choice. */
    @Override
    public void onSmimeServiceClicked(SmimeSignatureStates signatureState,
            SmimeEncryptionStates encryptionState) {
        // The parameters are ignored; the menu passes null. The dialog edits this copy and only OK
        // writes it back, so Cancel or dismissal leaves the flags unchanged. Sign checked and
        // Encrypt not gives 1.
        final boolean[] checked = { (mSmimeFlags & SMIME_SIGN) != 0,
                (mSmimeFlags & SMIME_ENCRYPT) != 0 };
        new AlertDialog.Builder(this)
                .setMultiChoiceItems(new CharSequence[] { getString(R.string.message_compose_sign),
                        getString(R.string.message_compose_encrypt) }, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checked[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSmimeFlags = (checked[0] ? SMIME_SIGN : 0) | (checked[1] ? SMIME_ENCRYPT : 0);
                        updateSmimeStrip();
                    }
                })
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_SEND, 0, R.string.message_compose_send);
        menu.add(0, MENU_SAVE, 0, R.string.save_draft_action);
        // mAccount is null only when onCreate finished early.
        if (mAccount != null && mAccount.isEasAccount(this)) {
            // only the Exchange engine signs and encrypts
            menu.add(0, MENU_SMIME, 0, R.string.message_compose_smime);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_SEND:
                onSend();
                return true;
            case MENU_SAVE:
                // Save keeps the activity open; later saves update the same draft.
                saveDraft();
                Toast.makeText(this, R.string.message_saved_toast, Toast.LENGTH_SHORT).show();
                return true;
            case MENU_SMIME:
                onSmimeServiceClicked(null, null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Back keeps what was written as a draft; an empty message is dropped. */
    @Override
    public void onBackPressed() {
        // A message saved before is saved again even when every field is now empty; super then
        // closes the activity.
        if (mDraft != null || mSubject.length() > 0 || mBody.length() > 0
                || mTo.length() > 0 || mCc.length() > 0 || mBcc.length() > 0) {
            saveDraft();
            Toast.makeText(this, R.string.message_saved_toast, Toast.LENGTH_SHORT).show();
        }
        super.onBackPressed();
    }

    /** Sends once there is a recipient; without a subject, asks first. */
    public void onSend() {
        // Only parsed addresses count, so text that yields no address in all three fields blocks
        // sending.
        if (Address.parse(mTo.getText().toString()).length == 0
                && Address.parse(mCc.getText().toString()).length == 0
                && Address.parse(mBcc.getText().toString()).length == 0) {
            mTo.setError(getString(R.string.message_compose_error_no_recipients));
            return;
        }
        // A subject of spaces only counts as missing; the dialog's answer comes back through
        // onClickToSendWithoutSubject.
        if (mSubject.getText().toString().trim().length() == 0) {
            NoSubjectAlertDialog.newInstance(null).show(getFragmentManager(), "NoSubjectAlertDialog");
            return;
        }
        send();
    }

    @Override
    public void onClickToSendWithoutSubject() {
        // Skips the recipient and subject checks, which onSend already ran.
        send();
    }

    /** The store of the account, through which the Exchange engine is asked. */
    private Store store(long accountId) throws MessagingException {
        // Uses the other Account class, restored by the same id.
        return Store.getInstance(com.motorola.emailcommon.provider.Account.restoreAccountWithId(this,
                accountId), this);
    }

    /**
     * With Sign on, asks the engine about the account's own certificate first: none (19) or an
     * expired one (7) shows its dialog; OK on the expired one goes on unsigned.
     */
    private void send() {
        if ((mSmimeFlags & SMIME_SIGN) == 0) {
            checkRecipients();
            return;
        }
        // Id and alias are read here so the background work does not touch mAccount.
        final long accountId = mAccount.mId;
        final String alias = mAccount.mCertAlias;
        new EmailAsyncTask<Void, Void, Integer>(mTracker) {
            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    final Bundle b = store(accountId).mxVerifyInstalledCertificate(accountId, alias);
                    // A missing bundle, like the exception below, gives 1, which is neither 19 nor
                    // 7 and so goes on to checkRecipients.
                    return b == null ? 1 : b.getInt("vic_status");
                } catch (MessagingException e) {
                    return 1; // not an Exchange account: nothing to ask
                }
            }

            @Override
            protected void onSuccess(Integer status) {
                if (status == 19) {
                    new InexistentPersonalCertDialog().show(getFragmentManager(),
                            "InexistentPersonalCertDialog");
                } else if (status == 7) {
                    // Passes ERROR_PERSONAL_CERTIFICATE, so OK lands in the signing branch of
                    // onPositiveButtonClicked.
                    ExpiredPersonalCertDialog.newInstance(ERROR_PERSONAL_CERTIFICATE)
                            .show(getFragmentManager(), "ExpiredPersonalCertDialog");
                } else {
                    checkRecipients();
                }
            }
        }.executeParallel();
    }

    /**
     * With Encrypt on, asks the server for the recipients' certificates first and lists those who
     * have none; OK sends unencrypted, Cancel stays here with the encryption marked failed.
     */
    private void checkRecipients() {
        if ((mSmimeFlags & SMIME_ENCRYPT) == 0) {
            sendNow();
            return;
        }
        final ArrayList<String> addresses = new ArrayList<String>();
        // Addresses are read from the views here, before the background task starts.
        for (ChipsAddressTextView view : new ChipsAddressTextView[] { mTo, mCc, mBcc }) {
            for (Address a : Address.parse(view.getText().toString())) {
                addresses.add(a.getAddress());
            }
        }
        final long accountId = mAccount.mId;
        new EmailAsyncTask<Void, Void, ArrayList<String>>(mTracker) {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                final ArrayList<String> missing = new ArrayList<String>();
                final Bundle rr;
                try {
                    rr = store(accountId).mxGetRecipientsInfo(accountId, addresses.toArray(new String[0]));
                } catch (MessagingException e) {
                    return missing; // not an Exchange account: nothing to ask
                }
                // A failed or missing answer returns an empty list, which sends at once.
                if (rr == null || rr.getInt("rr_status") != 1) return missing;
                final ArrayList<ExchangeContent.ResolveRecipients> data =
                        rr.getParcelableArrayList("rr_data");
                for (ExchangeContent.ResolveRecipients r : data) {
                    // An address is listed when its entry failed or when any of its certificates
                    // has a status other than 1; one address can appear once per bad certificate.
                    if (r.mStatus != 1) missing.add(r.mTo);
                    for (ExchangeContent.Recipient recipient : r.mRecipients) {
                        for (ExchangeContent.Certificate c : recipient.mCertificates) {
                            if (c.mStatus != 1) missing.add(recipient.mEmailAddress);
                        }
                    }
                }
                return missing;
            }

            @Override
            protected void onSuccess(ArrayList<String> missing) {
                if (missing.isEmpty()) {
                    sendNow();
                } else {
                    UnavailableRecipientsCertificatesDialog.newInstance(ERROR_RECIPIENTS_CERTIFICATES,
                            missing).show(getFragmentManager(), "UnavailableRecipientsCertificatesDialog");
                }
            }
        }.executeParallel();
    }

    @Override
    public void onPositiveButtonClicked(int flag) {
        if (flag == ERROR_RECIPIENTS_CERTIFICATES) {
            // OK on the recipients list drops encryption and sends without asking again.
            mSmimeFlags &= ~SMIME_ENCRYPT;
            updateSmimeStrip();
            sendNow();
        } else if (flag == ERROR_PERSONAL_CERTIFICATE) {
            // OK on a personal certificate dialog drops signing but still runs the recipients
            // check, so an encrypted message can show a second dialog.
            mSmimeFlags &= ~SMIME_SIGN;
            updateSmimeStrip();
            checkRecipients();
        }
    }

    @Override
    public void onNegativeButtonClicked(int flag) {
        // The dialog also reports a negative answer when it is dismissed, after OK as well.
        if (flag == ERROR_RECIPIENTS_CERTIFICATES && (mSmimeFlags & SMIME_ENCRYPT) != 0) {
            mSmime.setEncryptionState(SmimeEncryptionStates.FAILED);
        } else if (flag == ERROR_PERSONAL_CERTIFICATE && (mSmimeFlags & SMIME_SIGN) != 0) {
            mSmime.setSignatureState(SmimeSignatureStates.FAILED);
        }
    }

    /** Saves the message in drafts, then sends it. */
    private void sendNow() {
        // The controller gets the id of the row just written in Drafts; the activity then closes.
        MotorolaController.getInstance(this).sentMessage(saveDraft().mId);
        finish();
    }

    /**
     * Saves the message in drafts with its HTML body and inline smileys; a reply or forward also
     * keeps its original (the quote, and a forward's attachments) for the send path.
     */
    private Message saveDraft() {
        // Reusing mDraft keeps repeated saves on one row.
        final Message message = mDraft != null ? mDraft : new Message();
        message.mAccountKey = mAccount.mId;
        message.mFrom = Address.pack(new Address[] {
                new Address(mAccount.getEmailAddress(), mAccount.getSenderName()) });
        // Parsing and repacking drops text that is not an address.
        message.mTo = Address.pack(Address.parse(mTo.getText().toString()));
        message.mCc = Address.pack(Address.parse(mCc.getText().toString()));
        message.mBcc = Address.pack(Address.parse(mBcc.getText().toString()));
        message.mSubject = mSubject.getText().toString();
        message.mTimeStamp = System.currentTimeMillis();
        message.mFlagRead = true;
        message.mFlagLoaded = Message.FLAG_LOADED_COMPLETE;
        // Only the two request bits are replaced. Below, sign only clears 0x600000 and sets
        // 0x200000; sign and encrypt set all of 0x600000.
        message.mSMIMEFlags = (message.mSMIMEFlags & ~(SMIME_SIGN | SMIME_ENCRYPT)) | mSmimeFlags;
        // the outbox signs and encrypts by these message flags
        message.mFlags = (message.mFlags & ~0x600000) | ((mSmimeFlags & SMIME_SIGN) != 0 ? 0x200000 : 0)
                | ((mSmimeFlags & SMIME_ENCRYPT) != 0 ? 0x400000 : 0);
        message.mHtml = mBody.getHtmlText();
        message.mText = mBody.getPlainText();
        // Attachments start as the inline images of the body and are rebuilt on every save.
        message.mAttachments = Xhtml.getAttachments(this, mBody.getText());
        // The original's data is added only on the first save, so saving again or reopening the
        // draft does not add the forwarded attachments twice.
        if (mSource != null && !message.isSaved()) {
            message.mFlags |= mType;
            message.mSourceKey = mSource.mId;
            message.mIntroText = mIntro;
            if (mSourceBody != null) {
                message.mTextReply = mSourceBody.mTextContent;
                message.mHtmlReply = mSourceBody.mHtmlContent;
            }
            if (mType == Message.FLAG_TYPE_FORWARD) {
                // POP3 and IMAP send the parts themselves: AttachmentDownloadService brings them
                final String protocol = mAccount.getProtocol(this);
                final boolean download = "imap".equals(protocol) || "pop3".equals(protocol);
                // Each attachment becomes a new record pointing at the same location and content
                // URI, so the original's records stay with the original.
                for (Attachment a : Attachment.restoreAttachmentsWithMessageId(this, mSource.mId)) {
                    final Attachment copy = new Attachment();
                    copy.mFileName = a.mFileName;
                    copy.mMimeType = a.mMimeType;
                    copy.mSize = a.mSize;
                    copy.mLocation = a.mLocation;
                    copy.mContentUri = a.mContentUri;
                    copy.mEncoding = a.mEncoding;
                    copy.mFlags = download ? Attachment.FLAG_DOWNLOAD_FORWARD
                            : ATTACHMENT_FLAG_SMART_FORWARD;
                    message.mAttachments.add(copy);
                }
            }
        }
        // Set when any attachment exists; never cleared here.
        message.mFlagAttachment |= !message.mAttachments.isEmpty();
        // A saved message is updated in place, with its body written separately; a new one is
        // stored in Drafts through the Controller.
        if (message.isSaved()) {
            final android.content.ContentValues cv = message.toContentValues();
            message.update(this, cv);
            final android.content.ContentValues body = new android.content.ContentValues();
            body.put("htmlContent", message.mHtml);
            body.put("textContent", message.mText);
            Body.updateBodyWithMessageId(this, message.mId, body);
        } else {
            Controller.getInstance(this).saveToMailbox(message, Mailbox.TYPE_DRAFTS);
        }
        // Later saves and sendNow work on this message from now on.
        mDraft = message;
        return message;
    }

    @Override
    protected void onDestroy() {
        // Cancels pending tasks, so their results no longer show dialogs or send once the activity
        // is gone.
        mTracker.cancellAllInterrupt();
        super.onDestroy();
    }
}
