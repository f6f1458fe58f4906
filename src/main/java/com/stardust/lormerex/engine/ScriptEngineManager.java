/*
 * Factories are keyed by name, so registering a second factory with the same name replaces the
 * first. Each created engine is tracked until removeEngine, which ScriptEngineService calls when a
 * run ends. Both collections are concurrent, so threads can create and remove engines at the same
 * time.
 */
package com.stardust.lormerex.engine;

import com.stardust.lormerex.script.ScriptSource;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Makes engines by name from the registered factories and keeps the ones running.
 */
public class ScriptEngineManager {
    private final Map<String, EngineFactory<?>> factories = new ConcurrentHashMap<>();
    private final Set<ScriptEngine<ScriptSource>> engines = ConcurrentHashMap.newKeySet();

    public void registerEngine(EngineFactory<?> factory) {
        factories.put(factory.name, factory);
    }

    @SuppressWarnings("unchecked")
    public ScriptEngine<ScriptSource> createEngine(String name) {
        EngineFactory<?> factory = factories.get(name);
        if (factory == null) {
            // An unknown name fails at once, before any engine is built or tracked.
            throw new IllegalArgumentException("No engine: " + name);
        }
        ScriptEngine<ScriptSource> engine = (ScriptEngine<ScriptSource>) factory.createEngine();
        engines.add(engine);
        return engine;
    }

    public void removeEngine(ScriptEngine<?> engine) {
        engines.remove(engine);
    }

    /** The running engines, as a set of their own. */
    public Set<ScriptEngine<ScriptSource>> getEngines() {
        // The copy lets callers iterate while engines are added or removed, as stopAll does.
        return new HashSet<>(engines);
    }

    public abstract static class EngineFactory<S extends ScriptSource> {
        public final String name;

        public EngineFactory(String name) {
            this.name = name;
        }

        public abstract ScriptEngine<S> createEngine();
    }
}
