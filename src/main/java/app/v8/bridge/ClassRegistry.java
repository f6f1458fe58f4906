/*
 * Bundles what the bridge needs to describe Java classes to scripts: the runtime, the bridge
 * object's "prototypes" and "constructors" objects, and the method and field tables that hand out
 * ids. callFindClass asks the script side to run its findClass function with a class's binary
 * name.
 */
package app.v8.bridge;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

import app.pluto.runtime.PlutoRuntime;
import kotlin.jvm.internal.Intrinsics;

public final class ClassRegistry {
    public final V8JavaBridge v8Java;
    public final PlutoRuntime v8Runtime;
    public final V8Object prototypes;
    public final V8Object constructors;
    public final JavaMethods methodRegistry;
    public final FieldAccessor fieldAccessor;

    public ClassRegistry(V8JavaBridge v8Java) {
        Intrinsics.checkNotNullParameter(v8Java, "v8Java");
        this.v8Java = v8Java;
        this.v8Runtime = v8Java.v8;
        // Both lookups run once here. A null result from either one fails construction at its
        // check.
        V8Object object = v8Java.bridgeObject.getObject("prototypes");
        Intrinsics.checkNotNullExpressionValue(object, "v8Java.host.getObject(\"prototypes\")");
        this.prototypes = object;
        V8Object object2 = v8Java.bridgeObject.getObject("constructors");
        Intrinsics.checkNotNullExpressionValue(object2, "v8Java.host.getObject(\"constructors\")");
        this.constructors = object2;
        this.methodRegistry = new JavaMethods(v8Java);
        this.fieldAccessor = new FieldAccessor(v8Java);
    }

    public final void callFindClass(Class<?> clazz) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        String className = clazz.getName();
        Intrinsics.checkNotNullExpressionValue(className, "clazz.name");
        // The argument array is released on both paths. On failure it is released before the
        // throwable propagates, and an error from that release is swallowed so the original
        // throwable still surfaces. On success it is released after the call.
        V8Array arguments = V8Utils.v8ArrayOf(this.v8Runtime, className);
        try {
            this.v8Java.bridgeObject.executeVoidFunction("findClass", arguments);
        } catch (Throwable throwable) {
            try {
                throw throwable;
            } finally {
                try {
                    arguments.release();
                } catch (Throwable exception) {
                }
            }
        }
        arguments.release();
    }
}
