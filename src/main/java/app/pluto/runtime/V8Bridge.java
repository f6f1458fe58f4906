/*
 * Declares access to a V8 function and a call that takes a reflected method together with a Kotlin
 * block.
 */
package app.pluto.runtime;

import java.lang.reflect.Method;

import kotlin.jvm.functions.Function0;
import org.lormerex.autojspro.v8.j2v8.V8Function;

public interface V8Bridge {
    V8Function getFunction();

    Object callMethod(Method method, Function0<?> block);
}
