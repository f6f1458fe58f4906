package app.pluto.runtime.interop;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * A Java function that scripts call for its effect only.
 */
public interface VoidScriptRunner {
    /**
     * Like ScriptRunner.run, but nothing goes back to the script.
     */
    void run(V8Object receiver, V8Array args) throws Exception;
}
