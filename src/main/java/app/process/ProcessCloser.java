/*
 * Adapts a Process to Closeable so try-with-resources destroys the process when the block exits.
 */
package app.process;

import java.io.Closeable;

public final class ProcessCloser implements Closeable {
    public final Process process;

    public ProcessCloser(Process process) {
        this.process = process;
    }

    @Override
    public final void close() {
        process.destroy();
    }

}
