/*
 * Creates one engine per task through the shared ScriptEngineManager, numbers executions with an
 * atomic counter, and names each thread ScriptThread-id. A thread-local records which engine the
 * current thread runs, so stopAll can spare the caller. Each engine is removed from the manager
 * once its run ends, whatever the outcome. LormeRex's constructor assigns instance.
 */
package base.platform.engine;

import android.content.Context;
import android.content.Intent;

import com.stardust.lormerex.engine.ScriptEngine;
import com.stardust.lormerex.engine.ScriptEngineManager;
import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecution;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.ScriptSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs each execution on its own thread: init, execute and destroy on its engine, then tells the
 * task's listener. A UI-mode script also starts the config's executionClass.
 */
public class ScriptEngineService {
    public static final String EXTRA_EXECUTION_ID = "execution_id";

    public static ScriptEngineService instance;

    /**
     * Set only while run executes on a script thread, so on any other thread it is null and
     * stopAll stops every engine.
     */
    private static final ThreadLocal<ScriptEngine<?>> currentEngine = new ThreadLocal<>();

    public final ScriptEngineManager engineManager;
    public final Map<Integer, ScriptExecution> executions = new ConcurrentHashMap<>();
    private final Context context;
    private final Console globalConsole;
    /**
     * Incremented before use, so the first id is 1.
     */
    private final AtomicInteger ids = new AtomicInteger();

    public ScriptEngineService(Context context, ScriptEngineManager engineManager, Console globalConsole) {
        this.context = context;
        this.engineManager = engineManager;
        this.globalConsole = globalConsole;
    }

    public static ScriptEngineService getInstance() {
        return instance;
    }

    public Console getGlobalConsole() {
        return globalConsole;
    }

    public ScriptExecution execute(ScriptExecutionTask task) {
        return execute(context, task);
    }

    public ScriptExecution execute(Context context, ScriptExecutionTask task) {
        ScriptSource source = task.getSource();
        ExecutionConfig config = task.getConfig();
        ScriptEngine<ScriptSource> engine = engineManager.createEngine(source.getEngineName());
        int id = ids.incrementAndGet();
        // A one-slot array lets the thread's lambda reach the execution object, which is built
        // after the lambda.
        ScriptExecution[] execution = new ScriptExecution[1];
        execution[0] = new ScriptExecution(id, engine, task, new Thread(() -> run(execution[0]), "ScriptThread-" + id));
        // The lowest bit of the execution mode marks UI mode: mode 3 starts the activity, mode 2
        // does not.
        if ((source.getExecutionMode() & 1) != 0 && config.getExecutionClass() != null) {
            context.startActivity(new Intent(context, config.getExecutionClass())
                    .addFlags(config.getIntentFlags())
                    .putExtra(EXTRA_EXECUTION_ID, id));
        }
        // The thread starts only after execution[0] is assigned and the activity is started, so
        // run never sees null.
        execution[0].getThread().start();
        return execution[0];
    }

    private void run(ScriptExecution execution) {
        ScriptEngine<ScriptSource> engine = execution.getEngine();
        ScriptExecutionTask task = execution.getTask();
        Throwable error = null;
        currentEngine.set(engine);
        try {
            if (task.getConfig().getWorkingDirectory() != null) {
                // Without a working directory the engine keeps any tag it already has, such as the
                // one ProjectScriptEngine sets in its constructor.
                engine.setTag(ScriptEngine.TAG_EXECUTE_PATH, task.getConfig().getWorkingDirectory());
            }
            engine.init();
            engine.execute(task.getSource());
        } catch (Throwable e) {
            error = e;
            // Errors are logged and kept for the listener instead of escaping the thread.
            engine.getConsole().error(e);
        } finally {
            try {
                // A failure in destroy is logged but does not skip the cleanup and listener call
                // below.
                engine.destroy();
            } catch (Throwable e) {
                engine.getConsole().error(e);
            }
            engineManager.removeEngine(engine);
            currentEngine.remove();
            if (task.getListener() != null) {
                // error holds only a failure from init or execute; a failure in destroy alone
                // still reports null.
                task.getListener().onEnd(execution, error);
            }
        }
    }

    /** Stops every running engine but the calling script's own. */
    public void stopAll() {
        for (ScriptEngine<ScriptSource> engine : engineManager.getEngines()) {
            if (engine != currentEngine.get()) {
                engine.forceStop();
            }
        }
    }

    public void stopAllIncludingSelf() {
        for (ScriptEngine<ScriptSource> engine : engineManager.getEngines()) {
            engine.forceStop();
        }
    }
}
