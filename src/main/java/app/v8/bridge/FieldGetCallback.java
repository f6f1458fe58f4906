/*
 * Script-callable getter. Argument 0 is the JS object and argument 1 the field id. It returns
 * FieldAccessor.getFieldValue's converted result and releases the object handle afterwards,
 * whether the read succeeds or fails.
 */
package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

import app.pluto.runtime.interop.ScriptRunner;
import kotlin.jvm.internal.Intrinsics;

public final class FieldGetCallback implements ScriptRunner {
    public final FieldAccessor accessor;

    public FieldGetCallback(FieldAccessor fieldAccessor) {
        accessor = fieldAccessor;
    }

    @Override
    public final Object run(V8Object receiver, V8Array args) {
        int fieldId = args.getInteger(1);
        V8Object jsObject = args.getObject(0);
        Object result;
        try {
            Intrinsics.checkNotNullExpressionValue(jsObject, "jsObject");
            result = FieldAccessor.getFieldValue(accessor, jsObject, fieldId);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                if (jsObject != null) {
                    try {
                        jsObject.release();
                    } catch (Throwable exception) {
                    }
                }
            }
        }
        if (jsObject != null) {
            jsObject.release();
        }
        return result;
    }
}
