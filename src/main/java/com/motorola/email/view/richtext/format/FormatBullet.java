/*
 * Bullet paragraph span that matches any other bullet, copies as a fresh bullet, and never counts
 * as default. It reserves a 29-pixel leading margin. On the first line of each paragraph it draws
 * a filled circle of radius 3, coloured like the text just before the line start, or black when
 * that text has no colour span, and then restores the paint's colour and style.
 */
package com.motorola.email.view.richtext.format;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.BulletSpan;

public class FormatBullet extends BulletSpan implements FormatParagraph {

    public FormatBullet() {
    }

    @Override
    public boolean match(Format another) {
        return another.getType() == getType();
    }

    @Override
    public FormatBullet duplicate() {
        return new FormatBullet();
    }

    @Override
    public FORMAT_TYPE getType() {
        return FORMAT_TYPE.format_bullets;
    }

    @Override
    public FORMAT_GROUP getGroup() {
        return FORMAT_GROUP.PARAGRAPH;
    }

    @Override
    public boolean isDefault() {
        return false;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 29;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout l) {
        if (first) {
            Paint.Style style = p.getStyle();
            int oldColor = p.getColor();
            // the bullet takes the text color of the character before the line start
            int fgColorStart = start >0 ? start - 1 : start;
            int fgColorEnd = fgColorStart + 1;
            FormatFgColor[] fgColor = ((Spanned) text).getSpans(fgColorStart, fgColorEnd, FormatFgColor.class);
            p.setColor(fgColor.length > 0 ? fgColor[0].getForegroundColor() : 0xff000000);
            p.setStyle(Paint.Style.FILL);
            // The centre is 23 pixels from x in the layout direction (dir is -1 for right to
            // left), halfway between the line top and the baseline.
            c.drawCircle(x + dir * 23, (top + baseline) / 2.0f, 3.0f, p);
            p.setColor(oldColor);
            p.setStyle(style);
        }
    }
}
