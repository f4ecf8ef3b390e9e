/*
 * Tracks rich-text formats in an editor, applies format commands to the selection, and tells a
 * listener which formats the cursor enters or leaves. It is installed as the editor's input filter
 * and, through onTextSet, as a span on the text so it receives change callbacks. Each change ends
 * in reportFormatAtCursor, which compares the formats at the cursor with the last reported set.
 * Styles chosen where there is no text, and the styles of deleted text, are queued as pending and
 * put on the next typed text. A paste runs between onPasteStart and onPasteEnd: plain text is
 * inserted, its position is tracked, and then the styled copy is written over it.
 */
package com.motorola.email.view.richtext.edit;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.Format.FORMAT_TYPE;
import com.motorola.email.view.richtext.format.FormatBgColor;
import com.motorola.email.view.richtext.format.FormatBuilder;
import com.motorola.email.view.richtext.format.FormatListener;
import com.motorola.email.view.richtext.format.FormatParagraph;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.format.FormatStyle;

import java.util.HashSet;
import java.util.Set;

/**
 * FormatController handle format changes and notify Formatbar with
 * FormatListener for the format changes. Only new format added or
 * existing format removed are reported to Formatbar toolbar.
 *
 * FormatController hooks in input filter to handle paste case.
 *
 */
class FormatController implements InputFilter, TextWatcher {
    private final RichText mEditor;
    /**
     * Formats last reported to the listener. reportFormatAtCursor compares against this set, so it
     * changes only together with an enter or leave notification.
     */
    private final Set<FORMAT_TYPE> mFormatsAtCursor;
    /**
     * Styles queued for the next typed text. Through addPendingStyle and removePendingStyle,
     * queuing the opposite of an already queued style cancels it instead of filling both sets.
     */
    private final Set<FormatStyle> mPendingStyleToAdd;
    private final Set<FormatStyle> mPendingStyleToRemove;
    private FormatListener mFormatListener;
    /**
     * Styles on the first deleted character. They are captured before a deletion and compared with
     * the text after it in restoreCurrentStyles.
     */
    private FormatStyle[] mSavedStyles;
    private boolean mIsPaste;
    /**
     * Offset of the plain pasted text in the editor, or -1 until the change callbacks locate it.
     */
    private int mPastePos;
    /**
     * Starts as the styled source given to onPasteStart and may be replaced by the styled range
     * captured in beforeTextChanged. onPasteEnd writes it over the plain inserted text.
     */
    private Editable mPasteString;

    /**
     * Last range passed to setSelection. The -1 start values make the first call always count as a
     * move.
     */
    private int mStart = -1;
    private int mEnd = -1;

    public FormatController(RichText editor) {
        mEditor = editor;
        mFormatsAtCursor = new HashSet<FORMAT_TYPE>();
        mPendingStyleToAdd = new HashSet<FormatStyle>();
        mPendingStyleToRemove = new HashSet<FormatStyle>();

        // Replaces any filters already set on the editor with this one alone.
        mEditor.setFilters(new InputFilter[] { this });
    }

    /**
     * The old listener first gets a leave notification for its formats. The new one then starts
     * from an empty record, so every format at the cursor is reported to it as entered.
     */
    public void setFormatListener(FormatListener listener) {
        if (mFormatListener != null) {
            clearFormats();
        }
        mFormatListener = listener;
        if (mFormatListener != null) {
            reportFormatAtCursor();
            setFocus(mEditor.hasFocus());
        }
    }

    public void onPasteStart(Editable source) {
        mIsPaste = true;
        mPastePos = -1;
        mPasteString = source;
        Log.d("Email", "onPasteStart");
    }

    public void onPasteEnd() {
        Log.d("Email", "onPasteEnd");
        mIsPaste = false;
        // Only a located paste is rewritten. The styled copy replaces exactly the plain text's
        // length, e.g. a 5-character paste found at 12 replaces offsets 12 to 17.
        if (mPastePos >= 0 && mPasteString != null) {
            FormatBuilder.replace(mEditor.getEditableText(),
                    mPastePos, mPastePos + mPasteString.length(),
                    mPasteString);
        }
        FormatBuilder.afterTextChanged(mEditor.getEditableText());
        mPastePos = -1;
        mPasteString = null;
    }

    public void onTextSet() {
        Editable editable = mEditor.getEditableText();
        // The span is inclusive at both ends, so it keeps covering text inserted at either edge.
        // As a TextWatcher span it receives the editable's change callbacks.
        editable.setSpan(this, 0, editable.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    public void addFormat(Format format) {
        Editable editable = mEditor.getEditableText();
        boolean selection = mEditor.hasSelection();
        int start, end;
        // Works on the selection, or on the whole text when the editor is not a text editor.
        // removeFormat uses the same rule.
        if (mEditor.onCheckIsTextEditor()) {
            start = mEditor.getSelectionStart();
            end = mEditor.getSelectionEnd();
        } else {
            start = 0;
            end = editable.length();
        }

        mEditor.restartInput();
        switch (format.getType()) {
        case format_bullets:
            mEditor.addNewLine(editable);
            FormatBuilder.addParagraph(editable, (FormatParagraph) format, start, end);
            break;

        case format_smiley:
            // A smiley is inserted only at a bare cursor. With a selection, nothing is inserted.
            if (!selection) {
                ((FormatSmiley) format).insertSmiley(editable, start);
                // update to new position after smiley is inserted
                start = mEditor.getSelectionStart();
                end = mEditor.getSelectionEnd();
            }
            break;

        case format_bgColor:
            mEditor.setBackgroundColor(((FormatBgColor) format).getBackgroundColor());
            break;

        default:
            FormatStyle style = (FormatStyle) format;
            // A false result from addStyle is treated as nothing styled, as at a bare cursor, so
            // the style is queued for the next typed text.
            if (!FormatBuilder.addStyle(editable, style, start, end)) {
                // Insertion point
                addPendingStyle(style);
            }
            break;
        }

        // Restores the range that was worked on, or the position after the new smiley, before the
        // listener is told.
        mEditor.setSelection(start, end);
        reportFormatAtCursor();
    }

    public void removeFormat(Format format) {
        Editable editable = mEditor.getEditableText();
        int start, end;
        if (mEditor.onCheckIsTextEditor()) {
            start = mEditor.getSelectionStart();
            end = mEditor.getSelectionEnd();
        } else {
            start = 0;
            end = editable.length();
        }

        mEditor.restartInput();
        switch (format.getType()) {
        case format_bullets:
            // Reverses addFormat's order: the paragraph is removed first, then the newline.
            FormatBuilder.removeParagraph(editable, (FormatParagraph) format, start, end);
            mEditor.removeNewLine(editable);
            break;

        case format_smiley:
            break;

        case format_bgColor:
            // The background goes back to a fixed color rather than to a saved one.
            mEditor.setBackgroundColor(0xFFEDEDED);
            break;

        default:
            FormatStyle style = (FormatStyle) format;
            if (!FormatBuilder.removeStyle(editable, style, start, end)) {
                // Insertion point
                removePendingStyle(style);
            }
            break;
        }
        reportFormatAtCursor();
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        // While pasting, the inserted text becomes a plain String with its spans stripped.
        // Otherwise null keeps the input unchanged, per the InputFilter contract.
        return mIsPaste ? source.subSequence(start, end).toString() : null;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        mEditor.checkNewLine(editable);
        reportFormatAtCursor();
    }

    @Override
    public void beforeTextChanged(CharSequence src, int start, int before, int after) {
        if (!mIsPaste) {
            // A pure deletion (after is 0) saves the styles on the first character being removed,
            // so restoreCurrentStyles can carry them on.
            if (after == 0) {
                // Text to be deleted, save current styles (styles at the cursor position)
                saveCurrentStyles((Editable) src, start);
            }
        } else {
            // When the text being replaced equals the paste string, the styled copy of that range
            // is taken before the editor changes it.
            if (TextUtils.equals(mPasteString, src.subSequence(start, start + before))) {
                Log.d("Email", "onTextChanged match");
                mPasteString = FormatBuilder.subSequence((Editable) src, start, start + before);
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence src, int start, int before, int after) {
        if (!mIsPaste) {
            // New text or text replaced
            if (after > 0) {
                // Text input, apply pending style if any (text all match default style)
                applyPendingStyle((Editable) src, start, start + after);
            }

            // Handle text replace case, close stale span area
            if (before > 0) {
                FormatBuilder.afterTextChanged((Editable) src, start, start + after);
            }

            if (after == 0) {
                // merging merge current styles (current positions) with text deleted styles
                restoreCurrentStyles((Editable) src, start);
            }
        } else {
            Log.d("Email", "onTextChanged:" + src.subSequence(start, start + after));
            // match pasted string, expect beforeTextChanged and one onTextChanged with
            // the entire string pasted in one call/event
            if (TextUtils.equals(mPasteString, src.subSequence(start, start + after))) {
                Log.d("Email", "onTextChanged match");
                // The one change that inserts the whole paste string marks where the paste landed.
                mPastePos = start;
            } else {
                if (mPastePos >= 0) {
                    // Pasted in text edit area already,
                    // text above paste position changed (replaced), adjust pos to replace
                    if (start <= mPastePos) {
                        // Example: with the paste at 10, replacing 3 characters with 5 at offset 4
                        // moves it to 10 + (5 - 3) = 12.
                        mPastePos = mPastePos + (after - before);
                    }
                }
            }
            // Paste from keyboard, e.g. last one in paragraph span
            clearPendingStyle();
        }
    }

    /**
     * Example: with {bold} recorded and {bold, italic} found now, only {italic} goes to
     * onEnterFormat, onLeaveFormat is not called, and the record becomes {bold, italic}.
     */
    public void reportFormatAtCursor() {
        if (mFormatListener != null) {
            Set<FORMAT_TYPE> found_all = getFormatsAtCursor();
            Set<FORMAT_TYPE> enabledFmt = stylesAddedAtCursor(found_all);
            Set<FORMAT_TYPE> disabledFmt = stylesRemovedAtCursor(found_all);

            // only report added/removed formats based on previous recorded set of formats at
            // cursor
            mFormatsAtCursor.removeAll(disabledFmt);
            mFormatsAtCursor.addAll(enabledFmt);

            if (!enabledFmt.isEmpty()) {
                mFormatListener.onEnterFormat(enabledFmt);
            }
            if (!disabledFmt.isEmpty()) {
                mFormatListener.onLeaveFormat(disabledFmt);
            }
        }
    }

    /**
     * Sends one leave notification for everything recorded, then forgets the record and any
     * pending styles.
     */
    public void clearFormats() {
        if (mFormatListener != null && !mFormatsAtCursor.isEmpty()) {
            mFormatListener.onLeaveFormat(mFormatsAtCursor);
        }
        mFormatsAtCursor.clear();
        clearPendingStyle();
    }

    public void setFocus(boolean focus) {
        if (mFormatListener != null) {
            mFormatListener.onFocusChange(focus);
        }
    }

    /**
     * Moving the selection drops pending styles, so a style picked at one spot is not applied
     * after the cursor moves. Setting the same range again keeps them.
     */
    public void setSelection(int start, int end) {
        if (mStart != start || mEnd != end) {
            clearPendingStyle();
        }
        mStart = start;
        mEnd = end;
        reportFormatAtCursor();
    }

    public void clearPendingStyle() {
        mPendingStyleToAdd.clear();
        mPendingStyleToRemove.clear();
    }

    /**
     * A default style is queued as a removal, not an addition. For any other style, queuing one
     * that is already pending removal cancels that removal instead.
     */
    public void addPendingStyle(FormatStyle style) {
        if (style.isDefault()) {
            removePendingStyle(style);
        } else {
            if (mPendingStyleToRemove.contains(style)) {
                mPendingStyleToRemove.remove(style);
            } else {
                mPendingStyleToAdd.add(style);
            }
        }
    }

    /**
     * Mirror of addPendingStyle: it cancels a pending addition of the style or else queues its
     * removal. The contains checks rely on the style's equals.
     */
    public void removePendingStyle(FormatStyle style) {
        if (mPendingStyleToAdd.contains(style)) {
            mPendingStyleToAdd.remove(style);
        } else {
            // TODO: if default style is same as removed one, no need to apply
            mPendingStyleToRemove.add(style);
        }
    }

    /**
     * Receives the range just typed. Each queued style is applied to or removed from that range,
     * and the queues are then emptied, so only the first input after queuing gets them.
     */
    public void applyPendingStyle(Editable src, int start, int end) {
        if (mPendingStyleToAdd.size() > 0) {
            for (FormatStyle style : mPendingStyleToAdd) {
                FormatBuilder.addStyle(src, style, start, end);
            }
            mPendingStyleToAdd.clear();
        }

        if (mPendingStyleToRemove.size() > 0) {
            for (FormatStyle style : mPendingStyleToRemove) {
                FormatBuilder.removeStyle(src, style, start, end);
            }
            mPendingStyleToRemove.clear();
        }
    }

    public void saveCurrentStyles(Editable src, int start) {
        mSavedStyles = src.getSpans(start, start + 1, FormatStyle.class);
    }

    /**
     * Looks at the character before the deletion point, or the first one at offset 0, and resets
     * the queues. Saved styles with no match there are queued to add, and current styles whose
     * type is absent from the saved ones are queued to remove. E.g. deleting a bold character that
     * follows plain text queues bold, so the next typed character is bold again.
     */
    public void restoreCurrentStyles(Editable src, int start) {
        if (start > 0) {
            start--;
        }
        FormatStyle[] FormatStyles_after = src.getSpans(start, start + 1, FormatStyle.class);
        boolean found;
        clearPendingStyle();
        // add/apply saved styles not included in the cuurent styles
        for (FormatStyle save_style : mSavedStyles) {
            found = false;
            for (FormatStyle style_after : FormatStyles_after) {
                if (save_style.match(style_after)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mPendingStyleToAdd.add(save_style);
            }
        }
        // remove styles in the cuurent styles not included in the saved styles
        for (FormatStyle style_after : FormatStyles_after) {
            found = false;
            for (FormatStyle save_style : mSavedStyles) {
                // Compares by type only, while the loop above uses match.
                if (save_style.getType() == style_after.getType()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                mPendingStyleToRemove.add(style_after);
            }
        }
    }

    /**
     * With a selection, a format counts only if its span covers the whole range: bold over 2..8
     * counts for selection 3..6 but not for 1..6. At a cursor, formats on the character before it
     * count, or those on the first character at offset 0.
     */
    private Set<FORMAT_TYPE> getFormatsAtCursor() {
        Set<FORMAT_TYPE> found_all = new HashSet<FORMAT_TYPE>();

        Editable source = mEditor.getEditableText();
        boolean hasSelection;
        int start, end;

        if (mEditor.onCheckIsTextEditor()) {
            hasSelection = mEditor.hasSelection();
            start = mEditor.getSelectionStart();
            end = mEditor.getSelectionEnd();
        } else {
            // whole text counts as selected
            hasSelection = true;
            start = 0;
            end = source.length();
        }
        if (hasSelection) {
            Format[] allFormats = source.getSpans(start, end, Format.class);
            if (allFormats != null) {
                for (Format format : allFormats) {
                    int formatStart = source.getSpanStart(format);
                    int formatEnd = source.getSpanEnd(format);
                    if (formatStart <= start && formatEnd >= end) {
                        found_all.add(format.getType());
                    }
                }
            }
        } else {
            int pos = start > 0 ? start - 1 : 0;
            Format spans[] = source.getSpans(pos, pos + 1, Format.class);
            if (spans != null) {
                for (Format span : spans) {
                    found_all.add(span.getType());
                }
            }
        }

        // Take pending styles into account
        for (FormatStyle style : mPendingStyleToAdd) {
            found_all.add(style.getType());
        }
        for (FormatStyle style : mPendingStyleToRemove) {
            found_all.remove(style.getType());
        }
        return found_all;
    }

    /**
     * Formats found now but not in the record, i.e. newly entered.
     */
    private Set<FORMAT_TYPE> stylesAddedAtCursor(Set<FORMAT_TYPE> currFormats) {
        Set<FORMAT_TYPE> stylesAdded = new HashSet<FORMAT_TYPE>(currFormats);
        stylesAdded.removeAll(mFormatsAtCursor);
        return stylesAdded;
    }

    /**
     * Recorded formats no longer found, i.e. left.
     */
    private Set<FORMAT_TYPE> stylesRemovedAtCursor(Set<FORMAT_TYPE> currFormats) {
        Set<FORMAT_TYPE> stylesRmovedAdded = new HashSet<FORMAT_TYPE>(mFormatsAtCursor);
        stylesRmovedAdded.removeAll(currFormats);
        return stylesRmovedAdded;
    }
}
