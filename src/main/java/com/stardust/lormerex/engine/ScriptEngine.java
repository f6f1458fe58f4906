/*
 * Contract each engine keeps: tags for settings such as execute_path, globals set through put, an
 * init, execute and destroy lifecycle, plus forceStop.
 */
package com.stardust.lormerex.engine;

import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.ScriptSource;

public interface ScriptEngine<S extends ScriptSource> {
    String TAG_EXECUTE_PATH = "execute_path";

    void setTag(String key, Object value);

    Object getTag(String key);

    Console getConsole();

    void init();

    Object execute(S source);

    void put(String name, Object value);

    void forceStop();

    void destroy();
}
