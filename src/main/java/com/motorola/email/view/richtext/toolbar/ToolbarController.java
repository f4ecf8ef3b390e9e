/*
 * Keeps a toolbar view in step with a RichText editor. The constructor registers the controller as
 * the editor's format listener, and setupImageView maps each format type to the
 * FormatActionPerformer built for its button. As the cursor enters or leaves formatted regions,
 * the matching buttons are marked selected or unselected. Visibility follows the chosen mode; in
 * FOCUS_VISIBLE mode it also tracks editor focus and the device configuration.
 */
package com.motorola.email.view.richtext.toolbar;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.android.email.activity.UiUtilities;
import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.Format.FORMAT_TYPE;
import com.motorola.email.view.richtext.format.FormatListener;
import com.motorola.email.view.richtext.toolbar.ToolbarView.VISIBILITY;
import com.motorola.email.view.richtext.toolbar.picker.Picker;

import java.util.HashMap;
import java.util.Set;

class ToolbarController implements FormatListener {

    private final RichText mRichText;
    private final View mView;
    /**
     * Keyed by format type, so setting up a second button with the same type replaces the first;
     * types without an entry are skipped by the enter and leave callbacks.
     */
    private final HashMap<FORMAT_TYPE, ActionPerformer> mFormatStates =
            new HashMap<FORMAT_TYPE, ActionPerformer>();
    private VISIBILITY mVisibility;

    /**
     * Create a new controller.
     */
    public ToolbarController(View view, RichText richText) {
        if ((view == null) || (richText == null)) {
            // Both are used later without null checks, so a null is rejected here instead of
            // failing on a later callback.
            throw new IllegalArgumentException();
        }
        mView = view;
        mRichText = richText;
        mVisibility = VISIBILITY.FOCUS_VISIBLE;
        // Callbacks can arrive before any button is set up; until then the map is empty and they
        // change nothing.
        mRichText.setFormatListener(this);
    }

    /** Set the view visibility */
    public void setVisibility(VISIBILITY visibility) {
        mVisibility = visibility;
        switch (mVisibility) {
            case ALWAYS_VISIBLE:
                mView.setVisibility(View.VISIBLE);
                break;
            case GONE:
                mView.setVisibility(View.GONE);
                break;
            case FOCUS_VISIBLE:
                // Recomputes visibility at once from the editor's current focus instead of waiting
                // for the next focus event.
                onFocusChange(mRichText.hasFocus());
                break;
        }
    }

    /**
     * The RichTextEditor cursor has entered a region with specified formats.
     *
     * @param format set of all formats at cursor position
     */
    @Override
    public void onEnterFormat(Set<FORMAT_TYPE> format) {
        for (FORMAT_TYPE type : format) {
            ActionPerformer actionSrc = mFormatStates.get(type);
            if (actionSrc != null) {
                actionSrc.changeSelection(true);
            }
        }
    }

    /**
     * The RichTextEditor cursor has left a region with specified formats.
     *
     * @param format set of all formats at cursor position
     */
    @Override
    public void onLeaveFormat(Set<FORMAT_TYPE> format) {
        for (FORMAT_TYPE type : format) {
            ActionPerformer actionSrc = mFormatStates.get(type);
            if (actionSrc != null) {
                actionSrc.changeSelection(false);
            }
        }
    }

    /**
     * The editor containing this view has gained or lost focus.
     */
    @Override
    public void onFocusChange(boolean hasFocus) {
        // In ALWAYS_VISIBLE and GONE modes focus changes are ignored, so the visibility set in
        // setVisibility stays.
        if (mVisibility == VISIBILITY.FOCUS_VISIBLE) {
            Context context = mView.getContext();
            Configuration conf = context.getResources().getConfiguration();
            // Single-pane layout, landscape orientation and a hidden hardware keyboard together
            // keep the toolbar GONE even while the editor has focus; otherwise it is shown exactly
            // when the editor has focus.
            if (!UiUtilities.useTwoPane(context)
                    && conf.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && conf.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
                mView.setVisibility(View.GONE);
            else
                mView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
        }
    }

    // ----------------------------------------
    // initialisation methods
    // ----------------------------------------

    protected Drawable getImageDrawable(int resourceId) {
        return mView.getResources().getDrawable(resourceId);
    }

    public void setupImageView(Format format, int viewId, int imgSelectedId, int imgUnselectedId,
            Picker picker) {
        ImageView imgview = (ImageView)mView.findViewById(viewId);
        // If the id is not found, no performer is stored, so that format type never toggles any
        // button.
        if (imgview != null) {
            // Image icons
            Drawable imgSelected = getImageDrawable(imgSelectedId);
            Drawable imgUnselected = getImageDrawable(imgUnselectedId);
            // Each button starts with the unselected icon until a format event or click selects
            // it.
            imgview.setImageDrawable(imgUnselected);
            // Action performer
            FormatActionPerformer actionSource = new FormatActionPerformer(mRichText,
                    imgview, imgSelected, imgUnselected, format, picker);
            // Controller will set actionSource on editor & change icon on set/unset
            mFormatStates.put(format.getType(), actionSource);
        }
    }
}
