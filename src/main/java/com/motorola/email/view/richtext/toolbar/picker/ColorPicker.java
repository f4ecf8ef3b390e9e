/*
 * Grid picker offering a fixed palette of 32 opaque ARGB colors. ColorAdapter fills the cell of
 * each inflated layout with one palette color. onPick turns the chosen index into a foreground or
 * background color format, depending on the target kind given at construction, and hands it to the
 * listener.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.motorola.email.view.richtext.format.FormatBgColor;
import com.motorola.email.view.richtext.format.FormatFgColor;

public class ColorPicker extends Picker {

    /**
     * The grid position equals the index in this array, so the order here sets the order of the
     * cells on screen.
     */
    private static final int COLORS_MAP[] = {
       0xFF000000,   0xFF333333, 0xFF999999, 0xFFEDEDED, 0xFFFF0000,
       0xFFCC0000,   0xFF990000, 0xFF660000, 0xFF330000, 0xFFFFFF00, 0xFFFFFF99,
       0xFF00FF00,   0xFF00CC00, 0xFF009900, 0xFF006600, 0xFF003300,
       0xFF99FF99,   0xFF00CCCC, 0xFF99FFFF, 0xFF0000FF, 0xFF0000CC, 0xFF000099,
       0xFF000066, 0xFF000033,   0xFFFF6600, 0xFF993300, 0xFFFFCC66,
       0xFFFF00FF,   0xFFFF66CC, 0xFFFFCCCC, 0xFF990099, 0xFFCC99FF
    };

    private static class ColorAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public ColorAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public final Object getItem(int position) {
            // Returns a boxed Integer, or null for an index outside the palette.
            return (position >= 0 && position < COLORS_MAP.length) ? COLORS_MAP[position] : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return COLORS_MAP.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled cell when one is given and inflates a new cell only when none is.
            if (v == null) {
                v = mInflater.inflate(2130968663, parent, false);
            }

            View colorView = v.findViewById(2131755326);
            // Set on every call, because a recycled cell would still show its previous color.
            colorView.setBackgroundColor(COLORS_MAP[position]);

            return v;
        }
    }

    // 1 = foreground color, 2 = background color
    private final int mTargetKind;

    public ColorPicker(Context context, int targetKind) {
        super(context);
        mTargetKind = targetKind;
        // Stored in the base class, which passes it to the popup when showing the grid.
        setLayoutId(2130968662);
    }

    @Override
    public void onPick(int position) {
        // Any target kind other than 1 or 2 makes a pick do nothing.
        if (mTargetKind == 1) {
            handlePickerResult(new FormatFgColor(COLORS_MAP[position]));
        } else if (mTargetKind == 2) {
            handlePickerResult(new FormatBgColor(COLORS_MAP[position]));
        }
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new ColorAdapter(mContext);
    }

    @Override
    protected PICKER_TYPE getType() {
        return PICKER_TYPE.GRID;
    }

}
