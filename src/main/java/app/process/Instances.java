/*
 * Holds shared singletons: one Instances object and a Consumer that ignores every value it
 * receives, usable wherever an RxJava Consumer is required.
 */
package app.process;

import io.reactivex.functions.Consumer;

public final class Instances {
    public static final Instances INSTANCE;

    public static final class NoOpConsumer<T> implements Consumer<Object> {
        public static final NoOpConsumer INSTANCE = new NoOpConsumer();

        @Override
        public final void accept(Object o) {}
    }

    static {
        INSTANCE = new Instances();
    }
}
