package base.platform.context

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * The application's context, set once when the app starts, and its main thread.
 */
object AppContext {
    private lateinit var context: Context
    /**
     * Bound to the main looper, whatever thread posts first.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun init(context: Context) {
        // The application context outlives any activity; the passed context is kept only when it
        // has none.
        this.context = context.applicationContext ?: context
    }

    fun get(): Context = context

    /** Runs the action on the main thread. */
    fun post(action: () -> Any?) {
        handler.post { action() }
    }
}
