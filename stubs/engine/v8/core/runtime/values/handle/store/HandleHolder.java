/*
 * Stand-in for the V8 binding's handle store, which can't be had: it holds one native handle in
 * field d, the field V8Utils looks up. See README.
 */
package engine.v8.core.runtime.values.handle.store;

public final class HandleHolder {
    long d;
}
