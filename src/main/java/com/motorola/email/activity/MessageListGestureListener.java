/*
 * Turns GestureDetector callbacks on a ListView into per-row swipe events for a Callback. onScroll
 * claims a movement only when it is not steeply vertical and stays within one row or moves into
 * the row just below. onFling reports a left-to-right or right-to-left swipe for the row where the
 * movement began once horizontal travel reaches six touch slops, and reports an almost-gesture for
 * travel above one slop but below six. Header and footer rows are ignored, and reported positions
 * are shifted by the header count to become cursor positions. onFling always returns false;
 * onDown, onShowPress, onLongPress and onSingleTapUp only log.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.android.emailcommon.Logging;

public class MessageListGestureListener implements GestureDetector.OnGestureListener {

    public enum Gesture {
        FLING_LEFT_TO_RIGHT,
        FLING_RIGHT_TO_LEFT,
    }

    public interface Callback {
        /**
         * position is the row's cursor position (list position minus headers) and id is the row id
         * from the list at the start point.
         */
        public void onGesture(Gesture gesture, View row, int position, long id);

        /**
         * Called when a mostly horizontal fling over a row travels more than one touch slop but
         * less than six.
         */
        public void onAlmostGesture();
    }

    private ListView mListView;

    private Callback mOnGestureRecognitionListener;

    private Context mContext;

    public MessageListGestureListener(ListView lv, Context context, Callback gestureRecognitionListener)
    {
        mListView = lv;
        mContext = context;
        mOnGestureRecognitionListener = gestureRecognitionListener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onDown");

        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onLongPress");
    }

    @Override
    public void onShowPress(MotionEvent e) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onShowPress");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onSingleTapUp");

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onFling");

        // Without a callback or both events there is nothing to report.
        if ((mOnGestureRecognitionListener == null) || (e1 == null) || (e2 == null)) {
            return false;
        }

        if (isGestureInTheSameListItem(e1, e2)) {
            int currentFlingGesturePosition = getlistEntryPosition(e1);
            int checkedPosition = mListView.getCheckedItemPosition();
            if (checkedPosition != ListView.INVALID_POSITION) {
                mListView.setItemChecked(mListView.getCheckedItemPosition(), true);
            }

            // Horizontal travel of at least six touch slops counts as a swipe; shorter travel is
            // checked for an almost-gesture below.
            if (isHorizontalScroll(e1, e2)) {
                // Header and footer rows never produce a swipe event.
                if (!isPositionInHeaderOrFooter(currentFlingGesturePosition)) {
                    // The row and its id are taken at the start point, so the swipe belongs to the
                    // row where the finger went down.
                    View viewOverFling = pointToView((int) e1.getX(), (int) e1.getY());
                    long currentFlingGestureRowId = mListView.pointToRowId((int) e1.getX(),
                            (int) e1.getY());
                    // No event is sent unless the row view exists and its window has focus.
                    if ((viewOverFling != null) && viewOverFling.hasWindowFocus()) {
                        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onFling - handled");
                        // The swiped row is unchecked before the callback runs.
                        mListView.setItemChecked(currentFlingGesturePosition, false);
                        // Direction comes from comparing the truncated x of the start and end
                        // points; equal values would count as right-to-left, but six touch slops
                        // of travel are already required.
                        if ((int)e1.getX() < (int)e2.getX()) {
                            mOnGestureRecognitionListener.onGesture(Gesture.FLING_LEFT_TO_RIGHT,
                                    viewOverFling, getPositionInCursor(currentFlingGesturePosition), currentFlingGestureRowId);
                        } else {
                            mOnGestureRecognitionListener.onGesture(Gesture.FLING_RIGHT_TO_LEFT,
                                    viewOverFling, getPositionInCursor(currentFlingGesturePosition), currentFlingGestureRowId);
                        }
                    }
                }
            } else {
                if (isAlmostAGesture(e1, e2)) {
                    // The row keeps its checked state only when it is the list's already checked
                    // row.
                    if (currentFlingGesturePosition != checkedPosition) {
                        mListView.setItemChecked(currentFlingGesturePosition, false);
                    }

                    mOnGestureRecognitionListener.onAlmostGesture();
                }
            }
        }

        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean inTheSameList = false;

        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onScroll");

        if ((mOnGestureRecognitionListener != null) && (e1 != null) && (e2 != null))
        {
            float deltaX = Math.abs(e1.getX() - e2.getX());
            float deltaY = Math.abs(e1.getY() - e2.getY());

            // Rejects movement steeper than 1.19 vertical units per horizontal unit; for example
            // deltaX 50 and deltaY 70 gives 1.4, so it is not claimed. A zero delta on either axis
            // skips the ratio test, which also avoids dividing by zero, and goes to the row check.
            if (((deltaX > 0) && (deltaY > 0) &&
                    ((deltaY / deltaX) > 1.19f))) {
                if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onScroll - not handled, vertical movement");
                inTheSameList = false;
            } else {
                if (isGestureInTheSameListItem(e1, e2)) {
                    if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onScroll - handled");
                    inTheSameList = true;
                } else {
                    if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - onScroll - not handled");

                    inTheSameList = false;
                }
            }
        }

        return inTheSameList;
    }

    /**
     * True when both points hit rows and the end row equals the start row or is the next one down;
     * for example start 5 and end 6 is true, but start 6 and end 5 is false.
     */
    private boolean isGestureInTheSameListItem(MotionEvent e1, MotionEvent e2) {
        boolean result = false;

        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - isGestureInTheSameListItem");

        if ((e1 != null) && (e2 != null)) {
            int initialFlingGesturePosition = getlistEntryPosition(e1);
            int finalFlingGesturePosition = getlistEntryPosition(e2);

            if ((initialFlingGesturePosition != ListView.INVALID_POSITION)
                    && (finalFlingGesturePosition != ListView.INVALID_POSITION)
                    && ((initialFlingGesturePosition == finalFlingGesturePosition)
                            || (finalFlingGesturePosition == initialFlingGesturePosition + 1))) {
                result = true;

                if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - isGestureInTheSameListItem=true");
            }
        }

        return result;
    }

    private int getlistEntryPosition(MotionEvent e) {
        // pointToPosition returns INVALID_POSITION when the point is over no row, and a null event
        // maps to the same value.
        return ((e != null) ? mListView.pointToPosition((int) e.getX(), (int) e.getY()) : ListView.INVALID_POSITION);
    }

    /**
     * Converts a list position to a cursor position; with one header, list position 3 becomes 2,
     * and header or footer positions map to INVALID_POSITION.
     */
    private int getPositionInCursor(int position) {
        return (isPositionInHeaderOrFooter(position))
                ? ListView.INVALID_POSITION
                : position - mListView.getHeaderViewsCount();
    }

    private boolean isHorizontalScroll(MotionEvent e1, MotionEvent e2) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - isHorizontalScroll");

        boolean result = false;

        if ((e1 != null) && (e2 != null)) {
            // The threshold scales with the device touch slop; with a slop of 8 pixels a swipe
            // needs at least 48 pixels of horizontal travel.
            if (Math.abs((int) e1.getX() - (int) e2.getX())
                    >= (ViewConfiguration.get(mContext).getScaledTouchSlop() * 6)) {
                result = true;

                if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - isHorizontalScroll=true");
            }
        }

        return result;
    }

    private boolean isAlmostAGesture(MotionEvent e1, MotionEvent e2) {
        if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - isAlmostAGesture");

        boolean result = false;

        if ((e1 != null) && (e2 != null)) {
            int motionEventsDelta = Math.abs((int) e1.getX() - (int) e2.getX());
            // Both bounds are strict; with a slop of 8 the range is 9 to 47 pixels, which never
            // overlaps the swipe threshold of 48.
            if ((motionEventsDelta > ViewConfiguration.get(mContext).getScaledTouchSlop())
                    && (motionEventsDelta < (ViewConfiguration.get(mContext).getScaledTouchSlop() * 6))) {
                result = true;

                if (Logging.LOGD) Log.d(Logging.LOG_TAG, "EmailListGestures - isAlmostAGesture=true");
            }
        }

        return result;
    }

    private boolean isPositionInHeaderOrFooter(int position) {
        int headerViewsCount = mListView.getHeaderViewsCount();
        int footerViewsCount = mListView.getFooterViewsCount();

        // Footers occupy the last footerViewsCount positions; for example with 20 items and one
        // footer, position 19 is a footer.
        return ((headerViewsCount != 0 && position < headerViewsCount)
                || (footerViewsCount != 0 && position >= mListView.getCount() - footerViewsCount));
    }

    private View pointToView(int x, int y) {
        Rect frame = new Rect();

        int count = mListView.getChildCount();
        // Walks the children from last to first and returns the first visible child whose hit
        // rectangle contains the point, or null when none does.
        for (int i = count - 1; i >= 0; i--) {
            View child = mListView.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                child.getHitRect(frame);
                if (frame.contains(x, y)) {
                    return child;
                }
            }
        }
        return null;
    }

}
