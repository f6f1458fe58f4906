/*
 * Emits a named event to the script side on whatever thread runs this task. The Java arguments
 * become one V8 array, which is packed with the event type into a second array and passed to the
 * global emit function, with host as the receiver. Both arrays sit in a release scope that is
 * closed whether the call succeeds or throws.
 */
package app.pluto.runtime;

import kotlin.io.CloseableKt;
import app.v8.bridge.release.ReleaseScope;
import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class EventEmitTask implements Runnable {
    public final String eventType;
    public final Object[] args;
    public final PlutoJS runtime;

    public EventEmitTask(PlutoJS runtime, String eventType, Object[] args) {
        this.runtime = runtime;
        this.eventType = eventType;
        this.args = args;
    }

    @Override
    public void run() {
        V8LormeRexGlobal global = this.runtime.globals;
        // Arrays created for the call are released together once it is done.
        ReleaseScope scope = new ReleaseScope();
        try {
            V8Array argsArray = global.runtime.bridge.toV8Array(this.args);
            scope.resources.add(argsArray);
            // emit receives two arguments, the type and the argument array, e.g. type "click" with
            // args {1, 2} gives ["click", [1, 2]].
            V8Array callArgs = global.runtime.bridge.toV8Array(new Object[]{this.eventType, argsArray});
            scope.resources.add(callArgs);
            V8Function emit = global.emit;
            // If emit or host is unset, an uninitialized-property exception is thrown and the
            // scope is still closed by the catch.
            if (emit == null) {
                Intrinsics.throwUninitializedPropertyAccessException("emit");
                throw null;
            }
            V8Object host = global.host;
            if (host == null) {
                Intrinsics.throwUninitializedPropertyAccessException("host");
                throw null;
            }
            emit.call(host, callArgs);
        } catch (Throwable th) {
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(scope, th);
            }
        }
        CloseableKt.closeFinally(scope, null);
    }
}
