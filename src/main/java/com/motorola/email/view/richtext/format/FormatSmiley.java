/*
 * Represents one smiley as an inline image span in editable text. An index picks the same slot in
 * five parallel tables: picker drawable, in-text drawable, plain-text form, source name and file
 * name. The context constructor loads the in-text drawable for that index, while the drawable
 * constructor reuses an existing drawable, which is how duplicate copies a span. insertSmiley
 * writes the plain-text form into the buffer and covers exactly those characters with this span.
 * The static helpers map between text forms and indices.
 */
package com.motorola.email.view.richtext.format;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.motorola.emailcommon.utility.AttachmentUtilities;

public class FormatSmiley extends ImageSpan implements FormatInline {

    /**
     * All five tables are indexed by the same position, so they must keep the same length (18
     * entries) and the same order.
     */
    public static final int[] SMILEY_IN_PICKER_RES_IDS = {
        2130837622,
        2130837631,
        2130837642,
        2130837606,
        2130837609,
        2130837614,
        2130837639,
        2130837625,
        2130837632,
        2130837605,
        2130837610,
        2130837613,
        2130837626,
        2130837627,
        2130837630,
        2130837615,
        2130837616,
        2130837617
    };

    public static final int[] SMILEY_IN_TEXT_RES_IDS = {
        2130837711,
        2130837719,
        2130837729,
        2130837682,
        2130837683,
        2130837695,
        2130837727,
        2130837714,
        2130837726,
        2130837681,
        2130837684,
        2130837685,
        2130837715,
        2130837716,
        2130837718,
        2130837680,
        2130837717,
        2130837728
    };

    /**
     * Each text form has one space on both sides, so getSmileyPosition matches only the padded
     * form: " :-) " yields 0, while ":-)" yields -1.
     */
    private static final String[] SMILEY_STRS = {
        " :-) ",
        " :-( ",
        " ;-) ",
        " :D ",
        " :-/ ",
        " :\"> ",
        " :-P ",
        " :-* ",
        " =-O ",
        " X( ",
        " B-) ",
        " :'( ",
        " :-D ",
        " :-X ",
        " :| ",
        " O:) ",
        " :-$ ",
        " :-\\ "
    };

    private static final String[] SMILEY_SRC = {
        "ic_list_happy",
        "ic_list_sad",
        "ic_list_winking",
        "ic_list_big_grin",
        "ic_list_confused",
        "ic_list_embarrassed",
        "ic_list_tongue_sticking",
        "ic_list_kissing",
        "ic_list_surprised",
        "ic_list_angry",
        "ic_list_cool",
        "ic_list_crying",
        "ic_list_laughing",
        "ic_list_lips_sealed",
        "ic_list_not_talking",
        "ic_list_angel",
        "ic_list_money_mouth",
        "ic_list_undecided"
    };

    private static final String[] SMILEY_FILE_NAME = {
        "ic_list_happy.png",
        "ic_list_sad.png",
        "ic_list_winking.png",
        "ic_list_big_grin.png",
        "ic_list_confused.png",
        "ic_list_embarrassed.png",
        "ic_list_tongue_sticking.png",
        "ic_list_kissing.png",
        "ic_list_surprised.png",
        "ic_list_angry.png",
        "ic_list_cool.png",
        "ic_list_crying.png",
        "ic_list_laughing.png",
        "ic_list_lips_sealed.png",
        "ic_list_not_talking.png",
        "ic_list_angel.png",
        "ic_list_money_mouth.png",
        "ic_list_undecided.png"
    };

    /**
     * Never range-checked, so a value outside 0..17 throws ArrayIndexOutOfBoundsException on the
     * first table lookup.
     */
    private final int mPosition;

    public FormatSmiley(Context context, int position) {
        // Vertical alignment 0 is ImageSpan's bottom alignment; an out-of-range position throws
        // here, before the field is assigned.
        super(context, SMILEY_IN_TEXT_RES_IDS[position], 0);
        mPosition = position;
    }

    public FormatSmiley(Drawable drawable, int position) {
        super(drawable, 0);
        mPosition = position;
    }

    public String getSmileyText() {
        return SMILEY_STRS[mPosition];
    }

    public String getFileName() {
        return SMILEY_FILE_NAME[mPosition];
    }

    public String getMimeType() {
        return "image/png";
    }

    public String getUri(Context context) {
        // The URI is the attachment content URI plus "/SMILEY/" plus the source name, so index 0
        // ends in "/SMILEY/ic_list_happy".
        return AttachmentUtilities.CONTENT_URI + "/SMILEY/" + SMILEY_SRC[mPosition];
    }

    @Override
    public String getSource() {
        return SMILEY_SRC[mPosition];
    }

    @Override
    public boolean match(Format span) {
        // Always false, so no smiley span counts as matching another format.
        return false;
    }

    public int getPosition() {
        return mPosition;
    }

    @Override
    public Format duplicate() {
        // Shares this span's drawable rather than loading the resource again.
        return new FormatSmiley(getDrawable(), getPosition());
    }

    @Override
    public Format.FORMAT_TYPE getType() {
        return Format.FORMAT_TYPE.format_smiley;
    }

    @Override
    public Format.FORMAT_GROUP getGroup() {
        return Format.FORMAT_GROUP.INLINE;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    public static int getSmileyStrsLength() {
        return SMILEY_STRS.length;
    }

    /**
     * Linear search with exact string equality, so the surrounding spaces must be included; any
     * text not in the table gives -1.
     */
    public static int getSmileyPosition(String text) {
        for (int i = 0; i < SMILEY_STRS.length; i++) {
            if (SMILEY_STRS[i].equals(text)) {
                return i;
            }
        }
        return -1;
    }

    public static String getSmileyText(int position) {
        return SMILEY_STRS[position];
    }

    public void insertSmiley(Editable sp, int where) {
        sp.insert(where, getSmileyText());
        // Exclusive-exclusive flags keep text typed at either edge outside the span; the span
        // covers the whole padded text, e.g. 5 characters for " :-) ".
        sp.setSpan(this, where, where + getSmileyText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
