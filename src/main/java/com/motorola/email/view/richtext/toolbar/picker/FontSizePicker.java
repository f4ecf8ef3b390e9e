/*
 * List picker of five relative text sizes. Building a picker loads the labels from string
 * resources into a static array shared by every instance. Row i is drawn at 16 times the ratio at
 * index i of FormatFontSize's table, so each row previews the size it applies. A pick wraps that
 * ratio in a new FormatFontSize for the listener.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.email.R;
import com.motorola.email.view.richtext.format.FormatFontSize;

public class FontSizePicker extends Picker {

    /**
     * Shared by every instance; holds empty strings until the first picker is built.
     */
    private static final String[] FONTSIZE_LIST = {
        "", "", "", "", ""
    };

    public static final void initFontSizeList(Context ctx) {
        // Filled from the last slot to the first: index 4 gets the biggest label and index 0 the
        // smallest.
        FONTSIZE_LIST[FONTSIZE_LIST.length - 1] = ctx.getString(R.string.biggest_label);
        FONTSIZE_LIST[FONTSIZE_LIST.length - 2] = ctx.getString(R.string.big_label);
        FONTSIZE_LIST[FONTSIZE_LIST.length - 3] = ctx.getString(R.string.normal_label);
        FONTSIZE_LIST[FONTSIZE_LIST.length - 4] = ctx.getString(R.string.small_label);
        FONTSIZE_LIST[FONTSIZE_LIST.length - 5] = ctx.getString(R.string.smallest_label);
    }

    private class FontSizeAdapter extends BaseAdapter {

        public FontSizeAdapter() {
            mContext.getTheme();
        }

        @Override
        public final Object getItem(int position) {
            return (position >= 0 && position < FONTSIZE_LIST.length) ? FONTSIZE_LIST[position]
                    : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return FONTSIZE_LIST.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView sizeView = new TextView(mContext);
            sizeView.setPadding(8, 8, 8, 8);
            sizeView.setText(FONTSIZE_LIST[position]);
            // The ratio table must have at least five entries; a ratio of 1.0 gives 16 * 1.0 = 16
            // sp.
            float size = FormatFontSize.FONTSIZE_RATIO_TABLE[position];
            sizeView.setTextSize(16.0F * size);
            sizeView.setTypeface(Typeface.DEFAULT_BOLD);
            sizeView.setGravity(Gravity.TOP);
            return sizeView;
        }
    }

    public FontSizePicker(Context context) {
        super(context);
        // Reloads the shared labels from this context every time a picker is built.
        initFontSizeList(context);
    }

    @Override
    public void onPick(int position) {
        handlePickerResult(new FormatFontSize(FormatFontSize.FONTSIZE_RATIO_TABLE[position]));
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new FontSizeAdapter();
    }

    @Override
    protected PICKER_TYPE getType() {
        return PICKER_TYPE.LIST;
    }

}
