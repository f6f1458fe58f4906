/*
 * Sets up a fresh runtime between the hook's onDetach and onAttach callbacks. It keeps its own
 * handle to require, evaluates the bootstrap script into a function and calls it with the bridge
 * object, the built-in objects converted to JS, and require. The returned host object and its
 * __emit function are stored in js.globals.
 */
package app.pluto.runtime

import app.v8.bridge.V8Utils
import app.v8.bridge.release.ReleaseScope
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object

class RuntimeInitializer(private val hook: PlutoJS.PlutoHook?, private val js: PlutoJS, private val runtime: PlutoRuntime) :
    V8.Initializer {
    override fun initialize(process: V8Object, require: V8Function) {
        hook?.onDetach(js, runtime, process, require)
        // twin gives js its own handle to the same function, separate from the passed require.
        js.requireFunction = require.twin()
        with(js.globals) {
            val internalBridge = js.runtime.bridge.bridgeObject
            // bootstrap, its argument and the argument array are released when the block ends.
            // host and emit are not added, so they outlive it.
            ReleaseScope().use { scope ->
                val bootstrap = runtime.executeObjectScript(
                    V8LormeRexGlobal.initScript,
                    "lormerex:internal/v8autojs",
                    0
                ) as V8Function
                scope.resources.add(bootstrap)
                val bootstrapArg = runtime.bridge.toJsValue(BuiltInObjects(plutoJS)) as V8Object
                scope.resources.add(bootstrapArg)
                val bootstrapParams = V8Utils.v8ArrayOf(runtime, internalBridge, bootstrapArg, require)
                scope.resources.add(bootstrapParams)
                host = bootstrap.call(null, bootstrapParams) as V8Object
                emit = host["__emit"] as V8Function
            }
        }
        hook?.onAttach(js, runtime, process, require)
    }
}
