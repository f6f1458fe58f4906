/*
 * Runs the main script of a project unpacked from assets. The constructor registers a Rhino engine
 * factory that builds a ProjectScriptEngine rooted at the project directory with a new runtime,
 * and adds a module provider for that directory. It then blocks until the project's result is
 * ready and builds the main script source from the file named in the project config. Each launch
 * stops the previous run's engine, starts the script through the engine service with
 * SplashActivity as execution class, records the run in the service's execution map and keeps it
 * for the next call.
 */
package app.assets.launch

import android.content.Context
import android.content.Intent
import com.stardust.lormerex.LormeRex
import com.stardust.lormerex.engine.RhinoJavaScriptEngine
import com.stardust.lormerex.engine.ScriptEngine
import com.stardust.lormerex.engine.ScriptEngineManager
import com.stardust.lormerex.execution.ExecutionConfig
import com.stardust.lormerex.execution.ScriptExecution
import com.stardust.lormerex.execution.ScriptExecutionTask
import com.stardust.lormerex.inrt.SplashActivity
import com.stardust.lormerex.inrt.engine.ProjectModuleScriptProvider
import com.stardust.lormerex.inrt.engine.ProjectScriptEngine
import com.stardust.lormerex.project.ProjectConfig
import com.stardust.lormerex.script.JavaScriptFileSource
import com.stardust.lormerex.script.JavaScriptSource
import kotlinx.coroutines.runBlocking
import java.io.File

class AssetsProjectLauncher(
    private val assetsProject: AssetsProject,
    private val context: Context
) {
    private val projectConfig: ProjectConfig
    private val mainScriptFile: File
    private val scriptSource: JavaScriptFileSource
    private var execution: ScriptExecution? = null

    init {
        projectConfig = assetsProject.getProjectConfig()
        // The main script path in the config is resolved relative to the project directory.
        mainScriptFile = File(assetsProject.projectDir, projectConfig.mainScriptFile)
        val scriptEngineManager = LormeRex.getInstance().getScriptEngineManager()
        // A new factory is registered under the Rhino engine name every time a launcher is built,
        // and engines are created from it only later, on demand.
        scriptEngineManager.registerEngine(object : ScriptEngineManager.EngineFactory<JavaScriptSource>("com.stardust.lormerex.script.JavaScriptSource.Engine.Rhino") {
            override fun createEngine(): ScriptEngine<JavaScriptSource> {
                val engine = ProjectScriptEngine(
                    context.getApplicationContext(),
                    assetsProject.projectDir,
                    emptyMap()
                )
                engine.setRuntime(LormeRex.getInstance().createRuntime())
                return engine
            }
        })
        RhinoJavaScriptEngine.addModuleScriptProvider {
            ProjectModuleScriptProvider(
                assetsProject.projectDir.getPath()
            )
        }
        // Wait for the project's result before the main script is loaded
        runBlocking { assetsProject.result.await() }
        // Built only after the blocking wait above, so the constructor blocks its thread until
        // assetsProject.result.await() returns.
        scriptSource = JavaScriptFileSource("main", mainScriptFile)
    }

    fun launch(context: Context) {
        // Nothing is stopped on the first launch because execution is still null, so after that at
        // most one run started here keeps going.
        execution?.getEngine()?.forceStop()
        try {
            val executionConfig = ExecutionConfig(
                assetsProject.projectDir.getPath(),
                executionClass = SplashActivity::class.java
            )
            // When the lowest bit of the execution mode is set, the started activity clears its
            // task and returns to home when closed.
            if ((scriptSource.getExecutionMode() and 1) != 0) {
                executionConfig.setIntentFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
            }
            val scriptEngineService = LormeRex.getInstance().getScriptEngineService()
            val scriptExecution = scriptEngineService
                .execute(context, ScriptExecutionTask(scriptSource, null, executionConfig))
            scriptEngineService.executions.put(scriptExecution.id, scriptExecution)
            execution = scriptExecution
        } catch (e: Exception) {
            // Any failure in building the config or starting the run is logged to the global
            // console, and execution keeps the earlier run.
            LormeRex.getInstance().getGlobalConsole().error(e)
        }
    }
}
