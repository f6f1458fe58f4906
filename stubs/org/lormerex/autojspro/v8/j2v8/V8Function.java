/*
 * Stand-in for the V8 binding's function wrapper, which can't be had: a V8Object over a Javet
 * function, or a new script function that runs a ScriptRunner. See README.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.V8Value;
import com.caoccao.javet.values.reference.IV8ValueReference;
import com.caoccao.javet.values.reference.V8ValueFunction;

import app.pluto.runtime.interop.ScriptRunner;

public class V8Function extends V8Object {

    public V8Function(V8 v8, ScriptRunner runner) {
        this(v8, v8.createFunction(runner));
    }

    protected V8Function(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    /** Calls the function with receiver as this (undefined when null) and args (none when null). */
    public Object call(V8Object receiver, V8Array args) {
        v8.checkThread();
        try {
            V8Value self = receiver == null ? v8.javet().createV8ValueUndefined() : (V8Value) receiver.value;
            return v8.call((V8ValueFunction) object(), self, args);
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
    }

    @Override
    public int getV8Type() {
        return V8_FUNCTION;
    }

    @Override
    public V8Function twin() {
        return (V8Function) super.twin();
    }
}
