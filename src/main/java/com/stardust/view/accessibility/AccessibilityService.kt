/*
 * Android accessibility service that publishes its connected instance in a static field and runs
 * each registered callback once when it connects.
 */
package com.stardust.view.accessibility

import android.view.accessibility.AccessibilityEvent
import base.platform.callback.DataCallback
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The app's accessibility service; scripts reach the connected instance.
 */
class AccessibilityService : android.accessibilityservice.AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        // The copy-on-write list iterates over a snapshot, so removing during the loop cannot
        // throw; each callback is removed before it runs, so it runs at most once per
        // registration.
        for (callback in enableCallbacks) {
            enableCallbacks.remove(callback)
            callback.call(this)
        }
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    override fun onDestroy() {
        // Only the current instance clears the field, so an older instance destroyed late leaves a
        // newer one in place.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        /**
         * Volatile so getInstance on another thread sees the latest value.
         */
        @Volatile
        private var instance: AccessibilityService? = null
        private val enableCallbacks = CopyOnWriteArrayList<DataCallback<AccessibilityService>>()

        fun getInstance(): AccessibilityService? = instance

        /** The callback runs once the service connects. */
        fun registerEnableCallback(callback: DataCallback<AccessibilityService>): Boolean =
            enableCallbacks.add(callback)
    }
}
