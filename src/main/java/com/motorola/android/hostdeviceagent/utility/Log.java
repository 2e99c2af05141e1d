package com.motorola.android.hostdeviceagent.utility;

/**
 * Log class
 */
public class Log {
    /**
     * A compile-time constant. Setting it false drops every message, errors included.
     */
    private static final boolean DEBUG = true;
    private static final int MAX_MSG_SIZE = 1024;
    private static final String HDA = "HDA";

    /**
     * Send a VERBOSE log message.
     *
     * @param tag Used to identify the source of a log message. It usually
     *        identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void v(String tag, String msg) {
        if (DEBUG) {
            // The level check uses the caller's tag, but output always goes under "HDA". The
            // caller's tag appears only inside the message. At Android's default INFO level, v and
            // d print nothing unless that tag's level is lowered.
            if (android.util.Log.isLoggable(tag, android.util.Log.VERBOSE)) {
                android.util.Log.v(HDA, createMessage(tag, msg));
            }
        }
    }

    /**
     * Send a DEBUG log message.
     *
     * @param tag Used to identify the source of a log message. It usually
     *        identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void d(String tag, String msg) {
        if (DEBUG) {
            if (android.util.Log.isLoggable(tag, android.util.Log.DEBUG)) {
                android.util.Log.d(HDA, createMessage(tag, msg));
            }
        }
    }

    /**
     * Send an INFO log message.
     *
     * @param tag Used to identify the source of a log message. It usually
     *        identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void i(String tag, String msg) {
        if (DEBUG) {
            if (android.util.Log.isLoggable(tag, android.util.Log.INFO)) {
                android.util.Log.i(HDA, createMessage(tag, msg));
            }
        }
    }

    /**
     * Send a WARNING log message.
     *
     * @param tag Used to identify the source of a log message. It usually
     *        identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void w(String tag, String msg) {
        if (DEBUG) {
            if (android.util.Log.isLoggable(tag, android.util.Log.WARN)) {
                android.util.Log.w(HDA, createMessage(tag, msg));
            }
        }
    }

    /**
     * Send an ERROR log message.
     *
     * @param tag Used to identify the source of a log message. It usually
     *        identifies the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    public static void e(String tag, String msg) {
        if (DEBUG) {
            if (android.util.Log.isLoggable(tag, android.util.Log.ERROR)) {
                android.util.Log.e(HDA, createMessage(tag, msg));
            }
        }
    }

    // prefixes the message with tag and thread name, truncated to MAX_MSG_SIZE
    static String createMessage(String tag, String msg) {
        // The capacity is only a starting size. The builder grows for longer input, and the cut is
        // made afterwards.
        StringBuilder sb = new StringBuilder(MAX_MSG_SIZE);
        String thread = Thread.currentThread().getName();
        sb.append(tag).append('[').append(thread).append("]\t").append(msg);
        // Tag "Cache" on thread "main" gives "Cache[main]\t" plus the message. Results of 1024 or
        // more characters keep only the first 1024.
        return (sb.length() < MAX_MSG_SIZE) ? sb.toString() : sb.substring(0, MAX_MSG_SIZE);
    }
}
