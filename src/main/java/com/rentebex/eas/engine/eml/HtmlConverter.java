/*
 * Converts HTML to plain text in two passes. Android's Html.fromHtml parses the markup, and a tag
 * handler deletes the text inside style, script, title and comment-like elements as it is
 * produced. The image placeholder and non-breaking-space characters in the result become plain
 * spaces. HTMLCleaner then applies regexes to that decoded text. The tag handler keeps its only
 * state as mark spans on the Editable it is handed.
 */
package com.rentebex.eas.engine.eml;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import java.util.regex.Pattern;

import org.xml.sax.XMLReader;

public class HtmlConverter {

    /**
     * Html.fromHtml inserts this object-replacement character for each image, because no image
     * getter is passed here; it is mapped to a space.
     */
    private static final char UNKNOW_IMAGE_CHARACTER = '\uFFFC';
    private static final char NBSP_CHARACTER = '\u00A0';
    private static final char UNKNOW_IMAGE_REPLACEMENT = ' ';
    private static final char NBSP_REPLACEMENT = ' ';

    public static String htmlToText(Context context, String html) {
        String text;
        try {
            text = Html.fromHtml(html, null, new HtmlToTextTagHandler()).toString()
                    .replace(UNKNOW_IMAGE_CHARACTER, UNKNOW_IMAGE_REPLACEMENT)
                    .replace(NBSP_CHARACTER, NBSP_REPLACEMENT);
        } catch (RuntimeException e) {
            Log.e("HtmlToText", "RuntimeException" + e.getMessage());
            throw new RuntimeException(e);
        }
        // The cleaner runs on the already decoded text. Text that looked like a tag or entity only
        // after decoding (for example "&lt;b&gt;", which becomes "<b>") is stripped too.
        return HTMLCleaner.clean(text);
    }

    /**
     * Same conversion as the overload above, for callers without a Context.
     */
    public static String htmlToText(String html) {
        String text;
        try {
            text = Html.fromHtml(html, null, new HtmlToTextTagHandler()).toString()
                    .replace(UNKNOW_IMAGE_CHARACTER, UNKNOW_IMAGE_REPLACEMENT)
                    .replace(NBSP_CHARACTER, NBSP_REPLACEMENT);
        } catch (RuntimeException e) {
            Log.e("HtmlToText", "RuntimeException" + e.getMessage());
            throw new RuntimeException(e);
        }
        return HTMLCleaner.clean(text);
    }

    private static class HtmlToTextTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean open, String tag, Editable output, XMLReader xmlReader) {
            // Names are lower-cased and tested with contains, so "STYLE" matches, and so does
            // "noscript", which is handled as a script.
            tag = tag.toLowerCase();

            // Ignore the contents of the style, script, title and comment tags
            if (tag.contains("style")) {
                handleIgnoredTag(open, output, new Style(), null);
            } else if (tag.contains("script")) {
                handleIgnoredTag(open, output, new Script(), null);
            } else if (tag.contains("title")) {
                handleIgnoredTag(open, output, new Title(), null);
            } else if (tag.contains("!")) {
                handleIgnoredTag(open, output, new Comment(), null);
            }
        }

        @SuppressWarnings("unchecked")
        private void handleIgnoredTag(boolean open, Editable output, Object mark, Object repl) {
            int len = output.length();

            if (open) {
                // MARK_MARK keeps the empty span's start at this offset while the element's
                // contents are appended after it.
                output.setSpan(mark, len, len, Spanned.SPAN_MARK_MARK);
            } else {
                // The mark is looked up by the class of the new marker, so a closing script tag
                // pairs only with a Script mark.
                Object obj = getLast(output, mark.getClass());
                int where = output.getSpanStart(obj);

                output.removeSpan(obj);

                // An element with no contents leaves nothing to delete.
                if (where != len) {
                    if (repl != null) {
                        output.setSpan(repl, where, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        output.delete(where, len);
                    }
                }
            }
        }

        private static Object getLast(Spanned text, Class kind) {
            Object[] objs = text.getSpans(0, text.length(), kind);
            return (objs.length == 0) ? null : objs[objs.length - 1];
        }
    }

    /**
     * These marker classes have no members; only their class is used, to tell apart which ignored
     * element a span marks.
     */
    private static class Title {
    }

    private static class Comment {
    }

    private static class Script {
    }

    private static class Style {
    }

    /**
     * The order in clean matters: script and style blocks go first with their bodies, since TAGS
     * alone would strip only the tags and leave the body text behind.
     */
    public static class HTMLCleaner {

        private static interface Patterns {
            public static final Pattern SCRIPTS = Pattern.compile("<(no)?script[^>]*>.*?</(no)?script>",
                    Pattern.DOTALL);
            public static final Pattern STYLE = Pattern.compile("<style[^>]*>.*?</style>",
                    Pattern.DOTALL);
            /**
             * Quoted runs are consumed whole, so "<a title='x>y'>" is removed entirely instead of
             * stopping at the quoted '>'.
             */
            public static final Pattern TAGS = Pattern.compile("<(\"[^\"]*\"|\'[^\']*\'|[^\'\">])*>");
            public static final Pattern nTAGS = Pattern.compile("<\\w+\\s+[^<]*\\s*>");
            /**
             * Entity references are dropped, not decoded. "&copy;" disappears instead of becoming
             * a symbol.
             */
            public static final Pattern ENTITY_REFS = Pattern.compile("&[^;]+;");
            public static final Pattern WHITESPACE = Pattern.compile("\\s\\s+");
        }

        public static String clean(String html) {
            if (html != null) {
                String noScripts = Patterns.SCRIPTS.matcher(html).replaceAll("");
                String noStyle = Patterns.STYLE.matcher(noScripts).replaceAll("");
                String noTags = Patterns.TAGS.matcher(noStyle).replaceAll("");
                String noTaccents = Patterns.nTAGS.matcher(noTags).replaceAll("");
                // Any run from '&' to the next ';' is removed, so "a &x; b" becomes "a  b",
                // keeping both spaces.
                return Patterns.ENTITY_REFS.matcher(noTaccents).replaceAll("");
            } else {
                return null;
            }
        }
    }
}
