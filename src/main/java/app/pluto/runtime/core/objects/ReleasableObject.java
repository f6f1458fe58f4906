/*
 * Contract for objects that offer two teardown calls, close and release.
 */
package app.pluto.runtime.core.objects;

public interface ReleasableObject {
    void close();

    void release();
}
