/*
 * Backs a Java dynamic proxy with a V8 value, so interface calls run JavaScript and their results
 * come back as Java values. toString goes straight to impl. A V8Bridge supplies the function
 * through callMethod, a bare V8Function serves every method, and for any other object the member
 * named like the method is looked up. callFunction converts the arguments, makes the call, unwraps
 * the result and frees the temporary handles. close frees the wrapped object.
 */
package app.v8.bridge

import app.pluto.runtime.V8Bridge
import engine.v8.core.runtime.values.V8Reference
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import java.io.Closeable
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class V8ProxyHandler(
    val v8Java: V8JavaBridge,
    val impl: Any
) : InvocationHandler, Closeable {
    override fun invoke(proxy: Any, method: Method, args: Array<Any?>?): Any? {
        if (method.name == "toString") {
            return impl.toString()
        }

        if (impl is V8Bridge) {
            return impl.callMethod(method) {
                val function = impl.getFunction()
                if (function != null) callFunction(function, args) else null
            }
        }

        if (impl is V8Function) {
            return callFunction(impl, args)
        }

        // A member that is missing or is not a function throws, with the method signature as
        // message.
        val function = (impl as V8Object).get(method.name) as? V8Function
            ?: throw IllegalStateException(method.toString())
        // The member is called on the object that holds it. The looked-up handle is released
        // after every call, even one that throws. The result is already unwrapped by then.
        try {
            return callFunction(function, args, impl)
        } finally {
            function.release()
        }
    }

    /**
     * When no receiver is given, the function itself becomes this for the call.
     */
    fun callFunction(function: V8Function, args: Array<Any?>?, receiver: V8Object = function): Any? {
        val result = if (args == null) {
            function.call(receiver, null)
        } else {
            val callArgs = v8Java.toV8Array(args)
            try {
                function.call(receiver, callArgs)
            } finally {
                callArgs.release()
            }
        }

        val unwrappedResult = v8Java.unwrapJsValue(result)
        if (result is V8Reference) {
            result.release()
        }
        return unwrappedResult
    }

    override fun close() {
        if (impl is V8Object) {
            impl.release()
        }
    }
}
