/*
 * Initializes AppContext and then LormeRex when the process starts, before any activity runs.
 */
package com.stardust.lormerex.inrt

import android.app.Application
import base.platform.context.AppContext
import com.stardust.lormerex.LormeRex

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContext.init(this)
        LormeRex.initInstance(this)
    }
}
