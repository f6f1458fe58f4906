/*
 * Single-method callback that receives one value of type T.
 */
package base.platform.callback;

public interface DataCallback<T> {
    void call(T data);
}
