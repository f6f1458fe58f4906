/*
 * Caches the script's global Object and Object.prototype at construction and uses them to call
 * Object.defineProperty and Object.prototype.toString on V8 objects from Java. Each helper
 * releases the handles it creates or fetches, including when the script call throws.
 */
package app.v8.bridge;

import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.j2v8.V8;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class V8ObjectPrototypes {
    public final V8Object objectConstructor;
    public final V8Object objectPrototype;
    public final V8 v8;

    public V8ObjectPrototypes(V8 v8) {
        Intrinsics.checkNotNullParameter(v8, "v8");
        this.v8 = v8;
        // Both handles are kept for the life of this instance and are not released by it.
        this.objectConstructor = v8.getObject("Object");
        this.objectPrototype = this.objectConstructor.getObject("prototype");
    }

    /**
     * Object.defineProperty(object, name, {enumerable, configurable, writable}) on a property the
     * object already holds, so it keeps its value.
     */
    public final void defineProperty(V8Object object, String name, boolean enumerable, boolean configurable, boolean writable) {
        // For example, defineProperty(obj, "x", false, false, false) leaves obj.x with its value
        // but makes it skipped by enumeration, not deletable and read-only.
        V8Object descriptor = new V8Object(v8);
        descriptor.add("enumerable", enumerable);
        descriptor.add("configurable", configurable);
        descriptor.add("writable", writable);
        V8Array args = V8Utils.v8ArrayOf(v8, object, name, descriptor);
        try {
            objectConstructor.executeVoidFunction("defineProperty", args);
        } finally {
            args.release();
            descriptor.release();
        }
    }

    /**
     * Object.prototype.toString called on the object, as "[object Object]".
     */
    public final String objectToString(V8Object object) {
        // Called with the object as receiver, it returns the object's internal tag, such as
        // "[object Array]" for an array, even when the object has its own toString. The null
        // parameters mean the call receives no arguments.
        V8Function toString = (V8Function) objectPrototype.getObject("toString");
        try {
            return (String) toString.call(object, null);
        } finally {
            toString.release();
        }
    }
}
