/*
 * Binds Java objects to JS wrapper objects, keyed by the wrapper's handle. setJavaObject stores
 * the object under that handle, writes the handle as a string into a property on the wrapper,
 * marks the wrapper weak, and counts how many wrappers share one Java instance. getJavaObject
 * reads the property back to find the object, and removeLocalObject undoes one binding. allocateId
 * fills a separate table keyed by increasing ids.
 */
package app.v8.bridge

import android.util.LongSparseArray
import android.util.SparseArray
import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicInteger

class JavaObjectRegistry(
    v8: V8
) {
    val objectsByHandle = LongSparseArray<Any>()
    /**
     * Keys compare by identity, not equals, so equal but distinct objects get separate counts.
     */
    val identityIds = IdentityHashMap<Any, Int>()
    val objectsById = SparseArray<Any?>()
    val idCounter = AtomicInteger()

    val v8Helper = V8ObjectPrototypes(v8)

    fun setJavaObject(jsObject: V8Object, javaObject: Any) {
        val objectId = jsObject.objectHandle
        objectsByHandle.put(objectId, javaObject)
        // The handle is stored as a string, and getJavaObject parses it back with toLong.
        jsObject.add("\$java.object_id", objectId.toString())
        v8Helper.defineProperty(jsObject, "\$java.object_id", false, false, false)
        jsObject.setWeak()
        // Binding one instance to two wrappers leaves its count at 2, and removing one of those
        // handles brings it down to 1.
        val referenceCount = (identityIds[javaObject] ?: 0) + 1
        identityIds.put(javaObject, referenceCount)
    }

    fun getJavaObject(v8Object: V8Object): Any? {
        val objectId = v8Object["\$java.object_id"]
        // A wrapper that never went through setJavaObject has no such property and yields null.
        if (objectId == V8.getUndefined()) {
            return null
        }
        return objectsByHandle.get((objectId as String).toLong())
    }

    val size: Int
        get() = objectsByHandle.size()

    operator fun get(handle: Long): Any? = objectsByHandle.get(handle)

    /**
     * Drops the Java object bound to the handle, and one count of its wrappers.
     */
    fun removeLocalObject(handle: Long) {
        val javaObject = objectsByHandle.get(handle) ?: return
        objectsByHandle.remove(handle)
        // A missing count defaults to 1, so it falls to 0 and the entry is removed.
        val count = (identityIds[javaObject] ?: 1) - 1
        if (count > 0) identityIds[javaObject] = count else identityIds.remove(javaObject)
    }

    fun allocateId(javaObject: Any): Int {
        // Ids start at 1 because the counter is incremented before the first put.
        val id = idCounter.incrementAndGet()
        objectsById.put(id, javaObject)
        return id
    }
}
