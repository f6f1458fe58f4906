/*
 * Runs "v8" scripts to check the built-in modules they can require: app (toast, context, shared
 * properties, engines), java.findClass, accessibility and the lormerex events emitter. Before each
 * test the built-in modules are reset and a fresh directory is made. Each test writes main.js
 * there, runs it, and inspects the GlobalConsole log, the latest toast or Java-side state. Scripts
 * stay alive with timers and signal progress through log lines. The test either reacts to those
 * lines with V8Scripts.whenLogged or asserts on them after the run.
 */
package org.lormerex.autojspro.v8.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Log;

import app.engine.v8.V8ScriptEngine;
import app.engine.v8.V8Scripts;

import com.stardust.lormerex.LormeRex;
import com.stardust.lormerex.core.boardcast.Broadcast;
import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.inrt.SplashActivityTest;
import com.stardust.lormerex.script.JavaScriptFileSource;
import com.stardust.view.accessibility.AccessibilityService;

import java.io.File;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BuiltInObjectsTest {
    /**
     * A scratch directory made fresh in setUp for each test; the test writes its script files
     * here.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Resets first so that state a previous test left in the built-in modules does not carry
        // over.
        V8Scripts.resetBuiltInModules();
        dir = V8Scripts.newDir();
    }

    @Test
    public void scriptsReachTheBuiltInObjects() throws Exception {
        // Put from Java before the script starts, so app.properties.get('shared') inside the
        // script reads value.
        V8LormeRexGlobal.sharedProperties.put("shared", "value");
        // The child announces its start through Broadcast and then schedules a log five seconds
        // out. The parent's stopAll(true) on that broadcast should end the child first, so child
        // finished must never appear.
        File child = V8Scripts.write(dir, "child.js", "\"v8\";\nconsole.log('child started');\n"
                + "require('java').findClass('com.stardust.lormerex.core.boardcast.Broadcast').send('child started', []);\n"
                + "setTimeout(() => console.log('child finished'), 5000);");
        // The parent keeps itself alive with an interval, logs its context and engine count, then
        // starts the child. On child started it calls stopAll(false), after which it must still
        // log parent alive. It then calls stopAll(true), which must stop it before its 100 ms
        // timer logs parent not stopped.
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nconst app = require('app');\nconst java = require('java');\n"
                + "setTimeout(() => app.toast('hello toast'), 10);\n"
                + "console.log('context ' + app.context.getPackageName() + ' ' + app.properties.get('shared'));\n"
                + "const engines = app.engines;\n"
                + "console.log('engines ' + engines.getRunningEngines().size() + ' ' + engines.getRunningEngines().contains(engines.myEngine()));\n"
                + "const Task = java.findClass('com.stardust.lormerex.execution.ScriptExecutionTask');\n"
                + "const Source = java.findClass('com.stardust.lormerex.script.JavaScriptFileSource');\n"
                + "const File = java.findClass('java.io.File');\n"
                + "setInterval(() => {}, 1000);\n"
                + "require('lormerex').events.on('child started', () => {\n"
                + "  engines.stopAll(false);\n"
                + "  console.log('parent alive');\n"
                + "  engines.stopAll(true);\n"
                + "  setTimeout(() => console.log('parent not stopped'), 100);\n"
                + "});\n"
                + "engines.execute(new Task(new Source('child', new File('" + child.getPath() + "')), null, engines.newExecutionConfig()));\n");
        LormeRex.getInstance().getScriptEngineService().execute(new ScriptExecutionTask(
                new JavaScriptFileSource("main", main), null, new ExecutionConfig(dir.getPath(), null)));
        // Idles the main looper, so posted work such as the toast can run, until no engine remains
        // or 30 seconds pass. A timeout does not fail here; the assertions below do.
        long deadline = System.currentTimeMillis() + 30000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!LormeRex.getInstance().getScriptEngineManager().getEngines().isEmpty() && System.currentTimeMillis() < deadline);
        // Joins all console lines so that a failed assertion shows the whole log.
        String global = ShadowLog.getLogsForTag("GlobalConsole").stream().map(l -> l.msg).collect(java.util.stream.Collectors.joining("\n"));
        assertEquals(global, "hello toast", ShadowToast.getTextOfLatestToast());
        assertTrue(global, SplashActivityTest.consoleHas(Log.DEBUG, "context app.pluto.runtime value"));
        // engines 1 true: only the parent was running when it logged, and its own engine is among
        // the running ones.
        assertTrue(global, SplashActivityTest.consoleHas(Log.DEBUG, "engines 1 true"));
        assertTrue(SplashActivityTest.consoleHas(Log.DEBUG, "child started"));
        assertTrue(SplashActivityTest.consoleHas(Log.DEBUG, "parent alive"));
        assertFalse(SplashActivityTest.consoleHas(Log.DEBUG, "child finished"));
        assertFalse(SplashActivityTest.consoleHas(Log.DEBUG, "parent not stopped"));
    }

    @Test
    public void accessibilityServiceNowOrOnceConnected() throws Exception {
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nconst acc = require('accessibility');\n"
                + "console.log('now ' + acc.service());\n"
                + "acc.serviceAsync().then((s) => console.log('connected ' + (s !== null) + ' ' + (acc.service() !== null)));\n");
        // The service is created but not yet connected, so the script's first acc.service() gives
        // null.
        AccessibilityService service = Robolectric.buildService(AccessibilityService.class).create().get();
        // onServiceConnected is protected on the platform class, so it is looked up there and
        // opened with setAccessible.
        Method connected = android.accessibilityservice.AccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        // After the script has logged now null, the test connects the service on the main thread,
        // which should resolve the script's serviceAsync promise.
        V8Scripts.whenLogged("now null", () -> new android.os.Handler(Looper.getMainLooper()).post(() -> {
            try {
                connected.invoke(service);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }));
        try {
            assertNull(V8Scripts.run(V8Scripts.newEngine(), dir, null, main));
            assertTrue(V8Scripts.console(Log.DEBUG).contains("connected true true"));
        } finally {
            // Destroying the service in finally must clear its static instance, which the check
            // after this block expects.
            service.onDestroy();
        }
        assertNull(AccessibilityService.Companion.getInstance());
    }

    @Test
    public void eventsReachTheScriptUntilItsEngineIsDestroyed() throws Exception {
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nconst { events } = require('lormerex');\n"
                + "const keep = setInterval(() => {}, 1000);\n"
                + "events.on('ping', (a, b) => { console.log('ping ' + a + ' ' + b); clearInterval(keep); });\n"
                + "console.log('listening');\n");
        V8ScriptEngine engine = V8Scripts.newEngine();
        // Calling emit on the engine directly from Java is expected to throw; the script is
        // reached below through Broadcast.send instead.
        assertThrows(UnsupportedOperationException.class, () -> engine.emit("direct", 1));
        // Sends ping with two arguments once the listener is registered. The handler clears the
        // interval, which lets the run end.
        V8Scripts.whenLogged("listening", () -> Broadcast.send("ping", 1, "two"));
        assertNull(V8Scripts.run(engine, dir, null, main));
        assertTrue(V8Scripts.console(Log.DEBUG).contains("ping 1 two"));
        // Destroyed, the engine is no longer among the listeners Broadcast.send reaches.
        java.lang.reflect.Field listeners = Broadcast.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        assertFalse(((java.util.List<?>) listeners.get(null)).contains(engine));
    }
}
