/*
 * Stand-in for the V8 binding's array wrapper, which can't be had: a V8Object over a Javet array.
 * See README.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.values.reference.IV8ValueArray;
import com.caoccao.javet.values.reference.IV8ValueReference;

public class V8Array extends V8Object {

    public V8Array(V8 v8) {
        this(v8, v8.createArray());
    }

    protected V8Array(V8 v8, IV8ValueReference value) {
        super(v8, value);
    }

    private IV8ValueArray array() {
        return (IV8ValueArray) object();
    }

    /** Appends any value the binding converts: null, undefined, numbers, strings, references. */
    public V8Array push(Object item) {
        v8.checkThread();
        try {
            array().push(v8.toJavet(item));
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
        return this;
    }

    public Object get(int index) {
        v8.checkThread();
        try {
            return v8.toJava(array().get(index));
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
    }

    public String getString(int index) {
        Object result = get(index);
        return result instanceof String ? (String) result : null;
    }

    public int getInteger(int index) {
        return ((Number) get(index)).intValue();
    }

    public boolean getBoolean(int index) {
        return (Boolean) get(index);
    }

    public V8Object getObject(int index) {
        Object result = get(index);
        if (result == null || result instanceof V8Object) {
            return (V8Object) result;
        }
        throw new IllegalArgumentException("Not an object at " + index);
    }

    public V8Array getArray(int index) {
        return (V8Array) getObject(index);
    }

    public int length() {
        v8.checkThread();
        try {
            return array().getLength();
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
    }

    @Override
    public int getV8Type() {
        return V8_ARRAY;
    }
}
