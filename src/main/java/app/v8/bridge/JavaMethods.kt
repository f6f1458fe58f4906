/*
 * Lets JavaScript call Java methods registered under an integer id. invoke looks up that id's
 * method list, converts the JS arguments, finds the Java object bound to the JS receiver, and
 * picks an overload when the list holds more than one method. dispatch coerces the arguments to
 * the parameter types and runs the call on the current thread, or on Dispatchers.Main either
 * behind a promise or while blocking the caller. The Java result goes back to JS through
 * toV8Value, and an id with no entry in methodsById throws IllegalArgumentException.
 */
package app.v8.bridge

import android.util.SparseArray
import app.pluto.runtime.ThreadMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8Promise
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicInteger

class JavaMethods(@JvmField val v8Java: V8JavaBridge) {

    companion object {
        @JvmField
        val CALL_JAVA_METHOD = MethodStats("callJavaMethod")

        @JvmStatic
        fun invoke(
            javaMethods: JavaMethods,
            receiver: V8Object,
            id: Int,
            mode: ThreadMode,
            jsArgs: V8Array,
        ) : Any? {
            val methods = javaMethods.methodsById[id] ?: throw IllegalArgumentException("method not found: id = $id")
            val args = javaMethods.v8Java.convertArguments(jsArgs)
            // The target is null when the receiver carries no bound object id, and that null
            // drives the toString shortcut in dispatch.
            val target = javaMethods.v8Java.references.getJavaObject(receiver)
            // With a single candidate no overload resolution runs; with two or more,
            // V8MethodResolver chooses among them by the converted arguments.
            val method = if (methods.size == 1) {
                methods[0]
            } else {
                V8MethodResolver.resolveOverload(args, ArrayList<V8MethodResolver.Candidate<Method>>(methods.map(V8MethodResolver::MethodCandidate))).member
            }
            val javaResult = javaMethods.dispatch(receiver, target, method, jsArgs, args, mode)
            return javaMethods.v8Java.toV8Value(javaResult)
        }
    }

    /**
     * Each id maps to a list of methods, and a list of one lets invoke skip overload resolution.
     */
    @JvmField
    val methodsById = SparseArray<ArrayList<Method>>()
    @JvmField
    val idCounter = AtomicInteger()

    fun dispatch(
        receiver: V8Object,
        target: Any?,
        method: Method,
        jsArgs: V8Array,
        args: Array<Any?>,
        mode: ThreadMode,
    ): Any? {
        val parameterTypes = method.parameterTypes
        coerceArguments(args, v8Java, parameterTypes)
        // With no bound Java object, toString returns the JS-side string of the receiver instead
        // of invoking, and it closes the handles itself because onResult is not used on this path.
        if (method.name == "toString" && target == null) {
            jsArgs.close()
            v8Java.releaseArguments(args)
            return v8Java.converter.objectToString(receiver).also { receiver.close() }
        }
        // Runs after every invoke in all three modes, also one that throws: it releases the
        // converted arguments and closes the JS handles, and it maps a void return to undefined.
        val onResult: (Any?) -> Any? = { result ->
            v8Java.releaseArguments(args)
            jsArgs.close()
            receiver.close()
            if (method.returnType == Void.TYPE) V8.getUndefined() else result
        }
        val invokeAsync: suspend () -> Any? = {
            val result = try {
                withContext(Dispatchers.Main) {
                    method.invoke(target, *args)
                }
            } catch (err: Throwable) {
                // On failure the handles are still released before the error is rethrown, and the
                // value onResult returns is dropped.
                onResult(null)
                throw err
            }
            onResult(result)
        }
        // CURRENT calls directly, UI runs asynchronously and returns a promise, UI_SYNC blocks
        // until the asynchronous call finishes
        return when (mode) {
            // A successful call releases once through the outer onResult; a failing one releases
            // in the catch and rethrows, so the outer onResult never runs twice.
            ThreadMode.CURRENT -> onResult(try {
                method.invoke(target, *args)
            } catch (err: Throwable) {
                onResult(null)
                throw err
            })
            ThreadMode.UI -> {
                // The promise is returned at once, and it is settled later from the coroutine
                // launched on the runtime.
                val promise = V8Promise(v8Java.v8)
                // The coroutine is launched on the v8 runtime.
                v8Java.v8.launch {
                    try {
                        promise.resolve(invokeAsync())
                    } catch (err: Throwable) {
                        // A Java exception reaches JS as a promise rejection, not as a thrown JS
                        // error.
                        promise.reject(err)
                    }
                }
                promise
            }
            // Blocks the calling thread until the call on Dispatchers.Main finishes, then returns
            // the value itself rather than a promise.
            ThreadMode.UI_SYNC -> runBlocking { invokeAsync() }
        }
    }
}
