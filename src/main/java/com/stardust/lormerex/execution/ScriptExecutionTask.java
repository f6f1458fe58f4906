/*
 * Immutable bundle of what to run, how to run it and whom to tell; when the listener is null,
 * ScriptEngineService reports the end to no one.
 */
package com.stardust.lormerex.execution;

import com.stardust.lormerex.script.ScriptSource;

public class ScriptExecutionTask {
    private final ScriptSource source;
    private final Listener listener;
    private final ExecutionConfig config;

    public ScriptExecutionTask(ScriptSource source, Listener listener, ExecutionConfig config) {
        this.source = source;
        this.listener = listener;
        this.config = config;
    }

    public ScriptSource getSource() {
        return source;
    }

    public Listener getListener() {
        return listener;
    }

    public ExecutionConfig getConfig() {
        return config;
    }

    /** Told when an execution ends; error is null after a success. */
    public interface Listener {
        void onEnd(ScriptExecution execution, Throwable error);
    }
}
