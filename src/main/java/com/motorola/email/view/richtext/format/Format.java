/*
 * Defines what every format span reports: its type; the group that decides how it is stored and
 * written; whether it matches another format; a fresh copy of itself; and whether it holds the
 * default value, which adding a format treats as clearing only.
 */
package com.motorola.email.view.richtext.format;

public interface Format {
    /** Background of an editor page that sets no colour. */
    int DEFAULT_BACK_COLOR = 0xffededed;

    enum FORMAT_TYPE {
        format_unknown,
        format_bold,
        format_italic,
        format_underline,
        format_smiley,
        format_fontsize,
        format_fgColor,
        format_bgColor,
        format_fontkind,
        format_bullets,
        format_link,
        format_last_type;
    }

    /**
     * FormatBuilder.setFormat chooses the span flags from the group.
     */
    enum FORMAT_GROUP {
        STYLE,
        BLOCK,
        PARAGRAPH,
        INLINE,
        PAGE
    }

    boolean match(Format another);

    public Format duplicate();

    public FORMAT_TYPE getType();

    public FORMAT_GROUP getGroup();

    public boolean isDefault();
}
