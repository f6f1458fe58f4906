/*
 * Rhino engine whose lifecycle spans threads. init, on the script thread, enters a Rhino context,
 * builds the standard objects, installs require when providers exist and copies in values put
 * earlier. doExecution evaluates in that scope, and destroy exits the context on the same thread.
 * forceStop may come from any thread and works by interruption.
 */
package com.stardust.lormerex.engine;

import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.JavaScriptSource;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.ModuleScript;
import org.mozilla.javascript.commonjs.module.ModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.RequireBuilder;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.jvm.functions.Function0;

/**
 * Runs scripts on Rhino, with the runtime's console and require for the registered module
 * providers.
 */
public class RhinoJavaScriptEngine extends JavaScriptEngine {
    /**
     * Static and shared by every engine; each provider factory is invoked anew for every module
     * lookup.
     */
    private static final List<Function0<? extends ModuleScriptProvider>> moduleScriptProviders = new CopyOnWriteArrayList<>();

    /** Stops a script whose thread was interrupted; scripts can't catch it. */
    private static final ContextFactory FACTORY = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (Thread.currentThread().isInterrupted()) {
                throw new ScriptStoppedError();
            }
        }
    };

    /**
     * Values put before init built the scope, kept in insertion order until init copies them in.
     */
    private final Map<String, Object> pending = new LinkedHashMap<>();
    private ScriptRuntime runtime;
    private Thread thread;
    /**
     * Guarded by this together with thread, so a stop and the start of init can't miss each other.
     */
    private boolean stopped;
    private Context cx;
    private ScriptableObject scope;

    public RhinoJavaScriptEngine(Map<String, Object> engineArgs) {
        super(engineArgs);
    }

    public static void addModuleScriptProvider(Function0<? extends ModuleScriptProvider> provider) {
        moduleScriptProviders.add(provider);
    }

    public void setRuntime(ScriptRuntime runtime) {
        this.runtime = runtime;
        put("runtime", runtime);
        put("console", runtime.console);
    }

    @Override
    public Console getConsole() {
        return runtime.console;
    }

    @Override
    public void init() {
        synchronized (this) {
            thread = Thread.currentThread();
            // A stop asked for before the script's thread began still stops it.
            if (stopped) {
                thread.interrupt();
            }
        }
        // A Rhino context is bound to the calling thread, so destroy must run on this same thread
        // to exit it.
        cx = FACTORY.enterContext();
        // Level -1 makes Rhino interpret instead of compile, which the instruction observer needs
        // in order to be called.
        cx.setOptimizationLevel(-1);
        cx.setInstructionObserverThreshold(10000);
        scope = cx.initStandardObjects();
        // Without providers, no require is installed at all.
        if (!moduleScriptProviders.isEmpty()) {
            new RequireBuilder().setSandboxed(false).setModuleScriptProvider(RhinoJavaScriptEngine::findModule)
                    .createRequire(cx, scope).install(scope);
        }
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            put(entry.getKey(), entry.getValue());
        }
        pending.clear();
    }

    private static ModuleScript findModule(Context cx, String moduleId, URI moduleUri, URI baseUri, Scriptable paths) throws Exception {
        for (Function0<? extends ModuleScriptProvider> provider : moduleScriptProviders) {
            // Providers are asked in registration order and the first non-null script wins; null
            // means no provider found the module.
            ModuleScript script = provider.invoke().getModuleScript(cx, moduleId, moduleUri, baseUri, paths);
            if (script != null) {
                return script;
            }
        }
        return null;
    }

    @Override
    public Object doExecution(JavaScriptSource source) {
        return cx.evaluateString(scope, source.getScript(), source.getName(), 1, null);
    }

    @Override
    public void put(String name, Object value) {
        // Lets setRuntime run before init; its values wait in pending.
        if (scope == null) {
            pending.put(name, value);
        } else {
            ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
        }
    }

    @Override
    public synchronized void forceStop() {
        stopped = true;
        // Before init, thread is null, and stopped alone carries the request until init interrupts
        // its own thread.
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (cx != null && Context.getCurrentContext() == cx) {
            Context.exit();
        }
    }

    public static final class ScriptStoppedError extends Error {
        ScriptStoppedError() {
            super("script stopped");
        }
    }
}
