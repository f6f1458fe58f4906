/*
 * Ties one PlutoRuntime to its bridge globals and tears both down in a single release step. The
 * constructor builds a V8LormeRexGlobal from the runtime. release runs checkThread first, then
 * clears every weakly tracked holder and closes the require function, the host object and the emit
 * function, and the runtime. It then clears this thread's currentInstance and sets released, which
 * other classes read to find and check the live instance.
 */
package org.lormerex.autojspro.v8;

import android.net.ConnectivityManager;

import app.pluto.runtime.Holder;
import app.pluto.runtime.PlutoRuntime;
import app.pluto.runtime.core.objects.ReleasableObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.lormerex.autojspro.v8.api.global.V8LormeRexGlobal;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;

public final class PlutoJS implements ReleasableObject {

    public static final Companion Companion = new Companion();

    /**
     * Per-thread slot for the live instance; BroadcastReceiver reads it when constructed, and
     * release sets it back to null.
     */
    public static final ThreadLocal<PlutoJS> currentInstance = new ThreadLocal<>();

    public final PlutoRuntime runtime;

    /* Weak handles auto-cleared on release. */
    public final ArrayList<WeakReference<Holder<?>>> weakHandles = new ArrayList<>();

    public final V8LormeRexGlobal globals;

    public V8Function requireFunction;

    public Throwable error;

    public int eventCount = 0;

    public PlutoJS(PlutoRuntime runtime, Map<String,Object> options) {
        this.runtime = runtime;
        globals = new V8LormeRexGlobal(this);
    }

    public static final native void _initAres(ConnectivityManager cmg);

    public static final native boolean _spinEventLoop(long context);

    /**
     * Set only as the last step of release, so it stays false if an earlier close throws;
     * BroadcastReceiver checks it before posting work.
     */
    public boolean released;

    @Override
    public void close() {
        release();
    }

    @Override
    public synchronized void release() {
        runtime.checkThread();

        // Holders already collected are skipped; reachable ones get their value nulled so they no
        // longer point into this runtime.
        for (WeakReference<Holder<?>> ref : weakHandles) {
            Holder<?> h = ref.get();
            if (h != null) {
                h.value = null;
            }
        }
        weakHandles.clear();

        if (requireFunction != null && !requireFunction.isReleased()) {
            requireFunction.close();
        }

        // host and emit are closed together, guarded only by host being non-null.
        if (globals.host != null) {
            globals.host.close();
            globals.emit.close();
        }

        // The runtime is closed after the objects that belong to it, and only if it is not already
        // released.
        if (!runtime.isReleased()) {
            runtime.close();
        }

        // This only clears the calling thread's value, which is why release must run on the
        // runtime's thread.
        currentInstance.set(null);

        released = true;
    }

    public interface PlutoHook {
        void onAttach(PlutoJS js, PlutoRuntime runtime, V8Object main, V8Function require);
        void onDetach(PlutoJS js, PlutoRuntime runtime, V8Object main, V8Function require);
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
