/*
 * Exposes Java classes and objects to scripts running on a PlutoRuntime: an asset script is
 * evaluated into bridgeObject, and the init block registers Java callbacks on it for class info,
 * method calls, field access, construction, reference binding and function wrapping. Values from
 * JS pass through convertArguments and unwrapJsValue, which swap each JS object for the Java
 * object bound to it in references. Java values go out through toJsValue, which builds a
 * prototype-backed JS object, or toV8Value, which builds a {value, javaClass} wrapper. Properties
 * are declared before the init block, so bridgeObject, references and reflector already exist when
 * it registers callbacks.
 */
package app.v8.bridge

import app.pluto.runtime.PlutoRuntime
import app.pluto.runtime.ThreadMode
import app.pluto.runtime.V8Bridge
import app.pluto.runtime.WrappedFunction
import app.pluto.runtime.interop.ScriptRunner
import app.pluto.runtime.interop.VoidScriptRunner
import app.v8.bridge.V8MethodResolver.ConstructorCandidate
import app.v8.bridge.release.ReleaseScope
import base.platform.context.AppContext
import engine.v8.core.runtime.values.V8Reference
import com.stardust.pio.PFiles
import java.lang.reflect.Constructor
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Array
import org.lormerex.autojspro.v8.j2v8.V8Function
import org.lormerex.autojspro.v8.j2v8.V8Object
import org.lormerex.autojspro.v8.util.V8Promise

class V8JavaBridge(@JvmField val v8: PlutoRuntime) {

    companion object {
        /**
         * Read once per process, on first use of the companion, so AppContext must already be
         * available at that point.
         */
        val bridgeScript = PFiles.readAsset(AppContext.get().assets, "v8/v8java.js")
    }

    @JvmField
    val bridgeObject: V8Object = v8.executeObjectScript(bridgeScript, "lormerex:internal/v8java", 0) as V8Object
    val converter = V8ObjectPrototypes(v8)
    @JvmField
    val references = v8.javaObjects;
    /**
     * ClassRegistry is handed this bridge before the init block has run.
     */
    val reflector = ClassRegistry(this)

    inner class JavaConstructorInvoker : ScriptRunner {

        // The JS side passes three items: the class name, an array of constructor arguments and a
        // thread mode label.
        override fun run(receiver: V8Object, array: V8Array): Any? {
            val className = array.getString(0);
            val jsArguments = array.getArray(1);
            val threadMode = ThreadMode.fromLabel(array.getString(2));
            val arguments = convertArguments(jsArguments);

            // An unknown class or no matching constructor releases the arguments before it throws.
            val constructor = try {
                val klass = Class.forName(className);
                // Class.constructors lists only public constructors, so a class with none of them
                // always fails overload resolution here.
                V8MethodResolver.resolveOverload(arguments, ArrayList<V8MethodResolver.Candidate<Constructor<*>>>(klass.constructors.map(::ConstructorCandidate))).member;
            } catch (err: Throwable) {
                releaseArguments(arguments);
                jsArguments.close();
                throw err
            }

            // Arguments are adapted to the chosen constructor's parameter types before newInstance
            // is called.
            coerceArguments(arguments, this@V8JavaBridge, constructor.parameterTypes)

            // UI mode returns before construction, so the arguments must outlive this call and are
            // released in the coroutine's finally rather than in the outer one.
            if (threadMode == ThreadMode.UI) {
                val promise = V8Promise(v8)
                // Constructs on the main dispatcher and settles the promise with the new object's id
                v8.launch {
                    val id = try {
                        val obj = withContext(Dispatchers.Main) {
                            constructor.newInstance(*arguments);
                        }

                        // allocateId sits inside the try, so a failure there also rejects the
                        // promise.
                        references.allocateId(obj)
                    } catch (err: Throwable) {
                        promise.reject(err)
                        return@launch
                    } finally {
                        releaseArguments(arguments);
                        jsArguments.close();
                    }
                    // Resolution happens after the finally block, so the arguments are already
                    // released when JS receives the id.
                    promise.resolve(id)
                }
                return toV8Value(promise)
            }

            try {
                val obj = when (threadMode) {
                    ThreadMode.CURRENT -> {
                        constructor.newInstance(*arguments);
                    }

                    ThreadMode.UI_SYNC -> {
                        runBlocking(Dispatchers.Main) {
                            constructor.newInstance(*arguments);
                        }
                    }

                    else -> {
                        // Any other mode throws, and the finally below still releases the
                        // arguments.
                        throw IllegalArgumentException("threadMode = $threadMode");
                    }
                }

                // In CURRENT and UI_SYNC modes the new object's id is returned directly, while UI
                // mode returns a promise that later resolves to that id.
                return references.allocateId(obj)
            } finally {
                releaseArguments(arguments);
                jsArguments.close();
            }
        }
    }

    init {
        bridgeObject.registerJavaMethod(ClassInfoCallback(reflector), "getClassInfo");

        reflector.methodRegistry.let {
            it.v8Java.bridgeObject.registerJavaMethod(MethodInvokeCallback(it), "__callMethod")
        }

        reflector.fieldAccessor.let {
            it.v8Java.bridgeObject.registerJavaMethod(FieldGetCallback(it), "getField");
            it.v8Java.bridgeObject.registerJavaMethod(FieldSetCallback(it), "setField");
        }

        bridgeObject.registerJavaMethod(JavaConstructorInvoker(), "__createJavaObject");

        // Binds a pending Java object, looked up by its id, to the given JS object
        bridgeObject.registerJavaMethod(VoidScriptRunner { _, args ->
            val ref = args.getObject(0);
            val id = args.getInteger(1);
            val value = references.objectsById.get(id)
            references.objectsById.remove(id);
            // The id is removed before binding, so each id binds only once; an id missing from
            // objectsById makes value!! throw NullPointerException.
            references.setJavaObject(ref, value!!);
        }, "__makeReference");

        bridgeObject.registerJavaMethod(ScriptRunner { _, args ->
            val fn = args.get(0) as V8Function;
            val isGenerator = args.getBoolean(1);
            toJsValue(WrappedFunction(fn, isGenerator));
        }, "__wrapFunction");
    }

    /**
     * The range defaults to the whole array, e.g. length 3 gives indices 0, 1 and 2. A handle is
     * closed only when unwrapping replaced it with a different object; elements returned unchanged
     * stay open for releaseArguments.
     */
    fun convertArguments(jsArguments: V8Array, range: IntRange = 0 until jsArguments.length()): Array<Any?> {
        return range.map { index ->
            val jsArg = jsArguments[index];

            val arg = unwrapJsValue(jsArg);
            if (jsArg !== arg && jsArg is V8Reference) {
                jsArg.close()
            }

            arg
        }.toTypedArray();
    }

    /**
     * Builds a {value, javaClass} object. Byte and Short widen to Int, while Long and Float become
     * Double, so a Long above 2^53 loses precision, e.g. 2^53 + 1 arrives as 2^53.
     */
    fun wrapValue(javaClassName: String?, value: Any?): V8Object {
        val wrapper = V8Object(v8);

        when (value) {
            null -> wrapper.addNull("value");
            // Compared by equality with the undefined singleton before any type test.
            V8.getUndefined() -> wrapper.addUndefined("value");
            is Boolean -> wrapper.add("value", value);
            is Byte -> wrapper.add("value", value.toInt());
            is Short -> wrapper.add("value", value.toInt());
            is Int -> wrapper.add("value", value);
            is Long -> wrapper.add("value", value.toDouble());
            is Float -> wrapper.add("value", value.toDouble());
            is Double -> wrapper.add("value", value);
            is String -> wrapper.add("value", value);
            is V8Reference -> wrapper.add("value", value);

            else -> {
                // unsupported type
                throw IllegalArgumentException(value.toString());
            }
        }

        when (javaClassName) {
            null -> wrapper.addNull("javaClass");
            else -> wrapper.add("javaClass", javaClassName);
        }

        return wrapper;
    }

    /**
     * V8References are released directly, and nested arrays, such as those convertArguments builds
     * from nested JS arrays, are walked with the same flag. Proxies are unwrapped only when
     * recursively is true: a V8Object target is released and a V8Bridge target is left alone.
     */
    fun releaseArguments(javaArray: Array<Any?>, recursively: Boolean = false) {
        javaArray.forEach { any ->
            when (any) {
                null -> {

                }

                is V8Reference -> {
                    any.release()
                }

                else -> {
                    if (Proxy.isProxyClass(any.javaClass) && recursively) {
                        // A proxy whose handler is not a V8ProxyHandler throws ClassCastException
                        // here.
                        when (val target = (Proxy.getInvocationHandler(any) as V8ProxyHandler).impl) {
                            is V8Object -> {
                                target.release();
                            }

                            is V8Bridge -> {
                                // nothing to release
                            }
                        }
                    } else if (any is Array<*>) {
                        releaseArguments(any as Array<Any?>, recursively);
                    }
                }
            }
        }
    }

    // Java -> JavaScript

    fun toJsValue(value: Any): Any {
        val klass = value.javaClass

        // Longs become doubles, and references and primitives pass through unchanged. Any other
        // object gets a new V8Object whose prototype and constructor come from the registry maps,
        // keyed by class name.
        return when {
            value is Long -> value.toDouble()
            value is V8Reference || V8Utils.isPrimitiveValue(value) -> value
            else -> klass.let {
                // Called before the prototype and constructor lookups that follow.
                reflector.callFindClass(it)

                val prototype = reflector.prototypes.getObject(it.name)
                val ctor = reflector.constructors.getObject(it.name)

                V8Object(v8).let { obj ->
                    obj.setPrototype(prototype)
                    V8Utils.addAndRelease(obj, "constructor", ctor)
                    references.setJavaObject(obj, value)
                    // The local prototype handle is released once it is set; the constructor
                    // handle is released by addAndRelease.
                    prototype.release()

                    obj
                }
            }
        }
    }

    fun toV8Value(javaObject: Any?): V8Reference {
        // null, references and primitives go straight into wrapValue with a null javaClass.
        return when {
            javaObject == null ||
                    javaObject is V8Reference ||
                    V8Utils.isPrimitiveValue(javaObject) ->
                wrapValue(null, javaObject);

            // Each element becomes its own wrapper, e.g. an int[] of 1 and 2 gives {value:
            // [{value: 1, javaClass: null}, {value: 2, javaClass: null}], javaClass: "array"}. The
            // scope closes this method's array handle after wrapValue has added it to the wrapper.
            javaObject.javaClass.isArray -> {
                ReleaseScope().use { scope ->
                    val array = V8Array(v8);
                    scope.resources.add(array);

                    javaObject.forEachElement { item ->
                        val element = toV8Value(item);
                        array.push(element);
                        element.close();
                    }

                    wrapValue("array", array);
                }
            }

            else -> {
                reflector.callFindClass(javaObject.javaClass);

                val klass = javaObject.javaClass;
                // Other objects travel to JS only as an id from allocateId, paired with their
                // class name.
                val id = references.allocateId(javaObject)
                wrapValue(klass.name, id);
            }
        }
    }

    // JavaScript -> Java

    fun unwrapJsValue(jsObject: Any?): Any? {
        // V8Arrays become Java arrays through convertArguments, and undefined becomes null. Any
        // other V8Object maps to its bound Java object, or stays itself when none is bound.
        return when (jsObject) {
            null -> null;

            is V8Array ->
                convertArguments(jsObject);

            is V8Object -> when {
                jsObject.isUndefined() -> null;
                else -> references.getJavaObject(jsObject) ?: jsObject;
            };

            else -> jsObject;
        }
    }

    fun toV8Array(objects: Array<Any?>): V8Array {
        return V8Array(v8).also {
            // null elements are pushed as null, and all others go through toJsValue, so Longs
            // arrive as doubles and objects arrive as prototype-backed wrappers.
            objects.forEach { p: Any? -> it.push(if (p == null) null else toJsValue(p)); }
        }
    }
}
