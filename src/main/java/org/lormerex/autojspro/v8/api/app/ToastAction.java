/*
 * A Kotlin no-argument function object that, when invoked, shows a toast with the stored message
 * and duration using the application context and returns Unit.
 */
package org.lormerex.autojspro.v8.api.app;

import base.common.ui.toast.ToastUtils;
import base.platform.context.AppContext;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ToastAction extends Lambda<Object> implements Function0<Object> {

    public final String message;
    public final int duration;

    public ToastAction(String message, int duration) {
        // Arity 0, matching Function0.
        super(0);
        this.message = message;
        this.duration = duration;
    }

    @Override
    public Object invoke() {
        ToastUtils.makeText(AppContext.INSTANCE.get(), message, duration).toast.show();
        return Unit.INSTANCE;
    }

}
