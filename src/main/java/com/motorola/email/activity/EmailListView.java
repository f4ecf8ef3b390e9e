/*
 * A ListView that first offers touch events to an optional gesture detector, except while the list
 * is scrolling or flinging. Each constructor registers the view as its own scroll listener, so
 * onScrollStateChanged sets the flag that both touch methods read. A static helper swaps an
 * existing ListView in a layout for a new instance in the same slot, with the same layout params
 * and the platform list id.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

public class EmailListView extends ListView implements AbsListView.OnScrollListener {

    private GestureDetector mGestureDetector;
    /**
     * Set true during a fling or touch scroll and false on idle; while true, events skip the
     * detector and go straight to ListView handling.
     */
    private boolean mIgnoreGesture = false;

    public EmailListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public EmailListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public EmailListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    /**
     * Checks the arguments, then finds the list's direct parent anywhere under root. Only the old
     * list's layout params carry over; the id is always set to android.R.id.list.
     */
    public static void configureEmailList(Context context, View root, ListView list) {

        if (root == null) {
            throw new IllegalArgumentException("root param cannot be null");
        }

        if (list == null) {
            throw new IllegalArgumentException("list param cannot be null");
        }

        if (!(root instanceof ViewGroup)) {
            throw new IllegalArgumentException("root param must be of type ViewGroup");
        }

        ViewGroup group = getListViewParent((ViewGroup) root, list);
        if (group == null) {
            throw new IllegalArgumentException("list param not found in the root param hierarchy");
        }

        EmailListView emailList = new EmailListView(context);
        emailList.setLayoutParams(list.getLayoutParams());
        emailList.setId(android.R.id.list);
        emailList.setDrawSelectorOnTop(false);
        // The index is read before removal so the new view goes into the same slot and sibling
        // order is kept.
        int indexOfList = group.indexOfChild(list);
        group.removeViewAt(indexOfList);
        group.addView(emailList, indexOfList);
    }

    /**
     * Depth-first search that returns viewGroup when listView is a direct child, else the first
     * match among nested groups in child order, or null if none holds it.
     */
    private static ViewGroup getListViewParent(ViewGroup viewGroup, View listView) {
        if (viewGroup.indexOfChild(listView) == -1) {
            int numberOfChild = viewGroup.getChildCount();
            for (int i = 0; i < numberOfChild; i++) {
                View child = viewGroup.getChildAt(i);
                if (child instanceof ViewGroup) {
                    ViewGroup v = getListViewParent((ViewGroup) child, listView);
                    if (v != null) {
                        return v;
                    }
                }
            }
            return null;
        } else {
            return viewGroup;
        }
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        mGestureDetector = gestureDetector;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the detector consumes the event, returning true intercepts it away from child
        // views; otherwise default interception applies.
        return !mIgnoreGesture && mGestureDetector != null && mGestureDetector.onTouchEvent(ev)
                ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mIgnoreGesture && mGestureDetector != null && mGestureDetector.onTouchEvent(ev)
                ? true : super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mIgnoreGesture = false;
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mIgnoreGesture = true;
                break;
        }
    }

    /**
     * Position changes need no handling; the method exists to satisfy the listener interface.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }
}
