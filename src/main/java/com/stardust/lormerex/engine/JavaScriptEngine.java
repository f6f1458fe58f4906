/*
 * Base for JavaScript engines. It keeps the engine arguments and a concurrent tag map, passes
 * execute to the subclass's doExecution, and gives init and destroy empty defaults.
 */
package com.stardust.lormerex.engine;

import com.stardust.lormerex.script.JavaScriptSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JavaScriptEngine implements ScriptEngine<JavaScriptSource> {
    protected final Map<String, Object> engineArgs;
    /**
     * ConcurrentHashMap rejects null values, so setTag removes the key for null and getTag then
     * returns null.
     */
    private final Map<String, Object> tags = new ConcurrentHashMap<>();

    protected JavaScriptEngine(Map<String, Object> engineArgs) {
        this.engineArgs = engineArgs;
    }

    @Override
    public void setTag(String key, Object value) {
        if (value == null) {
            tags.remove(key);
        } else {
            tags.put(key, value);
        }
    }

    @Override
    public Object getTag(String key) {
        return tags.get(key);
    }

    @Override
    public void init() {
    }

    @Override
    public Object execute(JavaScriptSource source) {
        return doExecution(source);
    }

    public abstract Object doExecution(JavaScriptSource source);

    /** Engines without events refuse them. */
    public void emit(String eventName, Object... args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Like emit, refused unless a subclass overrides it.
     */
    public void emitJson(String eventName, String[] json) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void destroy() {
    }
}
