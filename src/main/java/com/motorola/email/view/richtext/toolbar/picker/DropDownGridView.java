package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Grid of a popup picker. It draws as focused while the popup is up, and keeps the selection
 * hidden (touch mode) until the user moves it with keys.
 */
public class DropDownGridView extends GridView {

    /** True while no item may show as selected; PopupPicker sets it. */
    public boolean mListSelectionHidden;

    public DropDownGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isInTouchMode() {
        return mListSelectionHidden || super.isInTouchMode();
    }

    @Override
    public boolean hasWindowFocus() {
        return true;
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    public boolean hasFocus() {
        return true;
    }
}
