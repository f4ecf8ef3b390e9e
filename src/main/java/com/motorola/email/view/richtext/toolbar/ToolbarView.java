/*
 * Layout that hosts the rich-text formatting buttons. initView creates a ToolbarController bound
 * to this view and the given RichText, then registers nine formats in turn, each with three
 * resource ids and an optional picker that supplies the chosen value. Bold, italic, underline and
 * bullet get no picker; smiley, font kind, font size and the two colors each get one. Visibility
 * requests go to the controller, so they are ignored until initView has run.
 */
package com.motorola.email.view.richtext.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.motorola.email.view.richtext.edit.RichText;
import com.motorola.email.view.richtext.format.Format;
import com.motorola.email.view.richtext.format.FormatBgColor;
import com.motorola.email.view.richtext.format.FormatBold;
import com.motorola.email.view.richtext.format.FormatBullet;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatItalic;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.format.FormatUnderline;
import com.motorola.email.view.richtext.toolbar.picker.ColorPicker;
import com.motorola.email.view.richtext.toolbar.picker.FontKindPicker;
import com.motorola.email.view.richtext.toolbar.picker.FontSizePicker;
import com.motorola.email.view.richtext.toolbar.picker.SmileyPicker;

public class ToolbarView extends LinearLayout {

    /**
     * Possible visibility states for the Linear Layout
     */
    public static enum VISIBILITY {
        ALWAYS_VISIBLE, FOCUS_VISIBLE, GONE
    };

    /**
     * Null until initView assigns it.
     */
    private ToolbarController mController;

    public ToolbarView(Context context) {
        super(context);
        commonInit(context);
    }

    public ToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    protected void commonInit(Context context) {
        // The layout itself never takes focus.
        this.setFocusable(false);
    }

    /**
     * Set the visibility of this Toolbar.
     * 
     * @param visibility {@link VISIBILITY} Object
     */
    public void setVisibility(VISIBILITY visibility) {
        // A silent no-op before initView.
        if (mController != null) {
            mController.setVisibility(visibility);
        }
    }

    /**
     * Initialize this toolbar view to interact with a RichTextView
     * 
     * @param richText The RichTextView Object to interact with
     * @throws IllegalArgumentException if a invalid {@link RichText} Object is added
     */
    public void initView(RichText richText) {
        // A null RichText fails at once with an exception that has no message.
        if (richText == null) {
            throw new IllegalArgumentException();
        }

        // Each call builds a new controller and registers all nine formats with it again.
        mController = new ToolbarController(this, richText);

        // format-specific controls
        Format format_b = new FormatBold();
        mController.setupImageView(format_b,
                                   2131755185,
                                   2130837608,
                                   2130837607, null);

        Format format_i = new FormatItalic();
        mController.setupImageView(format_i,
                                   2131755186,
                                   2130837624,
                                   2130837623,
                                   null);

        Format format_u = new FormatUnderline();
        mController.setupImageView(format_u,
                                   2131755187,
                                   2130837641,
                                   2130837640,
                                   null);

        Format format_bullet = new FormatBullet();
        mController.setupImageView(format_bullet,
                                   2131755193,
                                   2130837612,
                                   2130837611, null);

        // Index 0 loads the first smiley as the starting value; the picker supplies the actual
        // choice.
        Format format_smiley = new FormatSmiley(richText.getContext(), 0);
        mController.setupImageView(format_smiley,
                                   2131755191,
                                   2130837619,
                                   2130837618,
                                   new SmileyPicker(getContext()));

        // "sans-serif" and a size ratio of 1.0 are only starting values, which the font kind and
        // font size pickers replace.
        Format format_fontkind = new FormatFontKind("sans-serif");
        mController.setupImageView(format_fontkind,
                                   2131755188,
                                   2130837621,
                                   2130837620,
                                   new FontKindPicker(getContext()));

        Format format_fontsize = new FormatFontSize(1.0F);
        mController.setupImageView(format_fontsize,
                                   2131755189,
                                   2130837638,
                                   2130837637,
                                   new FontSizePicker(getContext()));

        // color picker target kind: 1 = foreground, 2 = background
        Format format_fg_color = new FormatFgColor(0xFF000000);
        // Starts at opaque black, the first entry in the color palette; the background button
        // below starts at the palette's fourth entry.
        mController.setupImageView(format_fg_color,
                                   2131755190,
                                   2130837636,
                                   2130837635,
                                   new ColorPicker(getContext(), 1));

        Format format_bg_color = new FormatBgColor(0xFFEDEDED);
        mController.setupImageView(format_bg_color,
                                   2131755192,
                                   2130837634,
                                   2130837633,
                                   new ColorPicker(getContext(), 2));
    }

}
