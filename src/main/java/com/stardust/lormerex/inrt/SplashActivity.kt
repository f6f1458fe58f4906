package com.stardust.lormerex.inrt

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.assets.launch.AssetsProject
import app.assets.launch.AssetsProjectInitAction
import app.assets.launch.AssetsProjectLauncher
import base.platform.engine.ScriptEngineService
import com.stardust.lormerex.LormeRex
import kotlinx.coroutines.launch

/**
 * The launcher: loads the project packaged in assets and runs its main script. Started for a
 * UI-mode script's execution, it hosts that execution instead.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started as a UI script's host: that execution already runs, so nothing is loaded or
        // launched again.
        if (intent.hasExtra(ScriptEngineService.EXTRA_EXECUTION_ID)) {
            return
        }
        // Tied to the activity's lifecycle; destroying it cancels loading and launch.
        lifecycleScope.launch {
            try {
                AssetsProjectInitAction.run()
                AssetsProjectLauncher(AssetsProject, this@SplashActivity).launch(this@SplashActivity)
            } catch (e: Exception) {
                // Failures go to the global console instead of crashing the app.
                LormeRex.getInstance().getGlobalConsole().error(e)
            }
        }
    }
}
