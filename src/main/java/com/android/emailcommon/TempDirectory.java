package com.android.emailcommon;

import android.content.Context;

import java.io.File;

/** The folder where message bodies are kept while they are parsed and read. */
public class TempDirectory {
    private static File sTempDirectory = null;

    public static void setTempDirectory(Context context) {
        sTempDirectory = context.getCacheDir();
    }

    /** The folder set at start-up; null (the system temp folder) before that. */
    public static File getTempDirectory() {
        return sTempDirectory;
    }
}
