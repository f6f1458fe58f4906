/*
 * Runs JavaScript files on an embedded V8 Node runtime and connects it to the app's console and
 * broadcast bus. init prepares the bundled module directory. doExecution creates a runtime when
 * none is stored, or queues the file on the stored one, and then spins the event loop on the
 * calling thread until it has no more work or the thread is interrupted. Values from put wait in
 * globals until a runtime exists, native messages reach the console through a, and broadcasts
 * arrive as JSON through emitJson.
 */
package app.engine.v8

import android.content.Context
import android.net.ConnectivityManager
import app.pluto.runtime.EventEmitTask
import app.pluto.runtime.PlutoRuntime
import app.pluto.runtime.RuntimeInitializer
import app.pluto.runtime.ScriptFileExecutor
import com.stardust.lormerex.core.boardcast.Broadcast
import com.stardust.lormerex.core.pref.Pref
import com.stardust.lormerex.engine.JavaScriptEngine
import com.stardust.lormerex.runtime.api.Console
import com.stardust.lormerex.script.JavaScriptFileSource
import com.stardust.lormerex.script.JavaScriptSource
import com.stardust.pio.PFiles
import base.platform.context.AppContext
import base.platform.engine.ScriptEngineService
import java.io.File
import java.util.HashMap
import org.json.JSONObject
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.NativeLogger

class V8ScriptEngine(private val context: Context, private val console: Console, engineArgs: Map<String, Any?>) : JavaScriptEngine(engineArgs), V8.d_2, PlutoJS.PlutoHook, Broadcast.BroadcastReceiver {
    /**
     * Holds the last message whose kind was 8 in a; doExecution throws it once and then clears it.
     */
    private var error: V8.b_2? = null
    private var plutoJS: PlutoJS? = null
    private lateinit var thread: Thread
    /**
     * Holds values passed to put before a runtime exists; doExecution copies them into the new
     * runtime.
     */
    private val globals = HashMap<String, Any>()
    override fun getConsole() = console
    /**
     * Gives the Node process object a fixed execPath getter and a working directory from the
     * execute_path tag. JSONObject.quote escapes the tag into a JS string literal, and a null tag
     * becomes empty and skips chdir. NODE_PATH lists the built-in modules directory and its
     * node_modules. It also subscribes to broadcasts, which destroy undoes.
     */
    override fun onAttach(plutoJS: PlutoJS, runtime: PlutoRuntime, process: V8Object, require: V8Function) {
        val tag = getTag("execute_path") as String?
        runtime.executeVoidScript("""
                    (function() {
                        Object.defineProperty(process, "execPath", {
                          configurable: false,
                          enumerable: true,
                          get: function () { return 'node' }
                        });
                        const cwd = ${JSONObject.quote(tag ?: "")}
                        if (cwd) {
                            process.chdir(cwd)
                        }
                        process.env.NODE_PATH = '${builtInModulesDir.path}:${builtInModulesDir.path}/node_modules';
                    })();
                """.trimIndent())
        Broadcast.registerListener(this)
    }

    override fun onDetach(plutoJS: PlutoJS, runtime: PlutoRuntime, process: V8Object, require: V8Function) {
        // doExecution, put, emitJson and destroy all reach the runtime through the instance stored
        // here.
        this.plutoJS = plutoJS
        plutoJS.globals.engine = this
    }

    override fun doExecution(scriptSource: JavaScriptSource): Any? {
        val f = (scriptSource as JavaScriptFileSource).file
        var plutoJS = plutoJS
        if (plutoJS != null) {
            if (plutoJS.requireFunction == null) {
                plutoJS.requireFunction = plutoJS.runtime.get("require") as V8Function
            }
            // Runtime already exists: schedule the script on its next tick
            val function = V8Function(plutoJS.runtime, ScriptFileExecutor(plutoJS, f))
            // Every V8 handle created here is released in finally, even if nextTick throws.
            var process: V8Object? = null
            var args: V8Array? = null
            try {
                process = plutoJS.runtime.getObject("process")
                args = V8Array(plutoJS.runtime)
                args.push(function)
                process.executeObjectFunction("nextTick", args)
            } finally {
                process?.release()
                args?.release()
                function.release()
            }
        } else {
            // Creation is serialized on PlutoJS.Companion, and check throws IllegalStateException
            // if currentInstance already holds an instance.
            plutoJS = synchronized(PlutoJS.Companion) {
                check(PlutoJS.currentInstance.get() == null)
                val runtime = PlutoRuntime("global")
                runtime.setMessageHandler(this@V8ScriptEngine)
                // Buffered values from put are added before the Node runtime is created for f.
                for ((name, value) in globals) {
                    runtime.addValue(name, value)
                }
                val r = PlutoJS(runtime, engineArgs)
                PlutoJS.currentInstance.set(r)
                PlutoJS._initAres(AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                runtime.createNodeRuntime(f.absolutePath, RuntimeInitializer(this, r, runtime))
                return@synchronized r
            }
        }
        // Runs on the caller's thread and spins the loop once per pass. It stops when
        // _spinEventLoop returns false or forceStop has interrupted the thread.
        do {
            plutoJS.runtime.checkThread()
            val v = PlutoJS._spinEventLoop(plutoJS.runtime.v8RuntimePtr)
        } while (!Thread.currentThread().isInterrupted && v)
        // Runtime errors are thrown first. The engine's own recorded error is cleared before it is
        // thrown, so a later run does not throw it again.
        plutoJS.error?.let { throw it }
        error?.let {
            error = null
            throw EngineException(it)
        }
        return Unit
    }

    override fun emit(eventName: String, vararg args: Any?) {
        throw UnsupportedOperationException()
    }

    override fun emitJson(eventName: String, json: Array<String>) {
        // Does nothing until a runtime is stored, so events sent earlier are dropped.
        plutoJS?.let {
            it.runtime.runOrPost(EventEmitTask(it, eventName, json))
        }
    }

    override fun forceStop() {
        // thread is set by init, which must have run first. The interrupt ends the loop in
        // doExecution, while terminateExecution stops running JS.
        thread.interrupt()
        plutoJS?.runtime?.terminateExecution()
    }

    override fun a(message: V8.b_2) {
        val text = "Message: ${message.c} (${message.b}:${message.e}:${message.f})\n${message.d}"
        // Kinds 2, 4 and 16 go to log, info and warn. Kind 8 is kept for doExecution to throw, and
        // any other kind is ignored.
        when(message.a) {
            2 -> {
                console.log(text)
            }
            4 -> {
                console.info(text)
            }
            16 -> {
                console.warn(text)
            }
            8 -> {
                error = message
            }
        }
    }

    override fun destroy() {
        // Removes the listener first, then terminates, frees and releases the runtime in that
        // order.
        super.destroy()
        Broadcast.unregisterListener(this)
        plutoJS?.runtime?.terminateExecution()
        plutoJS?.runtime?.free()
        plutoJS?.release()
    }

    override fun put(name: String, o: Any?) {
        val plutoJS = plutoJS
        // With a runtime the value goes straight in, null included. Without one, a null value is
        // dropped, because globals only holds non-null values.
        when {
            plutoJS != null -> {
                plutoJS.runtime.addValue(name, o)
            }
            o != null -> {
                globals[name] = o
            }
        }
    }

    override fun onBroadcast(eventName: String, args: Array<out Any>, serializer: Broadcast.BroadcastSerializer): Boolean {
        val json = serializer.searialize(args)
        emitJson(eventName, json)
        // Always reports the broadcast as handled.
        return true
    }

    override fun init() {
        thread = Thread.currentThread()
        val assets = context.assets
        // Uses double-checked locking: the volatile flag skips all work once set, and the lock
        // plus the repeated checks keep two engines from copying at once.
        if (!builtInModulesReady) {
            // Copy the bundled modules again only when their asset version changed
            val version = PFiles.readAsset(assets, "v8/built_in_modules_version.txt").toIntOrNull() ?: 0
            val current = prefs
            if (version != current.getInt("built_in_modules_version", 0)) {
                synchronized(Companion) {
                    if (!builtInModulesReady) {
                        if (version != current.getInt("built_in_modules_version", 0)) {
                            if (!builtInModulesDir.exists()) {
                                builtInModulesDir.mkdirs()
                            }
                            PFiles.copyAssetDir(assets, "v8/built_in_modules", builtInModulesDir.path, null)
                            builtInModulesReady = true
                            // The version is saved only after the copy returns, so if the copy
                            // throws, the next init tries again.
                            current.edit().putInt("built_in_modules_version", version).apply()
                        } else {
                            builtInModulesReady = true
                        }
                    }
                }
            } else {
                builtInModulesReady = true
            }
        }
    }

    companion object {
        /**
         * Resolved from the application context when the companion is first loaded.
         */
        val builtInModulesDir = File(AppContext.get().filesDir, "v8/built_in_modules")
        @Volatile
        var builtInModulesReady = false
        val prefs = Pref.get()
        /**
         * Runs once when the companion loads and sends native log and error output to the global
         * console.
         */
        init {
            NativeLogger.INSTANCE.setLogger(object : NativeLogger.Logger {
                override fun log(message: String) {
                    ScriptEngineService.getInstance().globalConsole.log(message)
                }

                override fun error(message: String) {
                    ScriptEngineService.getInstance().globalConsole.error(message)
                }
            })
        }
    }
}
