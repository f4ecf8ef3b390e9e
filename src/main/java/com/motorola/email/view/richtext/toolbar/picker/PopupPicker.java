/*
 * Shows a ListAdapter's items in a popup under an anchor view, either as a grid built from an
 * inflated layout or as a list sized to its widest item. showGrid or showList creates the popup
 * lazily through initPopup, which wires the adapter, anchor, click listener and dismiss listener;
 * later calls only show it again. While a popup exists, a global layout pass or the anchor's
 * detachment dismisses it, as does onKey on a menu key release. onDismiss then clears the adapter,
 * drops the popup and unregisters the listeners, so the next show call builds a fresh popup.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;

/**
 * Implements a drop-down menu for picker UI, either as a grid or as a list.
 *
 * This implementation will determine the size and position
 * based on given {@code ListAdapter}, its content View,
 * and the size of underlying contents.
 */
public class PopupPicker
        implements View.OnKeyListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        PopupWindow.OnDismissListener,
        View.OnAttachStateChangeListener {
    private final Context mContext;
    private final ListAdapter mListAdapter;
    private final View mAnchorView;

    /**
     * Observer the global layout listener was added to, kept so onDismiss can unregister it; null
     * means no listener is registered.
     */
    private ViewTreeObserver mTreeObserver;
    /**
     * Non-null from the first show call until onDismiss; because both show methods only create a
     * popup when this is null, calling showGrid while a list popup exists shows the list again,
     * and vice versa.
     */
    private Popup mPopup;
    /**
     * Copied into the popup only in initPopup, so a listener set while a popup exists reaches only
     * the next popup created.
     */
    private AdapterView.OnItemClickListener mItemClickListener;

    /**
     * Common operations of both popup kinds, letting PopupPicker drive a PopupWindow-based grid
     * and a ListPopupWindow subclass the same way.
     */
    interface Popup {
        public void setAnchorView(View anchor);

        public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener);

        public void setAdapter(ListAdapter listAdapter);

        public void show();

        public void dismiss();

        public void setOnDismissListener(PopupWindow.OnDismissListener listener);

        public boolean isShowing();
    }

    public PopupPicker(Context context, View anchor, ListAdapter listAdapter) {
        mContext = context;
        mAnchorView = anchor;
        mListAdapter = listAdapter;
    }

    /**
     * contentViewId must name a layout holding a DropDownGridView with id android.R.id.list; it is
     * only used when no popup exists yet.
     */
    public void showGrid(int contentViewId) {
        if (mPopup == null) {
            mPopup = new GridPopup(mContext, contentViewId);
            initPopup();
        }

        mPopup.show();
    }

    public void showList() {
        if (mPopup == null) {
            mPopup = new ListPopup(mContext);
            initPopup();
        }

        mPopup.show();
    }

    /**
     * Must run right after mPopup is assigned and before show(), since the dismiss listener set
     * here is what later undoes these registrations.
     */
    private void initPopup() {
        mPopup.setOnDismissListener(this);
        mPopup.setAdapter(mListAdapter);

        mPopup.setAnchorView(mAnchorView);
        mPopup.setOnItemClickListener(mItemClickListener);

        // Keeps the global layout listener from being added twice; onDismiss resets mTreeObserver
        // to null so the next popup registers again.
        final boolean needsAttachListener = (mTreeObserver == null);
        if (needsAttachListener) {
            mTreeObserver = mAnchorView.getViewTreeObserver();
            mTreeObserver.addOnGlobalLayoutListener(this);
        }
        // Paired with the removal in onDismiss.
        mAnchorView.addOnAttachStateChangeListener(this);
    }

    /**
     * Does nothing when no popup exists or it is hidden; the teardown itself happens in onDismiss
     * when the window reports its dismissal.
     */
    public void dismiss() {
        if (isShowing()) {
            mPopup.dismiss();
        }
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public void onDismiss() {
        // Setting a null adapter lets GridPopup unregister its DataSetObserver from mListAdapter.
        if (mPopup != null) {
            mPopup.setAdapter(null);
        }
        mPopup = null;

        if (mTreeObserver != null) {
            // A ViewTreeObserver stops being alive when the view tree replaces it, and removing a
            // listener from a dead one throws, so the anchor's current observer is used instead.
            if (!mTreeObserver.isAlive()) {
                mTreeObserver = mAnchorView.getViewTreeObserver();
            }
            mTreeObserver.removeGlobalOnLayoutListener(this);
            mTreeObserver = null;
        }

        mAnchorView.removeOnAttachStateChangeListener(this);
    }

    public boolean isShowing() {
        return mPopup != null && mPopup.isShowing();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Allow user to dismiss PopupPicker by menu key
        if (event.getAction() == KeyEvent.ACTION_UP
                && (keyCode == KeyEvent.KEYCODE_MENU)) {
            dismiss();
            return true;
        }

        return false;
    }

    @Override
    public void onGlobalLayout() {
        // Any layout pass in the anchor's view tree closes the popup.
        dismiss();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // skip
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        dismiss();
    }

    /**
     * Grid variant built on a plain PopupWindow whose content is an inflated layout; after the
     * grid's first layout it shifts the window so it stays on screen.
     */
    private class GridPopup implements Popup, View.OnLayoutChangeListener {
        private PopupWindow mPopup;
        private DropDownGridView mDropDownGrid;
        private ListAdapter mAdapter;
        /**
         * Re-shows the popup when adapter data changes and dismisses it when the data is
         * invalidated.
         */
        private DataSetObserver mObserver;

        // view to anchor on.
        private View mDropDownAnchorView;
        /**
         * Background padding filled by setContentWidth and read again by onLayoutChange to get the
         * full window size.
         */
        private Rect mTempRect = new Rect();
        private DisplayMetrics mDisplayMetrics;

        public GridPopup(Context context, int contentId) {
            mDisplayMetrics = context.getResources().getDisplayMetrics();

            mPopup = new PopupWindow(context, null, android.R.attr.popupMenuStyle, 0);
            mPopup.setWindowLayoutMode(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            mPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

            // allow to dismiss Popup window when tapped outside the window
            mPopup.setOutsideTouchable(true);
            // Lets the window extend past the screen edges; onLayoutChange shifts it back when it
            // would overflow.
            mPopup.setClippingEnabled(false);
            View gridView = LayoutInflater.from(context).inflate(contentId, null);

            mPopup.setContentView(gridView);
            // If the inflated layout has no view with id android.R.id.list, this is null and the
            // next line throws.
            mDropDownGrid = (DropDownGridView) gridView.findViewById(android.R.id.list);
            mDropDownGrid.setVerticalFadingEdgeEnabled(true);
            mDropDownGrid.setFocusable(true);
            mDropDownGrid.setFocusableInTouchMode(true);
            mDropDownGrid.addOnLayoutChangeListener(this);

            mDropDownGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                        int position, long id) {

                    if (position != AdapterView.INVALID_POSITION) {
                        final DropDownGridView dropDown = mDropDownGrid;

                        if (dropDown != null) {
                            // Shows the selection highlight again once a real item is selected;
                            // clearListSelection sets the flag back to true.
                            dropDown.mListSelectionHidden = false;
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // skip
                }
            });

            // Window width is the grid's declared layout width plus the background's horizontal
            // padding.
            setContentWidth(mDropDownGrid.getLayoutParams().width);
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            // The observer is created once; before switching adapters it is unregistered from the
            // old one so it never stays registered on two adapters, and a null adapter only
            // unregisters it.
            if (mObserver == null) {
                mObserver = new PopupDataSetObserver();
            } else if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mObserver);
            }

            mAdapter = adapter;
            if (mAdapter != null) {
                adapter.registerDataSetObserver(mObserver);
            }

            mDropDownGrid.setAdapter(mAdapter);
        }

        /**
         * Example: width 300 with background padding left 8 and right 8 sets a window width of
         * 316.
         */
        public void setContentWidth(int width) {
            Drawable popupBackground = mPopup.getBackground();
            if (popupBackground != null) {
                popupBackground.getPadding(mTempRect);
                width += mTempRect.left + mTempRect.right;
            }

            mPopup.setWidth(width);
        }

        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {

            // onLayoutChange will be invoked even not ready to show popup window
            // so, capture only when oldRight and oldBottom is zero, like dispatchOnGlobalLayout
            if (oldRight != 0 || oldBottom != 0) {
                return;
            }

            // try to re-positioning popup window not to overlapped on-screen boundary
            int deltaX = 0;
            int deltaY = 0;

            int[] xy = new int[2];
            mDropDownAnchorView.getLocationOnScreen(xy);

            // Space from the anchor's left and top edges to the screen's right and bottom edges.
            final int gapToRight = mDisplayMetrics.widthPixels - xy[0];
            final int gapToBottom = mDisplayMetrics.heightPixels - xy[1];

            final int popupWidth = right - left + mTempRect.left + mTempRect.right;
            final int popupHeight = bottom - top + mTempRect.bottom + mTempRect.top;
            final int anchorHeight = mDropDownAnchorView.getHeight();

            // Example: screen 1080 wide, anchor at x 900 gives gapToRight 180; a popup 316 wide
            // yields deltaX -136, so the popup ends at the screen's right edge.
            if (gapToRight < popupWidth) {
                deltaX = gapToRight - popupWidth;
            }
            // Example: screen 1920 high, anchor at y 1700 gives gapToBottom 220; popup 300 plus
            // anchor 100 exceeds it, so deltaY is -400, moving the popup from below the anchor to
            // just above its top.
            if (gapToBottom < popupHeight + anchorHeight) {
                deltaY = -(popupHeight + anchorHeight);
            }

            // The window is only updated when a shift is needed.
            if (deltaX != 0 || deltaY != 0) {
                mPopup.update(getAnchorView(), deltaX, deltaY, WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        }

        public View getAnchorView() {
            return mDropDownAnchorView;
        }

        @Override
        public void setAnchorView(View anchor) {
            mDropDownAnchorView = anchor;
        }

        @Override
        public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
            mDropDownGrid.setOnItemClickListener(clickListener);
        }

        @Override
        public void show() {
            // When already visible only the position relative to the anchor is refreshed, which
            // the data observer relies on to resize after changes.
            if (mPopup.isShowing()) {
                mPopup.update(getAnchorView(),
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            } else {
                mPopup.showAsDropDown(getAnchorView());
                mDropDownGrid.setSelection(AdapterView.INVALID_POSITION);

                // Leave only real list item selectable.
                if (mDropDownGrid.isInTouchMode()) {
                    clearListSelection();
                }
            }
        }

        @Override
        public void dismiss() {
            // Detaching the content and dropping the grid means this instance cannot be shown
            // again; PopupPicker creates a new one after onDismiss.
            mPopup.dismiss();
            mPopup.setContentView(null);
            mDropDownGrid = null;
        }

        @Override
        public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
            mPopup.setOnDismissListener(listener);
        }

        /**
         * requestLayout makes the grid lay out again so the hidden-selection flag takes effect.
         */
        public void clearListSelection() {
            final DropDownGridView dropDown = mDropDownGrid;

            if (dropDown != null) {
                dropDown.mListSelectionHidden = true;
                dropDown.requestLayout();
            }
        }

        @Override
        public boolean isShowing() {
            return mPopup.isShowing();
        }

        private class PopupDataSetObserver extends DataSetObserver {

            @Override
            public void onChanged() {
                if (isShowing()) {
                    show();
                }
            }

            @Override
            public void onInvalidated() {
                dismiss();
            }

        }
    }

    /**
     * List variant on the platform ListPopupWindow, sized on each show to its widest item but at
     * most half the screen width.
     */
    private class ListPopup extends ListPopupWindow implements Popup {
        private FrameLayout mMeasureParent;
        private int mPopupMaxWidth;

        public ListPopup(Context context) {
            super(context);

            Resources res = context.getResources();
            // Example: a screen 1080 pixels wide caps the list at 540.
            mPopupMaxWidth = res.getDisplayMetrics().widthPixels / 2;
            setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        }

        @Override
        public void show() {
            setContentWidth(Math.min(measureContentWidth(), mPopupMaxWidth));
            super.show();
        }

        /**
         * Measures every adapter item without constraints and returns the widest, or 0 for an
         * empty adapter. A view is passed back to getView for reuse only while the item view type
         * stays the same; it is reset to null on a type change.
         */
        private int measureContentWidth() {
            int maxWidth = 0;
            View itemView = null;
            int itemType = 0;

            final int widthMeasureSpec =
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            final int heightMeasureSpec =
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

            final int count = mListAdapter.getCount();
            for (int i = 0; i < count; i++) {
                final int positionType = mListAdapter.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }

                // A single parent created on first use, so getView always has a parent to inflate
                // against.
                if (mMeasureParent == null) {
                    mMeasureParent = new FrameLayout(mContext);
                }

                itemView = mListAdapter.getView(i, itemView, mMeasureParent);
                itemView.measure(widthMeasureSpec, heightMeasureSpec);

                maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
            }
            return maxWidth;
        }
    }
}
