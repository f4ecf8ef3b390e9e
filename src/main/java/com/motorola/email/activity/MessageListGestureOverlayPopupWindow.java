/*
 * Shows a transient popup over a message list row after a fling gesture. It inflates an icon
 * layout, picks the icon from the action that preferences assign to the gesture, and plays a
 * direction-specific animation on the layout's background view. The popup is sized and placed to
 * cover only the visible part of the anchor row, and is pushed down to the action bar's bottom
 * edge when the row starts above it. The caller's animation and dismiss listeners decide what
 * happens next, and calling show while the popup is visible only dismisses it.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.email.R;
import com.motorola.email.MotorolaPreferences;
import com.motorola.email.utils.ThemeUtils;

public class MessageListGestureOverlayPopupWindow extends PopupWindow {
    private Context mContext;

    public MessageListGestureOverlayPopupWindow(Context context) {
        super(context);
        mContext = context;
    }

    public void show(MessageListGestureListener.Gesture gesture, View anchor, Animation.AnimationListener listener, OnDismissListener dismiss) {
        // A second call while the popup is up acts as a toggle: it closes the popup and returns
        // without re-inflating or re-animating.
        if (isShowing()) {
            dismiss();
            return;
        }
        int animationId;
        View layout = View.inflate(mContext, R.layout.message_list_gesture_popup_window, null);
        setContentView(layout);
        ImageView image = (ImageView) layout.findViewById(R.id.icon);
        // The switch has no default, so for any other configured action the ImageView keeps
        // whatever the layout defines.
        switch (MotorolaPreferences.getPreferences(mContext).getGestureAction(gesture)) {
            case DELETE:
                image.setImageResource(ThemeUtils.getResourceId(mContext, R.attr.gestures_overlay_delete_icon));
                break;
            case TOGGLE_READ:
                image.setImageResource(ThemeUtils.getResourceId(mContext, R.attr.gestures_overlay_read_icon));
                break;
            case TOGGLE_FLAG:
                image.setImageResource(ThemeUtils.getResourceId(mContext, R.attr.gestures_overlay_flag_icon));
                break;
            case MOVE:
                image.setImageResource(ThemeUtils.getResourceId(mContext, R.attr.gestures_overlay_move_icon));
                break;
        }
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.gesture_screen_background));
        // The background drawable stays attached but is made fully transparent, so only the
        // inflated layout's views are seen.
        getBackground().setAlpha(0);
        setFocusable(true);
        setTouchable(true);
        setInputMethodMode(INPUT_METHOD_NOT_NEEDED);
        setOnDismissListener(dismiss);
        switch (gesture) {
            case FLING_LEFT_TO_RIGHT:
                animationId = R.anim.gesture_animation_left_to_right;
                break;
            case FLING_RIGHT_TO_LEFT:
                animationId = R.anim.gesture_animation_right_to_left;
                break;
            default:
                animationId = -1;
                break;
        }
        Animation anim = AnimationUtils.loadAnimation(mContext, animationId);
        // Sizing, positioning and showAtLocation all sit inside this branch, so nothing is shown
        // unless an animation object was obtained.
        if (anim != null) {
            anim.setAnimationListener(listener);
            layout.findViewById(R.id.gesture_bg).setAnimation(anim);
            // The popup width matches the anchor row so the overlay lines up with it horizontally.
            setWidth(anchor.getWidth());
            Rect listItemRect = new Rect();
            anchor.getLocalVisibleRect(listItemRect);
            int[] coords = new int[2];
            anchor.getLocationOnScreen(coords);
            int visibleListItemHeight = listItemRect.bottom - listItemRect.top;
            int listItemHeight = anchor.getHeight();
            int actionBarBottom = mContext.getResources().getDimensionPixelSize(R.dimen.list_view_padding_top);
            // If the row is partly scrolled out of the list, only its visible height is covered.
            // Otherwise, if the row's top is above the action bar bottom, the height is the
            // visible bottom plus the screen y minus that bottom. For example, bottom 120, y 40
            // and bar bottom 100 give a height of 60.
            if (visibleListItemHeight < listItemHeight) {
                setHeight(visibleListItemHeight);
            } else if (coords[1] < actionBarBottom) {
                setHeight((listItemRect.bottom + coords[1]) - actionBarBottom);
            } else {
                setHeight(listItemHeight);
            }
            int xCoordinate = coords[0];
            int yCoordinate = coords[1];
            // A non-zero visible top means the row's top is clipped, so y moves down by the hidden
            // amount. For example, screen y 40 with top 30 gives 70. Otherwise a row starting
            // above the action bar is placed at its bottom edge.
            if (listItemRect.top != 0) {
                yCoordinate += listItemRect.top;
            } else if (coords[1] < actionBarBottom) {
                yCoordinate = actionBarBottom;
            }
            showAtLocation(anchor, Gravity.NO_GRAVITY, xCoordinate, yCoordinate);
        }
    }
}
