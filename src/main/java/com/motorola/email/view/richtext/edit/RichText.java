/*
 * An EditText for composing formatted mail bodies. It hands format state to a FormatController it
 * creates on first use, and it converts to and from XHTML through Xhtml. The flag mHasNewLine
 * records whether the text ends in an extra '\n' appended by addNewLine or reported by the
 * decoder. Selection, tap offsets, plain-text export and saved state all hide that character. Cut,
 * copy, paste and drop go through Clipboard, and paste and drop are wrapped in the controller's
 * onPasteStart and onPasteEnd calls around the framework's own handling.
 */
package com.motorola.email.view.richtext.edit;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBuilder;
import com.motorola.email.view.richtext.format.FormatListener;
import com.motorola.email.view.richtext.format.FormatParagraph;

public class RichText extends EditText {
    /**
     * Read only inside getFormatController, so every use goes through that lazy getter.
     */
    private FormatController mFormatController;
    /**
     * While true, checkNewLine does nothing; addNewLine and removeNewLine set it around their own
     * edits so those edits cannot trigger another add or remove.
     */
    private boolean mCheckNewLine;
    /**
     * True when the last character is the hidden trailing '\n'; setText clears it and setHtmlText
     * or a restore sets it from decoded or saved data.
     */
    private boolean mHasNewLine;
    private View mBgView;
    /**
     * Cleared by disableEditor and saved, so a restored view disables itself again.
     */
    private boolean mEditable = true;
    /**
     * Current background color; isEmpty compares it with this initial value to decide whether an
     * empty editor still has something to encode.
     */
    private int mBgColor = 0xffededed;

    public RichText(Context context) {
        super(context);
    }

    public RichText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RichText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFormatListener(FormatListener listener) {
        getFormatController().setFormatListener(listener);
    }

    /**
     * Creating the controller on demand means any entry point, including the setText override
     * reached while the superclass constructor runs, finds one ready.
     */
    private FormatController getFormatController() {
        if (mFormatController == null) {
            mFormatController = new FormatController(this);
        }
        return mFormatController;
    }

    /**
     * The color goes through the setBackgroundColor override, so mBgColor and any background view
     * stay in step. The IME flags keep the keyboard from replacing the view with a full-screen
     * extract editor.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setBackgroundColor(mBgColor);
        setTextColor(0xff000000);
        int imeOptions = getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                | EditorInfo.IME_FLAG_NO_FULLSCREEN;
        setImeOptions(imeOptions);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean ret;

        switch (id) {
            case android.R.id.cut:
            case android.R.id.copy:
                // Before the framework copies the plain text, the formatted range between the
                // ordered selection bounds is stored in Clipboard, which the paste branch later
                // reads back.
                Editable content = FormatBuilder.subSequence(getEditableText(),
                        getSelectionStart(), getSelectionEnd());
                Clipboard.getClipboard(getContext()).saveClipData(content);
                ret = super.onTextContextMenuItem(id);
                break;

            case android.R.id.paste:
                // The formatted clip is given to the controller before the framework inserts the
                // text and released right after, so the controller knows what is arriving before
                // the text changes.
                Editable pasteString = Clipboard.getClipboard(getContext()).getPrimaryClip();
                getFormatController().onPasteStart(pasteString);
                ret = super.onTextContextMenuItem(id);
                getFormatController().onPasteEnd();
                break;

            default:
                ret = super.onTextContextMenuItem(id);
                break;
        }

        return ret;
    }

    /**
     * Clipboard and the controller both track focus from this single place.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        Clipboard.getClipboard(getContext()).setFocus(focused);
        getFormatController().setFocus(focused);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        boolean ret;
        // A drop inserts text through the framework just like a paste, so the items' combined
        // text, without formats, goes through the same onPasteStart and onPasteEnd bracket.
        if (event.getAction() == DragEvent.ACTION_DROP) {
            ClipData clipData = event.getClipData();
            StringBuilder content = new StringBuilder();

            int itemCount = clipData.getItemCount();
            // Every dropped item is pasted as its text form.
            for (int i = 0; i < itemCount; i++) {
                ClipData.Item item = clipData.getItemAt(i);
                content.append(item.coerceToText(getContext()));
            }

            getFormatController().onPasteStart(Editable.Factory.getInstance().newEditable(content));
            ret = super.onDragEvent(event);
            getFormatController().onPasteEnd();
        } else {
            ret = super.onDragEvent(event);
        }

        return ret;
    }

    /**
     * The flag is reset before the new text arrives because the old trailing '\n' goes away with
     * the old text; onTextSet runs only once the new text is in place.
     */
    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        mHasNewLine = false;
        super.setText(text, type);
        getFormatController().onTextSet();
    }

    /**
     * When the selection reaches the end while the trailing '\n' exists, the end is pulled back by
     * one so the cursor never sits after that hidden character. For example, with "ab\n" a
     * selection of 3..3 becomes 2..2 and 1..3 becomes 1..2. The corrected end is below the length,
     * so a call re-entered from setSelection leaves it unchanged.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        if (selEnd == getEditableText().length() && mHasNewLine) {
            selEnd--;
            if (selStart > selEnd) {
                selStart = selEnd;
            }
            setSelection(selStart, selEnd);
        }

        getFormatController().setSelection(selStart, selEnd);
    }

    /**
     * Returns the smaller bound, so callers get an ordered range even when the user selected
     * backwards; getSelectionEnd returns the larger one.
     */
    @Override
    public int getSelectionStart() {
        return Math.min(super.getSelectionStart(), super.getSelectionEnd());
    }

    @Override
    public int getSelectionEnd() {
        return Math.max(super.getSelectionStart(), super.getSelectionEnd());
    }

    /**
     * Replaces the selection with formatted text, or inserts it at the cursor when nothing is
     * selected, then has the controller report the formats now at the cursor.
     */
    public void insertText(Spanned text) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        FormatBuilder.replace(getEditableText(), start, end, text);
        getFormatController().reportFormatAtCursor();
    }

    public void addFormat(Format format) {
        getFormatController().addFormat(format);
    }

    public void removeFormat(Format format) {
        getFormatController().removeFormat(format);
    }

    /**
     * Makes the input method start over on this view and drops any composing region.
     */
    void restartInput() {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(this);
        }

        clearComposingText();
    }

    /**
     * Hides the trailing '\n'; for example "hi\n" with the flag set returns "hi".
     */
    public String getPlainText() {
        String plainText = getText().toString();
        if (mHasNewLine) {
            plainText = plainText.substring(0, plainText.length() - 1);
        }
        return plainText;
    }

    /**
     * An editor with no text and the initial background yields an empty string instead of markup.
     */
    public String getHtmlText() {
        Xhtml.Data data = new Xhtml.Data();
        data.text = getEditableText();
        data.bgColor = mBgColor;
        data.hasNewLine = mHasNewLine;

        return (!isEmpty()) ? Xhtml.toHtml(data) : "";
    }

    /**
     * Empty or null input leaves the editor unchanged. The order matters: setText clears
     * mHasNewLine, so the decoded flag must be applied after it.
     */
    public void setHtmlText(String htmlText) {
        if (!TextUtils.isEmpty(htmlText)) {
            Xhtml.Data data = Xhtml.fromHtml(getContext(), htmlText);
            setText(data.text);
            setBackgroundColor(data.bgColor);
            mHasNewLine = data.hasNewLine;
        }
    }

    /**
     * Length includes any trailing '\n', and a changed background counts as content, so a colored
     * but textless message is still encoded.
     */
    public boolean isEmpty() {
        return length() == 0 && mBgColor == 0xffededed;
    }

    /**
     * Null or empty input is ignored rather than clearing the editor.
     */
    public void setPlainText(String plainText) {
        if (!TextUtils.isEmpty(plainText)) {
            setText(plainText);
        }
    }

    /**
     * The view gets the current color at once and then follows every later setBackgroundColor
     * call.
     */
    public void setBackgroundView(View view) {
        mBgView = view;
        if (mBgView != null) {
            mBgView.setBackgroundColor(mBgColor);
        }
    }

    /**
     * Removing the key listener stops typing; the flag is saved so a restore repeats this.
     */
    public void disableEditor() {
        mEditable = false;
        setKeyListener(null);
    }

    /**
     * Every color change, including those from onFinishInflate, setHtmlText and a restore, passes
     * through here, keeping mBgColor, this view and the background view matching.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBgColor = color;
        super.setBackgroundColor(color);
        if (mBgView != null) {
            mBgView.setBackgroundColor(color);
        }
    }

    /**
     * Saves the editable flag, the background color and the trailing new line state
     * along with the state of the text view.
     * @see {@link View#onSaveInstanceState}
     */
    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        RichTextSavedState ss = new RichTextSavedState(superState);

        ss.mEditable = mEditable;
        ss.mBgColor = mBgColor;
        ss.mHasNewLine = mHasNewLine;

        return ss;
    }

    /**
     * State of any other type is passed to the superclass unchanged. A restore can only turn
     * editing off, never back on.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof RichTextSavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        RichTextSavedState ss = (RichTextSavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (!ss.mEditable) {
            disableEditor();
        }
        setBackgroundColor(ss.mBgColor);

        mHasNewLine = ss.mHasNewLine;
    }

    /**
     * Delete or Enter with no selection on an empty line that carries a paragraph format removes
     * that format instead of editing text, and the key is consumed. Any other case goes to the
     * framework.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER:
                boolean hasSelection = hasSelection();
                int cursor = getSelectionStart();
                Editable editable = getEditableText();
                if (!hasSelection && FormatBuilder.isLineEmpty(editable, cursor)) {
                    // The range from the cursor to one past it finds a paragraph span covering the
                    // line's '\n'; only the first one found is removed.
                    FormatParagraph[] spans = editable.getSpans(cursor, cursor + 1,
                            FormatParagraph.class);

                    if (spans.length > 0) {
                        //Keep the cursor position when removing bullet at cursor
                        //position .
                        FormatBuilder.removeParagraph(editable, spans[0],
                                cursor, cursor);

                        // With the paragraph gone, a lone trailing '\n' may remain, which
                        // removeNewLine deletes. The pending style is cleared before the
                        // controller reports the cursor's formats.
                        removeNewLine(editable);
                        getFormatController().clearPendingStyle();
                        getFormatController().reportFormatAtCursor();
                        return true;
                    }
                }
                break;
         }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Keeps a trailing '\n' at the end of non-empty text and removes it again
     * when it is the only character left.
     */
    void checkNewLine(Editable src) {
        // Skipped while addNewLine or removeNewLine is editing.
        if (!mCheckNewLine) {
            if (!mHasNewLine && src.length() > 0) {
               addNewLine(src);
            } else if (mHasNewLine && src.length() == 1) {
                removeNewLine(src);
            }
        }
    }

    void addNewLine(Editable src) {
        // Appends the trailing new line and restores the selection, so the cursor
        // does not move behind the appended character.
        mCheckNewLine = true;
        // Example: "ab" with the cursor at 2 becomes "ab\n" with the cursor back at 2.
        if (!mHasNewLine) {
            int begin = getSelectionStart();
            int end = getSelectionEnd();
            mHasNewLine = true;
            src.append('\n');
            setSelection(begin, end);
        }
        mCheckNewLine = false;
    }

    void removeNewLine(Editable editable) {
        mCheckNewLine = true;

        // Only a lone '\n' without a paragraph span is deleted, so an empty line that still holds
        // a paragraph format is kept.
        if (mHasNewLine && editable.length() == 1
                && editable.getSpans(0, 1, FormatParagraph.class).length == 0) {
            mHasNewLine = false;
            editable.delete(0, 1);
        }

        mCheckNewLine = false;
    }

    /**
     * With the trailing '\n', a tap past the end maps one character earlier; for "ab\n" an offset
     * of 3 becomes 2.
     */
    @Override
    public int getOffsetForPosition(float x, float y) {
        int offset = super.getOffsetForPosition(x, y);
        if (mHasNewLine && getEditableText().length() == offset) {
            offset--;
        }
        return offset;
    }

    /**
     * Adds three fields to the TextView state. writeToParcel must write them in the same order the
     * Parcel constructor reads them, with booleans stored as 0 or 1.
     */
    public static class RichTextSavedState extends BaseSavedState {
        boolean mEditable;
        int mBgColor;
        boolean mHasNewLine;

        RichTextSavedState(Parcelable superState) {
            super(superState);
        }

        private RichTextSavedState(Parcel in) {
            super(in);

            mEditable = in.readInt() != 0;
            mBgColor = in.readInt();
            mHasNewLine = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(mEditable ? 1 : 0);
            out.writeInt(mBgColor);
            out.writeInt(mHasNewLine ? 1 : 0);
        }

        @Override
        public String toString() {
            String result = "TextView.RichTextSavedState{"
                    + Integer.toHexString(System.identityHashCode(this)) + "}";
            return result;
        }

        /**
         * Required by the Parcelable contract to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<RichTextSavedState> CREATOR
                = new Parcelable.Creator<RichTextSavedState>() {
                        @Override
                        public RichTextSavedState createFromParcel(Parcel in) {
                            return new RichTextSavedState(in);
                        }

                        @Override
                        public RichTextSavedState[] newArray(int size) {
                            return new RichTextSavedState[size];
                        }
        };
    }
}
