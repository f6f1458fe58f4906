/*
 * Wraps a V8Function so Java code can call it through this runtime's coroutine dispatcher. In
 * blocking mode the caller waits for the invocation. Otherwise the call is launched and the return
 * type's default value comes back at once. Construction must happen on the runtime thread and
 * registers a weak reference to the holder in PlutoJS.weakHandles. Because PlutoJS is held weakly,
 * calls after it is collected only return defaults.
 */
package app.pluto.runtime

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8Function
import java.lang.ref.WeakReference
import java.lang.reflect.Method

class WrappedFunction(v8Function: V8Function, private val blocking: Boolean) : V8Bridge {
    private val ref = Holder(v8Function)
    private val runtimeRef: WeakReference<PlutoJS>

    init {
        // Throws if this thread has no current PlutoJS; checkThread also runs on the runtime.
        val js = PlutoJS.currentInstance.get()!!
        runtimeRef = WeakReference(js)
        js.runtime.checkThread()
        js.eventCount++
        // periodically drop cleared handles
        if (js.eventCount % 256 == 0) {
            js.weakHandles.removeAll { ClearedReferencePredicate.INSTANCE.invoke(it) as Boolean }
        }
        js.weakHandles.add(WeakReference(ref))
    }

    override fun getFunction(): V8Function? = ref.value

    override fun callMethod(method: Method, invoker: () -> Any?): Any? {
        val runtime = runtimeRef.get()?.runtime
        return if (runtime != null) {
            if (blocking) {
                // runBlocking holds the calling thread. From the runtime thread the invoker runs
                // in place; from any other thread it is posted and waited on.
                runBlocking {
                    withContext(runtime.coroutineContext) {
                        invoker()
                    }
                }
            } else {
                // The invoker's result is discarded.
                runtime.launch {
                    invoker()
                }
                defaultValue(method.returnType)
            }
        } else {
            defaultValue(method.returnType)
        }
    }

    /**
     * Returns null for reference types and zero or false for primitives (int gives 0). void is
     * primitive and falls through to null.
     */
    private fun defaultValue(c: Class<*>): Any? {
        if (!c.isPrimitive) {
            return null
        }
        return when (c) {
            Boolean::class.java -> false
            Byte::class.java -> 0.toByte()
            Char::class.java -> 0.toChar()
            Short::class.java -> 0.toShort()
            Int::class.java -> 0
            Long::class.java -> 0.toLong()
            Float::class.java -> 0F
            Double::class.java -> 0.0
            else -> null
        }
    }

    override fun toString(): String {
        return "[Wrapped Function]"
    }
}
