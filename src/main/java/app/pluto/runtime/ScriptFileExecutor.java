/*
 * Runs one script file as a ScriptRunner. The file's absolute path is pushed into a fresh V8
 * array, that array is passed to the runtime's require function, and its return value becomes the
 * result. The array is closed on both success and failure before any error reaches the outer
 * handler.
 */
package app.pluto.runtime;

import android.util.Log;

import java.io.File;

import kotlin.io.CloseableKt;
import app.pluto.runtime.interop.ScriptRunner;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class ScriptFileExecutor implements ScriptRunner {
    public final PlutoJS runtime;
    public final File scriptFile;

    public ScriptFileExecutor(PlutoJS runtime, File scriptFile) {
        this.runtime = runtime;
        this.scriptFile = scriptFile;
    }

    // Runs the file through the runtime's require function; on failure the error is logged,
    // stored on the runtime and the current thread is interrupted.
    @Override
    public Object run(final V8Object v8Object, final V8Array args) {
        final V8Array params = new V8Array(this.runtime.runtime);
        try {
            Object result;
            try {
                params.push(this.scriptFile.getAbsolutePath());
                V8Function v8Function = this.runtime.requireFunction;
                // An unset requireFunction raises an uninitialized-property exception, which the
                // outer catch handles like any other failure.
                if (v8Function != null) {
                    result = v8Function.call(null, params);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("requireFunction");
                    throw null;
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(params, th);
                }
            }
            CloseableKt.closeFinally(params, null);
            return result;
        } catch (Throwable th) {
            Log.e("PlutoJS", "exec: " + this.scriptFile, th);
            this.runtime.error = th;
            Thread.currentThread().interrupt();
            // Failures return Unit.INSTANCE rather than throwing, so a caller can tell failure
            // apart only through the stored error or the thread's interrupt flag.
            return Unit.INSTANCE;
        }
    }
}
