package app.pluto.runtime.ref;

import engine.v8.core.runtime.values.V8Reference;

/**
 * Told of every V8 reference a runtime creates and releases.
 */
public interface ScopeOwner {
    /**
     * Lets the owner track each reference while the runtime holds it.
     */
    void onReferenceCreated(V8Reference value);

    void onReferenceReleased(V8Reference value);
}
