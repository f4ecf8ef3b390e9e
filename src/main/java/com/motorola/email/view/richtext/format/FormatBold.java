/*
 * Marks text bold by being an Android StyleSpan set to Typeface.BOLD while also serving as a
 * style-group format.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class FormatBold extends StyleSpan implements FormatStyle {

    public FormatBold() {
        super(Typeface.BOLD);
    }

    @Override
    public FormatBold duplicate() {
        return new FormatBold();
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_bold;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.STYLE;
    }

    @Override
    public boolean match(Format format) {
        // Matching compares only the type, so any two bold formats match each other, whatever the
        // instances.
        return format.getType() == getType();
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
