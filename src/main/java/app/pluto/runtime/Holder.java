/*
 * A box whose volatile value other threads see when it is reassigned.
 */
package app.pluto.runtime;

public final class Holder<T> {
    public volatile T value;

    public Holder(T value) {
        this.value = value;
    }
}
