/*
 * Adapts a list of ListWithIconEntry items into two kinds of rows. HEADER rows are inflated from
 * the header layout showing the entry's label, and they are disabled. ENTRY rows come from
 * ArrayAdapter's own row view with the entry's icon added on the left. getItemViewType gives -2
 * for headers and 0 for entries, and isEnabled builds on that. getEntryData returns the payload at
 * a position.
 */
package com.motorola.email.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import com.motorola.email.R;

public class ListWithIconAdapter extends ArrayAdapter<ListWithIconEntry> {

    private final LayoutInflater mInflater;
    private final ArrayList<ListWithIconEntry> mEntries;

    ListWithIconAdapter(Context context, int entryLayoutRes, ArrayList<ListWithIconEntry> items) {
        super(context, entryLayoutRes, items);
        mInflater = LayoutInflater.from(context);
        mEntries = items;
    }

    @Override
    public View getView(int itemPosition, View convertView, ViewGroup parent) {
        // Entry types other than HEADER and ENTRY leave this null, so getView returns null for
        // them.
        View entryView = null;
        ListWithIconEntry entry = mEntries.get(itemPosition);
        switch (entry.mType) {
            case HEADER:
                // Header rows ignore convertView and are inflated fresh each time.
                entryView = mInflater.inflate(R.layout.folders_list_entry_header, parent, false);
                TextView displayNameView = (TextView) entryView
                        .findViewById(R.id.folders_list_display_name_header);
                displayNameView.setText(entry.mLabel);
                break;
            case ENTRY:
                // ArrayAdapter builds the row from the layout resource given to the constructor;
                // the cast assumes that layout's root is a TextView.
                entryView = super.getView(itemPosition, convertView, parent);
                TextView text = (TextView) entryView;
                text.setCompoundDrawablePadding(getContext().getResources()
                        .getDimensionPixelSize(R.dimen.mailbox_icon_padding));
                text.setCompoundDrawablesWithIntrinsicBounds(entry.mIcon, null, null, null);
                break;
            default:
                break;
        }
        return entryView;
    }

    @Override
    public int getViewTypeCount() {
        // One view type per EntryType constant.
        return ListWithIconEntry.EntryType.values().length;
    }

    @Override
    public int getItemViewType(int itemPosition) {
        // -2 marks header rows, which are not recycled and not selectable
        int type = -2;
        switch (mEntries.get(itemPosition).mType) {
            case HEADER:
                type = -2;
                break;
            case ENTRY:
                type = 0; // Got to be zero, because arrayadapter uses 0 as the resource list.
                break;
            default:
                break;
        }
        return type;
    }

    @Override
    public boolean isEnabled(int itemPosition) {
        // Header rows cannot be clicked or selected.
        return getItemViewType(itemPosition) != -2;
    }

    public Object getEntryData(int itemPosition) {
        return mEntries.get(itemPosition).mData;
    }
}
