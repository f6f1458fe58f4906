/*
 * Drives the packaged-project launcher under Robolectric. Building SplashActivity should run the
 * packaged main.js on the project script engine. A missing main.js should fail into the
 * GlobalConsole log tag without registering an execution. A "ui" script should reopen
 * SplashActivity as its host, and a second launch should stop the first run. The helpers
 * consoleHas and awaitExecutions are shared with other tests: they read console output and pump
 * the main looper until the service's executions end.
 */
package com.stardust.lormerex.inrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;


import app.assets.launch.AssetsProject;
import app.assets.launch.AssetsProjectLauncher;
import base.platform.engine.ScriptEngineService;

import com.stardust.lormerex.LormeRex;
import com.stardust.lormerex.execution.ScriptExecution;
import com.stardust.lormerex.inrt.engine.ProjectScriptEngine;

import androidx.lifecycle.LifecycleOwnerKt;

import java.io.File;

import kotlinx.coroutines.Job;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Matches by Log priority and by substring over every line logged under the GlobalConsole tag,
     * so a line from any execution counts.
     */
    public static boolean consoleHas(int priority, String text) {
        return ShadowLog.getLogsForTag("GlobalConsole").stream().anyMatch(l -> l.type == priority && l.msg.contains(text));
    }

    /** Runs the main looper until every execution the service knows of has ended. */
    static void awaitExecutions(ScriptEngineService service) throws InterruptedException {
        // Polls for up to 20 seconds, idling the main looper each turn so that work the executions
        // post to it can proceed.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // An empty map does not count as finished, so this first waits for an execution to be
            // registered and then for every execution thread to be dead.
            if (!service.executions.isEmpty() && service.executions.values().stream().noneMatch(e -> e.getThread().isAlive())) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("execution did not end");
    }

    @Test
    public void launcherRunsThePackagedMainScriptOnRhino() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        ScriptEngineService service = LormeRex.getInstance().getScriptEngineService();
        awaitExecutions(service);
        // Takes whichever execution the map yields first; the launch is expected to have made
        // exactly this one.
        ScriptExecution execution = service.executions.values().iterator().next();
        assertTrue((Object) execution.getEngine() instanceof ProjectScriptEngine);
        assertTrue(consoleHas(Log.DEBUG, "Hello from the packaged project"));
    }

    @Test
    public void launchFailureGoesToTheGlobalConsole() {
        AssetsProject.INSTANCE.loadProject();
        // Deleting the freshly loaded main.js makes the launch fail before any execution is
        // registered.
        assertTrue(new File(AssetsProject.INSTANCE.getProjectDir(), "main.js").delete());
        new AssetsProjectLauncher(AssetsProject.INSTANCE, RuntimeEnvironment.getApplication())
                .launch(RuntimeEnvironment.getApplication());
        assertTrue(LormeRex.getInstance().getScriptEngineService().executions.isEmpty());
        assertTrue(consoleHas(Log.ERROR, "main.js"));
    }

    @Test
    public void aUiModeScriptStartsItsActivityAndARelaunchStopsThePreviousRun() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AssetsProject.INSTANCE.loadProject();
        // The leading "ui" directive makes this a UI-mode script, and the endless loop keeps its
        // thread alive until something stops it.
        java.nio.file.Files.write(new File(AssetsProject.INSTANCE.getProjectDir(), "main.js").toPath(), "\"ui\";\nwhile (true) {}".getBytes());
        AssetsProjectLauncher launcher = new AssetsProjectLauncher(AssetsProject.INSTANCE, app);
        ScriptEngineService service = LormeRex.getInstance().getScriptEngineService();
        launcher.launch(app);
        android.content.Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(49152, started.getFlags() & 49152);
        // The started intent carries the execution id under EXTRA_EXECUTION_ID; 0 is only the
        // fallback when the extra is absent.
        ScriptExecution first = service.executions.get(started.getIntExtra(ScriptEngineService.EXTRA_EXECUTION_ID, 0));
        // Started for the execution, the launcher hosts it and launches nothing more: once the
        // activity's launching coroutines are done, there is still one execution.
        SplashActivity host = Robolectric.buildActivity(SplashActivity.class, started).setup().get();
        Job launching = LifecycleOwnerKt.getLifecycleScope(host).getCoroutineContext().get(Job.Key);
        // Waits until the lifecycle-scope Job has no child coroutines left, meaning the activity's
        // launching work is over, before executions are counted.
        while (launching.getChildren().iterator().hasNext()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, service.executions.size());

        launcher.launch(app);
        // The relaunch must stop the looping first run, so its thread ends within five seconds.
        // Both runs stay in the map, which gives two entries.
        first.getThread().join(5000);
        assertFalse(first.getThread().isAlive());
        assertEquals(2, service.executions.size());
        // Stops the second, still looping run and waits, so its thread does not outlive the test.
        service.stopAllIncludingSelf();
        awaitExecutions(service);
    }
}
