/*
 * Gives scripts the accessibility service either directly or through a promise. getServiceAsync
 * resolves at once when an instance exists. Otherwise it registers an EnableCallback whose promise
 * resolves when the service calls back. The callback is kept in a list, holding a strong
 * reference, until it fires and removes itself.
 */
package org.lormerex.autojspro.v8.api.accessibility;

import androidx.annotation.Keep;

import base.platform.callback.DataCallback;

import com.stardust.view.accessibility.AccessibilityService;

import java.util.ArrayList;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.util.V8Promise;

@Keep
public final class AccessibilityGlobals {

    private final PlutoJS plutoJS;

    public AccessibilityGlobals(PlutoJS plutoJS) {
        this.plutoJS = plutoJS;
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final AccessibilityService getService() {
        return AccessibilityService.Companion.getInstance();
    }

    @SuppressWarnings({"unused", "RedundantSuppression"})
    public final V8Promise getServiceAsync() {
        final AccessibilityService serviceNow = AccessibilityService.Companion.getInstance();
        if (serviceNow != null) {
            final V8Promise promise = new V8Promise(plutoJS.runtime);
            promise.resolve(serviceNow);
            return promise;
        }
        final EnableCallback callback = new EnableCallback();
        // The callback is listed only when registration succeeds, but its promise is returned
        // either way.
        if (AccessibilityService.Companion.registerEnableCallback(callback)) {
            getServiceCallbacks.add(callback);
        }
        return callback.promise;
    }

    private final ArrayList<EnableCallback> getServiceCallbacks = new ArrayList<>();

    public final class EnableCallback implements DataCallback<AccessibilityService> {

        /**
         * Built on the owning instance's runtime when the callback object is created.
         */
        public final V8Promise promise = new V8Promise(plutoJS.runtime);

        @Override
        public void call(AccessibilityService instance) {
            promise.resolve(instance);
            // Drops the list's reference once the promise is settled.
            getServiceCallbacks.remove(this);
        }

    }

}
