package com.stardust.lormerex.inrt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import base.platform.engine.ScriptEngineService;

import com.stardust.lormerex.LormeRex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part of starting the app under Robolectric: builds the launcher activity, runs the
 * main looper until the main script's execution ends, and prints the global console's lines.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        ScriptEngineService service = LormeRex.getInstance().getScriptEngineService();
        int printed = 0;
        boolean running = true;
        while (running) {
            shadowOf(Looper.getMainLooper()).idle();
            running = service.executions.isEmpty() || service.executions.values().stream().anyMatch(e -> e.getThread().isAlive());
            for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("GlobalConsole").subList(printed, ShadowLog.getLogsForTag("GlobalConsole").size())) {
                System.out.println(line.msg);
                printed++;
            }
            Thread.sleep(10);
        }
    }
}
