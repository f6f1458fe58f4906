/*
 * Copies the assets folder named project into the app's files directory, parses its project.json
 * with Gson, and hands the config out through result. loadProject must run before projectDir or
 * getProjectConfig are read.
 */
package app.assets.launch

import app.process.JsonUtils
import base.platform.context.AppContext
import com.stardust.lormerex.project.ProjectConfig
import com.stardust.pio.PFiles
import kotlinx.coroutines.CompletableDeferred
import java.io.File

/**
 * The project packaged in the app's assets, copied to the app's files to run.
 */
object AssetsProject {
    lateinit var projectDir: File
        private set
    private lateinit var projectConfig: ProjectConfig
    val result = CompletableDeferred<ProjectConfig>()

    fun loadProject() {
        val context = AppContext.get()
        val dir = File(context.filesDir, "project")
        PFiles.copyAssetDir(context.assets, "project", dir.path, null)
        projectConfig = JsonUtils.gson.fromJson(File(dir, "project.json").readText(), ProjectConfig::class.java)
        projectDir = dir
        // Completes only after both fields are assigned, so code resuming on result can read them.
        result.complete(projectConfig)
    }

    fun getProjectConfig(): ProjectConfig = projectConfig
}
