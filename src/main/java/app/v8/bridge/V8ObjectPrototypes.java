package app.v8.bridge;

import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Object;

/**
 * Caches the script's global Object constructor and its prototype for the given runtime.
 */
public final class V8ObjectPrototypes {
    public final V8Object objectConstructor;
    public final V8Object objectPrototype;
    public final V8 v8;

    public V8ObjectPrototypes(V8 v8) {
        Intrinsics.checkNotNullParameter(v8, "v8");
        this.v8 = v8;
        this.objectConstructor = v8.getObject("Object");
        this.objectPrototype = this.objectConstructor.getObject("prototype");
    }
}
