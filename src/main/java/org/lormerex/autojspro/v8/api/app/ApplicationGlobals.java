/*
 * Exposes a toast call to scripts: it wraps the message and duration in a ToastAction and passes
 * it to AppContext.INSTANCE.post to run.
 */
package org.lormerex.autojspro.v8.api.app;

import androidx.annotation.Keep;

import base.platform.context.AppContext;

import org.lormerex.autojspro.v8.PlutoJS;

@Keep
public final class ApplicationGlobals {

    private final PlutoJS plutoJS;

    public ApplicationGlobals(PlutoJS plutoJS) {
        this.plutoJS = plutoJS;
    }

    @SuppressWarnings("unused")
    public final void toast(String message, int duration) {
        AppContext.INSTANCE.post(new ToastAction(message, duration));
    }

}
