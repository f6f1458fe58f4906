package com.stardust.lormerex.inrt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import base.platform.engine.ScriptEngineService;

import com.stardust.lormerex.LormeRex;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app under Robolectric: builds the launcher activity, runs the
 * main looper until the main script's execution ends, and prints the global console's lines.
 * As the system would, it creates each activity of this app that the app starts and takes each
 * activity that finishes through pause, stop and destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        activities.add(Robolectric.buildActivity(SplashActivity.class).setup());
        ScriptEngineService service = LormeRex.getInstance().getScriptEngineService();
        int printed = 0;
        boolean running = true;
        while (running) {
            // Runs posted main-thread work before the loop checks for started or finished
            // activities.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Only this app's own components are built. Intents for other packages are read
                // and dropped.
                if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    activities.add(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup());
                }
            }
            // destroy() returns the controller, so the condition holds exactly for finishing
            // activities, which are torn down as they are removed.
            activities.removeIf(activity -> activity.get().isFinishing() && activity.pause().stop().destroy() != null);
            // Keeps looping while no execution has begun yet, or while any execution thread is
            // still alive.
            running = service.executions.isEmpty() || service.executions.values().stream().anyMatch(e -> e.getThread().isAlive());
            // printed counts the lines already echoed, so each console line prints once.
            for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("GlobalConsole").subList(printed, ShadowLog.getLogsForTag("GlobalConsole").size())) {
                System.out.println(line.msg);
                printed++;
            }
            Thread.sleep(10);
        }
    }
}
