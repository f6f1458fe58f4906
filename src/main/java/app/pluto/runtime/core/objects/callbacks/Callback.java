package app.pluto.runtime.core.objects.callbacks;

import org.lormerex.autojspro.v8.j2v8.V8;

/**
 * Work that runs on a runtime's thread with its V8 instance.
 */
public interface Callback {
    /**
     * Gets the V8 instance of the runtime it runs on.
     */
    void run(V8 runtime);
}
