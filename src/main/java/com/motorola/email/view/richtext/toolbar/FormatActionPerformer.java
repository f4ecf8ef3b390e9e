package com.motorola.email.view.richtext.toolbar;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.toolbar.picker.Picker;

/**
 * Action performer applying a format to the RichText when its toolbar button is used.
 */
class FormatActionPerformer extends ActionPerformer implements Picker.OnPickListener {
    private final RichText mRichText;
    private final Format mFormat;
    private final Picker mPicker;


    /**
     * Create a new ActionPerformer.
     *
     * @param richText The editor in which the change are done.
     * @param src the view instance holding the action response.
     * @param imgSelected Drawable to show when the action is performed.
     * @param imgUnselected Drawable to show when the action is cancelled.
     * @param format The format applied by this action.
     * @param picker Picker to show for setting options if any.
     */
    public FormatActionPerformer(RichText richText, ImageView src,
            Drawable imgSelected, Drawable imgUnselected, Format format, Picker picker) {
        super(src, imgSelected, imgUnselected);
        mRichText = richText;
        mPicker = picker;
        mFormat = format;
    }

    /**
     * Add or remove the default format from the Editor and change the button
     * colors accordingly.
     */
    public void executeAction() {
        if (mRichText.hasFocus()) {
            // Change selection
            changeSelection(!mSelected);

            // De/activate the specified format
            if (mSelected) {
                mRichText.addFormat(mFormat);
            } else {
                mRichText.removeFormat(mFormat);
            }
        }
    }

    /**
     * Handle action button click.
     */
    @Override
    public void handleButtonClick() {
        if (mPicker != null) {
            showPicker();
        } else {
            executeAction();
        }
    }

    /**
     * Execute the picker dialog box to select tune options for this action.
     */
    public void showPicker() {
        if (mRichText.hasFocus()) {
            if (mPicker != null) {
                mPicker.setOnPickListener(this);
                mPicker.show();
            }
        }
    }

    /**
     * Handle the picker result to adjust the selection state, then apply the picked format.
     */
    @Override
    public void handlePickerResult(Format format) {
        if (mRichText.hasFocus()) {
            changeSelection(!format.isDefault());
            mRichText.addFormat(format);
        }
    }

    /**
     * The source of this format is the view of this action performer
     */
    @Override
    public View getActionSource() {
        return mSrc;
    }
}
