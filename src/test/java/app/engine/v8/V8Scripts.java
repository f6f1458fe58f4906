package app.engine.v8;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.stardust.lormerex.runtime.api.Console;
import com.stardust.lormerex.script.JavaScriptFileSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs scripts on a V8ScriptEngine the way the engine service does: init, execute and destroy on
 * one thread, while the test thread runs the main looper.
 */
public final class V8Scripts {
    public static final String CONSOLE = "V8Test";

    private V8Scripts() {
    }

    /** Makes the built-in modules be copied again for this test's app. */
    public static void resetBuiltInModules() {
        V8ScriptEngine.Companion.setBuiltInModulesReady(false);
        // commit, not apply, so the removal is written before the test goes on.
        V8ScriptEngine.Companion.getPrefs().edit().remove("built_in_modules_version").commit();
    }

    /**
     * A folder for a script run. Node changes the whole process's working directory to it, so it is
     * kept for the rest of the run.
     */
    public static File newDir() throws IOException {
        return Files.createTempDirectory("v8-scripts").toFile();
    }

    public static File write(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static V8ScriptEngine newEngine() {
        // Every engine logs under CONSOLE, so tests read its lines by that tag.
        return new V8ScriptEngine(RuntimeEnvironment.getApplication(), new Console(CONSOLE), new HashMap<>());
    }

    /** Runs the files in order on the engine; returns what the execution threw, or null. */
    public static Throwable run(V8ScriptEngine engine, File dir, Consumer<V8ScriptEngine> beforeExecute, File... files) throws InterruptedException {
        Throwable[] error = new Throwable[1];
        Thread thread = new Thread(() -> {
            try {
                // Set before init, on the same thread as init.
                engine.setTag("execute_path", dir.getAbsolutePath());
                engine.init();
                if (beforeExecute != null) {
                    beforeExecute.accept(engine);
                }
                for (File file : files) {
                    engine.execute(new JavaScriptFileSource(file.getName(), file));
                }
            } catch (Throwable e) {
                // The loop stops at the first throw, so this holds the first failure and later
                // files do not run.
                error[0] = e;
            } finally {
                // destroy runs on this thread even after a failure.
                engine.destroy();
            }
        });
        thread.start();
        long deadline = System.currentTimeMillis() + 30000;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            // The test thread runs the main looper, so work a script posts to the UI thread gets
            // done. Without this, UI calls would never run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5));
            thread.join(5);
        }
        // A script still running after 30 s fails with its thread's stack and the whole log.
        if (thread.isAlive()) {
            StringBuilder b = new StringBuilder();
            for (StackTraceElement e : thread.getStackTrace()) b.append(e).append("\n");
            throw new AssertionError("script did not end\n" + b + ShadowLog.getLogs().stream().map(l -> l.tag + ": " + l.msg).collect(Collectors.joining("\n")));
        }
        return error[0];
    }

    /** Whether the engine's console got a line containing the text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag(CONSOLE).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Runs the action on another thread once the engine's console has a line containing the text;
     * gives up after 20 s, so a line that never comes fails the test that waits for it.
     */
    public static void whenLogged(String text, Runnable action) {
        new Thread(() -> {
            long deadline = System.currentTimeMillis() + 20000;
            while (!logged(text)) {
                if (System.currentTimeMillis() > deadline) {
                    return;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt gives up without running the action.
                    return;
                }
            }
            action.run();
        }).start();
    }

    /** The lines the engine's console got at the priority. */
    public static String console(int priority) {
        // priority is an android.util.Log level such as Log.DEBUG; console.log lands at DEBUG.
        return ShadowLog.getLogsForTag(CONSOLE).stream().filter(l -> l.type == priority).map(l -> l.msg).collect(Collectors.joining("\n"));
    }
}
