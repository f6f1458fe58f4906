package widget.toast.safe.impl;

import android.widget.Toast;

/**
 * Wraps a Toast made for the app.
 */
public final class SafeToast {
    public final Toast toast;

    public SafeToast(Toast toast) {
        // Held as given; this class adds no behaviour of its own.
        this.toast = toast;
    }
}
