/*
 * Turns a Throwable into its full stack-trace text through Android's Log utility; the class keeps
 * no state and offers one shared instance.
 */
package org.lormerex.autojspro.v8.util;

import android.util.Log;

import androidx.annotation.Keep;

@Keep
public final class JavaException {
    public static final JavaException INSTANCE = new JavaException();

    private JavaException() {
    }

    /**
     * 获取Java堆栈
     * @param exception Throwable
     * @return String
     */
    public static final String getMessage(Throwable exception) {
        return Log.getStackTraceString(exception);
    }

}
