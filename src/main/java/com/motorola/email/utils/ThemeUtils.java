/*
 * Maps the stored theme preference to Android styles. getAppTheme reads the current theme from
 * preferences, and getStyleResource picks the light email style for LIGHT and the default style
 * for any other value. The public methods use that choice to theme an activity, resolve an
 * attribute, or pick a matching dialog theme.
 */
package com.motorola.email.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.motorola.email.MotorolaPreferences;
import com.motorola.email.R;

public class ThemeUtils {
    public static void enableCurrentAppTheme(Activity context) {
        // Call this before the activity inflates its views, or they keep the old theme.
        context.setTheme(getStyleResource(context));
    }

    public static MotorolaPreferences.EmailThemes getAppTheme(final Context context) {
        return MotorolaPreferences.getPreferences(context).getCurrentTheme();
    }

    /**
     * Gets a resource ID made for the current theme
     * @param context
     * @param attrId
     * @return
     */
    public static int getResourceId(Context context, int attrId) {
        TypedValue ta = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // apply the current theme app name to the current theme context
        theme.applyStyle(getStyleResource(context), true);
        theme.resolveAttribute(attrId, ta, true);
        // If the attribute does not resolve, resourceId stays at its default of 0.
        return ta.resourceId;
    }

    public static int getAlertDialogTheme(Context context) {
        // Dark is the fallback for every theme except LIGHT, matching getStyleResource.
        int theme = AlertDialog.THEME_HOLO_DARK;
        switch (getAppTheme(context)) {
        case LIGHT:
            theme = AlertDialog.THEME_HOLO_LIGHT;
            break;
        default:
            break;
        }
        return theme;
    }

    private static int getStyleResource(final Context context) {
        int styleId = R.style.motorola_EmailTheme;
        switch (getAppTheme(context)) {
        case LIGHT:
            styleId = R.style.motorola_EmailLightTheme;
            break;
        default:
            break;
        }
        return styleId;
    }
    private ThemeUtils() {}


}
