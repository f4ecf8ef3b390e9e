package com.motorola.email.mmi.geotagging;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Probes once, at class load, whether the platform geotagging class exists. When it is missing,
 * callers get their own uri back instead of failing.
 */
public class GeoTaggingUtils {
    private static final boolean DEPENDENCIES_OK;
    static {
        boolean dependencies = false;
        try {
            Class.forName("com.motorola.blur.util.location.GeoTaggingUtils");
            dependencies = true;
        } catch (Exception e) {
            dependencies = false;
        }
        DEPENDENCIES_OK = dependencies;
    }
    /**
     * @param context
     * @param uri the uri pointing to the image
     * @return the uri pointing to the processed image, or the original uri
     *    when the platform geotagging utilities are not available.
     */
    public static Uri getLocInfoRemovedUri(Context context,
            Uri uri) throws IllegalArgumentException, IOException {
        // Only the true branch touches the platform class, so nothing here uses it when the probe
        // failed.
        return DEPENDENCIES_OK ? com.motorola.blur.util.location.GeoTaggingUtils
            .getLocInfoRemovedUri(context, uri) : uri;
    }
}
