package com.motorola.blur.util.location;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the device platform's geotagging utility (not available off the device): copies the
 * image to the cache and clears the GPS tags of the copy.
 */
public class GeoTaggingUtils {
    private static final String[] GPS_TAGS = {
        ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
        ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
        ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
        ExifInterface.TAG_GPS_TIMESTAMP, ExifInterface.TAG_GPS_DATESTAMP,
        ExifInterface.TAG_GPS_PROCESSING_METHOD
    };

    public static Uri getLocInfoRemovedUri(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        File out = File.createTempFile("geo", ".jpg", context.getCacheDir());
        InputStream in = context.getContentResolver().openInputStream(uri);
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
            }
        } finally {
            in.close();
            os.close();
        }
        ExifInterface exif = new ExifInterface(out.getPath());
        for (String tag : GPS_TAGS) {
            exif.setAttribute(tag, null);
        }
        exif.saveAttributes();
        return Uri.fromFile(out);
    }
}
