package com.stardust.concurrent;

/**
 * Hands one value from the thread that sets it to a thread that waits for it.
 */
public final class VolatileDispose<T> {
    private volatile T value;
    private volatile boolean set;

    public synchronized void setAndNotify(T value) {
        this.value = value;
        // The set flag, not a null check, marks arrival, so null can be handed over.
        set = true;
        notifyAll();
    }

    /** Waits until a value is set and returns it. */
    public synchronized T blockedGet() throws InterruptedException {
        // The loop waits out spurious wakeups; a value set earlier returns at once.
        while (!set) {
            wait();
        }
        return value;
    }
}
