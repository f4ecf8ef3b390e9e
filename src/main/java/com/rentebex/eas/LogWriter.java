/*
 * Static wrappers around Android's Log that use flags in Eas to choose which levels print and
 * whether the same text is also appended through FileLogger. Error output always reaches logcat;
 * warning and info need EXCHANGE_LOG; debug and the p variants need VERBOSE_LOG. Of the two write
 * paths, debug writes to logcat only.
 */
package com.rentebex.eas;

import android.content.Context;
import android.util.Log;

import com.rentebex.eas.engine.protocol.namespace.TopLevelElement;
import com.rentebex.eas.engine.utility.FileLogger;

public class LogWriter {

    public static void e(String logTag, String logString) {
        Log.e(logTag, logString);
        if (Eas.FILE_LOG) {
            FileLogger.log(logTag, logString);
        }
    }

    public static void w(String logTag, String logString) {
        if (Eas.EXCHANGE_LOG) {
            Log.w(logTag, logString);
            if (Eas.FILE_LOG) {
                FileLogger.log(logTag, logString);
            }
        }
    }

    public static void i(String logTag, String logString) {
        if (Eas.EXCHANGE_LOG) {
            Log.i(logTag, logString);
            if (Eas.FILE_LOG) {
                FileLogger.log(logTag, logString);
            }
        }
    }

    /**
     * The error reaches logcat twice: first with a full stack trace when USER_LOG is set, or else
     * as text, and then again through e(), which also copies it to the file.
     */
    public static void errorLog(Context context, String logTag, String logString, Exception e) {
        if (Eas.USER_LOG) {
            Log.e(logTag, logString, e);
        } else {
            Log.e(logTag, logString + e);
        }
        e(logTag, logString + e);
    }

    public static void d(String logTag, String logString) {
        if (Eas.VERBOSE_LOG) {
            Log.d(logTag, logString);
        }
    }

    public static void p(String logTag, String logString) {
        if (Eas.VERBOSE_LOG) {
            Log.i(logTag, logString);
            if (Eas.FILE_LOG) {
                FileLogger.log(logTag, logString);
            }
        }
    }

    /**
     * A null element is logged as "None"; the element text follows logString with no separator.
     */
    public static void p(String logTag, String logString, TopLevelElement elements) {
        if (Eas.VERBOSE_LOG) {
            String msg = "None";
            if (elements != null) {
                msg = elements.toString();
            }
            Log.i(logTag, logString + msg);
            if (Eas.FILE_LOG) {
                FileLogger.log(logTag, logString + msg);
            }
        }
    }
}
