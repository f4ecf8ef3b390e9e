package com.android.emailcommon.utility;

import android.text.Html;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Snippets of message texts and highlighting of search terms. */
public class TextUtilities {
    public static final int MAX_SNIPPET_LENGTH = 200;
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /** Elements whose content is never shown. */
    private static final Pattern HIDDEN_ELEMENTS = Pattern.compile(
            "<\\s*(head|style|script|title)\\b.*?<\\s*/\\s*\\1\\s*>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("(<[^>]*>)");
    private static final String HIGHLIGHT_START = "<span style=\"background-color: #ffff99\">";

    /** The text with white space runs made single spaces, cut to the snippet length. */
    public static String makeSnippetFromPlainText(String text) {
        if (text == null) {
            return "";
        }
        String snippet = WHITESPACE.matcher(text).replaceAll(" ").trim();
        return snippet.length() > MAX_SNIPPET_LENGTH
                ? snippet.substring(0, MAX_SNIPPET_LENGTH) : snippet;
    }

    /** The visible text of the HTML (no tags, entities decoded), as a snippet. */
    public static String makeSnippetFromHtmlText(String html) {
        if (html == null) {
            return "";
        }
        String visible = HIDDEN_ELEMENTS.matcher(html).replaceAll(" ");
        visible = TAG.matcher(visible).replaceAll(" ");
        return makeSnippetFromPlainText(Html.fromHtml(
                visible.replace("<", "&lt;").replace(">", "&gt;")).toString().replace('\u00a0', ' '));
    }

    /** Marks every occurrence of the query's words in the text of the HTML (not in tags). */
    public static String highlightTermsInHtml(String html, String query) {
        if (html == null || TextUtils.isEmpty(query) || query.trim().length() == 0) {
            return html;
        }
        StringBuilder terms = new StringBuilder();
        for (String term : WHITESPACE.split(query.trim())) {
            if (terms.length() > 0) {
                terms.append('|');
            }
            terms.append(Pattern.quote(term));
        }
        Pattern termPattern = Pattern.compile(terms.toString(), Pattern.CASE_INSENSITIVE);
        StringBuilder sb = new StringBuilder();
        Matcher tags = TAG.matcher(html);
        int last = 0;
        while (tags.find()) {
            sb.append(highlight(termPattern, html.substring(last, tags.start())));
            sb.append(tags.group());
            last = tags.end();
        }
        return sb.append(highlight(termPattern, html.substring(last))).toString();
    }

    private static String highlight(Pattern termPattern, String text) {
        return termPattern.matcher(text).replaceAll(HIGHLIGHT_START + "$0</span>");
    }
}
