/*
 * Immutable holder for one row of an icon list: a payload, label, row kind (entry or header), icon
 * and checked state, all set in the constructor. toString returns the label, so views that render
 * items by toString show it.
 */
package com.motorola.email.activity;

import android.graphics.drawable.Drawable;

public class ListWithIconEntry {

    public enum EntryType {
        ENTRY,
        HEADER
    }

    public final Object mData;
    public final String mLabel;
    public final EntryType mType;
    public final Drawable mIcon;
    public final boolean mIsChecked;

    public ListWithIconEntry(Object data, String label, EntryType type,
                             Drawable icon, boolean isChecked) {
        mData = data;
        mLabel = label;
        mType = type;
        mIcon = icon;
        mIsChecked = isChecked;
    }

    @Override
    public String toString() {
        return mLabel;
    }
}
