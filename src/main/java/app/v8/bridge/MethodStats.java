/*
 * Mutable counters for one timed operation: call count, total nanoseconds, and the start timestamp
 * of a measurement in progress, with 0 meaning none. The name is only null-checked, not stored.
 */
package app.v8.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class MethodStats {
    public int callCount;
    public long totalTime;
    public long startTime;

    public MethodStats(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
    }
}
