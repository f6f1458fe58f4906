package app.process;

import reactive.stream.functions.Receiver;

public final class Instances {
    public static final Instances INSTANCE;

    /**
     * Receiver that ignores every value; it is stateless, so one shared instance is enough.
     */
    public static final class NoOpConsumer<T> implements Receiver<Object> {
        public static final NoOpConsumer INSTANCE = new NoOpConsumer();

        @Override
        public final void accept(Object o) {}
    }

    static {
        INSTANCE = new Instances();
    }
}
