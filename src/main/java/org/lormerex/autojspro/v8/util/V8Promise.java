/*
 * Holds the result or error of a promise and hands it to the matching callback, whichever comes
 * first: settling or registering. resolve and reject convert the value through the runtime bridge
 * inside a runnable given to the runtime, then call any registered callback. onResolve and
 * onReject store the callback and replay a value already stored.
 */
package org.lormerex.autojspro.v8.util;

import androidx.annotation.Keep;

import app.pluto.runtime.PlutoRuntime;

@Keep
public final class V8Promise {
    public static final V8Promise.Companion Companion = new V8Promise.Companion();

    /**
     * Sentinel distinct from any stored value, so a converted null still counts as settled.
     */
    private static final Object UNSET = new Object();


    private final PlutoRuntime runtime;

    private volatile V8Promise.Callback mResolveCallback;

    private volatile V8Promise.Callback mRejectCallback;
    private volatile Object mResult;
    private volatile Object mError;

    public final void onReject(V8Promise.Callback callback) {
        this.mRejectCallback = callback;
        Object error = this.mError;
        if (error != UNSET) {
            callback.call(error);
        }

    }

    public final void onResolve(V8Promise.Callback callback) {
        this.mResolveCallback = callback;
        Object result = this.mResult;
        if (result != UNSET) {
            callback.call(result);
        }

    }

    public final void reject(Object value) {
        // Unlike resolve, which uses runOrPost, reject always posts its work.
        this.runtime.post(new Runnable() {
            @Override
            public final void run() {

                V8Promise.this.mError = V8Promise.this.runtime.bridge.toV8Value(value);
                V8Promise.Callback callback = V8Promise.this.mRejectCallback;

                if (callback != null) {
                    callback.call(V8Promise.this.mError);
                }
            }
        });
    }

    public final void resolve(Object value) {
        this.runtime.runOrPost(new Runnable() {
            @Override
            public final void run() {

                V8Promise.this.mResult = V8Promise.this.runtime.bridge.toV8Value(value);
                V8Promise.Callback callback = V8Promise.this.mResolveCallback;

                if (callback != null) {
                    callback.call(V8Promise.this.mResult);
                }
            }
        });
    }

    public V8Promise(PlutoRuntime runtime) {
        super();
        this.runtime = runtime;
        // Both fields start at UNSET, so a callback registered before settling is not called until
        // then.
        this.mError = UNSET;
        this.mResult = this.mError;
    }

    public static final class Companion {
        public Companion() {
        }
    }

    public interface Callback {
        void call(Object value);
    }
}
