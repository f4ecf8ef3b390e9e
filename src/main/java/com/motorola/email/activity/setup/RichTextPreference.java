/*
 * A dialog preference that edits one string value in a rich-text editor, storing HTML when the
 * formatting toolbar is enabled and plain text otherwise. When the dialog view is bound, the
 * stored value is loaded into the editor, or replaced by a fixed resource string that also
 * disables editing. On a positive close, the editor content goes through the change listener and
 * then setText, which persists it and notifies dependents when its emptiness changes. The text,
 * resource id, dialog layout and toolbar flag are carried across instance-state saves by the
 * nested SavedState parcelable.
 */
package com.motorola.email.activity.setup;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.android.common.R;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.toolbar.ToolbarView;

public class RichTextPreference extends DialogPreference {
    /**
     * Current value: HTML when the toolbar is enabled, plain text otherwise; null or empty makes
     * dependents disabled.
     */
    private String mText;
    /**
     * String resource id shown instead of the value; 0 means none, which keeps the editor editable
     * and makes needInputMethod return true.
     */
    private int mTextResource;
    private RichText mRichText;
    private boolean mToolbarEnabled = true;

    public RichTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.rich_text_editor);
    }

    public RichTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public RichTextPreference(Context context) {
        this(context, null);
    }

    public void setText(String aText) {
        // Blocking state is compared before and after, so dependents are notified only on a
        // change; for example, going from null to a non-empty value notifies with false unless the
        // base class still disables them.
        final boolean wasBlocking = shouldDisableDependents();
        mText = aText;
        persistString(aText);
        final boolean isBlocking = shouldDisableDependents();
        if (isBlocking != wasBlocking) {
            notifyDependencyChange(isBlocking);
        }
    }

    public String getText() {
        return mText;
    }

    public void setTextResource(int aTextResource) {
        mTextResource = aTextResource;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        mRichText = (RichText) view.findViewById(R.id.rich_text);
        ToolbarView toolbar = (ToolbarView) view.findViewById(R.id.format_toolbar);
        // The toolbar flag picks both the load format here and the read-back format in
        // onDialogClosed, so the stored string stays in one format.
        if (!mToolbarEnabled) {
            mRichText.setPlainText(getText());
        } else {
            toolbar.initView(mRichText);
            toolbar.setVisibility(ToolbarView.VISIBILITY.ALWAYS_VISIBLE);
            mRichText.setHtmlText(getText());
        }
        // A non-zero resource overwrites the value just loaded, and the editor is then disabled.
        if (mTextResource != 0) {
            Editable text = mRichText.getText();
            text.replace(0, text.length(), getContext().getResources().getString(mTextResource));
            mRichText.disableEditor();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            String value;
            // Reads the value back in the same format onBindDialogView loaded it in.
            if (!mToolbarEnabled) {
                value = mRichText.getPlainText();
            } else {
                value = mRichText.getHtmlText();
            }
            // A listener that returns false vetoes the value, and nothing is stored or persisted.
            if (callChangeListener(value)) {
                setText(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Supplies the XML default that onSetInitialValue receives when it is not restoring.
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the persisted string is used, with the current mText as the fallback;
        // otherwise the XML default is applied and persisted through setText.
        setText(restoreValue ? getPersistedString(mText) : (String) defaultValue);
    }

    @Override
    public boolean shouldDisableDependents() {
        return TextUtils.isEmpty(mText) || super.shouldDisableDependents();
    }

    public EditText getEditText() {
        // Null until the dialog view has been bound at least once.
        return mRichText;
    }

    protected boolean needInputMethod() {
        return mTextResource == 0;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.text = getText();
        myState.textResource = mTextResource;
        myState.layoutResource = getDialogLayoutResource();
        myState.toolbarEnabled = mToolbarEnabled;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Check whether we saved the state in onSaveInstanceState
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        final SavedState myState = (SavedState) state;
        // setText also persists the restored text and may notify dependents.
        setText(myState.text);
        mTextResource = myState.textResource;
        setDialogLayoutResource(myState.layoutResource);
        mToolbarEnabled = myState.toolbarEnabled;
        super.onRestoreInstanceState(myState.getSuperState());
    }

    /**
     * Field order in writeToParcel must match the reads in the Parcel constructor; toolbarEnabled
     * is stored as the int 1 or 0.
     */
    private static class SavedState extends Preference.BaseSavedState {
        String text;
        int textResource;
        int layoutResource;
        boolean toolbarEnabled;

        public SavedState(Parcel source) {
            super(source);
            this.text = source.readString();
            this.textResource = source.readInt();
            this.layoutResource = source.readInt();
            this.toolbarEnabled = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(this.text);
            dest.writeInt(this.textResource);
            dest.writeInt(this.layoutResource);
            dest.writeInt(this.toolbarEnabled ? 1 : 0);
        }

        /**
         * Used when saving; onSaveInstanceState fills the fields afterwards.
         */
        public SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Read only at the next dialog bind and close, so it has to be set before the dialog is shown
     * to take effect.
     */
    public void enableToolbar(boolean enabled) {
        mToolbarEnabled = enabled;
    }
}
