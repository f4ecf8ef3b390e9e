/*
 * Recipient entry field that delays filtering on the delete key, turns a picked suggestion into a
 * chip and, after some chip insertions, fetches address suggestions in the background. A delete
 * key press posts a delayed handler message, and each new filtering call removes the pending one,
 * so only the last press in a burst queries. When a chip is appended rather than replacing typed
 * text, showSuggestionsList tokenizes the whole field in a FillSuggestionsAdapterTask. That task
 * publishes the results to the adapter and then starts a ShowDropdownTask that opens the list.
 * configure must supply the tracker and field type first, and the adapter must be a
 * MotorolaBaseRecipientAdapter.
 */
package com.motorola.email.edit.recipients;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.RecipientEntry;
import com.motorola.email.provider.MotorolaBaseRecipientAdapter;

/**
 * A customized RecipientEditTextView
 * <ul>
 * <li>Only shows suggestion list for addresses that can be added to the current list of recipients when necessary.
 * </ul>
 */
public class MotorolaRecipientEditTextView extends RecipientEditTextView {

    /**
     * Messages used by the handler
     */
    private static final int MSG_DELETE = 0;

    /**
     * Delay in milliseconds before a delete-key filter runs. Auto-repeated deletes keep resetting
     * it, so filtering happens once, 500 ms after the last press.
     */
    private static final int DELETE_KEYS_DELAY = 500;

    /**
     * Tracker given to both task types, so each new run can cancel the previous one through
     * cancelPreviousAndExecuteSerial; it is null until configure is called.
     */
    private EmailAsyncTask.Tracker mSuggestionsTracker;

    /**
     * Sent negated to getSuggestions, so fields other than To rank addresses by cc/bcc counts
     * first.
     */
    private boolean mIsToFieldType = false;

    /**
     * Delivers the delayed delete-filter messages on the looper of the thread that builds the
     * view.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DELETE:
                // arg1 and obj were packed with the key code and text in performFiltering.
                performFilteringAfterDelay((CharSequence) msg.obj, msg.arg1);
                break;
            }
        }
    };

    public MotorolaRecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Non-delete keys filter at once; delete keys are queued, and any earlier pending delete
     * message is dropped first.
     */
    @Override
    public void performFiltering(CharSequence text, int keyCode) {
        // Stop anything already happening.
        mHandler.removeMessages(MSG_DELETE);
        // Display filter results after a small delay so continuous typing doesn't result
        // in many queries. This could happen in delete rapidly using auto-repeat.
        if (keyCode != KeyEvent.KEYCODE_DEL) {
            super.performFiltering(text, keyCode);
        } else {
            Message msg = mHandler.obtainMessage(MSG_DELETE);
            msg.arg1 = keyCode;
            msg.obj = text;
            mHandler.sendMessageDelayed(msg, DELETE_KEYS_DELAY);
        }

    }

    @Override
    protected void submitItemAtPosition(int position) {
        // createValidatedEntry can return null, in which case the field is left untouched.
        final RecipientEntry entry = createValidatedEntry((RecipientEntry) getAdapter().getItem(position));
        if (entry == null) {
            return;
        }
        clearComposingText();

        // The region from the token start to the caret is the text the user is currently typing.
        int end = getSelectionEnd();
        int start = findTokenStart(getText(), end);

        Editable editable = getText();
        CharSequence chip = createChip(entry, false);
        if (chip != null) {
            String toReplace = TextUtils.substring(editable, start, end);
            // Typed text such as "jo" is replaced by the chip; an empty region, or text already
            // ending in a comma, gets the chip appended instead, and fresh suggestions are then
            // fetched.
            if (!toReplace.isEmpty() && !toReplace.trim().endsWith(",")) {
                // Marks the region so that a backspace can bring back the replaced text.
                QwertyKeyListener.markAsReplaced(editable, start, end, "");
                editable.replace(start, end, chip);
            } else {
                editable.append(chip);
                showSuggestionsList();
            }
            removeExistingChips(chip);
        }
        sanitizeBetween();
        // Clears any error shown on the field once a recipient has been added.
        setError(null,null);
    }

    /**
     * Calls the superclass directly so the delayed run does not go back through the override and
     * queue itself again.
     */
    private void performFilteringAfterDelay(CharSequence text, int keyCode) {
        super.performFiltering(text, keyCode);

    }

    public void configure(boolean isToField, EmailAsyncTask.Tracker tracker) {
        mIsToFieldType = isToField;
        mSuggestionsTracker = tracker;
    }

    /**
     * Moves the caret to the end and queries suggestions that leave out every valid address
     * already in the field.
     */
    public void showSuggestionsList() {
        scrollToBottom();
        final Editable editable = getText();
        setSelection(editable.length());
        // The text is trimmed, so a field holding only spaces becomes "" and produces null tokens.
        final FillSuggestionsAdapterTask fillSuggestionsAdapterTask = new FillSuggestionsAdapterTask(editable.toString().trim(), mSuggestionsTracker);
        fillSuggestionsAdapterTask.cancelPreviousAndExecuteSerial(new Void[0]);
    }

    @Override
    protected boolean shouldDrawPhotoOnChip(long contactId) {
        // -3 is the contact id given to address-history entries with no matching contact, so those
        // chips never draw a photo.
        return contactId != -3L && super.shouldDrawPhotoOnChip(contactId);
    }

    /**
     * Runs the suggestions query off the UI thread and hands the result to the adapter in
     * onSuccess.
     */
    private class FillSuggestionsAdapterTask extends EmailAsyncTask<Void, Void, MotorolaBaseRecipientAdapter.SuggestionsResult> {

        private String mText;
        private Tracker mTracker;
        private MotorolaBaseRecipientAdapter mAdapter;

        public FillSuggestionsAdapterTask(String text, Tracker tracker) {
            super(tracker);
            mTracker = tracker;
            mText = text;
            // The cast fails if the view's adapter is of another type.
            mAdapter = (MotorolaBaseRecipientAdapter)MotorolaRecipientEditTextView.this.getAdapter();
        }

        @Override
        protected MotorolaBaseRecipientAdapter.SuggestionsResult doInBackground(Void... params) {
            // An empty string gives null tokens, so the query excludes no addresses.
            final Rfc822Token[] tokens = mText.length() == 0 ? null : Rfc822Tokenizer
                    .tokenize(mText);
            return mAdapter.getSuggestions(tokens, !mIsToFieldType);
        }

        @Override
        protected void onSuccess(MotorolaBaseRecipientAdapter.SuggestionsResult result) {
            // A null result means the provider query returned no cursor, so nothing is published
            // or shown.
            if (result != null) {
                mAdapter.publishSuggestions(result);
                // Show the list again without loosing the reference of the previously executed task.
                // This is not a real task, and uses the superclass to keep the reference of previous task
                // and not call onCancel with it.
                final ShowDropdownTask showDropdownTask = new ShowDropdownTask(mTracker);
                showDropdownTask.cancelPreviousAndExecuteSerial(new Void[0]);
            }
        }
    }

    /**
     * Does no background work; it only delays showDropDown until after publishSuggestions has run.
     */
    private class ShowDropdownTask extends EmailAsyncTask<Void, Void, Void> {

        public ShowDropdownTask(Tracker tracker) {
            super(tracker);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onSuccess(Void result) {
            showDropDown();
        }
    }
}
