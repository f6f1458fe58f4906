/*
 * Hosts a script-driven web screen whose startup data passes through a static registry instead of
 * the intent. start stores a promise, the runtime wrapper, two emitters and options under a fresh
 * id, launches the activity with that id and returns the promise. onCreate looks the entry up,
 * builds the toolbar and web view from the options, and resolves the promise with the activity.
 * Lifecycle callbacks then forward events to the script through emit, which blocks on the
 * synchronous emitter for a result before queueing the same event on the asynchronous one.
 */
package org.lormerex.autojspro.v8.api.ui

import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import base.platform.context.AppContext
import app.pluto.runtime.PlutoRuntime
import app.pluto.runtime.R
import app.pluto.runtime.events.EventEmitter
import app.pluto.runtime.events.ReleasedException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise
import java.util.concurrent.atomic.AtomicInteger

@Keep
class ScriptWebActivity : AppCompatActivity() {

    private var runtime: PlutoRuntime? = null
    private lateinit var v8Emitter: EventEmitter
    private lateinit var v8SyncEmitter: EventEmitter
    private lateinit var view: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives id 0, which start never hands out because ids begin at 1, so such
        // a launch finishes at once.
        val startupInfo = activityStartupInfo[intent.getIntExtra(EXTRA_ID, 0)]
        if (startupInfo === null) {
            finish()
            return
        }
        // The inflated root is kept so that __getViews can return it.
        view = View.inflate(this, R.layout.activity_script_web, null)
        setContentView(view)

        val (promise, plutoJS, emitter, syncEmitter, options) = startupInfo

        // Only non-null options change anything; a null color or title leaves the window and app
        // bar as they are.
        options.statusBarColor?.let { window.statusBarColor = it }
        options.title?.let { title ->
            val appbar = findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar)
            appbar.visibility = View.VISIBLE
            findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).title = title
            setSupportActionBar(findViewById(R.id.toolbar))
        }
        val web = findViewById<ScriptWebView>(R.id.web)
        // The web view gets the script runtime before any URL is loaded.
        web.runtime = plutoJS.runtime
        options.initialUrl?.let { url ->
            web.loadUrl(url)
        }

        runtime = plutoJS.runtime
        this.v8Emitter = emitter
        this.v8SyncEmitter = syncEmitter
        // Resolved only after the emitters are assigned, so the script receives an activity whose
        // events already reach it.
        promise.resolve(this)
    }

    // Emits the event synchronously for a result, then asynchronously on the given scope.
    private fun emit(
        event: String,
        args: Array<Any?>,
        scope: CoroutineScope = this.lifecycleScope
    ): Any? {
        // Closed before its emitters were set, as for an unknown id: nothing to tell.
        if (!this::v8SyncEmitter.isInitialized) return null
        return try {
            // runBlocking holds the calling thread until the synchronous listeners return, and
            // their result becomes emit's return value.
            @Suppress("BlockingMethodInNonBlockingContext") val result = runBlocking {
                v8SyncEmitter.emit(event, *args)
            }
            // The asynchronous emit is only queued on the scope, so it runs after emit has already
            // returned the synchronous result.
            scope.launch {
                v8Emitter.emit(event, *args)
            }
            result
        } catch (e: ReleasedException) {
            e.printStackTrace()
            if (!isFinishing) finish()
            null
        }
    }

    /**
     * Returns the root, web view, app bar and toolbar, always in this order.
     */
    fun __getViews() = arrayOf(
        view,
        findViewById<ScriptWebView>(R.id.web),
        findViewById<com.google.android.material.appbar.AppBarLayout>(R.id.appbar),
        findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
    )

    /**
     * The base finish runs before emitting; if emitting hits a ReleasedException, emit calls
     * finish only while the activity is not already finishing.
     */
    override fun finish() {
        super.finish()
        emit("finish", emptyArray())
    }

    override fun onBackPressed() {
        // Only a synchronous result of exactly true consumes the back press; any other value, or
        // null after a ReleasedException, falls through to the default handling.
        if (emit("back_pressed", emptyArray()) == true) return
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // GlobalScope is passed so the asynchronous destroy event is not tied to this activity's
        // lifecycle scope.
        emit("destroy", emptyArray(), GlobalScope)
        if (isFinishing) activityStartupInfo.remove(intent.getIntExtra(EXTRA_ID, 0))
    }

    override fun onResume() {
        super.onResume()
        emit("resume", emptyArray())
    }

    companion object {

        private const val EXTRA_ID = "id"
        /**
         * Shared by every launch in the process; incrementAndGet makes the first id 1.
         */
        private val nextActivityId = AtomicInteger()

        @JvmStatic
        fun start(
            plutoJS: PlutoJS,
            emitter: EventEmitter,
            syncEmitter: EventEmitter,
            @Suppress("ARRAY_CLASS_LIKE_IN_ANNOTATION") options: WebActivityOptions
        ): V8Promise {
            val promise = V8Promise(plutoJS.runtime)
            val id = nextActivityId.incrementAndGet()
            activityStartupInfo.put(id, ActivityStartupParams(promise, plutoJS, emitter, syncEmitter, options))
            val context = AppContext.get()
            // FLAG_ACTIVITY_NEW_TASK allows the launch even when this context is not an activity.
            context.startActivity(Intent(context, ScriptWebActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_ID, id)
            )

            // The promise settles only when onCreate finds this entry and runs to its end.
            return promise
        }

        /**
         * Entries are added in start and removed once their activity finishes and is destroyed; a
         * screen recreated without finishing keeps its entry.
         */
        private val activityStartupInfo = SparseArray<ActivityStartupParams>()

        /**
         * onCreate destructures this by position, so reordering the components changes what each
         * variable there receives.
         */
        data class ActivityStartupParams(
            val promise: V8Promise,
            val plutoJS: PlutoJS,
            val emitter: EventEmitter,
            val syncEmitter: EventEmitter,
            val options: WebActivityOptions
        )
    }

    /**
     * Each option is nullable, and null means onCreate skips that setting.
     */
    data class WebActivityOptions(val initialUrl: String?, val statusBarColor: Int?, val title: String?)
}
