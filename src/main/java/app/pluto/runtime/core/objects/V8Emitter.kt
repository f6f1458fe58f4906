/*
 * Adapts a script-side emitter to EventEmitter. Each emit moves onto the runtime's coroutine
 * context, packs the event name and arguments into a V8 array, calls the script's emit function
 * and unwraps its result.
 */
package app.pluto.runtime.core.objects

import app.pluto.runtime.PlutoRuntime
import app.pluto.runtime.events.EventEmitter
import app.pluto.runtime.events.ReleasedException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

/**
 * Emits events on the runtime's thread by calling emit with emitter as its receiver.
 */
class V8Emitter(val runtime: PlutoRuntime, val emitter: V8Object, val emit: V8Function) : EventEmitter {
    override suspend fun emit(event: String, vararg args: Any?): Any? {
        if (runtime.isReleased) throw ReleasedException()
        return try {
            withContext(runtime.coroutineContext) {
                // Checked again after switching context, because the runtime may have been
                // released while the call waited.
                if (runtime.isReleased) throw ReleasedException()
                val callArgs = runtime.bridge.toV8Array(arrayOf(event, *args))
                try {
                    val result = emit.call(emitter, callArgs)
                    runtime.bridge.unwrapJsValue(result)
                } finally {
                    // The argument array is released even when the call throws.
                    callArgs.release()
                }
            }
        } catch (e: CancellationException) {
            throw ReleasedException()
        }
    }
}
