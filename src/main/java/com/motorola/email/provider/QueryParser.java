package com.motorola.email.provider;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a user search string into a SQL LIKE selection over one or more columns plus its bound
 * arguments, which callers merge into their own selection and arguments. The constructor either
 * splits the query into words and quoted phrases, each matched anywhere in a column, or keeps it
 * whole and matches it at the start of the text or of any later word. All conditions are joined
 * with OR, so a row matches when any term is found in any column, and LIKE special characters are
 * escaped with '!' so input matches literally.
 */
public class QueryParser {

    /**
     * Stays null when no condition was built, so getSelection then leaves the caller's selection
     * untouched.
     */
    private String mSelection;
    private ArrayList<String> mSelectionArgs;

    /**
     * The first entry also serves as the ESCAPE character and must be replaced first, so the
     * escapes later added for '%' and '_' are not escaped again.
     */
    private static final String[] SQL_LIKE_SPECIAL_CHARS = new String[] {
            "!",
            "%",
            "_"
    };

    /**
     * Group 1 takes a double-quoted phrase without its quotes; otherwise group 2 takes a
     * space-delimited word, which may be empty. For example, hello "big world" yields hello and
     * big world.
     */
    private static final Pattern PATTERN = Pattern.compile("\"([^\"]*)\"|(?<= |^)([^ ]*)(?: |$)", Pattern.CASE_INSENSITIVE);
    public QueryParser(String query, boolean tokenize, String firstColumn, String...otherColumns) {
        if (tokenize) {
            buildTokenizedQuery(query, firstColumn, otherColumns);
        } else {
            buildUntokenizedQuery(query, firstColumn, otherColumns);
        }
    }

    private void buildTokenizedQuery(String query, String firstColumn, String...otherColumns) {
        Matcher m = PATTERN.matcher(query);
        StringBuilder sb = new StringBuilder();
        ArrayList<String> args = new ArrayList<String>();
        while (m.find()) {
            String param = m.group(1);
            if (param == null) param = m.group(2);
            if (param != null) {
                param = param.trim();
                // Empty matches between repeated spaces are skipped so they add no condition.
                if (!param.equals("")) {
                    buildQuery(prepareQueryParameter("%", param, "%"), sb, args, firstColumn,
                            otherColumns);
                }
            }
        }

        if (sb.length() > 0) {
            mSelection = sb.toString().trim();
        }
        mSelectionArgs = args;
    }

    private void buildUntokenizedQuery(String query, String firstColumn, String...otherColumns) {
        String trimmedQuery = query.trim();
        if (TextUtils.isEmpty(trimmedQuery)) {
            // An empty query leaves both selection and arguments null, so the getters return the
            // caller's values unchanged.
            Log.e("Email", "Empty query!");
        } else {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();

            // Two patterns per column: "abc%%" matches text starting with the query, and "% abc%%"
            // matches it right after a space, that is, at the start of any later word.
            buildQuery(prepareQueryParameter("", trimmedQuery, "%"), sb, args, firstColumn, otherColumns);
            buildQuery(prepareQueryParameter("% ", trimmedQuery, "%"), sb, args, firstColumn, otherColumns);

            if (sb.length() > 0) {
                mSelection = sb.toString().trim();
            }
            mSelectionArgs = args;
        }
    }

    private void buildQuery(String parameter,
            StringBuilder sb,
            ArrayList<String> args,
            String firstColumn,
            String...otherColumns) {

        if (sb.length() > 0) {
            sb.append("OR ");
        }
        // Every placeholder gets the same parameter, so args grows by one per column and stays in
        // step with the order of the '?' marks.
        sb.append(firstColumn).append(" LIKE ? ESCAPE '").append(SQL_LIKE_SPECIAL_CHARS[0]).append("'");
        args.add(parameter);
        for (String column : otherColumns) {
            sb.append("OR ").append(column).append(" LIKE ? ESCAPE '")
            .append(SQL_LIKE_SPECIAL_CHARS[0]).append("'");
            args.add(parameter);
        }
    }

    public String getSelection(String currentSelection) {
        String ret = currentSelection;
        if (mSelection != null) {
            if (currentSelection == null) {
                ret = mSelection;
            } else {
                // The caller's selection comes first, matching getSelectionArgs, which puts the
                // caller's arguments before this parser's.
                ret = "(" + currentSelection + " ) AND (" + mSelection + ")";
            }
        }

        return ret;
    }

    public String[] getSelectionArgs(String[] currentSelectionArgs) {
        String[] ret = currentSelectionArgs;

        if (mSelectionArgs != null && mSelectionArgs.size() > 0) {
            int iCurrentArg = 0;
            if (currentSelectionArgs != null) {
                // For example, one caller argument and two parser arguments give an array of
                // three, with the parser's filling slots 1 and 2.
                ret = new String[currentSelectionArgs.length + mSelectionArgs.size()];
                System.arraycopy(currentSelectionArgs, 0, ret, 0, currentSelectionArgs.length);
                iCurrentArg = currentSelectionArgs.length;
            } else {
                ret = new String[mSelectionArgs.size()];
            }

            for (int i = iCurrentArg; i < ret.length; i++) {
                ret[i] = mSelectionArgs.get(i - iCurrentArg);
            }
        }

        return ret;
    }

    // Convenience methods to be used with the default null parameters of getSelection() and getSelectionArgs().
    public String getSelection() {
        return getSelection(null);
    }

    public String[] getSelectionArgs() {
        return getSelectionArgs(null);
    }

    private static String prepareQueryParameter(String start, String middle, String end) {
        StringBuilder sb = new StringBuilder();

        sb.append(TextUtils.isEmpty(start) ? "" : start);
        sb.append(replaceSpecialChars(middle));
        sb.append("%");
        sb.append(TextUtils.isEmpty(end) ? "" : end);

        return sb.toString();
    }

    private static String replaceSpecialChars(String input) {
        for (String specialChar : SQL_LIKE_SPECIAL_CHARS) {
            // For example, 50%_a! becomes 50!%!_a!! after the three replacements.
            input = input.replace(specialChar, SQL_LIKE_SPECIAL_CHARS[0] + specialChar);
        }

        return input;
    }
}
