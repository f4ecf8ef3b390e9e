package com.motorola.emailcommon.utility;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class EmailLogger {
    private static String BUILD_TYPE = Build.TYPE;
    /**
     * True only on "eng" and "userdebug" builds.
     */
    public static final boolean EE_DEVELOPMENT = (BUILD_TYPE.equals("eng") || BUILD_TYPE.equals("userdebug"));

    static final File fileToSdCard = new File(Environment.getExternalStorageDirectory(), "EmailEngineLog.txt");

    /**
     * When true, debug and verbose output is printed whatever the "EmailEngine" loggable level is.
     */
    private static boolean mPrefEngineLogging = false;

    /**
     * Returns the flag that indicates whether development logging is enabled or
     * not
     * 
     * @return True if development logging is enabled
     */
    public static boolean getDevelopmentLogEnableFlag() {
        return EE_DEVELOPMENT;
    }

    /**
     * @param: Flag to enable or disable email engine logging
     */
    public static void setEnableDevLogging(boolean value) {
        mPrefEngineLogging = value;
    }

    /**
     * @return: get the value of engine logging
     */
    public static boolean getEnableDevLogging() {
        return mPrefEngineLogging;
    }

    /* Formats a string array as "[a, b, c]" */
    private static String prettyArray(String[] array) {
        // Guards the empty case. Without it, len would be -1 and array[len] would throw. Example:
        // {"a","b"} gives "[a, b]".
        if (array.length == 0)
            return "[]";

        StringBuilder sb = new StringBuilder();
        sb.append("[");

        int i = 0;
        int len = array.length - 1;
        for (; i < len; i++) {
            sb.append(array[i]).append(", ");
        }
        sb.append(array[len]);

        sb.append("]");
        return sb.toString();
    }

    /* Log common format */
    private static String logFormat(String fmt, Object... args) {
        // Returns null for a null format or argument array, and log() then prints "null".
        if (fmt == null || args == null)
            return null;
        /* Walk through all arguments look for arrays */
        for (int i = 0; i < args.length; i++) {
            // Rewrites the caller's args array in place. Only String[] is expanded; other arrays
            // are left for String.format's default rendering.
            if (args[i] instanceof String[]) {
                /* Convert array to pretty string of it */
                args[i] = prettyArray((String[])args[i]);
            }
        }
        String rtn = String.format(fmt, args);
        // Always prefixes the thread id, e.g. "[12] text", even though the format-based public
        // overloads pass addThread false.
        rtn = "[" + Thread.currentThread().getId() + "] " + rtn;
        return rtn;

    }

    /**
     * Logger level 3 (DEBUG)
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     */
    public static void debug(String tag, String strLog) {
        // The stack depth of 12 only matters when a stack trace is requested.
        log(tag, false, false, 12, false, strLog);
    }

    public static void debug(String tag, String fmt, Object... args) {
        log(tag, false, false, 12, false, fmt, args);
    }

    public static void debug(String tag, boolean showThreadId, boolean showStackTrace, String strLog) {
        log(tag, showThreadId, showStackTrace, 12, false, strLog);
    }

    public static void verbose(String tag, String fmt, Object... args) {
        log(tag, false, false, 12, true, fmt, args);
    }

    /**
     * Logger level 5 (WARN)
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     */
    public static void warn(String tag, String strLog) {
        Log.w(tag, strLog);
    }

    /**
     * Logger level 5 (WARN)
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     */
    public static void warn(String tag, String strLog, Throwable tr) {
        Log.w(tag, strLog, tr);
    }

    /**
     * Logger level 6 (ERROR)
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     */
    public static void error(String tag, String strLog) {
        Log.e(tag, strLog);
    }

    /**
     * Logger level 6 (ERROR)
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     * @param tr Exception that will be logged
     */
    public static void error(String tag, String strLog, Throwable tr) {
        Log.e(tag, strLog, tr);
    }

    /**
     * Logs at ERROR level with a " [CRITICAL]" suffix on the tag
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     */
    public static void critical(String tag, String strLog) {
        // Same as error(), but the tag gets " [CRITICAL]" appended so these lines can be filtered
        // separately.
        Log.e(tag + " [CRITICAL]", strLog);
    }

    /**
     * Logger level 4 (INFO)
     * 
     * @param tag Provide the tag
     * @param strLog Logger string
     */
    public static void info(String tag, String strLog) {
        Log.i(tag, strLog);
    }

    /**
     * Debug/verbose logger
     * 
     * @param tag Provide the tag
     * @param addThread Add the thread
     * @param addSTACK_TRACE Add the stack trace
     * @param stackTraceSize Amount of stack trace
     * @param isVerbose Log at VERBOSE instead of DEBUG
     * @param strLog Logger string
     */
    private static void log(String tag, boolean addThread, boolean addSTACK_TRACE, int stackTraceSize,
            boolean isVerbose, String strLog) {
        // The loggable check always uses the "EmailEngine" tag, not the caller's tag. Verbose
        // needs VERBOSE level; debug needs DEBUG level.
        if (mPrefEngineLogging || (isVerbose && Log.isLoggable("EmailEngine", Log.VERBOSE))
                || (!isVerbose && Log.isLoggable("EmailEngine", Log.DEBUG))) {
            StringBuilder strToLog = new StringBuilder();

            if (addThread) {
                addThread(strToLog);
            }

            /* Add the log to the String buffer */
            if (strLog != null) {
                strToLog.append(strLog);
            } else {
                strToLog.append("null");
            }

            /* Add the stack trace */
            if (addSTACK_TRACE) {
                addStackTrace(strToLog, stackTraceSize);
            }

            if (isVerbose) {
                Log.v(tag, strToLog.toString());
            } else {
                Log.d(tag, strToLog.toString());
            }

        }
    }

    private static void log(String tag, boolean addThread, boolean addSTACK_TRACE, int stackTraceSize,
            boolean isVerbose, String format, Object... args) {
        // Formatting runs before the enable check in log(), so its cost is paid even when nothing
        // is printed.
        String log = logFormat(format, args);
        log(tag, addThread, addSTACK_TRACE, stackTraceSize, isVerbose, log);
    }

    /*
     * Pass a StringBuilder onto to the function. It will add in thread
     * information Adds in thread information and returns the same string
     * builder
     */
    public static StringBuilder addThread(StringBuilder strToLog) {
        Thread thrd = Thread.currentThread();
        strToLog.append("[");
        strToLog.append(thrd.getId());
        strToLog.append("] ");
        return strToLog;
    }

    /*
     * Pass a StringBuilder to the function. It will add stack trace information
     * to the string Return the same StringBulder
     */
    public static StringBuilder addStackTrace(StringBuilder strToLog, int stackTraceSize) {
        // Get the current stack trace
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        strToLog.append(" <- ");
        // The depth is capped at stackTraceSize, and the first three frames are skipped. Example:
        // size 12 on a deep stack prints frames 3 to 11, nine method names joined by " <- " with
        // no trailing separator. A stack of 3 frames or fewer leaves only the leading " <- ".
        int x = (stack.length > stackTraceSize) ? stackTraceSize : stack.length;
        for (int i = 3; i < x; i++) {
            StackTraceElement element = stack[i];
            String method = element.getMethodName();
            strToLog.append(method);
            if ((i + 1) != x) {
                strToLog.append(" <- ");
            }
        }
        return strToLog;
    }

}
