/*
 * Returns the name of the current process, caching the first non-null result in a volatile
 * top-level field. On Android P and later it asks Application; below that it calls
 * ActivityThread.currentProcessName by reflection. If that throws, it scans the running app
 * processes for the current pid. When nothing is found it returns an empty string and caches
 * nothing, so the next call tries again.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process

@Volatile
private var cachedProcessName: String? = null

fun Context.myProcessName(): String {
    val cached = cachedProcessName
    if (cached != null) {
        return cached
    }

    var processName: String? = null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        processName = Application.getProcessName()
    } else {
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val processNameMethod = activityThreadClass.getDeclaredMethod("currentProcessName")
            // A null result fails this cast, which also leads to the pid scan.
            processName = processNameMethod.invoke(null) as String
        } catch (th: Throwable) {
            th.printStackTrace()
            val currentPid = Process.myPid()
            val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val list = manager.runningAppProcesses
            if (list != null) {
                for (appProcess in list) {
                    if (appProcess.pid == currentPid) {
                        processName = appProcess.processName
                        break
                    }
                }
            }
        }
    }
    if (processName != null) {
        cachedProcessName = processName
    }
    return processName.orEmpty()
}
