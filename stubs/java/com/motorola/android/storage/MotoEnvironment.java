package com.motorola.android.storage;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the device platform's storage environment (not available off the device): the
 * primary external storage, then the removable volumes named in SECONDARY_STORAGE; a removable
 * volume has the media type "SDCARD".
 */
public class MotoEnvironment {
    public static File[] getExternalStorageDirectories() {
        ArrayList<File> dirs = new ArrayList<File>();
        dirs.add(Environment.getExternalStorageDirectory());
        String secondary = System.getenv("SECONDARY_STORAGE");
        if (!TextUtils.isEmpty(secondary)) {
            for (String path : secondary.split(":")) {
                dirs.add(new File(path));
            }
        }
        return dirs.toArray(new File[dirs.size()]);
    }

    public static String getExternalStorageMediaType(String mountPoint) {
        File dir = new File(mountPoint);
        boolean removable = Arrays.asList(getExternalStorageDirectories()).indexOf(dir) > 0
                || Environment.isExternalStorageRemovable(dir);
        return removable ? "SDCARD" : "INTERNAL";
    }
}
