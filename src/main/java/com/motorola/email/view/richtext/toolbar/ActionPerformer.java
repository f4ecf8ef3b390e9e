/*
 * Base class for toolbar button handlers; the constructor registers the object as its view's click
 * listener. Every click goes to handleButtonClick, which does nothing unless a subclass overrides
 * it. changeSelection swaps the view's image (for an ImageView) or its background between the two
 * given drawables.
 */
package com.motorola.email.view.richtext.toolbar;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

abstract class ActionPerformer implements View.OnClickListener {

    protected View mSrc;

    protected Drawable mImgSelected;

    protected Drawable mImgUnselected;

    protected boolean mSelected;

    public ActionPerformer(View src, Drawable imgSelected, Drawable imgUnselected) {
        mSrc = src;
        mImgSelected = imgSelected;
        mImgUnselected = imgUnselected;
        mSelected = false;
        mSrc.setOnClickListener(this);
    }

    public void changeSelection(boolean selected) {
        // Acts only on a real change, so repeated calls with the same value do nothing. If either
        // drawable is null, only the flag changes.
        if (mSelected != selected) {
            mSelected = selected;
            if (mImgSelected != null && mImgUnselected != null) {
                if (mSrc instanceof ImageView) {
                    ((ImageView) mSrc).setImageDrawable(mSelected ? mImgSelected : mImgUnselected);
                } else {
                    mSrc.setBackgroundDrawable(mSelected ? mImgSelected : mImgUnselected);
                }
            }
        }
    }

    @Override
    public void onClick(View action_src) {
        handleButtonClick();
    }

    public void handleButtonClick() {
    }

}
