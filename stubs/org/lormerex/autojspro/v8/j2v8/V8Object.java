/*
 * Stand-in for the V8 binding's object wrapper, which can't be had: each V8Object owns one Javet
 * handle of a script object and hands every call on to Javet. Written from its callers; see README.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.interop.callback.IJavetDirectCallable;
import com.caoccao.javet.interop.callback.JavetCallbackContext;
import com.caoccao.javet.interop.callback.JavetCallbackType;
import com.caoccao.javet.values.V8Value;
import com.caoccao.javet.values.reference.IV8ValueObject;
import com.caoccao.javet.values.reference.IV8ValueReference;
import com.caoccao.javet.values.reference.V8ValueFunction;

import app.pluto.runtime.interop.ScriptRunner;
import app.pluto.runtime.interop.VoidScriptRunner;
import engine.v8.core.runtime.values.V8Reference;

public class V8Object extends V8Reference {

    public V8Object(V8 v8) {
        this(v8, v8.createObject());
    }

    protected V8Object(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    IV8ValueObject object() {
        if (isReleased()) {
            throw new IllegalStateException("Object released");
        }
        return (IV8ValueObject) value;
    }

    public V8Object add(String key, boolean value) {
        return set(key, value);
    }

    public V8Object add(String key, int value) {
        return set(key, value);
    }

    public V8Object add(String key, double value) {
        return set(key, value);
    }

    public V8Object add(String key, String value) {
        return set(key, value);
    }

    public V8Object add(String key, V8Reference value) {
        return set(key, value);
    }

    public V8Object addNull(String key) {
        return set(key, null);
    }

    public V8Object addUndefined(String key) {
        return set(key, V8.getUndefined());
    }

    private V8Object set(String key, Object value) {
        v8.checkThread();
        try {
            object().set(key, v8.toJavet(value));
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
        return this;
    }

    /** The property as Integer, Double, Boolean, String, a new V8Object, null or undefined. */
    public Object get(String key) {
        v8.checkThread();
        try {
            return v8.toJava(object().get(key));
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
    }

    public V8Object getObject(String key) {
        Object result = get(key);
        if (result == null || result instanceof V8Object) {
            return (V8Object) result;
        }
        throw new IllegalArgumentException("Not an object: " + key);
    }

    public String getString(String key) {
        Object result = get(key);
        return result instanceof String ? (String) result : null;
    }

    /** Object.setPrototypeOf(this, prototype). */
    public V8Object setPrototype(V8Object prototype) {
        v8.checkThread();
        try {
            v8.javet().getV8Internal().objectSetPrototype(object(), prototype.object());
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
        return this;
    }

    public void executeVoidFunction(String name, V8Array args) {
        V8.releaseResult(executeObjectFunction(name, args));
    }

    public Object executeObjectFunction(String name, V8Array args) {
        v8.checkThread();
        V8Value function = null;
        try {
            function = object().get(name);
            if (!(function instanceof V8ValueFunction)) {
                throw new IllegalArgumentException("Not a function: " + name);
            }
            return v8.call((V8ValueFunction) function, (V8Value) value, args);
        } catch (Exception e) {
            throw V8.rethrow(e);
        } finally {
            V8.closeQuietly(function);
        }
    }

    public V8Object registerJavaMethod(ScriptRunner runner, String name) {
        return bind(name, runner);
    }

    public V8Object registerJavaMethod(VoidScriptRunner runner, String name) {
        return bind(name, (receiver, args) -> {
            runner.run(receiver, args);
            return V8.getUndefined();
        });
    }

    private V8Object bind(String name, ScriptRunner runner) {
        v8.checkThread();
        try {
            object().bindFunction(new JavetCallbackContext(name, JavetCallbackType.DirectCallThisAndResult,
                    (IJavetDirectCallable.ThisAndResult<Exception>) (thisObject, args) -> v8.callJava(runner, thisObject, args)));
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
        return this;
    }

    @Override
    public int getV8Type() {
        return V8_OBJECT;
    }

    @Override
    public V8Object twin() {
        return (V8Object) v8.wrap(v8.clone(value));
    }

    /** The script's undefined: one shared value that holds no handle. */
    public static class Undefined extends V8Object {
        Undefined() {
            super(null, null);
        }

        @Override
        public boolean isUndefined() {
            return true;
        }

        @Override
        public boolean isReleased() {
            return false;
        }

        @Override
        public void release() {
        }

        @Override
        public int getV8Type() {
            return UNDEFINED;
        }

        @Override
        public V8Object twin() {
            return this;
        }

        @Override
        public String toString() {
            return "undefined";
        }
    }
}
