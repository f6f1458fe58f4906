package app.v8.bridge.release;

import java.io.Closeable;
import java.util.ArrayList;

import engine.v8.core.runtime.values.V8Reference;

/**
 * Holds V8 handles made for one piece of work and releases them all when closed.
 */
public final class ReleaseScope implements Closeable {
    public final ArrayList<V8Reference> resources = new ArrayList<>();

    @Override
    public void close() {
        for (V8Reference reference : resources) {
            // References already released elsewhere are skipped.
            if (!reference.isReleased()) {
                reference.release();
            }
        }
        // Cleared so a second close does nothing.
        resources.clear();
    }
}
