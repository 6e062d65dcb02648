/*
 * Static wrappers over android.util.Log that build each message with printf-style formatting in
 * the US locale. If the arguments don't fit the format, they fall back to the raw format text.
 */
package com.ralnotor.troposphere.utils.logging;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

public class TropoLogger {
    private TropoLogger() {}

    public static void d(String tag, String fmt, Object... args) {
        Log.d(tag, message(fmt, args));
    }

    public static void e(String tag, Throwable t, String fmt, Object... args) {
        Log.e(tag, message(fmt, args), t);
    }

    // The format is applied only when arguments are given, so a plain message may contain '%'.
    private static String message(String fmt, Object... args) {
        if (fmt == null)
            return "";
        if (args == null || args.length == 0)
            return fmt;
        try {
            return String.format(Locale.US, fmt, args);
        } catch (IllegalFormatException e) {
            return fmt;
        }
    }
}
