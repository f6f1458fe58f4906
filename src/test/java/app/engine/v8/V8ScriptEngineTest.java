/*
 * Robolectric tests of V8ScriptEngine: running script files in Node mode, error reporting, forced
 * stops, release on destroy, copying of built-in modules and routing of native log lines. Each
 * test runs scripts through V8Scripts, which drives init, execute and destroy on a worker thread
 * while the main looper runs.
 */
package app.engine.v8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8ScriptException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class V8ScriptEngineTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Clears the ready flag and stored version, so each test's first init copies the built-in
        // modules again.
        V8Scripts.resetBuiltInModules();
        dir = V8Scripts.newDir();
    }

    @Test
    public void runsScriptFilesInNodeMode() throws Exception {
        V8Scripts.write(dir, "mod.js", "module.exports = { x: 42 };");
        // The "v8" directive makes JavaScriptFileSource name the V8 engine; the 5 ms timer's line
        // appears only if the engine waits for pending timers before ending.
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\n"
                + "const m = require('./mod');\n"
                + "console.log([greeting, m.x, process.cwd(), require('path').basename(__filename)].join('|'));\n"
                + "console.info(typeof require('lormerex'));\n"
                + "setTimeout(() => console.warn('timer ' + process.env.NODE_PATH.split(':')[0]), 5);");
        // second.js has no directive yet runs on the same engine, and still sees greeting.
        File second = V8Scripts.write(dir, "second.js", "console.log('second ' + greeting);");
        // The greeting global is put after init and before the first execute.
        Throwable error = V8Scripts.run(V8Scripts.newEngine(), dir, e -> e.put("greeting", "hi"), main, second);
        assertNull(error);
        String log = V8Scripts.console(Log.DEBUG);
        // The line joins greeting, the module's 42, the working directory taken from the
        // execute_path tag, and the basename of main.js.
        assertTrue(log, log.contains("Message: hi|42|" + dir.getAbsolutePath() + "|main.js"));
        assertTrue(log, log.contains("Message: second hi"));
        assertTrue(V8Scripts.console(Log.INFO).contains("Message: object"));
        // The first NODE_PATH entry must be the built-in modules folder.
        assertTrue(V8Scripts.console(Log.WARN).contains("timer " + V8ScriptEngine.Companion.getBuiltInModulesDir().getPath()));
    }

    @Test
    public void uncaughtErrorsEndTheScriptWithAnError() throws Exception {
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nthrow new Error('boom');");
        Throwable thrown = V8Scripts.run(V8Scripts.newEngine(), dir, null, main);
        // An uncaught Error in the first script ends the run as an EngineException carrying its
        // message.
        assertTrue(String.valueOf(thrown), thrown instanceof EngineException && thrown.getMessage().contains("boom"));
        // A later script's error is kept by PlutoJS and rethrown.
        File ok = V8Scripts.write(dir, "ok.js", "\"v8\";");
        File bad = V8Scripts.write(dir, "bad.js", "null.x;");
        Throwable error = V8Scripts.run(V8Scripts.newEngine(), dir, null, ok, bad);
        // Here the error comes back as a V8ScriptException instead, with the failing property
        // access in its message.
        assertTrue(String.valueOf(error), error instanceof V8ScriptException && error.getMessage().contains("null"));
    }

    @Test
    public void forceStopEndsABusyLoopAndAPendingTimer() throws Exception {
        // A busy loop and a long pending timer are the two ways a script keeps running.
        for (String script : new String[]{"while (true) {}", "setTimeout(() => {}, 60000);"}) {
            File main = V8Scripts.write(dir, "main.js", "\"v8\";\nconsole.log('started');\n" + script);
            V8ScriptEngine engine = V8Scripts.newEngine();
            // The stop comes 100 ms after the script logs, so it hits a running script.
            V8Scripts.whenLogged("started", () -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                engine.forceStop();
            });
            // A forced stop counts as a normal end: run returns null.
            assertNull(V8Scripts.run(engine, dir, null, main));
            // Clearing the log keeps the next round's whenLogged from seeing this round's
            // "started" line.
            ShadowLog.clear();
        }
    }

    @Test
    public void destroyReleasesTheRuntimeWithoutFalseLeaks() throws Exception {
        // Using the Java bridge makes the runtime hold Java handles that destroy must release.
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nrequire('java').findClass('java.util.ArrayList');");
        V8ScriptEngine engine = V8Scripts.newEngine();
        assertNull(V8Scripts.run(engine, dir, null, main));
        java.lang.reflect.Field field = V8ScriptEngine.class.getDeclaredField("plutoJS");
        field.setAccessible(true);
        PlutoJS js = (PlutoJS) field.get(engine);
        assertTrue(js.released && js.runtime.isReleased());
        // Any line under the PlutoV8 tag fails the test, with those lines as the failure message.
        assertTrue(ShadowLog.getLogsForTag("PlutoV8").stream().map(l -> l.msg).collect(java.util.stream.Collectors.joining("\n")), ShadowLog.getLogsForTag("PlutoV8").isEmpty());
    }

    @Test
    public void builtInModulesAreCopiedOnlyWhenTheirVersionChanges() {
        V8ScriptEngine engine = V8Scripts.newEngine();
        File modules = V8ScriptEngine.Companion.getBuiltInModulesDir();
        deleteAll(modules);
        // A failed copy is retried on the next start.
        assertTrue(modules.getParentFile().mkdirs() || modules.getParentFile().isDirectory());
        // A plain file where the modules folder should be makes the copy fail.
        assertTrue(writeFile(modules));
        assertThrows(RuntimeException.class, engine::init);
        assertTrue(modules.delete());
        engine.init();
        assertTrue(new File(modules, "lormerex.js").isFile());
        // Same version: not copied again.
        deleteAll(modules);
        // The stored version is kept, so this init compares versions and skips the copy.
        V8ScriptEngine.Companion.setBuiltInModulesReady(false);
        engine.init();
        assertFalse(modules.exists());
        // The stored version equals the integer in the asset file.
        assertEquals(Integer.parseInt(com.stardust.pio.PFiles.readAsset(org.robolectric.RuntimeEnvironment.getApplication().getAssets(), "v8/built_in_modules_version.txt")),
                V8ScriptEngine.Companion.getPrefs().getInt("built_in_modules_version", 0));
    }

    @Test
    public void engineLogLinesGoToTheGlobalConsole() {
        V8Scripts.newEngine();
        // Priorities 6 and 4 are Log.ERROR and Log.INFO; the info line reaches the global console
        // at DEBUG.
        org.lormerex.autojspro.v8.util.NativeLogger.log(6, "native failure");
        org.lormerex.autojspro.v8.util.NativeLogger.log(4, "native info");
        assertTrue(com.stardust.lormerex.inrt.SplashActivityTest.consoleHas(Log.ERROR, "native failure"));
        assertTrue(com.stardust.lormerex.inrt.SplashActivityTest.consoleHas(Log.DEBUG, "native info"));
        // The message must carry the whole cause chain.
        String trace = org.lormerex.autojspro.v8.util.JavaException.getMessage(new IllegalStateException("outer", new RuntimeException("inner")));
        assertTrue(trace, trace.contains("IllegalStateException: outer") && trace.contains("Caused by: java.lang.RuntimeException: inner"));
    }

    private static boolean writeFile(File file) {
        try {
            // False if the file already exists; an IOException fails the test.
            return file.createNewFile();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Children go first because File.delete fails on a non-empty folder; results are ignored.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
