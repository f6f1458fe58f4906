/*
 * Stand-in for the natives PlutoJS declares, which can't be had: stubs/v8shim.c forwards
 * PlutoJS._spinEventLoop and PlutoJS._initAres here. See README.
 */
package org.lormerex.autojspro.v8.j2v8;

public final class NativeBridge {
    private NativeBridge() {
    }

    /** Runs posted tasks and one turn of Node's loop for the runtime; true while work is pending. */
    public static boolean spinEventLoop(long runtimePtr) {
        V8 v8 = V8.runtimes.get(runtimePtr);
        return v8 != null && v8.spinEventLoop();
    }

    /** DNS set-up for a device's network; nothing to do off a device. */
    public static void initAres(Object connectivityManager) {
    }
}
