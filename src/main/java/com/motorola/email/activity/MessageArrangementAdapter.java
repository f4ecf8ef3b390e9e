/*
 * Supplies the rows of a dropdown list of message arrangements, where each MessageArrangementEntry
 * is either a header or a selectable entry. getView picks the layout from the entry's type.
 * getItemViewType and isEnabled use the same type, so headers are neither reused as entries nor
 * clickable. getMessageArrangement maps a chosen position back to its arrangement.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.common.R;

import java.util.ArrayList;

/**
 * Adapter for arrangement in Message list
 */
public class MessageArrangementAdapter extends ArrayAdapter<MessageArrangementEntry> {
    private final LayoutInflater mInflater;
    private static final int ITEM_VIEW_TYPE_ARRANGEMENT = 0;
    /**
     * The list passed to the base adapter, read here by position to get each row's type, icon and
     * arrangement.
     */
    private final ArrayList<MessageArrangementEntry> mArrangementEntries;

    /*package*/ MessageArrangementAdapter(
            Context context, int resource, ArrayList<MessageArrangementEntry> objects) {
        super(context, resource, objects);
        mInflater = LayoutInflater.from(context);
        mArrangementEntries = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        MessageArrangementEntry entry = mArrangementEntries.get(position);
        switch(entry.mType) {
            case ARRANGEMENT_HEADER:
                // Headers are inflated afresh and convertView is ignored, since their view type is
                // never handed back for reuse.
                view = mInflater
                        .inflate(R.layout.action_bar_spinner_dropdown_header, parent, false);
                TextView displayNameView = (TextView) view.findViewById(R.id.display_name);
                displayNameView.setText(entry.mLabel);
                break;
            case ARRANGEMENT_ENTRY:
                // The base adapter inflates the constructor's resource and sets the entry's
                // toString, which is its label; the cast below requires that resource to be a
                // TextView.
                view = super.getView(position, convertView, parent);
                TextView text = (TextView) view;
                text.setCompoundDrawablePadding(getContext().getResources().
                        getDimensionPixelSize(R.dimen.motorola_email_list_arranged_by_spinner_drawable_padding));
                text.setCompoundDrawablesWithIntrinsicBounds(entry.mIcon, 0, 0, 0);
                break;
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        return MessageArrangementEntry.EntryType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        MessageArrangementEntry entry = mArrangementEntries.get(position);
        // Headers use the header/footer view type (-2), which is never recycled
        switch (entry.mType) {
        case ARRANGEMENT_HEADER:
            return -2;
        case ARRANGEMENT_ENTRY:
            return ITEM_VIEW_TYPE_ARRANGEMENT;
        }
        return -2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only entries are selectable; headers and any other type return false.
        if (getItemViewType(position) == ITEM_VIEW_TYPE_ARRANGEMENT) {
            return true;
        }
        return false;
    }

    public MessageArrangement getMessageArrangement(int position) {
        // The stored arrangement is an Object, so it is cast back here; the position must be
        // within the list.
        return (MessageArrangement)mArrangementEntries.get(position).mArrangement;
    }
}
