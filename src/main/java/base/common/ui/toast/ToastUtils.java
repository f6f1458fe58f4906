/*
 * Creates a text toast with Toast.makeText and wraps it in SafeToast, without showing it.
 */
package base.common.ui.toast;

import android.content.Context;
import android.widget.Toast;

import widget.toast.safe.impl.SafeToast;

public final class ToastUtils {
    private ToastUtils() {
    }

    public static SafeToast makeText(Context context, CharSequence text, int duration) {
        return new SafeToast(Toast.makeText(context, text, duration));
    }
}
