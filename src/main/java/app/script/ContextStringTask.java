package app.script;

import com.stardust.lormerex.runtime.ScriptRuntime;
import com.stardust.concurrent.VolatileDispose;

import app.lib.common.helper.Utils;

/**
 * Reads text through the UI context and hands it to the waiting result.
 */
public final class ContextStringTask implements Runnable {
    public final ScriptRuntime runtime;
    public final VolatileDispose result;

    public ContextStringTask(ScriptRuntime runtime, VolatileDispose result) {
        this.runtime = runtime;
        this.result = result;
    }

    @Override
    public final void run() {
        // toString hands the waiter a String whatever readText returns; a null from readText
        // throws here, and the result is never set.
        result.setAndNotify(Utils.readText(runtime.uiHandler.getContext()).toString());
    }
}
