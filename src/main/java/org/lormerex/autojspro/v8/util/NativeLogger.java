/*
 * Sends numbered log levels to one replaceable Logger kept in a static field, so calling setLogger
 * on the instance changes what the static log method uses. Until a logger is set, messages are
 * dropped.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

@Keep
public final class NativeLogger {
    private static final int ANDROID_LOG_DEFAULT = 1;
    private static final int ANDROID_LOG_VERBOSE = 2;
    private static final int ANDROID_LOG_DEBUG = 3;
    private static final int ANDROID_LOG_INFO = 4;
    private static final int ANDROID_LOG_WARN = 5;
    private static final int ANDROID_LOG_ERROR = 6;

    public static final NativeLogger INSTANCE = new NativeLogger();

    /**
     * Static, so all callers share one sink; null means nothing is printed.
     */
    private static NativeLogger.Logger logger;

    private NativeLogger() {
    }

    public final NativeLogger.Logger getLogger() {
        return logger;
    }

    public final void setLogger(Logger logger) {
        NativeLogger.logger = logger;
    }


    /**
     * 打印日志
     * @param level int
     * @param message String
     */
    public static final void log(int level, String message) {
        // Only level 6 reaches error; every other value, including unknown ones, goes to log.
        switch(level) {
        case ANDROID_LOG_ERROR:
            Logger current = logger;
            if (current != null) {
                current.error(message);
            }
            break;
        default:
            current = logger;
            if (current != null) {
                current.log(message);
            }
        }

    }

    public interface Logger {
        void log(String message);

        void error(String message);
    }
}
