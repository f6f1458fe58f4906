package com.stardust.lormerex.runtime.api;

import android.util.Log;

/**
 * A console that writes each value as one line of the Android log under its tag.
 */
public class Console {
    private final String tag;

    public Console(String tag) {
        this.tag = tag;
    }

    public void log(Object value) {
        Log.d(tag, text(value));
    }

    public void info(Object value) {
        Log.i(tag, text(value));
    }

    public void warn(Object value) {
        Log.w(tag, text(value));
    }

    public void error(Object value) {
        Log.e(tag, text(value));
    }

    /**
     * A Throwable is logged with its full stack trace. Anything else, null included, goes through
     * String.valueOf, so null logs as "null".
     */
    private static String text(Object value) {
        return value instanceof Throwable ? Log.getStackTraceString((Throwable) value) : String.valueOf(value);
    }
}
