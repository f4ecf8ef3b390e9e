/*
 * Smiley picker shown as a grid: each adapter position shows one image from
 * FormatSmiley.SMILEY_IN_PICKER_RES_IDS, and picking a position passes a FormatSmiley built from
 * that same position to handlePickerResult.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.common.R;
import com.motorola.email.view.richtext.format.FormatSmiley;

/**
* An implementation of {@link Picker} for Smiley picker UI.
*/
public class SmileyPicker extends Picker {

    public SmileyPicker(Context context) {
        super(context);
        setLayoutId(R.layout.motorola_smiley_picker);
    }

    protected int getTitle() {
        return R.string.format_choose_smiley;
    }

    @Override
    protected PICKER_TYPE getType() {
        return Picker.PICKER_TYPE.GRID;
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new SmileyAdapter(mContext);
    }

    @Override
    public void onPick(int position) {
        // The position is the grid position, so it indexes the same smiley list the adapter
        // displays.
        handlePickerResult(new FormatSmiley(mContext, position));
    }

    /**
     * An adapter implementation for Smiley picker UI.
     */
    static class SmileyAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public SmileyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final Object getItem(int position) {
            // Returns the smiley's text for positions in range and null otherwise; this range uses
            // getSmileyStrsLength, while getCount uses the image array's length.
            if (position >= 0 && position < FormatSmiley.getSmileyStrsLength()) {
                return FormatSmiley.getSmileyText(position);
            }

            return null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return FormatSmiley.SMILEY_IN_PICKER_RES_IDS.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView is reused as the ImageView, so the item layout's root must be
            // an ImageView.
            ImageView v = (ImageView) convertView;
            if (v == null) {
                v = (ImageView) mInflater.inflate(
                    R.layout.motorola_smiley_picker_item, parent, false);
            }

            v.setImageResource(FormatSmiley.SMILEY_IN_PICKER_RES_IDS[position]);
            return v;
        }
    }
}
