/*
 * Script-callable setter. Argument 0 is the JS object, argument 1 the field id and argument 2 the
 * new value. It writes through FieldAccessor.setFieldValue and returns nothing. Afterwards,
 * whether the write succeeds or throws, the object handle is released and a value that is a
 * V8Reference is closed.
 */
package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

import engine.v8.core.runtime.values.V8Reference;
import app.pluto.runtime.interop.VoidScriptRunner;
import kotlin.jvm.internal.Intrinsics;

public final class FieldSetCallback implements VoidScriptRunner {
    public final FieldAccessor accessor;

    public FieldSetCallback(FieldAccessor fieldAccessor) {
        accessor = fieldAccessor;
    }

    @Override
    public final void run(V8Object receiver, V8Array v8Array) {
        int fieldId = v8Array.getInteger(1);
        // The value is read as a plain Object, so it can be any value type. Only a V8Reference
        // needs closing later.
        Object value = v8Array.get(2);
        V8Object jsObject = v8Array.getObject(0);
        try {
            Intrinsics.checkNotNullExpressionValue(jsObject, "jsObject");
            FieldAccessor.setFieldValue(accessor, jsObject, fieldId, value);
        } catch (Throwable throwable) {
            // Cleanup runs before the throwable leaves, mirroring the success path below.
            try {
                throw throwable;
            } finally {
                if (jsObject != null) {
                    try {
                        jsObject.release();
                    } catch (Throwable exception) {
                    }
                }
                if (value instanceof V8Reference) {
                    ((V8Reference) value).close();
                }
            }
        }
        if (jsObject != null) {
            jsObject.release();
        }
        // A reference value is closed after the write, as it is above when the write fails.
        if (value instanceof V8Reference) {
            ((V8Reference) value).close();
        }
    }
}
