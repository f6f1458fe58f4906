/*
 * Process-wide singleton built from the application context. It registers a factory under
 * JavaScriptSource.ENGINE_V8 that makes V8ScriptEngines sharing the global console, creates the
 * ScriptEngineService over the same manager and console, and publishes that service statically.
 * initInstance must run first, or getInstance returns null.
 */
package com.stardust.lormerex;

import android.content.Context;

import app.engine.v8.V8ScriptEngine;
import base.platform.engine.ScriptEngineService;

import com.stardust.lormerex.engine.ScriptEngine;
import com.stardust.lormerex.engine.ScriptEngineManager;
import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.JavaScriptSource;

import java.util.HashMap;

/**
 * The app's script host: its engines, the service that runs them and the global console.
 */
public class LormeRex {
    /**
     * volatile, so a thread calling getInstance sees the fully built object once initInstance has
     * assigned it.
     */
    private static volatile LormeRex instance;

    private final Context context;
    private final Console globalConsole = new Console("GlobalConsole");
    private final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
    private final ScriptEngineService scriptEngineService;

    private LormeRex(Context context) {
        this.context = context;
        scriptEngineManager.registerEngine(new ScriptEngineManager.EngineFactory<JavaScriptSource>(JavaScriptSource.ENGINE_V8) {
            @Override
            public ScriptEngine<JavaScriptSource> createEngine() {
                // Each engine gets its own empty argument map but shares globalConsole.
                return new V8ScriptEngine(context, globalConsole, new HashMap<>());
            }
        });
        scriptEngineService = new ScriptEngineService(context, scriptEngineManager, globalConsole);
        ScriptEngineService.instance = scriptEngineService;
    }

    public static void initInstance(Context context) {
        // Each call builds a new host, with a new manager and service that replace the static
        // ones.
        instance = new LormeRex(context.getApplicationContext());
    }

    public static LormeRex getInstance() {
        return instance;
    }

    public ScriptEngineManager getScriptEngineManager() {
        return scriptEngineManager;
    }

    public ScriptEngineService getScriptEngineService() {
        return scriptEngineService;
    }

    public Console getGlobalConsole() {
        return globalConsole;
    }

    public ScriptRuntime createRuntime() {
        // Each call makes a new runtime; only the console is shared.
        return new ScriptRuntime(globalConsole, new ScriptRuntime.UiHandler(context));
    }
}
