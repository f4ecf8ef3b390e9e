/*
 * Converts the spanned text of an Xhtml.Data into one XHTML string. convert turns web and email
 * addresses into link spans, then walks the text in nested passes: paragraphs split at newlines,
 * link blocks inside each paragraph, style spans inside each block, and smileys or escaped
 * characters at the bottom. Each pass cuts its range wherever the set of spans of its own kind
 * changes, and it opens and closes that kind's tags around each piece. Bullet paragraphs become li
 * items, and consecutive items of the same direction share one ul.
 */
package com.motorola.email.view.richtext.edit;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.motorola.email.view.richtext.format.FormatBlock;
import com.motorola.email.view.richtext.format.FormatFgColor;
import com.motorola.email.view.richtext.format.FormatFontKind;
import com.motorola.email.view.richtext.format.FormatFontSize;
import com.motorola.email.view.richtext.format.FormatInline;
import com.motorola.email.view.richtext.format.FormatLink;
import com.motorola.email.view.richtext.format.FormatParagraph;
import com.motorola.email.view.richtext.format.FormatSmiley;
import com.motorola.email.view.richtext.format.FormatStyle;

import java.util.Locale;

/**
 * Turns text carrying format spans into one XHTML fragment wrapped in a div. The open-list state
 * lives in fields, so one instance carries it from paragraph to paragraph within one convert
 * call.
 */
class XhtmlEncoder {
    /**
     * Bullet span whose ul is currently open, or null when no list is open; startParagraph sets it
     * and only endParagraph(StringBuilder) clears it.
     */
    private FormatParagraph mParagraph;
    /**
     * Direction of the open list; an item with the other direction closes this list and starts a
     * new one.
     */
    private boolean mIsParagraphRtl;
    /**
     * Locale direction, null until first needed, then reused for the rest of this instance's life.
     */
    private Boolean mIsDefaultRtl;

    /**
     * The text is copied into a new Editable, so the link spans added here never touch the
     * caller's text.
     */
    public String convert(Xhtml.Data data) {
        StringBuilder sb = new StringBuilder();
        String hexBackground;

        // 0xFFEDEDED is the default background and gets no style
        if (data.bgColor == 0xffededed) {
            sb.append("<div>");
        } else {
            // Adding 0x1000000 wraps an opaque ARGB colour down to its RGB part: 0xFF0000FF
            // becomes 0xFF, which is written "ff", padded to "0000ff" and prefixed to "#0000ff".
            hexBackground = Integer.toHexString(16777216 + data.bgColor);
            while (hexBackground.length() < 6) hexBackground = "0" + hexBackground;
            hexBackground = "#" + hexBackground;

            sb.append("<div style=\"background-color:@bgcolor; padding: 8px;\">".replace("@bgcolor", hexBackground));
        }

        Editable src = Editable.Factory.getInstance().newEditable(data.text);
        addLinks(src);
        // When hasNewLine is true the last character is not walked; for "ab\n" only "ab" is
        // encoded, so no empty line follows it.
        int end = data.hasNewLine?src.length()-1:src.length();
        withinHtml(sb, src, end);
        // Closes a list that no item end closed, for example when the text ends inside a bullet
        // span; with no open list it writes nothing.
        endParagraph(sb);
        sb.append("</div>");
        return sb.toString();
    }

    /**
     * Linkify marks web and email addresses with URLSpan; each one is swapped for a FormatLink
     * over the same range with the same URL. The spans are gathered into an array before any is
     * removed.
     */
    private void addLinks(Spannable span) {
        Linkify.addLinks(span, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        for(URLSpan url : span.getSpans(0,span.length(),URLSpan.class)) {
            int start = span.getSpanStart(url);
            int end = span.getSpanEnd(url);
            span.removeSpan(url);
            span.setSpan(new FormatLink(url.getURL()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Splits [0, end) into paragraphs. Each run of consecutive newlines ends one paragraph and is
     * counted rather than written. For "ab\n\ncd" (end 6) the calls are (0, 2, newLine 2, last
     * false) and then (4, 6, newLine 0, last true). Empty text makes no call.
     */
    private void withinHtml(StringBuilder builder, Spanned span, int end) {
        int start = 0;
        int next;

        for (int i = start; i < end; i = next) {
            next = TextUtils.indexOf(span, '\n', i, end);
            if (next < 0) next = end;

            int nl = 0;
            while (next < end && span.charAt(next) == '\n') {
                next++;
                nl++;
            }
            withinParagraph(builder, span, i, next - nl, nl, next == end);
        }
    }

    /**
     * Direction comes from the paragraph's own characters, and the paragraph span is looked up at
     * its first character. The content is cut wherever the set of FormatBlock spans changes, and
     * each piece is wrapped in the tags of those blocks.
     */
    private void withinParagraph(StringBuilder builder, Spanned span, int start, int end, int newLine, boolean isLast) {
        boolean rtl = isRtl(span, start, end);
        FormatParagraph paragraph = getParagraph(span, start);
        startParagraph(builder, paragraph, span, start, rtl);

        int next;
        FormatBlock[] blocks;
        for (int i = start; i < end; i = next) {
            next = span.nextSpanTransition(i, end, FormatBlock.class);
            blocks = span.getSpans(i, next, FormatBlock.class);
            startBlock(builder, blocks);
            withinBlock(builder, span, i, next);
            endBlock(builder, blocks);
        }
        // end + 1 is the index just past the newline that ended this paragraph, which is where a
        // paragraph span covering that newline ends.
        endParagraph(builder, paragraph, span, end + 1);

        // each further newline becomes an empty line carrying the styles at its position
        FormatStyle[] styles;
        // After a middle paragraph the first newline only separates it from the next paragraph, so
        // newLine - 1 empty lines are written; after the last paragraph every newline yields one.
        // "ab\n\ncd" gets one empty line between ab and cd.
        for (int i = isLast?0:1; i < newLine; i++) {
            styles = span.getSpans(end, end + 1, FormatStyle.class);
            paragraph = getParagraph(span, end + 1);
            // Empty lines are written left to right. Because end moves one newline forward on each
            // pass, the style and paragraph lookups follow the run.
            startParagraph(builder, paragraph, span, end + 1, false);
            startStyle(builder, styles);
            builder.append("<br/>");
            endStyle(builder, styles);
            endParagraph(builder, paragraph, span, end + 2);
            end++;
        }
    }

    /**
     * The first strongly directional character decides: a Latin letter gives false, and a Hebrew
     * or Arabic letter gives true. Digits, spaces and punctuation are skipped. A paragraph without
     * such a character, including an empty one, falls back to the locale.
     */
    private boolean isRtl(Spanned span, int start, int end) {
        int index = start;

        while (index < end) {
            switch (Character.getDirectionality(span.charAt(index))) {
                case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
                    return false;

                case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
                case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
                    return true;

                default:
                    index = index + 1;
            }
        }

        return isDefaultRtl();
    }

    /**
     * Only the "iw" and "ar" prefixes of the default locale count as right to left. The answer is
     * cached, so this instance never sees a later change of locale.
     */
    private boolean isDefaultRtl() {
        if (mIsDefaultRtl == null) {
            String defaultLocale = Locale.getDefault().toString();
            mIsDefaultRtl = defaultLocale.startsWith("iw") || defaultLocale.startsWith("ar");
        }
        return mIsDefaultRtl;
    }

    /**
     * Returns the first FormatParagraph on the character at index, or null when none covers it.
     */
    private FormatParagraph getParagraph(Spanned span, int index) {
        FormatParagraph[] paragraphs = span.getSpans(index, index + 1, FormatParagraph.class);
        return paragraphs.length > 0 ? paragraphs[0] : null;
    }

    /**
     * A bullet paragraph opens a new ul only in two cases: when no list is open and its span
     * begins exactly at index, or when the open list has the other direction, which is closed
     * first. Otherwise only an li is written, and it joins the open list if there is one.
     */
    private void startParagraph(StringBuilder builder, FormatParagraph paragraph, Spanned span, int index, boolean isRtl) {
        if (paragraph != null) {
            boolean start = mParagraph == null && span.getSpanStart(paragraph) == index;
            if (mParagraph != null && mIsParagraphRtl != isRtl) {
                endParagraph(builder);
                start = true;
            }
            if (start) {
                // Only format_bullets writes an opening tag; any other paragraph type is still
                // recorded as the open paragraph.
                switch (paragraph.getType()) {
                    case format_bullets:
                        String bullet;

                        // The bullet colour is taken from the FormatFgColor on the character
                        // before index, or on the first character at the start of the text.
                        // Without one the colour is black, which is written "#000000".
                        if (index > 0) --index;

                        FormatFgColor[] color = span.getSpans(index, index + 1, FormatFgColor.class);
                        bullet = Integer.toHexString(16777216 + (color.length > 0 ? color[0].getForegroundColor() : 0xff000000));

                        while (bullet.length() < 6) bullet = "0" + bullet;
                        bullet = "#" + bullet;
                        if (isRtl) {
                            builder.append("<ul style=\"padding-top: 0px; padding-bottom: 0px; margin-top: 0px; margin-bottom: 0px; color:@color; list-style: disc outside; text-align: right; direction: rtl;\">".replace("@color", bullet));
                        } else {
                            builder.append("<ul style=\"padding-top: 0px; padding-bottom: 0px; margin-top: 0px; margin-bottom: 0px; color:@color; list-style: disc outside;\">".replace("@color", bullet));
                        }
                        break;
                }

                // Recorded so that later items join this list and endParagraph knows which closing
                // tag to write.
                mParagraph = paragraph;
                mIsParagraphRtl = isRtl;
            }
            builder.append("<li>");
        } else {
            if (isRtl) {
                builder.append("<div style=\"text-align: right; direction: rtl;\">");
            } else {
                builder.append("<div>");
            }
        }
    }

    /**
     * Always closes the li. The list closes too when the paragraph span ends exactly at index. A
     * paragraph that is not a list item closes its div.
     */
    private void endParagraph(StringBuilder builder, FormatParagraph paragraph, Spanned span, int index) {
        if (paragraph != null) {
            builder.append("</li>");
            if (span.getSpanEnd(paragraph) == index) {
                endParagraph(builder);
            }
        } else {
            builder.append("</div>");
        }
    }

    /**
     * Closes whichever list is open and resets both fields; when no list is open it writes
     * nothing.
     */
    private void endParagraph(StringBuilder builder) {
        if (mParagraph != null) {
            switch (mParagraph.getType()) {
                case format_bullets:
                    builder.append("</ul>");
                    break;
            }
            mParagraph = null;
            mIsParagraphRtl = false;
        }
    }

    /**
     * Only link blocks produce a tag. The URL is HTML-escaped so that quotes or ampersands stay
     * inside the href value.
     */
    private void startBlock(StringBuilder builder, FormatBlock[] spans) {
        for (FormatBlock span : spans) {
            switch (span.getType()) {
                case format_link:
                    builder.append("<a href=\"");
                    builder.append(TextUtils.htmlEncode(((FormatLink) span).getURL()));
                    builder.append("\">");
                    break;
            }
        }
    }

    private void endBlock(StringBuilder builder, FormatBlock[] spans) {
        for (FormatBlock span : spans) {
            switch (span.getType()) {
                case format_link:
                    builder.append("</a>");
                    break;
            }
        }
    }

    /**
     * Cuts [start, end) wherever the set of FormatStyle spans changes, and wraps each piece in
     * every style that covers it. Overlapping styles are closed and reopened at each change
     * instead of crossing: bold over [0,4) and italic over [2,6) on "abcdef" give <b>ab</b>, then
     * "cd" inside both tags, then <i>ef</i>.
     */
    private void withinBlock(StringBuilder builder, Spanned span, int start, int end) {
        int next;
        FormatStyle[] styles;

        int i = start;
        while (i < end) {
            next = span.nextSpanTransition(i, end, FormatStyle.class);
            styles = span.getSpans(i, next, FormatStyle.class);
            startStyle(builder, styles);
            withinStyle(builder, span, i, next);
            endStyle(builder, styles);

            i = next;
        }
    }
    /**
     * Opens one tag per style in array order; endStyle walks the same array backwards so the tags
     * nest. Font size and font kind spans supply their own CSS text for the style attribute.
     */
    private void startStyle(StringBuilder builder, FormatStyle[] spans) {
        for (int i = 0; i < spans.length; i++) {
            switch (spans[i].getType()) {
                case format_bold:
                    builder.append("<b>");
                    break;
                case format_italic:
                    builder.append("<i>");
                    break;
                case format_underline:
                    builder.append("<u>");
                    break;
                case format_fgColor:
                    // Same wrap as the background colour: opaque 0xFFFF0000 becomes "ff0000", and
                    // the "#" comes from the literal below.
                    String hexColor = Integer.toHexString(16777216 + ((FormatFgColor) spans[i]).getForegroundColor());

                    while (hexColor.length() < 6) hexColor = "0" + hexColor;

                    builder.append("<font style=\"color:#");
                    builder.append(hexColor);
                    builder.append("\">");
                    break;
                case format_fontsize:
                    builder.append("<font style=\"");
                    builder.append(((FormatFontSize) spans[i]).getHtmlSize());
                    builder.append("\">");
                    break;
                case format_fontkind:
                    builder.append("<font style=\"");
                    builder.append(((FormatFontKind) spans[i]).getHtmlKind());
                    builder.append("\">");
                    break;
            }
        }
    }

    private void endStyle(StringBuilder builder, FormatStyle[] spans) {
        // Walking backwards closes the innermost tag first. Colour, size and font kind all close
        // with </font>.
        for (int i = spans.length - 1; i >= 0; i--) {
            switch (spans[i].getType()) {
                case format_bold:
                    builder.append("</b>");
                    break;
                case format_italic:
                    builder.append("</i>");
                    break;
                case format_underline:
                    builder.append("</u>");
                    break;
                case format_fgColor:
                    builder.append("</font>");
                    break;
                case format_fontsize:
                    builder.append("</font>");
                    break;
                case format_fontkind:
                    builder.append("</font>");
                    break;
            }
        }
    }

    /**
     * Where a FormatInline span covers a piece, that span's markup is written in place of the
     * characters it covers. Every other piece is written as escaped text.
     */
    private void withinStyle(StringBuilder builder, Spanned span, int start, int end) {
        int i = start;

        while (i < end) {
            int next = span.nextSpanTransition(i, end, FormatInline.class);
            FormatInline[] spans = span.getSpans(i, next, FormatInline.class);
            if (spans.length > 0) {
                withinInline(builder, spans);
            } else {
                withinChars(builder, span, i, next);
            }
            i = next;
        }
    }

    /**
     * A smiley becomes an img that refers to its source through cid:, with the smiley's text
     * escaped into alt by withinChars. Other inline types write nothing.
     */
    private void withinInline(StringBuilder builder, FormatInline[] spans) {
        for (FormatInline span : spans) {
            switch (span.getType()) {
                case format_smiley:
                    FormatSmiley smiley = (FormatSmiley) span;
                    builder.append("<img src=\"cid:");
                    builder.append(smiley.getSource());
                    builder.append("\" alt=\"");
                    Spannable str = Spannable.Factory.getInstance().newSpannable(smiley.getSmileyText());
                    withinChars(builder, str, 0, str.length());
                    builder.append("\"/>");
                    break;
            }
        }
    }
    /**
     * Escapes text for element content and for attribute values alike. The five XML special
     * characters become entities. Anything outside printable ASCII becomes a decimal reference:
     * 'é' (0xE9) gives "&#233;" and a tab gives "&#9;". A valid surrogate pair is joined into one
     * reference for its code point, while a lone surrogate is written as its own value.
     */
    private void withinChars(StringBuilder builder, Spanned text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);

            if (c == '<') {
                builder.append("&lt;");
            } else if (c == '>') {
                builder.append("&gt;");
            } else if (c == '&') {
                builder.append("&amp;");
            } else if (c == '\'') {
                builder.append("&apos;");
            } else if (c == '"') {
                builder.append("&quot;");
            } else if (c > '~' || c < ' ') {
                int cp = c;
                if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
                    cp = Character.toCodePoint(c, text.charAt(++i));
                }
                builder.append("&#" + cp + ";");
            } else if (c == ' ') {
                // runs of spaces keep their width: all but the last become non-breaking
                while (i + 1 < end && text.charAt(i + 1) == ' ') {
                    // Three spaces give "&#160;&#160; ".
                    builder.append("&#160;");
                    i++;
                }
                builder.append(' ');
            } else {
                builder.append(c);
            }
        }
    }
}
