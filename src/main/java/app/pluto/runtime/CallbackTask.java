/*
 * Wraps a callback and a runtime as a Runnable, so the callback can be queued and later invoked
 * with the runtime's inner runtime object.
 */
package app.pluto.runtime;

import app.pluto.runtime.core.objects.callbacks.Callback;
import org.lormerex.autojspro.v8.PlutoJS;

public final class CallbackTask implements Runnable {
    public final Callback callback;
    public final PlutoJS runtime;

    public CallbackTask(PlutoJS runtime, Callback callback) {
        this.runtime = runtime;
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.run(this.runtime.runtime);
    }
}
