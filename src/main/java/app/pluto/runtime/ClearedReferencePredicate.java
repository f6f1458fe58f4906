/*
 * A one-argument Kotlin function, shared through INSTANCE, that answers true for a weak reference
 * whose referent has been cleared.
 */
package app.pluto.runtime;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class ClearedReferencePredicate extends Lambda implements Function1 {
    public static final ClearedReferencePredicate INSTANCE = new ClearedReferencePredicate();

    public ClearedReferencePredicate() {
        super(1);
    }

    @Override
    public Object invoke(Object o) {
        // An argument that is not a WeakReference fails this cast.
        WeakReference weakReference = (WeakReference) o;
        return Boolean.valueOf(weakReference.get() == null);
    }
}
