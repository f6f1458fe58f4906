/*
 * Checks an app-op for this package by calling AppOpsManager's checkOp through reflection.
 */
package support.permission.ops;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;

import java.lang.reflect.Method;

public final class OpsChecker {
    private OpsChecker() {
    }

    /** Whether the app-op is allowed for this app, through AppOpsManager's hidden checkOp. */
    public static boolean a(Context context, int op) {
        try {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            Method checkOp = AppOpsManager.class.getMethod("checkOp", int.class, int.class, String.class);
            // Only MODE_ALLOWED counts, so ignored, errored or default modes all give false.
            return (Integer) checkOp.invoke(manager, op, Binder.getCallingUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            // Any failure, from a missing method to a failed cast, counts as not allowed.
            return false;
        }
    }
}
