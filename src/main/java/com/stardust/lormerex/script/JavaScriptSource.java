/*
 * Base for sources that carry JavaScript text; subclasses supply the text and return one of the
 * two engine names built by suffixing ENGINE.
 */
package com.stardust.lormerex.script;

public abstract class JavaScriptSource extends ScriptSource {
    public static final String ENGINE = "com.stardust.lormerex.script.JavaScriptSource.Engine";
    public static final String ENGINE_RHINO = ENGINE + ".Rhino";
    public static final String ENGINE_V8 = ENGINE + ".V8";

    protected JavaScriptSource(String name) {
        super(name);
    }

    public abstract String getScript();
}
