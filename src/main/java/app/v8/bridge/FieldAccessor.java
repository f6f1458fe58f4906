/*
 * Keeps the id-to-Field table filled by class lookups and performs reflective reads and writes for
 * scripts. Both operations find the Java target behind a JS object through the bridge's references
 * and convert values across the boundary. Any failure is rethrown unchecked.
 */
package app.v8.bridge;

import android.util.SparseArray;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class FieldAccessor {
    public final V8JavaBridge v8Java;
    /**
     * Keyed by ids from idCounter. Nothing in this class removes entries.
     */
    public final SparseArray<Field> fieldsById;
    /**
     * Starts at 0 and is only advanced with incrementAndGet, so the first id handed out is 1.
     */
    public final AtomicInteger idCounter;

    public FieldAccessor(V8JavaBridge v8Java) {
        Intrinsics.checkNotNullParameter(v8Java, "v8Java");
        this.v8Java = v8Java;
        this.fieldsById = new SparseArray<>();
        this.idCounter = new AtomicInteger();
    }

    /**
     * An unknown id throws IllegalArgumentException. An instance field with no Java object behind
     * jsObject yields the converted undefined. A static field accepts a null target, since
     * Field.get ignores the receiver for statics.
     */
    public static final Object getFieldValue(FieldAccessor accessor, V8Object jsObject, int fieldId) {
        try {
            Field field = accessor.fieldsById.get(fieldId);
            if (field == null) {
                throw new IllegalArgumentException("field not found: id = " + fieldId);
            }
            Object javaObject = accessor.v8Java.references.getJavaObject(jsObject);
            if (javaObject == null && !Modifier.isStatic(field.getModifiers())) {
                return accessor.v8Java.toV8Value(V8.getUndefined());
            }

            return accessor.v8Java.toV8Value(field.get(javaObject));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * There is no null-target check here, so writing an instance field with no Java object fails
     * inside Field.set. Writing a final field, reported as mutable false, also makes Field.set
     * throw.
     */
    public static final void setFieldValue(FieldAccessor accessor, V8Object jsObject, int fieldId, Object newValue) {
        try {
            Field field = accessor.fieldsById.get(fieldId);
            if (field == null) {
                throw new IllegalArgumentException("field not found: id = " + fieldId);
            }
            field.set(accessor.v8Java.references.getJavaObject(jsObject), accessor.v8Java.unwrapJsValue(newValue));
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
