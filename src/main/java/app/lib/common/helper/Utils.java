/*
 * Static helpers over Android services: a bit-flag test, opening an app's settings screen, reading
 * the clipboard as text, an interrupt check for script threads, and a resource toast wrapped in
 * SafeToast.
 */
package app.lib.common.helper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import widget.toast.safe.impl.SafeToast;

public final class Utils {
    private Utils() {
    }

    public static boolean hasFlag(int value, int flag) {
        // True only if every bit of flag is set in value: with value 0b0110, flag 0b0010 gives
        // true and 0b0011 gives false, and a flag of 0 is always true.
        return (value & flag) == flag;
    }

    /** Opens the app-details settings screen of the package. */
    public static void openPackageSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the screen.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The clipboard's text, or null when the clipboard is empty. */
    public static CharSequence readText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        // coerceToText also yields text for items that hold a URI or an intent instead of text.
        return clip.getItemAt(0).coerceToText(context);
    }

    /** Stops work on a thread whose script was stopped. */
    public static void checkState() {
        if (Thread.currentThread().isInterrupted()) {
            throw new IllegalStateException("interrupted");
        }
    }

    public static SafeToast makeToast(Context context, int resId, int duration) {
        return new SafeToast(Toast.makeText(context, resId, duration));
    }
}
