/*
 * A page-group background color format that holds an ARGB int, built either from an int or from a
 * '#'-prefixed hex string, and compared with other formats by color value.
 */
package com.motorola.email.view.richtext.format;

public class FormatBgColor implements Format {

    private final int mColor;

    public FormatBgColor(int foreground) {
        // ORing in 0xff000000 forces full alpha, so 0x336699 is stored as 0xff336699; duplicate()
        // passing an already-opaque value through here leaves it unchanged.
        mColor = foreground | 0xff000000;
    }

    public FormatBgColor(String htmlColor) {
        this(getHtmlColor(htmlColor));
    }

    @Override
    public Format duplicate() {
        return new FormatBgColor(mColor);
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_bgColor;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.PAGE;
    }

    @Override
    public boolean match(Format format) {
        return format instanceof FormatBgColor && ((FormatBgColor)format).getBackgroundColor()
                == mColor;
    }

    @Override
    public boolean isDefault() {
        return mColor == DEFAULT_BACK_COLOR;
    }

    public int getBackgroundColor() {
        return mColor;
    }

    public static int getHtmlColor(String htmlColor) {
        int bgColor = Format.DEFAULT_BACK_COLOR;
        try {
            // Text after '#' is parsed as hex, so "#336699" gives 0x336699. A string without a
            // leading '#', a lone "#", or invalid hex keeps DEFAULT_BACK_COLOR.
            if (htmlColor.length() > 1 && htmlColor.charAt(0) == '#') {
                bgColor = Integer.parseInt(htmlColor.substring(1), 16);
            }
        } catch (NumberFormatException e) {
            // Keep the default color
        }
        return bgColor;
    }
}
