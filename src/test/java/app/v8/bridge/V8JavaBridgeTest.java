/*
 * Robolectric tests of the V8 bridge to Java: scripts find classes, construct objects, call
 * methods and fields under overload and hidden-member rules, pass script functions as Java
 * interfaces, get promises for work on the UI thread, and lose wrapped functions on release. Each
 * test runs one main.js through V8Scripts and checks lines at DEBUG on the engine's console.
 */
package app.v8.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import app.engine.v8.V8Scripts;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class V8JavaBridgeTest {
    private File dir;

    @Before
    public void setUp() throws Exception {
        V8Scripts.resetBuiltInModules();
        dir = V8Scripts.newDir();
    }

    private String run(String script) throws Exception {
        // Each script starts with the v8 directive and has java and Fixture bound before the
        // test's text.
        File main = V8Scripts.write(dir, "main.js", "\"v8\";\nconst java = require('java');\n"
                + "const Fixture = java.findClass('app.v8.bridge.BridgeFixture');\n" + script);
        Throwable error = V8Scripts.run(V8Scripts.newEngine(), dir, null, main);
        // The error's text is the failure message.
        assertNull(String.valueOf(error), error);
        return V8Scripts.console(Log.DEBUG);
    }

    @Test
    public void scriptsUseJavaClasses() throws Exception {
        String log = run("const ArrayList = java.findClass('java.util.ArrayList');\n"
                + "const list = new ArrayList();\n"
                + "list.add('a'); list.add('b');\n"
                + "console.log('size ' + list.size() + ' ' + list.get(1) + ' ' + java.findClass('java.lang.Integer').parseInt('42'));\n"
                + "console.log('unknown ' + java.findClass('no.such.Clazz'));\n"
                + "const f = new Fixture();\n"
                + "console.log('range ' + JSON.stringify(f.range(3)) + ' sum ' + f.sum([1, 2, 3]));\n"
                + "try { f.fail(); } catch (e) { console.log('caught ' + e.message.includes('Caused by: java.lang.IllegalStateException: fixture failure')); }\n"
                + "Fixture.ui().then((g) => console.log('ui ' + g.name));\n"
                + "console.log('sync ' + Fixture.uiSync().count + ' ' + java.uiSync(list).size());\n"
                + "java.ui(list).size().then((n) => console.log('ui size ' + n));\n");
        assertTrue(log, log.contains("size 2 b 42"));
        // findClass gives null for an unknown class instead of throwing.
        assertTrue(log, log.contains("unknown null"));
        // A Java int[] comes back as an array JSON can print, and a script array is accepted where
        // int[] is declared.
        assertTrue(log, log.contains("range [0,1,2] sum 6"));
        // A Java exception reaches the script with its cause chain in the message.
        assertTrue(log, log.contains("caught true"));
        // ui() lines appear only because the runner idles the main looper while the script waits.
        assertTrue(log, log.contains("ui fixture"));
        assertTrue(log, log.contains("sync 1 2"));
        assertTrue(log, log.contains("ui size 2"));
    }

    @Test
    public void fieldsAndOverloadsFollowTheirRules() throws Exception {
        // Reset so the script's single construction reads as 1.
        BridgeFixture.created = 0;
        String log = run("const f = new Fixture();\n"
                + "f.count = 5;\n"
                + "console.log('count ' + f.count + ' ' + f.name + ' ' + Fixture.created);\n"
                + "try { f.name = 'x'; } catch (e) { console.log('final ' + (e instanceof TypeError)); }\n"
                + "console.log('hidden ' + ('secret' in f) + ' ' + ('hidden' in f));\n"
                + "console.log('kind ' + Fixture.kind(1) + ' ' + Fixture.kind('a') + ' ' + Fixture.join('-', ['a', 'b']));\n"
                + "try { Fixture.boxed(1); } catch (e) { console.log('ambiguous ' + e.message.includes('ambiguous')); }\n"
                + "try { Fixture.kind(true); } catch (e) { console.log('unmatched ' + e.message.includes('NoSuchMethodException')); }\n"
                + "const { bridge } = globalThis[Symbol.for('lormerex')];\n"
                + "try { bridge.callMethod(f, 'sum', 'fast', [[1]]); } catch (e) { console.log('bad mode, then ' + f.sum([1])); }\n");
        assertTrue(log, log.contains("count 5 fixture 1"));
        // Assigning a final field throws a TypeError in the script.
        assertTrue(log, log.contains("final true"));
        assertTrue(log, log.contains("hidden false false"));
        assertTrue(log, log.contains("kind int string a-b"));
        // boxed(1) matches both Integer and Long overloads.
        assertTrue(log, log.contains("ambiguous true"));
        // A boolean matches neither kind overload.
        assertTrue(log, log.contains("unmatched true"));
        // An unknown call mode throws, and a normal call afterwards still works.
        assertTrue(log, log.contains("bad mode, then 1"));
    }

    @Test
    public void scriptFunctionsAndObjectsServeJavaInterfaces() throws Exception {
        String log = run("console.log('apply ' + Fixture.apply((s) => s.toUpperCase(), 'abc'));\n"
                + "console.log('object ' + Fixture.get({ text: 'from object', get() { return this.text; } }));\n"
                + "const keep = setInterval(() => {}, 1000);\n"
                + "Fixture.onThread(java.wrapFunction(() => 'wrapped', true),\n"
                + "    java.wrapFunction((r) => { console.log('done ' + r); clearInterval(keep); }, false));\n");
        // An arrow function serves as a Function.
        assertTrue(log, log.contains("apply ABC"));
        // An object with a get method serves as a Supplier.
        assertTrue(log, log.contains("object from object"));
        // The interval keeps the script alive until done, called from the fixture's own thread,
        // clears it.
        assertTrue(log, log.contains("done wrapped on Thread-"));
    }

    @Test
    public void aJavaFailureRejectsTheScriptPromise() throws Exception {
        // Promises from ui() reject with a javaException whose cause is the Java failure.
        String log = run("const URI = java.findClass('java.net.URI');\n"
                + "URI.ui('::not a uri').catch((e) => console.log('rejected ' + String(e.javaException.getCause()).includes('URISyntaxException')));\n"
                + "java.ui(new Fixture()).fail().catch((e) => console.log('call rejected ' + String(e.javaException.getCause()).includes('fixture failure')));\n");
        assertTrue(log, log.contains("rejected true"));
        assertTrue(log, log.contains("call rejected true"));
    }

    @Test
    public void releaseClearsTheWeakHandlesOfWrappedFunctions() throws Exception {
        run("Fixture.keep(java.wrapFunction(() => 'x', true));");
        // After the run the engine is destroyed; the kept supplier is a proxy whose handler holds
        // the wrapped function.
        Object impl = ((V8ProxyHandler) java.lang.reflect.Proxy.getInvocationHandler(BridgeFixture.kept)).getImpl();
        // Release clears the wrapped function's handle to null.
        assertNull(((app.pluto.runtime.WrappedFunction) impl).getFunction());
    }
}
