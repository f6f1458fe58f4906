/*
 * Immutable record tying an execution id to its engine, task and thread. ScriptEngineService
 * builds it before starting the thread, and the id is what a UI-mode activity receives as an
 * extra.
 */
package com.stardust.lormerex.execution;

import com.stardust.lormerex.engine.ScriptEngine;
import com.stardust.lormerex.script.ScriptSource;

/**
 * One run of a task on its engine, on a thread of its own.
 */
public class ScriptExecution {
    private final int id;
    private final ScriptEngine<ScriptSource> engine;
    private final ScriptExecutionTask task;
    /**
     * ScriptEngineService starts this thread only after the record exists.
     */
    private final Thread thread;

    public ScriptExecution(int id, ScriptEngine<ScriptSource> engine, ScriptExecutionTask task, Thread thread) {
        this.id = id;
        this.engine = engine;
        this.task = task;
        this.thread = thread;
    }

    public int getId() {
        return id;
    }

    public ScriptEngine<ScriptSource> getEngine() {
        return engine;
    }

    public ScriptExecutionTask getTask() {
        return task;
    }

    public Thread getThread() {
        return thread;
    }
}
