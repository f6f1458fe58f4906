package com.stardust.lormerex.runtime;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stardust.lormerex.runtime.api.Console;

/**
 * What a Rhino script reaches of the app: its console and the UI thread.
 */
public class ScriptRuntime {
    public final Console console;
    public final UiHandler uiHandler;

    public ScriptRuntime(Console console, UiHandler uiHandler) {
        this.console = console;
        this.uiHandler = uiHandler;
    }

    /** Runs work on the main thread, with the app's context. */
    public static class UiHandler extends Handler {
        private final Context context;

        public UiHandler(Context context) {
            // Bound to the main looper, so every message posted here runs on the UI thread,
            // whichever thread builds the handler.
            super(Looper.getMainLooper());
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
