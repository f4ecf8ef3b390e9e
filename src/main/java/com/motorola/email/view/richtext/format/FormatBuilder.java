/*
 * Static helpers that apply, remove, merge and copy format spans on an Editable. Style ranges are
 * widened to take in a preceding newline, and paragraph ranges are snapped to whole lines.
 * Removing a format splits any existing span so its parts outside the range survive. Adding a
 * format joins it with adjacent matching spans. setFormat picks the span flags by group, and
 * afterTextChanged tidies up after edits by dropping empty spans and merging overlapping matching
 * ones.
 */
package com.motorola.email.view.richtext.format;

import android.text.Editable;
import android.text.Spanned;

public class FormatBuilder {

    /**
     * If the character before start is a newline, start moves back onto it; for example, start 5
     * with '\n' at 4 becomes 4. The method returns false when the range is then empty. Existing
     * spans of the same class are cleared from the range first, so a default-valued format only
     * clears.
     */
    public static boolean addStyle(Editable src, FormatStyle format, int start, int end) {
        if (0 < start && '\n' == src.charAt(start - 1)) {
            --start;
        }
        if (start < end) {
            removeFormat(src, format, start, end);
            if (!format.isDefault()) {
                addFormat(src, format, start, end);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same newline widening as addStyle, and returns whether a non-empty range was
     * cleared.
     */
    public static boolean removeStyle(Editable src, FormatStyle format, int start, int end) {
        if (0 < start && '\n' == src.charAt(start - 1)) {
            --start;
        }
        if (start < end) {
            removeFormat(src, format, start, end);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Start is moved back to its line start, and end is moved forward to just past the newline
     * that ends its line. In "ab\ncd", a range of (1, 1) becomes [0, 3), which includes the
     * newline. Passing start as the exception makes an empty range at a line start still cover
     * that line.
     */
    public static void addParagraph(Editable src, FormatParagraph format, int start, int end) {
        start = lineStart(src, true, start, -1);
        end = lineStart(src, false, end, start);
        removeFormat(src, format, start, end);
        if (!format.isDefault()) {
            addFormat(src, format, start, end);
        }
    }

    public static void removeParagraph(Editable src, FormatParagraph format, int start, int end) {
        start = lineStart(src, true, start, -1);
        end = lineStart(src, false, end, start);
        removeFormat(src, format, start, end);
    }

    /**
     * Takes every span of the same concrete class as format, whatever its value. Each one that
     * overlaps the range is cut out of it: a span over [2,10) cleared over [4,6) leaves copies
     * over [2,4) and [6,10). A span that only touches the range is set again unchanged.
     */
    private static void removeFormat(Editable src, Format format, int start, int end) {
        Format[] objs = src.getSpans(start, end, format.getClass());
        for (Format span : objs) {
            int spanStart = src.getSpanStart(span);
            int spanEnd = src.getSpanEnd(span);
            if (rangeOverlaps(start, end, spanStart, spanEnd)) {
                // keep the parts of the span that lie outside the range
                Format preExist = start > spanStart ? span.duplicate() : null;
                Format postExist = end < spanEnd ? span.duplicate() : null;
                src.removeSpan(span);
                if (preExist != null) {
                    setFormat(src, preExist, spanStart, start);
                }
                if (postExist != null) {
                    setFormat(src, postExist, end, spanEnd);
                }
            }
        }
    }

    /**
     * Looks one character past each end for a matching span that ends exactly at start or begins
     * exactly at end, and absorbs it. Bold over [0,3) plus bold over [3,5) ends as one span over
     * [0,5). A duplicate of format is attached, not the object passed in.
     */
    public static void addFormat(Editable src, Format format, int start, int end) {
        int startOffset = start > 0 ? start - 1 : start;
        int endOffset = end < src.length() ? end + 1 : end;
        Format[] objs = src.getSpans(startOffset, endOffset, format.getClass());
        int newStart = start;
        int newEnd = end;
        for (Format span : objs) {
            int spanStart = src.getSpanStart(span);
            int spanEnd = src.getSpanEnd(span);
            if (spanEnd == start && format.match(span)) {
                src.removeSpan(span);
                newStart = spanStart;
            } else if (end == spanStart && format.match(span)) {
                src.removeSpan(span);
                newEnd = spanEnd;
            }
        }
        setFormat(src, format.duplicate(), newStart, newEnd);
    }

    /**
     * Copies the text and its format spans into a new Editable, shifting offsets and clipping them
     * to the range. A span over [2,8) cut to [5,10) lands on [0,3). Spans clipped to nothing are
     * dropped, and the span objects themselves are set on the copy.
     */
    public static Editable subSequence(Editable src, int start, int end) {
        String dstText = src.toString().substring(start, end);
        Editable dst = Editable.Factory.getInstance().newEditable(dstText);
        Object[] spans = src.getSpans(start, end, Format.class);
        for (Object span : spans) {
            int spanStart = src.getSpanStart(span) - start;
            int spanEnd = src.getSpanEnd(span) - start;
            int flags = src.getSpanFlags(span);
            spanStart = spanStart < 0 ? 0 : spanStart;
            spanStart = spanStart > end - start ? end - start : spanStart;
            spanEnd = spanEnd < 0 ? 0 : spanEnd;
            spanEnd = spanEnd > end - start ? end - start : spanEnd;
            if (spanStart < spanEnd) {
                dst.setSpan(span, spanStart, spanEnd, flags);
            }
        }
        return dst;
    }

    /**
     * Tidies the spans around the cut before inserting, so that formats made empty by the deletion
     * are gone first.
     */
    public static void replace(Editable dst, int start, int end, Spanned src) {
        dst.delete(start, end);
        afterTextChanged(dst, start, start);
        insert(dst, start, src);
    }

    /**
     * Inserts plain text, clears any styles over it, then applies the source's styles through
     * addStyle so that they join matching neighbours. Inline spans keep their original flags.
     * Paragraph spans are replaced only when the inserted text holds a newline, and they are then
     * snapped to whole lines.
     */
    public static void insert(Editable dst, int start, Spanned src) {
        dst.insert(start, src.toString());
        removeStyles(dst, start, start + src.length());
        FormatStyle[] styles = src.getSpans(0, src.length(), FormatStyle.class);
        for (FormatStyle formatStyle : styles) {
            int spanStart = src.getSpanStart(formatStyle) + start;
            int spanEnd = src.getSpanEnd(formatStyle) + start;
            addStyle(dst, formatStyle.duplicate(), spanStart, spanEnd);
        }
        FormatInline[] inlines = src.getSpans(0, src.length(), FormatInline.class);
        for (FormatInline inline : inlines) {
            int spanStart = src.getSpanStart(inline) + start;
            int spanEnd = src.getSpanEnd(inline) + start;
            int flags = src.getSpanFlags(inline);
            dst.setSpan(inline.duplicate(), spanStart, spanEnd, flags);
        }
        if (src.toString().indexOf('\n') >= 0) {
            removeParagraph(dst, start, start + src.length());
            FormatParagraph[] pars = src.getSpans(0, src.length(), FormatParagraph.class);
            for (FormatParagraph par : pars) {
                int spanStart = src.getSpanStart(par) + start;
                int spanEnd = src.getSpanEnd(par) + start;
                addParagraph(dst, par.duplicate(), spanStart, spanEnd);
            }
        }
    }

    /**
     * Cuts every style found in the range out of that range, keeping the parts that lie outside
     * it.
     */
    public static void removeStyles(Editable dst, int start, int end) {
        FormatStyle[] objs = dst.getSpans(start, end, FormatStyle.class);
        for (FormatStyle obj : objs) {
            removeStyle(dst, obj, start, end);
        }
    }

    /**
     * Same as removeStyles for paragraph spans, with the range snapped to lines by the per-span
     * overload.
     */
    public static void removeParagraph(Editable dst, int start, int end) {
        FormatParagraph[] objs = dst.getSpans(start, end, FormatParagraph.class);
        for (FormatParagraph obj : objs) {
            removeParagraph(dst, obj, start, end);
        }
    }

    /**
     * True when position lies between two line boundaries, for example between two consecutive
     * newlines, or at 0 in empty text.
     */
    public static boolean isLineEmpty(Editable src, int position) {
        return (position == 0 || '\n' == src.charAt(position - 1))
                && (position == src.length() || '\n' == src.charAt(position));
    }

    /**
     * Tidies the whole text: removes empty spans, then merges matching paragraphs and styles that
     * overlap or touch.
     */
    public static void afterTextChanged(Editable src) {
        removeEmptyFormat(src);
        FormatParagraph[] pars = src.getSpans(0, src.length(), FormatParagraph.class);
        mergeFormat(src, pars);
        FormatStyle[] styles = src.getSpans(0, src.length(), FormatStyle.class);
        mergeFormat(src, styles);
    }

    /**
     * Paragraphs are merged across the whole text, but styles only one character either side of
     * each selection edge. The end edge is checked only for a non-empty selection.
     */
    public static void afterTextChanged(Editable src, int selStart, int selEnd) {
        removeEmptyFormat(src);
        FormatParagraph[] pars = src.getSpans(0, src.length(), FormatParagraph.class);
        mergeFormat(src, pars);
        if (selStart > 0 && selStart < src.length()) {
            FormatStyle[] styles = src.getSpans(selStart - 1, selStart + 1, FormatStyle.class);
            mergeFormat(src, styles);
        }
        if (selStart != selEnd && selEnd > 0 && selEnd < src.length()) {
            FormatStyle[] styles = src.getSpans(selEnd - 1, selEnd + 1, FormatStyle.class);
            mergeFormat(src, styles);
        }
    }

    private static void removeEmptyFormat(Editable src) {
        // Spans left with zero length, for example by deleting all the text they covered, are
        // removed.
        Format[] formats = src.getSpans(0, src.length(), Format.class);
        for (Format format : formats) {
            int spanStart = src.getSpanStart(format);
            int spanEnd = src.getSpanEnd(format);
            if (spanStart == spanEnd) {
                src.removeSpan(format);
            } else if (0 == spanStart && Format.FORMAT_GROUP.STYLE == format.getGroup()) {
                // re-apply so a style at the text start gets its start-inclusive flags
                setFormat(src, format, spanStart, spanEnd);
            }
        }
    }

    /**
     * Compares every pair. When two matching spans overlap or touch, the first is removed and the
     * second is stretched over both: [0,4) and [4,9) become one span over [0,9).
     */
    private static void mergeFormat(Editable src, Format[] objs) {
        for (int i = 0; i < objs.length; i++) {
            for (int j = i + 1; j < objs.length; j++) {
                Format span1 = objs[i];
                Format span2 = objs[j];
                if (span1.match(span2)) {
                    int span1Start = src.getSpanStart(span1);
                    int span1End = src.getSpanEnd(span1);
                    int span2Start = src.getSpanStart(span2);
                    int span2End = src.getSpanEnd(span2);
                    if (rangeOverlaps(span1Start, span1End, span2Start, span2End)) {
                        int start = Math.min(span1Start, span2Start);
                        int end = Math.max(span1End, span2End);
                        src.removeSpan(span1);
                        setFormat(src, span2, start, end);
                    }
                }
            }
        }
    }

    /**
     * A style at the text start is inclusive at both ends so that typing at position 0 extends it.
     * Elsewhere a style is exclusive-inclusive, so text typed right after a styled run takes the
     * style and text typed before it does not. SPAN_PARAGRAPH spans must sit on line boundaries,
     * which is why paragraph ranges are snapped.
     */
    private static void setFormat(Editable src, Format format, int start, int end) {
        int flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        switch (format.getGroup()) {
            case STYLE:
                flags = start == 0 ? Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
                break;
            case PARAGRAPH:
                flags = Spanned.SPAN_PARAGRAPH;
                break;
            case INLINE:
                flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
                break;
            default:
                break;
        }
        src.setSpan(format, start, end, flags);
    }

    /**
     * Closed intervals, so touching ranges count: (0,3) and (3,5) overlap.
     */
    private static boolean rangeOverlaps(int start1, int end1, int start2, int end2) {
        return (start1 <= start2 && start2 <= end1) || (start2 <= start1 && start1 <= end2);
    }

    /**
     * Clamps offset into [0, length]. In start mode it walks back to the character just after the
     * previous newline; otherwise it walks forward to just past the next newline, or to the end of
     * the text.
     */
    private static int lineStart(CharSequence text, boolean start, int offset, int exception) {
        int length = text.length();
        offset = Math.min(Math.max(offset, 0), length);
        if (start) {
            while (0 < offset && '\n' != text.charAt(offset - 1)) {
                --offset;
            }
        } else {
            // step past the position that is already a line start, then find the next one
            if (offset == exception && offset < length) {
                ++offset;
            }
            while (offset < length && '\n' != text.charAt(offset - 1)) {
                ++offset;
            }
        }
        return offset;
    }
}
