/*
 * Turns a picked suggestion into a chip: submitItemAtPosition validates the entry, replaces the
 * current token with a spanned "name <address>, " text, removes earlier chips with the same
 * address and trims separators left after the last chip.
 */
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.MultiAutoCompleteTextView;

/**
 * Stand-in for the chips library's recipient field (the served chips library keeps these hooks
 * private or lacks them): a suggestion pick becomes a chip, a span over "name <address>, " that
 * carries its entry; the protected hooks are the ones the app's field overrides.
 */
public class RecipientEditTextView extends MultiAutoCompleteTextView
        implements AdapterView.OnItemClickListener {

    /** The span of one chip. */
    public static class RecipientChip extends BackgroundColorSpan {
        private final RecipientEntry mEntry;
        private final boolean mHasPhoto;

        public RecipientChip(RecipientEntry entry, boolean pressed, boolean hasPhoto) {
            // In this stub a chip is only a coloured background over its text; the library's chips
            // are image spans drawn with the name and, where allowed, the contact photo.
            super(pressed ? Color.DKGRAY : Color.LTGRAY);
            mEntry = entry;
            mHasPhoto = hasPhoto;
        }

        public RecipientEntry getEntry() { return mEntry; }
        public boolean hasPhoto() { return mHasPhoto; }
    }

    private final Rfc822Tokenizer mTokenizer = new Rfc822Tokenizer();

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(mTokenizer);
        setThreshold(1);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        submitItemAtPosition(position);
    }

    /** Picks are made chips by submitItemAtPosition, not by plain text replacement. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    protected void submitItemAtPosition(int position) {
        final RecipientEntry entry = createValidatedEntry((RecipientEntry) getAdapter().getItem(position));
        if (entry == null) {
            return;
        }
        clearComposingText();
        final int end = getSelectionEnd();
        final int start = findTokenStart(getText(), end);
        final CharSequence chip = createChip(entry, false);
        if (chip != null) {
            getText().replace(start, end, chip);
            removeExistingChips(chip);
        }
        sanitizeBetween();
    }

    /** The entry, with its address fixed by the validator when it is not valid; null if none. */
    protected RecipientEntry createValidatedEntry(RecipientEntry item) {
        if (item == null) {
            return null;
        }
        final Validator validator = getValidator();
        final String destination = item.getDestination();
        if (validator == null || validator.isValid(destination)) {
            return item;
        }
        final String fixed = validator.fixText(destination).toString();
        return validator.isValid(fixed) ? RecipientEntry.constructFakeEntry(fixed) : null;
    }

    protected int findTokenStart(CharSequence text, int cursor) {
        return mTokenizer.findTokenStart(text, cursor);
    }

    protected CharSequence createChip(RecipientEntry entry, boolean pressed) {
        final String text = new Rfc822Token(entry.getDisplayName(), entry.getDestination(), null)
                .toString() + ", ";
        final SpannableString chip = new SpannableString(text);
        chip.setSpan(new RecipientChip(entry, pressed, shouldDrawPhotoOnChip(entry.getContactId())),
                0, text.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return chip;
    }

    protected boolean shouldDrawPhotoOnChip(long contactId) {
        return contactId != RecipientEntry.INVALID_CONTACT
                && contactId != RecipientEntry.GENERATED_CONTACT;
    }

    public RecipientChip[] getChips() {
        final Editable text = getText();
        final RecipientChip[] chips = text.getSpans(0, text.length(), RecipientChip.class);
        java.util.Arrays.sort(chips, (a, b) -> text.getSpanStart(a) - text.getSpanStart(b));
        return chips;
    }

    /** Takes out the earlier chips with the same address as the one just added. */
    protected void removeExistingChips(CharSequence chip) {
        final RecipientChip added = ((Spannable) chip).getSpans(0, chip.length(), RecipientChip.class)[0];
        final Editable text = getText();
        for (RecipientChip c : getChips()) {
            if (c != added && c.getEntry().getDestination().equalsIgnoreCase(
                    added.getEntry().getDestination())) {
                final int start = text.getSpanStart(c);
                int end = text.getSpanEnd(c);
                text.removeSpan(c);
                while (end < text.length() && (text.charAt(end) == ',' || text.charAt(end) == ' ')) {
                    end++;
                }
                text.delete(start, end);
            }
        }
    }

    /** Drops separators left between the last chip and the end of the text. */
    protected void sanitizeBetween() {
        final RecipientChip[] chips = getChips();
        if (chips.length == 0) {
            return;
        }
        final Editable text = getText();
        final int end = text.getSpanEnd(chips[chips.length - 1]) + 1;
        if (end < text.length() && text.subSequence(end, text.length()).toString()
                .replace(",", "").trim().isEmpty()) {
            text.delete(end, text.length());
        }
    }

    protected void scrollToBottom() {
        if (getLayout() != null) {
            scrollTo(0, Math.max(0, getLayout().getHeight() - getHeight()));
        }
    }
}
