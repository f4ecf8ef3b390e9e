/*
 * List picker of font families whose display names come from FormatFontKind. The adapter creates
 * one bold typeface per entry, once, in its constructor, and draws each row in its own face. A
 * pick maps the row index to the matching font name and passes a new FormatFontKind to the
 * listener.
 */
package com.motorola.email.view.richtext.toolbar.picker;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.email.view.richtext.format.FormatFontKind;

public class FontKindPicker extends Picker {

    private static final String[] FONTKIND_LIST = FormatFontKind.FONT_PRETTYNAMES;

    private class FontKindAdapter extends BaseAdapter {

        private final Typeface[] styleMap;

        public FontKindAdapter() {
            // Sized by the display-name list but filled from FONT_NAMES, so FONT_NAMES needs at
            // least as many entries, in the same order.
            styleMap = new Typeface[FONTKIND_LIST.length];
            for (int i = 0; i < styleMap.length; i++) {
                styleMap[i] = Typeface.create(FormatFontKind.FONT_NAMES[i], Typeface.BOLD);
            }
        }

        @Override
        public final Object getItem(int position) {
            return (position >= 0 && position < FONTKIND_LIST.length) ? FONTKIND_LIST[position]
                    : null;
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final int getCount() {
            return FONTKIND_LIST.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // No view recycling; every call builds a new TextView.
            TextView kindView = new TextView(mContext);
            kindView.setPadding(15, 15, 15, 15);
            kindView.setText(FONTKIND_LIST[position]);
            kindView.setTextSize(22);
            kindView.setTypeface(styleMap[position]);
            kindView.setGravity(Gravity.TOP);
            return kindView;
        }

    }

    public FontKindPicker(Context context) {
        super(context);
    }

    @Override
    public void onPick(int position) {
        // Uses the font name at the chosen index, not the display name shown in that row.
        handlePickerResult(new FormatFontKind(FormatFontKind.FONT_NAMES[position]));
    }

    @Override
    protected BaseAdapter getAdapter() {
        return new FontKindAdapter();
    }

    @Override
    protected PICKER_TYPE getType() {
        return PICKER_TYPE.LIST;
    }

}
