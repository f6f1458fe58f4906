/*
 * Runnable that opens the overlay permission settings for the stored context, then shows a short
 * toast with the no-floating-window-permission string.
 */
package app.script.ui;

import android.content.Context;
import android.widget.Toast;

import app.lib.common.helper.Utils;
import app.pluto.runtime.R;
import app.process.OverlayPermissions;

public final class OverlayPermissionToast implements Runnable {
    public final Context context;

    public OverlayPermissionToast(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Context context = this.context;
        OverlayPermissions.openOverlaySettings(context);
        Utils.makeToast(context, R.string.text_no_floating_window_permission, Toast.LENGTH_SHORT).toast.show();
    }
}
