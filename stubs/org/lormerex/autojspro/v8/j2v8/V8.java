/*
 * Stand-in for the V8 binding with Node.js, which can't be had: the runtime, its thread rule,
 * reference tracking, weak handles, the posted-task queue and the Node.js event loop, all handed on
 * to Javet's Node.js mode. Written from its callers; see README.
 */
package org.lormerex.autojspro.v8.j2v8;

import com.caoccao.javet.enums.V8AwaitMode;
import com.caoccao.javet.exceptions.BaseJavetScriptingException;
import com.caoccao.javet.exceptions.JavetTerminatedException;
import com.caoccao.javet.interop.NodeRuntime;
import com.caoccao.javet.interop.V8Host;
import com.caoccao.javet.interop.callback.IJavetDirectCallable;
import com.caoccao.javet.interop.callback.JavetCallbackContext;
import com.caoccao.javet.interop.callback.JavetCallbackType;
import com.caoccao.javet.interop.executors.IV8Executor;
import com.caoccao.javet.interop.options.NodeRuntimeOptions;
import com.caoccao.javet.values.V8Value;
import com.caoccao.javet.values.primitive.V8ValueBoolean;
import com.caoccao.javet.values.primitive.V8ValueDouble;
import com.caoccao.javet.values.primitive.V8ValueInteger;
import com.caoccao.javet.values.primitive.V8ValueLong;
import com.caoccao.javet.values.primitive.V8ValueNull;
import com.caoccao.javet.values.primitive.V8ValueString;
import com.caoccao.javet.values.primitive.V8ValueUndefined;
import com.caoccao.javet.values.reference.IV8ValueArray;
import com.caoccao.javet.values.reference.IV8ValueReference;
import com.caoccao.javet.values.reference.V8ValueArray;
import com.caoccao.javet.values.reference.V8ValueArrayBuffer;
import com.caoccao.javet.values.reference.V8ValueFunction;
import com.caoccao.javet.values.reference.V8ValueReference;
import com.caoccao.javet.values.reference.V8ValueTypedArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import app.pluto.runtime.interop.ScriptRunner;
import app.pluto.runtime.ref.ScopeOwner;
import engine.v8.core.runtime.values.V8Reference;
import org.lormerex.autojspro.v8.util.JavaException;
import org.lormerex.autojspro.v8.util.NativeLogger;

public class V8 extends V8Object {
    private static final AtomicLong handles = new AtomicLong();
    private static final V8Object UNDEFINED = new V8Object.Undefined();
    static final Map<Long, V8> runtimes = new ConcurrentHashMap<>();

    static {
        // Without it, a script terminated inside a Node callback aborts the process.
        NodeRuntimeOptions.NODE_FLAGS.setCustomFlags(new String[]{"--no-force-async-hooks-checks"});
    }

    /** Weak handles by objectHandle, until V8 collects their objects. */
    public final Map<Long, V8Reference> v8WeakReferences = new HashMap<>();
    public final long v8RuntimePtr;

    private final NodeRuntime node;
    private final Thread thread;
    private final ArrayList<ScopeOwner> referenceHandlers = new ArrayList<>();
    private final LinkedHashMap<Long, V8Reference> live = new LinkedHashMap<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile boolean released;
    private volatile boolean freed;
    private volatile boolean stopped;
    private d_2 messageHandler;

    public V8(String globalAlias) {
        super(null, null);
        thread = Thread.currentThread();
        try {
            node = V8Host.getNodeInstance().createV8Runtime();
            value = node.getGlobalObject();
        } catch (Exception e) {
            throw rethrow(e);
        }
        v8 = this;
        v8RuntimePtr = node.getHandle();
        runtimes.put(v8RuntimePtr, this);
    }

    public static long nextHandle() {
        return handles.incrementAndGet();
    }

    public static V8Object getUndefined() {
        return UNDEFINED;
    }

    NodeRuntime javet() {
        return node;
    }

    public void checkThread() {
        if (Thread.currentThread() != thread) {
            throw new Error("Invalid V8 thread access: the runtime belongs to " + thread.getName());
        }
        if (released) {
            throw new IllegalStateException("Runtime released");
        }
    }

    public boolean isReleased() {
        return released;
    }

    public void addReferenceHandler(ScopeOwner owner) {
        referenceHandlers.add(owner);
    }

    public void referenceCreated(V8Reference reference) {
        live.put(reference.objectHandle, reference);
        for (ScopeOwner owner : referenceHandlers) {
            owner.onReferenceCreated(reference);
        }
    }

    public void referenceReleased(V8Reference reference) {
        live.remove(reference.objectHandle);
        for (ScopeOwner owner : referenceHandlers) {
            owner.onReferenceReleased(reference);
        }
    }

    public void acquireLock(long handle) {
    }

    public void releaseLock(long handle) {
    }

    public void setWeak(long handle, long objectHandle) {
        V8Reference reference = live.get(objectHandle);
        if (reference != null) {
            v8WeakReferences.put(handle, reference);
        }
    }

    public void weakReferenceReleased(long handle) {
        V8Reference reference = v8WeakReferences.remove(handle);
        if (reference != null) {
            reference.markReleased();
        }
    }

    /** The handler that receives the runtime's messages: console output and uncaught errors. */
    public void setMessageHandler(d_2 handler) {
        messageHandler = handler;
    }

    /** Runs the task on the runtime's thread, from its event loop; false once the runtime is gone. */
    public boolean post(Runnable task) {
        if (released || freed) {
            return false;
        }
        return tasks.add(task);
    }

    public boolean runOrPost(Runnable task) {
        if (Thread.currentThread() == thread && !released) {
            task.run();
            return true;
        }
        return post(task);
    }

    /** Ends the script that runs now; callable from any thread. */
    public void terminateExecution() {
        stopped = true;
        if (!released) {
            node.terminateExecution();
        }
    }

    /** Frees the native side: posted tasks are dropped and no more are taken. */
    public void free() {
        freed = true;
        tasks.clear();
    }

    public void executeVoidScript(String script) {
        releaseResult(executeObjectScript(script, "", 0));
    }

    public Object executeObjectScript(String script, String name, int line) {
        checkThread();
        try {
            IV8Executor executor = node.getExecutor(script);
            executor.getV8ScriptOrigin().setResourceName(name).setResourceLineOffset(line);
            return toJava(executor.execute());
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /**
     * Builds process and require for the main file, lets the initializer set them up, then runs
     * the main file as a CommonJS module. An error it throws reaches the message handler.
     */
    public void createNodeRuntime(String mainPath, Initializer initializer) {
        checkThread();
        V8Function setup = (V8Function) executeObjectScript(SETUP, "lormerex:internal/node", 0);
        V8Object process = getObject("process");
        V8Function require = null;
        V8Function report = new V8Function(this, (receiver, a) -> {
            report(a.getInteger(0), a.getString(1), a.getString(2), a.getString(3), a.getInteger(4), a.getInteger(5));
            if (a.length() > 6) {
                node.terminateExecution();
            }
            return null;
        });
        V8Function log = new V8Function(this, (receiver, a) -> {
            NativeLogger.log(a.getInteger(0), a.getString(1));
            return null;
        });
        V8Array args = new V8Array(this).push(mainPath).push(report).push(log);
        releaseAll(report, log);
        try {
            require = (V8Function) setup.call(null, args);
            initializer.initialize(process, require);
            executeVoidScript("require('module').Module._initPaths()");
            V8Array main = new V8Array(this).push(mainPath);
            try {
                releaseResult(require.call(null, main));
            } finally {
                main.release();
            }
        } catch (V8ScriptException e) {
            if (!stopped) {
                report(8, e.name, e.getMessage(), e.stack, e.line, e.column);
            }
        } finally {
            releaseAll(setup, process, require, args);
        }
    }

    /** Runs posted tasks and one turn of Node's loop; true while work is pending. */
    boolean spinEventLoop() {
        checkThread();
        boolean ran = runTasks(tasks.poll());
        // A weak handle closed by V8, not by a release, means the object was collected.
        for (Map.Entry<Long, V8Reference> entry : new ArrayList<>(v8WeakReferences.entrySet())) {
            if (!entry.getValue().isReleased() && entry.getValue().value.isClosed()) {
                weakReferenceReleased(entry.getKey());
            }
        }
        if (stopped) {
            return false;
        }
        boolean alive = node.await(V8AwaitMode.RunNoWait);
        if (stopped || (!alive && tasks.isEmpty())) {
            return false;
        }
        if (!ran) {
            try {
                runTasks(tasks.poll(alive ? 1 : 10, TimeUnit.MILLISECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** Runs the task and those posted after it, each followed by the ticks and promise jobs it queued. */
    private boolean runTasks(Runnable first) {
        boolean ran = false;
        for (Runnable task = first; !stopped && task != null; task = tasks.poll(), ran = true) {
            task.run();
            if (!stopped && !released) {
                executeVoidScript("process._tickCallback()");
            }
        }
        return ran;
    }

    private void report(int level, String name, String message, String stack, int line, int column) {
        if (level == 8) {
            stopped = true;
        }
        d_2 handler = messageHandler;
        if (handler != null) {
            b_2 m = new b_2();
            m.a = level;
            m.b = name;
            m.c = message;
            m.d = stack;
            m.e = line;
            m.f = column;
            handler.a(m);
        }
    }

    @Override
    public void release() {
        release(true);
    }

    @Override
    public void close() {
        release(true);
    }

    /** Closes the runtime; with reportLeaks, references still open are named in the exception. */
    public void release(boolean reportLeaks) {
        if (released) {
            return;
        }
        checkThread();
        ArrayList<V8Reference> leaks = new ArrayList<>(live.values());
        released = true;
        tasks.clear();
        runtimes.remove(v8RuntimePtr);
        try {
            node.setStopping(true);
            node.close();
        } catch (Exception ignored) {
        }
        if (reportLeaks && !leaks.isEmpty()) {
            throw new IllegalStateException(leaks.size() + " Object(s) still exist in runtime: " + leaks);
        }
    }

    // Conversions between the binding's values and Javet's.

    IV8ValueReference createObject() {
        checkThread();
        try {
            return node.createV8ValueObject();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    IV8ValueReference createArray() {
        checkThread();
        try {
            return node.createV8ValueArray();
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    IV8ValueReference createFunction(ScriptRunner runner) {
        checkThread();
        try {
            return node.createV8ValueFunction(new JavetCallbackContext("javaCallback", JavetCallbackType.DirectCallThisAndResult,
                    (IJavetDirectCallable.ThisAndResult<Exception>) (thisObject, args) -> callJava(runner, thisObject, args)));
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    IV8ValueReference clone(IV8ValueReference value) {
        try {
            return ((V8ValueReference) value).toClone(true);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    /** Runs a Java callback; a Java exception reaches the script as an Error. */
    V8Value callJava(ScriptRunner runner, V8Value thisObject, V8Value[] args) throws Exception {
        V8ValueArray array = node.createV8ValueArray();
        if (args != null && args.length > 0) {
            array.push((Object[]) args);
        }
        V8Array parameters = new V8Array(this, array);
        Object receiver = thisObject instanceof IV8ValueReference ? wrap(clone((IV8ValueReference) thisObject)) : null;
        try {
            Object result = runner.run((V8Object) receiver, parameters);
            V8Value converted = toJavet(result);
            if (result instanceof V8Reference && result != UNDEFINED) {
                V8Reference reference = (V8Reference) result;
                converted = (V8Value) clone(reference.value);
                reference.release();
            }
            return converted;
        } catch (JavetTerminatedException e) {
            throw e;
        } catch (Throwable t) {
            throw new JavaCallbackException(JavaException.getMessage(t), t);
        } finally {
            releaseAll(parameters, (V8Reference) receiver);
        }
    }

    Object call(V8ValueFunction function, V8Value receiver, V8Array args) throws Exception {
        V8Value[] values = new V8Value[args == null ? 0 : args.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = ((IV8ValueArray) args.value).get(i);
        }
        try {
            return toJava(function.call(receiver, values));
        } finally {
            for (V8Value value : values) {
                closeQuietly(value);
            }
        }
    }

    Object toJava(V8Value value) {
        if (value == null || value instanceof V8ValueNull) {
            return null;
        }
        if (value instanceof V8ValueUndefined) {
            return UNDEFINED;
        }
        if (value instanceof V8ValueInteger) {
            return ((V8ValueInteger) value).getValue();
        }
        if (value instanceof V8ValueDouble) {
            double d = ((V8ValueDouble) value).getValue();
            return d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE && !(d == 0 && 1 / d < 0) ? (Object) (int) d : (Object) d;
        }
        if (value instanceof V8ValueLong) {
            return ((V8ValueLong) value).getValue().doubleValue();
        }
        if (value instanceof V8ValueBoolean) {
            return ((V8ValueBoolean) value).getValue();
        }
        if (value instanceof V8ValueString) {
            return ((V8ValueString) value).getValue();
        }
        if (value instanceof IV8ValueReference) {
            return wrap((IV8ValueReference) value);
        }
        return value.toString();
    }

    V8Reference wrap(IV8ValueReference value) {
        if (value instanceof V8ValueFunction) {
            return new V8Function(this, value);
        }
        if (value instanceof V8ValueArray) {
            return new V8Array(this, value);
        }
        if (value instanceof V8ValueTypedArray) {
            return new V8TypedArray(this, value);
        }
        if (value instanceof V8ValueArrayBuffer) {
            return new V8ArrayBuffer(this, value);
        }
        return new V8Object(this, value);
    }

    V8Value toJavet(Object value) {
        try {
            if (value == null) {
                return node.createV8ValueNull();
            }
            if (value == UNDEFINED) {
                return node.createV8ValueUndefined();
            }
            if (value instanceof V8Reference) {
                V8Reference reference = (V8Reference) value;
                if (reference.isReleased()) {
                    throw new IllegalStateException("Object released");
                }
                return (V8Value) reference.value;
            }
            if (value instanceof Boolean) {
                return node.createV8ValueBoolean((Boolean) value);
            }
            if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                return node.createV8ValueInteger(((Number) value).intValue());
            }
            if (value instanceof Number) {
                return node.createV8ValueDouble(((Number) value).doubleValue());
            }
            if (value instanceof String || value instanceof Character) {
                return node.createV8ValueString(value.toString());
            }
            if (value instanceof kotlin.Unit) {
                return node.createV8ValueUndefined();
            }
        } catch (Exception e) {
            throw rethrow(e);
        }
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }

    static void releaseResult(Object result) {
        if (result instanceof V8Reference) {
            ((V8Reference) result).release();
        }
    }

    static void releaseAll(V8Reference... references) {
        for (V8Reference reference : references) {
            if (reference != null) {
                reference.release();
            }
        }
    }

    static void closeQuietly(V8Value value) {
        if (value instanceof V8ValueReference) {
            try {
                ((V8ValueReference) value).close(true);
            } catch (Exception ignored) {
            }
        }
    }

    public static RuntimeException rethrow(Exception e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof JavetTerminatedException) {
            return new V8ScriptException("Script terminated", null, null, 0, 0, e);
        }
        if (e instanceof BaseJavetScriptingException) {
            BaseJavetScriptingException s = (BaseJavetScriptingException) e;
            return new V8ScriptException(s.getScriptingError().getMessage(), s.getScriptingError().getResourceName(),
                    s.getScriptingError().getStack(), s.getScriptingError().getLineNumber(), s.getScriptingError().getStartColumn(), e);
        }
        return new V8ScriptException(e.getMessage(), null, null, 0, 0, e);
    }

    /** A Java exception thrown by a callback, as the script sees it: its message is the stack trace. */
    static final class JavaCallbackException extends RuntimeException {
        JavaCallbackException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Creates process and require for a main file and reports console lines and uncaught errors. */
    private static final String SETUP = "(function (main, report, log) {\n"
            + "  const util = require('util');\n"
            + "  const where = (stack) => /\\(?([^\\s()]+):(\\d+):(\\d+)\\)?/.exec(String(stack).split('\\n').slice(1).join('\\n')) || [];\n"
            + "  const fail = (e) => {\n"
            + "    const stack = e && e.stack ? String(e.stack) : String(e);\n"
            + "    const w = where(stack);\n"
            + "    report(8, w[1] || main, e && e.message !== undefined ? String(e.message) : String(e), stack, +(w[2] || 0), +(w[3] || 0));\n"
            + "  };\n"
            + "  process.on('uncaughtException', fail);\n"
            + "  process.on('unhandledRejection', fail);\n"
            + "  process.on('warning', (w) => log(5, String(w && w.stack || w)));\n"
            + "  process.exit = function (code) {\n"
            + "    report(8, main, 'process.exit(' + (code === undefined ? '' : code) + ')', '', 0, 0, true);\n"
            + "  };\n"
            + "  [['log', 2], ['info', 4], ['warn', 16]].forEach(([name, level]) => {\n"
            + "    console[name] = (...args) => report(level, main, util.format(...args), '', 0, 0);\n"
            + "  });\n"
            + "  return require('module').createRequire(main);\n"
            + "})";

    public interface Initializer {
        void initialize(V8Object process, V8Function require);
    }

    /** Receives the runtime's messages. */
    public interface d_2 {
        void a(b_2 message);
    }

    /** One message: a level (2 log, 4 info, 8 error, 16 warning), script, text, stack, line, column. */
    public static final class b_2 {
        public int a;
        public String b;
        public String c;
        public String d;
        public int e;
        public int f;
    }
}
