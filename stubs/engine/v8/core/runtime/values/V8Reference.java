/*
 * Stand-in for the V8 binding's value base class, which can't be had: every script value that Java
 * holds is a V8Reference wrapping one Javet handle. Written from its callers; see README.
 */
package engine.v8.core.runtime.values;

import com.caoccao.javet.values.reference.IV8ValueReference;
import com.caoccao.javet.values.reference.V8ValueReference;

import java.io.Closeable;

import org.lormerex.autojspro.v8.j2v8.V8;

public abstract class V8Reference implements Closeable {
    /** J2V8's type numbers, as getV8Type answers them. */
    public static final int NULL = 0, INTEGER = 1, DOUBLE = 2, BOOLEAN = 3, STRING = 4, V8_ARRAY = 5,
            V8_OBJECT = 6, V8_FUNCTION = 7, V8_TYPED_ARRAY = 8, V8_ARRAY_BUFFER = 10, UNDEFINED = 99;

    /** Unique per wrapper; the key the runtime's weak and leak maps use. */
    public long objectHandle;
    protected V8 v8;
    /** The Javet handle; null only for the undefined singleton and a runtime's global. */
    public IV8ValueReference value;
    private boolean released;

    protected V8Reference(V8 v8, IV8ValueReference value) {
        this.v8 = v8;
        this.value = value;
        this.objectHandle = V8.nextHandle();
        if (v8 != null && v8 != this) {
            v8.referenceCreated(this);
        }
    }

    public boolean isUndefined() {
        return false;
    }

    public abstract int getV8Type();

    public static String getStringRepresentation(int type) {
        switch (type) {
            case NULL: return "Null";
            case INTEGER: return "Integer";
            case DOUBLE: return "Double";
            case BOOLEAN: return "Boolean";
            case STRING: return "String";
            case V8_ARRAY: return "V8Array";
            case V8_OBJECT: return "V8Object";
            case V8_FUNCTION: return "V8Function";
            case V8_TYPED_ARRAY: return "V8TypedArray";
            case V8_ARRAY_BUFFER: return "V8ArrayBuffer";
            case UNDEFINED: return "Undefined";
            default: throw new IllegalArgumentException("Invalid V8 type: " + type);
        }
    }

    public boolean isReleased() {
        return released;
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        if (value != null) {
            try {
                ((V8ValueReference) value).close(true);
            } catch (Exception ignored) {
            }
        }
        if (v8 != null && v8 != this) {
            v8.referenceReleased(this);
        }
    }

    @Override
    public void close() {
        release();
    }

    /** Marks the wrapper released after V8 collected a weak object. */
    public void markReleased() {
        if (!released) {
            released = true;
            if (v8 != null) {
                v8.referenceReleased(this);
            }
        }
    }

    /** Makes the handle weak: V8 may collect the object, and the runtime is told when it does. */
    public void setWeak() {
        try {
            value.setWeak();
        } catch (Exception e) {
            throw V8.rethrow(e);
        }
        v8.setWeak(objectHandle, objectHandle);
    }

    /** A new wrapper, with its own handle, of the same script object. */
    public abstract V8Reference twin();

    /** Names the wrapper without running script code, so it is safe inside any callback. */
    @Override
    public String toString() {
        return getStringRepresentation(getV8Type()) + "#" + objectHandle + (released ? " (released)" : "");
    }
}
