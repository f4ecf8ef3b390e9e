/*
 * Static helpers for message preview display. They read the subject line count from
 * MotorolaPreferences and keep a process-wide flag telling the message list to reload. They also
 * compute a list item height in pixels scaled by the font scale, and map a line count to its
 * summary string resource.
 */
package com.motorola.email.activity.setup;

import android.content.Context;
import android.content.res.Resources;

import com.motorola.email.MotorolaPreferences;
import com.motorola.motoemail.R;

public class MessagePreviewSettings {
    /**
     * Whether the message list is stale and will need to be reloaded
     */
    private static boolean sIsStale = false;

    /**
     * @return The subject line count
     */
    public static int getSubjectLineCount(Context context) {
        return MotorolaPreferences.getPreferences(context).getNumberOfLines();
    }

    /**
     * @return boolean indicating whether message list is no longer current
     */
    public static boolean isMessagePreviewStale() {
        return sIsStale;
    }

    /**
     * Sets or clears "stale state" flag
     *
     * @param isStale
     *            Is message list stale?
     */
    public static void setMessagePreviewIsStale(boolean isStale) {
        sIsStale = isStale;
    }

    /**
     * A listType of 0 picks the conversation dimensions and any other value picks the plain ones.
     * A line count other than 2, 3 or 4 leaves the height at 0. For example, fontScale 1.15 with a
     * 100px dimension gives 115.
     */
    public static int getListItemHeight(int listType, Context context) {
        int numberOfLines = getSubjectLineCount(context);
        Resources r = context.getResources();
        float listItemHeight = 0;

        float scalingFactor = r.getConfiguration().fontScale;
        if (scalingFactor != -1) {
            // A font scale below 1 is raised to 1, so items never shrink below the base dimension.
            // For example, 0.85 gives 100px for a 100px dimension.
            if (scalingFactor < 1) {
                scalingFactor = 1f;
            }
            if (listType == 0) {
                switch (numberOfLines) {
                    case 2:
                        listItemHeight = scalingFactor * r
                                .getDimensionPixelSize(R.dimen.conversation_subject_subsequent_messages_two_lines_list_item_height);
                        break;
                    case 3:
                        listItemHeight = scalingFactor * r
                                .getDimensionPixelSize(R.dimen.conversation_subject_subsequent_messages_three_lines_list_item_height);
                        break;
                    case 4:
                        listItemHeight = scalingFactor * r
                                .getDimensionPixelSize(R.dimen.conversation_subject_subsequent_messages_four_lines_list_item_height);
                        break;
                }
            } else {
                switch (numberOfLines) {
                    case 2:
                        listItemHeight = scalingFactor * r
                                .getDimensionPixelSize(R.dimen.subject_subsequent_messages_two_lines_list_item_height);
                        break;
                    case 3:
                        listItemHeight = scalingFactor * r
                                .getDimensionPixelSize(R.dimen.subject_subsequent_messages_three_lines_list_item_height);
                        break;
                    case 4:
                        listItemHeight = scalingFactor * r
                                .getDimensionPixelSize(R.dimen.subject_subsequent_messages_four_lines_list_item_height);
                        break;
                }
            }
        }
        // The cast truncates toward zero, so 114.9 becomes 114.
        return (int) listItemHeight;
    }

    /**
     * Any count other than 3 or 4, including 2, gives the two-line summary.
     */
    public static int getNumberOfLinesSummary(int numberOfLines) {
        int returnValue = R.string.preview_lines_2_lines;
        switch (numberOfLines) {
            case 2:
                returnValue = R.string.preview_lines_2_lines;
                break;
            case 3:
                returnValue = R.string.preview_lines_3_lines;
                break;
            case 4:
                returnValue = R.string.preview_lines_4_lines;
                break;
        }
        return returnValue;
    }
}
