/*
 * Base class for popup pickers. show does nothing until a listener is set. On the first show it
 * creates a PopupPicker anchored at the listener's action source and filled by the subclass's
 * adapter, then shows it as a grid or a list. Dialog clicks and item clicks both go to onPick and
 * then dismiss, and subclasses report the picked format through handlePickerResult.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.motorola.email.view.richtext.format.Format;

public abstract class Picker implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {

    protected enum PICKER_TYPE {
        GRID, LIST
    }

    public interface OnPickListener {
        void handlePickerResult(Format format);

        View getActionSource();
    }

    // the picker can have at most one user
    private OnPickListener mOnPickListener;

    private PopupPicker mPopup;

    private int mLayoutId;

    protected final Context mContext;

    public Picker(Context context) {
        mContext = context;
    }

    public final void setOnPickListener(OnPickListener cb) {
        mOnPickListener = cb;
    }

    @Override
    public final void onClick(DialogInterface dialog, int position) {
        // The result is delivered before the popup closes.
        onPick(position);
        dismiss();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onPick(position);
        dismiss();
    }

    protected abstract void onPick(int position);

    protected abstract BaseAdapter getAdapter();

    protected abstract PICKER_TYPE getType();

    public final void setLayoutId(int id) {
        mLayoutId = id;
    }

    public final void show() {
        if (mOnPickListener != null) {
            showPopup();
        }
    }

    public final void dismiss() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    protected final View getAnchor() {
        return mOnPickListener == null ? null : mOnPickListener.getActionSource();
    }

    protected final void handlePickerResult(Format f) {
        if (mOnPickListener != null) {
            mOnPickListener.handlePickerResult(f);
        }
    }

    private void showPopup() {
        if (mPopup == null) {
            // Built only once, so the anchor and adapter are fixed at the first show; a later
            // listener does not move the popup.
            mPopup = new PopupPicker(mContext, getAnchor(), getAdapter());
            mPopup.setOnItemClickListener(this);
        }
        // The grid uses the layout id set by the subclass, while the list ignores it.
        if (getType() == PICKER_TYPE.GRID) {
            mPopup.showGrid(mLayoutId);
        } else {
            mPopup.showList();
        }
    }

}
