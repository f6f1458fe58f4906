package app.v8.bridge

import app.pluto.runtime.V8Bridge
import org.lormerex.autojspro.v8.j2v8.V8Object
import java.lang.reflect.Array as JArray
import java.lang.reflect.Proxy

/**
 * Converts each argument in place to its parameter type: numbers to the primitive or boxed type,
 * script functions and objects to a proxy of the interface, converted script arrays to the array
 * type. Arguments past the parameters of a varargs method are left as they are.
 */
fun coerceArguments(args: Array<Any?>, bridge: V8JavaBridge, parameterTypes: Array<Class<*>>) {
    for (i in args.indices) {
        if (i >= parameterTypes.size) break
        args[i] = coerce(args[i], bridge, parameterTypes[i])
    }
}

private fun coerce(arg: Any?, bridge: V8JavaBridge, type: Class<*>): Any? {
    return when {
        arg is Number -> when (type) {
            // Narrowing truncates: 3.7 gives 3 as Int, and 300 gives 44 as Byte.
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> arg.toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> arg.toLong()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> arg.toDouble()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> arg.toFloat()
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> arg.toShort()
            Byte::class.javaPrimitiveType, Byte::class.javaObjectType -> arg.toByte()
            // The number is taken as a UTF-16 code unit: 65 gives 'A'.
            Char::class.javaPrimitiveType, Char::class.javaObjectType -> arg.toInt().toChar()
            else -> arg
        }
        // An argument already implementing the interface is passed as it is, not wrapped.
        type.isInterface && (arg is V8Object || arg is V8Bridge) && !type.isInstance(arg) ->
            Proxy.newProxyInstance(type.classLoader, arrayOf(type), V8ProxyHandler(bridge, arg))
        // Elements convert to the component type recursively, so nested arrays convert too; an
        // element that still doesn't fit makes Array.set throw.
        arg is Array<*> && type.isArray -> {
            val component = type.componentType
            val array = JArray.newInstance(component, arg.size)
            arg.forEachIndexed { index, item -> JArray.set(array, index, coerce(item, bridge, component)) }
            array
        }
        else -> arg
    }
}

/**
 * Runs the action on each element of a Java array, primitive arrays included.
 */
inline fun Any.forEachElement(action: (Any?) -> Unit) {
    // Reflection lets int[] and other primitive arrays through, their elements boxed; a value that
    // isn't an array throws here.
    val length = JArray.getLength(this)
    for (i in 0 until length) {
        action(JArray.get(this, i))
    }
}
