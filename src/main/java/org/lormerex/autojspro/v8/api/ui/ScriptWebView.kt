package org.lormerex.autojspro.v8.api.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView
import app.pluto.runtime.PlutoRuntime

/**
 * The web view of ScriptWebActivity, tied to the runtime of the script that opened it.
 */
class ScriptWebView(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    /**
     * Starts null and is set after the view is built.
     */
    var runtime: PlutoRuntime? = null
}
