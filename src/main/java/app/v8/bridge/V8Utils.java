/*
 * Helpers for putting values into V8 containers and for reflective access to handle fields. The
 * add and push variants release the passed reference right after storing it. Reflection on
 * V8Reference runs when the class loads, while the HandleHolder field is looked up only on first
 * use of handleField.
 */
package app.v8.bridge;

import java.lang.reflect.Field;

import engine.v8.core.runtime.values.V8Reference;
import engine.v8.core.runtime.values.handle.store.HandleHolder;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class V8Utils {

    /**
     * True for strings and boxed byte, short, int, long, float, double and boolean values; null
     * throws NullPointerException from getClass.
     */
    public static final boolean isPrimitiveValue(Object obj) {
        return obj.getClass().isPrimitive() || obj instanceof String || obj instanceof Byte || obj instanceof Short || obj instanceof Integer || obj instanceof Long || obj instanceof Double || obj instanceof Float || obj instanceof Boolean;
    }

    /**
     * Pushes values in argument order into a new array on v8; the array is returned unreleased, so
     * releasing it is up to the caller.
     */
    public static final V8Array v8ArrayOf(final V8 v8, Object... objArr) {
        V8Array v8Array = new V8Array(v8);
        for (Object obj : objArr) {
            v8Array.push(obj);
        }
        return v8Array;
    }

    /**
     * The lookup runs once, on the first value() call; a failure is thrown from that call.
     */
    public static final Lazy<Field> handleField = LazyKt.lazy(HandleFieldSupplier.INSTANCE);

    static {
        // A lookup failure is rethrown unchanged and fails initialization of this class.
        try {
            Field declaredField = V8Reference.class.getDeclaredField("objectHandle");
            declaredField.setAccessible(true);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    /**
     * The value is added before its handle is released, so it is still valid when stored.
     */
    public static final void addAndRelease(final V8Object v8Object, String str, V8Reference v8Reference) {
        v8Object.add(str, v8Reference);
        v8Reference.release();
    }

    public static final void pushAndRelease(final V8Array v8Array, V8Reference v8Reference) {
        v8Array.push(v8Reference);
        v8Reference.release();
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates; the RuntimeException
        // return type lets callers write throw rethrow(th).
        throw (T) thrown;
    }

    public static final class HandleFieldSupplier extends Lambda implements Function0 {
        public static final HandleFieldSupplier INSTANCE = new HandleFieldSupplier();

        public HandleFieldSupplier() {
            super(0);
        }

        @Override
        public final Object invoke() {
            try {
                Field declaredField = HandleHolder.class.getDeclaredField("d");
                declaredField.setAccessible(true);
                return declaredField;
            } catch (Throwable th) {
                throw rethrow(th);
            }
        }
    }
}
