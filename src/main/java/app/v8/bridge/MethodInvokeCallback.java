/*
 * Script entry point for calling a Java method by id. Argument 0 is the target JS object, 1 the
 * method id, 2 a thread-mode label and 3 the argument array. The call is delegated to
 * JavaMethods.invoke. Argument reading is timed into the shared CALL_JAVA_METHOD stats, which hold
 * a single startTime.
 */
package app.v8.bridge;

import android.os.SystemClock;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.lormerex.autojspro.v8.j2v8.V8Array;
import org.lormerex.autojspro.v8.j2v8.V8Object;

import app.pluto.runtime.ThreadMode;
import app.pluto.runtime.interop.ScriptRunner;
import kotlin.jvm.internal.Intrinsics;

public final class MethodInvokeCallback implements ScriptRunner {
    public final JavaMethods methods;

    public MethodInvokeCallback(JavaMethods methods) {
        this.methods = methods;
    }


    @Override
    public final Object run(V8Object receiver, V8Array v8Array) throws IOException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // startTime acts as a busy flag: 0 means no argument read is in progress. A nonzero value
        // on entry means another call is still between setting and clearing it.
        if (JavaMethods.CALL_JAVA_METHOD.startTime != 0) {
            throw new IllegalStateException("Check failed.");
        }
        JavaMethods.CALL_JAVA_METHOD.startTime = SystemClock.elapsedRealtimeNanos();
        try {
            V8Object jsObject = v8Array.getObject(0);
            int methodId = v8Array.getInteger(1);
            ThreadMode threadMode = ThreadMode.fromLabel(v8Array.getString(2));
            V8Array methodArgs = v8Array.getArray(3);
            // Accumulates the time spent reading the call arguments
            JavaMethods.CALL_JAVA_METHOD.totalTime += SystemClock.elapsedRealtimeNanos() - JavaMethods.CALL_JAVA_METHOD.startTime;
            JavaMethods.CALL_JAVA_METHOD.startTime = 0;
            // callCount rises only once the arguments were read successfully. A failed read is not
            // counted.
            JavaMethods.CALL_JAVA_METHOD.callCount++;
            Intrinsics.checkNotNullExpressionValue(jsObject, "jsObject");
            Intrinsics.checkNotNullExpressionValue(methodArgs, "methodArgs");
            // Time spent inside invoke is not added to totalTime, because only the argument read
            // is measured.
            return JavaMethods.invoke(this.methods, jsObject, methodId, threadMode, methodArgs);
        } catch (Throwable throwable) {
            // Errors are printed before they are rethrown to the script; startTime is cleared so
            // that a failed argument read doesn't fail every later call.
            JavaMethods.CALL_JAVA_METHOD.startTime = 0;
            throwable.printStackTrace();
            throw throwable;
        }
    }
}
