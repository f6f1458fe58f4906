/*
 * Checks and requests permission to draw over other apps. Android 6.0 (M) and later use the
 * platform Settings API, and older releases use a fallback path. When the class loads, a static
 * initializer looks up a private two-argument method on OpsChecker by reflection and keeps it in a
 * shared field.
 */
package app.process;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.lib.common.helper.Utils;
import support.permission.ops.OpsChecker;

import java.lang.reflect.Method;

public class OverlayPermissions {

    public static Method overlayMethod;

    static {

        // If the lookup fails, the stack trace is printed and overlayMethod stays null, but the
        // class still loads.
        try {
            overlayMethod = OpsChecker.class.getDeclaredMethod("a", new Class[]{Context.class, int.class});
            overlayMethod.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else {
            return OpsChecker.a(context, 24);
        }
    }

    public static void openOverlaySettings(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                // The package: URI points the settings screen at this app's own entry.
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } else {
                Utils.openPackageSettings(context, context.getPackageName());
            }
        } catch (Exception e) {
            Utils.openPackageSettings(context, context.getPackageName());
        }
    }

}
