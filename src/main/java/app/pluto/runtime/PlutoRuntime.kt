/*
 * Extends V8 into a runtime tied to the thread that creates it, with a bridge that turns Kotlin
 * values into JS values. It records each V8 reference it creates, along with the creating stack
 * trace, and drops the record when the reference is released or made weak. It is also a
 * CoroutineScope whose dispatcher sends work back through runtime.post. Teardown goes through
 * release: it frees bridge and helper handles and pending weak references, then calls the base
 * release, then can log leftover references and Java objects.
 */
package app.pluto.runtime

import android.util.Log
import app.pluto.runtime.ref.ScopeOwner
import engine.v8.core.runtime.values.V8Reference
import app.v8.bridge.JavaObjectRegistry
import app.v8.bridge.V8JavaBridge
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import org.lormerex.autojspro.v8.j2v8.V8
import kotlin.coroutines.CoroutineContext

class PlutoRuntime(globalAlias: String) : V8(globalAlias), ScopeOwner, CoroutineScope {
    val javaObjects = JavaObjectRegistry(this)
    /**
     * Maps objectHandle to DebugInfo. onReferenceCreated adds entries, and onReferenceReleased or
     * setWeak removes them. Any entries left after release are reported as leaks.
     */
    val refs = mutableMapOf<Long, DebugInfo>()
    @JvmField
    val bridge: V8JavaBridge

    init {
        // enable reference tracking
        addReferenceHandler(this)
        this.bridge = V8JavaBridge(this)

        // at most one runtime per thread
        check(current.get() == null)
        // release clears this slot only while it still holds this instance.
        current.set(this)
    }

    override fun acquireLock(handle: Long) = Unit

    /**
     * Picks the V8 add overload by type. Byte and Short widen to Int, while Long and Float become
     * Double, so a Long above 2^53 loses precision (2^53+1 is stored as 2^53). Any other value is
     * added as a V8Reference and then released, so a V8Reference passed in is consumed by this
     * call.
     */
    fun addValue(key: String, value: Any?) {
        if (value == null) {
            addNull(key)
        } else if (value == V8.getUndefined()) {
            addUndefined(key)
        } else if (value is Boolean) {
            add(key, value)
        } else if (value is Byte) {
            add(key, value.toInt())
        } else if (value is Short) {
            add(key, value.toInt())
        } else if (value is Int) {
            add(key, value)
        } else if (value is Long) {
            add(key, value.toDouble())
        } else if (value is Float) {
            add(key, value.toDouble())
        } else if (value is Double) {
            add(key, value)
        } else if (value is String) {
            add(key, value)
        } else {
            val v8Value = if (value is V8Reference) {
                value
            } else {
                bridge.toJsValue(value) as V8Reference
            }
            add(key, v8Value)
            v8Value.release()
        }
    }

    /**
     * Skips the first five stack frames; a shorter trace yields an empty slice. A second reference
     * with the same objectHandle overwrites the earlier entry.
     */
    override fun onReferenceCreated(value: V8Reference) {
        val thread = Thread.currentThread()
        val stackTrace = thread.stackTrace
        refs[value.objectHandle] = DebugInfo(
            value.toString(),
            stackTrace.sliceArray(5 until stackTrace.size).contentToString()
        )
    }

    override fun releaseLock(handle: Long) = Unit

    override fun onReferenceReleased(value: V8Reference) {
        refs.remove(value.objectHandle)
    }

    override fun setWeak(handle: Long, objectHandle: Long) {
        super.setWeak(handle, objectHandle)
        // 对象已设为弱引用，不再跟踪
        refs.remove(objectHandle)
    }

    /**
     * Removes the Java object under the same handle, then drops and marks the weak entry if one is
     * present. The loop in release then no longer sees that entry.
     */
    override fun weakReferenceReleased(handle: Long) {
        releaseJavaObject(handle)

        val reference = v8WeakReferences[handle]
        if (reference != null) {
            v8WeakReferences.remove(handle)
            reference.markReleased()
        }
    }

    /**
     * Does nothing for a handle with no registered object.
     */
    fun releaseJavaObject(handle: Long) {
        val obj = javaObjects[handle]
        if (obj != null) {
            javaObjects.removeLocalObject(handle)
        }
    }

    /**
     * Cancelling the scope's Job also cancels coroutines started with launch on this runtime.
     */
    override fun close() {
        super.close()
        cancel()
    }

    /**
     * Bridge, converter and helper handles are released first, while the base runtime is still
     * open.
     */
    override fun release(reportLeaks: Boolean) {
        // 关闭Java反射类型注册表
        bridge.reflector.apply {
            prototypes.close()
            constructors.close()
        }
        bridge.bridgeObject.release()
        bridge.converter.apply {
            objectConstructor.release()
            objectPrototype.release()
        }
        javaObjects.v8Helper.apply {
            objectConstructor.release()
            objectPrototype.release()
        }
        // 处理未释放的Java对象
        val iterator = v8WeakReferences.iterator()
        while (iterator.hasNext()) {
            val (handle, weak) = iterator.next()
            releaseJavaObject(handle)
            try {
                weak.release()
            } catch (_: Exception) {
            }
        }
        // Only clears the calling thread's slot, and only when it belongs to this runtime.
        if (current.get() == this) {
            current.set(null)
        }
        // An IllegalStateException from the base release is logged instead of thrown, so the leak
        // report below still runs.
        try {
            super.release(reportLeaks)
        } catch (e: IllegalStateException) {
            Log.e("PlutoV8", e.message ?: e.toString())
        }
        if (reportLeaks) {
            val size = refs.size
            if (size > 0) {
                Log.e("PlutoV8", "$size Object(s) still exist in runtime")
                // The index is checked after logging, so at most eleven entries are printed
                // (indices 0 to 10).
                for ((index, objectDebugInfo) in refs.values.withIndex()) {
                    Log.e("PlutoV8", objectDebugInfo.toString())
                    if (index >= 10) {
                        break
                    }
                }
            }
            if (javaObjects.size > 0) {
                Log.e("PlutoV8", "${javaObjects.size} Java Object(s) still exist in runtime")
            }
        }
    }

    /**
     * Captures the thread that builds it; coroutineContext is initialised during construction, so
     * this is the creating thread. On that thread no dispatch is needed and work runs in place;
     * from any other thread it is posted.
     */
    class ThreadDispatcher(private val runtime: PlutoRuntime) : CoroutineDispatcher() {
        private val thread = Thread.currentThread()

        override fun dispatch(context: CoroutineContext, block: Runnable) {
            runtime.post(block)
        }

        override fun isDispatchNeeded(context: CoroutineContext) =
            Thread.currentThread() != thread
    }

    /**
     * Equality and hash use both strings.
     */
    class DebugInfo(
        val objectText: String,
        val stackTrace: String
    ) {
        override fun toString(): String {
            return "ObjectDebugInfo(obj=$objectText, stack=$stackTrace)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is DebugInfo) return false
            return (objectText == other.objectText) && (stackTrace == other.stackTrace)
        }

        override fun hashCode(): Int {
            var result = objectText.hashCode()
            result = 31 * result + stackTrace.hashCode()
            return result
        }
    }

    /**
     * The Job has no parent, so the scope lives until close cancels it.
     */
    override val coroutineContext = ThreadDispatcher(this) + Job()

    companion object {
        val current = ThreadLocal<PlutoRuntime>()
        init {
            // Runs when the class is initialised, before any runtime is constructed.
            System.loadLibrary("v8")
        }
    }
}
