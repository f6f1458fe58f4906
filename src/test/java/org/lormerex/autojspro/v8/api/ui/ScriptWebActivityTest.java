/*
 * Tests the web screen that scripts open with ui.startWebActivity. The script's promise receives
 * the activity, its views and two event emitters. On the main thread, the test builds
 * ScriptWebActivity from the intent the app started and drives back presses, finish and destroy.
 * Every step on the screen is queued before V8Scripts.run with onMainWhen, which retries every 10
 * ms until its condition holds; results are checked after run returns. Other cases cover a screen
 * whose script was stopped, an unknown id extra, and a script-made BroadcastReceiver that should
 * be unregistered once its script is gone.
 */
package org.lormerex.autojspro.v8.api.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import app.engine.v8.V8ScriptEngine;
import app.engine.v8.V8Scripts;
import app.pluto.runtime.R;

import java.io.File;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScriptWebActivityTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        V8Scripts.resetBuiltInModules();
        dir = V8Scripts.newDir();
    }

    /** Runs the step on the main thread once the condition holds. */
    private static void onMainWhen(Supplier<Boolean> condition, Runnable step) {
        // Reposts to the same Handler, so the check repeats every 10 ms on the main looper and
        // keeps going for as long as the condition stays false.
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (condition.get()) {
                    step.run();
                } else {
                    main.postDelayed(this, 10);
                }
            }
        });
    }

    /** Sets up the web screen once the app starts it; the holder gets its controller. */
    private static ActivityController<ScriptWebActivity>[] openScreenWhenStarted() {
        // One-element arrays let the lambdas store the intent and the controller, since captured
        // locals must be effectively final. screen[0] stays null until the activity has been
        // built.
        Intent[] intent = new Intent[1];
        @SuppressWarnings("unchecked")
        ActivityController<ScriptWebActivity>[] screen = new ActivityController[1];
        // getNextStartedActivity takes the intent off the queue, so the non-null intent it returns
        // here is the one the activity is built from.
        onMainWhen(() -> (intent[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null,
                () -> screen[0] = Robolectric.buildActivity(ScriptWebActivity.class, intent[0]).setup());
        return screen;
    }

    @Test
    public void scriptsOpenTheWebScreenAndGetItsEvents() throws Exception {
        // The sync back_pressed handler returns true only on its first call (++pressed === 1), and
        // the assertions below treat that as consuming the press. The async listeners only log.
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\n"
                + "let pressed = 0;\n"
                + "require('ui').startWebActivity({ initialUrl: 'about:blank', statusBarColor: '#ff0000', title: 'Hello' })\n"
                + "  .then(({ activity, views, events, syncEvents }) => {\n"
                + "    syncEvents.on('back_pressed', () => ++pressed === 1);\n"
                + "    syncEvents.on('finish', () => console.log('sync finish'));\n"
                + "    for (const name of ['resume', 'back_pressed', 'finish', 'destroy']) events.on(name, () => console.log('async ' + name));\n"
                + "    console.log('opened ' + views.length + ' ' + views[1].getClass().getSimpleName());\n"
                + "  });\n");
        ActivityController<ScriptWebActivity>[] screen = openScreenWhenStarted();
        // Slot 0 counts presses that reached the fallback callback; slot 1 keeps that count as it
        // stood after the first press.
        int[] defaultHandling = new int[2];
        // Waits for the screen, the script's opened log and the resume event, so every handler is
        // in place before back is pressed.
        onMainWhen(() -> screen[0] != null && V8Scripts.logged("opened") && V8Scripts.logged("async resume"), () -> {
            ScriptWebActivity activity = screen[0].get();
            // This enabled callback stands in for the default back handling and counts each press
            // the script did not consume.
            activity.getOnBackPressedDispatcher().addCallback(new OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                    defaultHandling[0]++;
                }
            });
            activity.onBackPressed();
            defaultHandling[1] = defaultHandling[0];
            activity.onBackPressed();
            activity.finish();
        });
        // Tears the activity down only after the script has seen finish, so the destroy event then
        // reaches it too.
        onMainWhen(() -> V8Scripts.logged("async finish"), () -> screen[0].pause().stop().destroy());
        assertNull(V8Scripts.run(V8Scripts.newEngine(), dir, null, main));

        ScriptWebActivity activity = screen[0].get();
        String log = V8Scripts.console(Log.DEBUG);
        assertTrue(log, log.contains("opened 4 ScriptWebView"));
        // statusBarColor '#ff0000' should give Color.RED, the title should show in the toolbar,
        // and initialUrl should be the last URL loaded into the web view.
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appbar).getVisibility());
        assertEquals("Hello", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("about:blank", shadowOf((ScriptWebView) activity.findViewById(R.id.web)).getLastLoadedUrl());
        // The first press was consumed by the script's true answer, the second was not.
        assertEquals(0, defaultHandling[1]);
        assertEquals(1, defaultHandling[0]);
        assertTrue(log, log.contains("sync finish") && log.contains("async back_pressed") && log.contains("async destroy"));
    }

    @Test
    public void aScreenWhoseScriptIsGoneFinishesOnce() throws Exception {
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\n"
                + "require('ui').startWebActivity({ initialUrl: 'about:blank' }).then(() => console.log('opened'));\n");
        ActivityController<ScriptWebActivity>[] screen = openScreenWhenStarted();
        V8ScriptEngine engine = V8Scripts.newEngine();
        // Force-stops the engine as soon as the screen has opened, leaving the activity with no
        // script behind it.
        V8Scripts.whenLogged("opened", engine::forceStop);
        assertNull(V8Scripts.run(engine, dir, null, main));

        // Finishing must still work once the script is gone, leaving the activity marked as
        // finishing.
        screen[0].get().finish();
        assertTrue(screen[0].get().isFinishing());
    }

    @Test
    public void anUnknownIdClosesTheScreen() {
        // No script screen has the id 999, so setup alone should leave the activity finishing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScriptWebActivity.class).putExtra("id", 999);
        assertTrue(Robolectric.buildActivity(ScriptWebActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void broadcastsRunTheScriptsHandlerUntilItIsReleased() throws Exception {
        // The receiver logs the action and whether its callback thread has no Looper, then clears
        // the interval so the run can end.
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nconst java = require('java');\n"
                + "const Receiver = java.findClass('org.lormerex.autojspro.v8.api.app.BroadcastReceiver');\n"
                + "const IntentFilter = java.findClass('android.content.IntentFilter');\n"
                + "const keep = setInterval(() => {}, 1000);\n"
                + "const receiver = new Receiver((context, intent) => {\n"
                + "  console.log('received ' + intent.getAction() + ' ' + (java.findClass('android.os.Looper').myLooper() === null));\n"
                + "  clearInterval(keep);\n"
                + "});\n"
                + "require('app').context.registerReceiver(receiver, new IntentFilter('app.pluto.test.PING'), 4);\n"
                + "console.log('registered');\n");
        // Broadcasts only after the script has logged registered, so the receiver is already in
        // place.
        onMainWhen(() -> V8Scripts.logged("registered"),
                () -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent("app.pluto.test.PING")));
        assertNull(V8Scripts.run(V8Scripts.newEngine(), dir, null, main));
        // true means the callback ran on a thread without a Looper, so not on the main thread.
        assertTrue(V8Scripts.console(Log.DEBUG).contains("received app.pluto.test.PING true"));

        // Released with its script: the next broadcast unregisters the receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("app.pluto.test.PING"));
        // Idling delivers this second broadcast, and the receiver released with its script is
        // expected to unregister itself then.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof org.lormerex.autojspro.v8.api.app.BroadcastReceiver));
    }
}
