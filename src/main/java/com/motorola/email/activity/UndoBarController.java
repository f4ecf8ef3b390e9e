/*
 * Shows and hides an undo bar by animating its layout height between zero and a fixed pixel
 * height. show and dismiss flip mShown and hand the target height to slideBanner. slideBanner
 * builds an ObjectAnimator that repeatedly calls setBannerYAnim through the "bannerYAnim"
 * property. The undo button rolls back the last command through MotorolaController and then
 * dismisses the bar.
 */
package com.motorola.email.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.email.controller.MotorolaController;
import com.motorola.motoemail.R;

/**
 * Helper class to manage showing/hiding an undo bar to the user.
 * We hide/show the banner by animating its height.
 */
public class UndoBarController {
    private final ViewGroup mUndoBar;
    private final TextView mUndoBarTextView;
    /**
     * Height of the fully shown bar in pixels, read once from the undo_bar_height dimension; show
     * slides to this value.
     */
    private final int mBarHeight;
    private ShiftBarController mShiftController;

    private static final TimeInterpolator INTERPOLATOR = new DecelerateInterpolator(1.5f);

    private boolean mShown = false;
    /**
     * Kept so that a new slide can cancel one that is still running.
     */
    private Animator mLastAnimator;

    /**
     * The current layout height is the start value, so reversing mid-slide continues from wherever
     * the bar is rather than jumping.
     */
    private int getBannerY() {
        return mUndoBar.getLayoutParams().height;
    }

    /**
     * Called by reflection from the animator in slideBanner, which finds it by the name
     * "bannerYAnim", so renaming it breaks the animation silently.
     */
    @SuppressWarnings("unused")
    public void setBannerYAnim(int y) {
        ViewGroup.LayoutParams layoutParams = mUndoBar.getLayoutParams();
        layoutParams.height = y;
        mUndoBar.setLayoutParams(layoutParams);
        mUndoBar.requestLayout();
    }

    public UndoBarController(final Context context, ViewGroup undoBar, ShiftBarController shiftBar) {
        mUndoBar = undoBar;
        mUndoBarTextView = (TextView) mUndoBar.findViewById(R.id.undo_bar_text);
        mBarHeight = context.getResources().getDimensionPixelSize(R.dimen.undo_bar_height);
        Button undoButton = (Button) mUndoBar.findViewById(R.id.undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotorolaController.getInstance(context).rollbackLastCommand();
                dismiss();
            }
        });

        mShiftController = shiftBar;
    }

    /**
     * Returns true only when the bar is newly slid in. If it is already up, only the text is
     * replaced and pulsed, and it returns false.
     */
    public boolean show(String singleMsg) {
        boolean visible = true;
        if (mShown) {
            mUndoBarTextView.setText(singleMsg);
            Animation pulse = AnimationUtils.loadAnimation(mUndoBarTextView.getContext(),
                    R.anim.undo_bar_pulse);
            mUndoBarTextView.startAnimation(pulse);
            visible = false;
        } else {
            mShown = true;
            mUndoBarTextView.setText(singleMsg);
            slideBanner(mBarHeight);
        }
        return visible;
    }
    /**
     * Does nothing when the bar is already hidden, so a second dismiss does not restart the slide.
     */
    public void dismiss() {
        if (mShown) {
            mShown = false;
            slideBanner(0);
        }
    }

    private void slideBanner(int newY) {
        // Cancelling first stops two animators from writing the height at the same time.
        if (mLastAnimator != null) {
            mLastAnimator.cancel();
        }

        // Only animate the banner's height.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofInt("bannerYAnim", getBannerY(), newY)).setDuration(200);
        animator.setInterpolator(INTERPOLATOR);

        mLastAnimator = animator;
        animator.start();
    }
}
