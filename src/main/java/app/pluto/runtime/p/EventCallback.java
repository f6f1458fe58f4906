package app.pluto.runtime.p;

/**
 * A listener a V8EventSource takes.
 */
public interface EventCallback {
}
