/*
 * An Android broadcast receiver that forwards each broadcast to a delegate through the script
 * runtime's task queue. It binds weakly to the thread's current PlutoJS when constructed.
 * onReceive wraps the delegate call in a Callback and posts it as a CallbackTask. If the instance
 * was collected or released, or the post fails, the receiver unregisters itself from the
 * application context.
 */
package org.lormerex.autojspro.v8.api.app;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;

import app.pluto.runtime.CallbackTask;
import app.pluto.runtime.core.objects.callbacks.Callback;

import base.platform.context.AppContext;

import com.stardust.lormerex.core.content.BroadcastReceiverInterface;

import java.lang.ref.WeakReference;
import java.util.Objects;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.j2v8.V8;

@Keep
public final class BroadcastReceiver extends android.content.BroadcastReceiver {

    private final WeakReference<PlutoJS> plutoJS;
    private final BroadcastReceiverInterface impl;

    public BroadcastReceiver(BroadcastReceiverInterface delegate) {
        impl = delegate;
        // Must be constructed on a thread whose currentInstance is set; otherwise requireNonNull
        // throws NullPointerException.
        plutoJS = new WeakReference<>(Objects.requireNonNull(PlutoJS.currentInstance.get()));
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        PlutoJS js = plutoJS.get();
        boolean success = false;
        if (js != null) {
            Callback runnable = new Callback() {
                @Override
                public void run(V8 runtime) {
                    impl.onReceive(context, intent);
                }
            };
            // The released check short-circuits, so nothing is posted to a closed runtime.
            success = !js.released && js.runtime.post(new CallbackTask(js, runnable));
        }
        if (!success) {
            // Errors from unregistering, such as when the receiver was never registered, are
            // printed and swallowed.
            try {
                AppContext.INSTANCE.get().unregisterReceiver(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
