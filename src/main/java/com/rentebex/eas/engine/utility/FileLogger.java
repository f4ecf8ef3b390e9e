/*
 * Appends one timestamped line per call to a fixed text file in the external storage root, and
 * drops any write failure so callers never see it.
 */
package com.rentebex.eas.engine.utility;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends log lines to a file on external storage.
 */
public class FileLogger {
    private static final String LOG_FILE_NAME = "emaillog.txt";
    /**
     * SimpleDateFormat is not thread-safe, so sharing this one instance depends on log being
     * synchronized.
     */
    private static final SimpleDateFormat FORMAT =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    public static synchronized void log(String tag, String msg) {
        File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
        // Append mode keeps earlier lines, and try-with-resources closes the writer even when the
        // write fails.
        try (FileWriter w = new FileWriter(file, true)) {
            w.write(FORMAT.format(new Date()) + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Logging must never break the caller
        }
    }
}
