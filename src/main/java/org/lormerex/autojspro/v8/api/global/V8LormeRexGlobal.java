/*
 * Holds the per-instance bridge state between a PlutoJS runtime and the app: the script engine,
 * and the emit function and host object that PlutoJS.release closes. It also holds the
 * process-wide shared properties and the bundled init script. BuiltInObjects builds one instance's
 * API objects: UI, accessibility, application, Android context, a snapshot of the shared
 * properties and EngineService. EngineService forwards to the global ScriptEngineService and
 * reports this instance's engine. UI.startWebActivity turns script options and emitters into a web
 * activity launch and returns its promise.
 */
package org.lormerex.autojspro.v8.api.global;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.Keep;

import app.pluto.runtime.PlutoRuntime;
import app.pluto.runtime.core.objects.V8Emitter;

import base.platform.context.AppContext;
import base.platform.engine.ScriptEngineService;

import com.stardust.lormerex.engine.ScriptEngine;
import com.stardust.lormerex.execution.ExecutionConfig;
import com.stardust.lormerex.execution.ScriptExecutionTask;
import com.stardust.lormerex.script.ScriptSource;
import com.stardust.pio.PFiles;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.lormerex.autojspro.v8.PlutoJS;
import org.lormerex.autojspro.v8.api.accessibility.AccessibilityGlobals;
import org.lormerex.autojspro.v8.api.app.ApplicationGlobals;
import org.lormerex.autojspro.v8.api.ui.ScriptWebActivity;
import org.lormerex.autojspro.v8.j2v8.V8Function;
import org.lormerex.autojspro.v8.j2v8.V8Object;
import org.lormerex.autojspro.v8.util.V8Promise;

public final class V8LormeRexGlobal {

    public final PlutoJS plutoJS;

    public final PlutoRuntime runtime;

    /**
     * Static and concurrent, so one map is shared by all instances across threads; each
     * BuiltInObjects copies it, so later changes do not reach copies already taken.
     */
    public static final ConcurrentHashMap<String,Object> sharedProperties =
            new ConcurrentHashMap<>();

    /**
     * Script bundled in the app assets.
     */
    public static final String initScript =
            PFiles.readAsset(AppContext.INSTANCE.get().getAssets(), "v8/v8autojs.js");

    /**
     * Read by EngineService.myEngine at call time, so it returns null until something assigns it.
     */
    public ScriptEngine<?> engine;

    /**
     * Closed together with host in PlutoJS.release.
     */
    public V8Function emit;

    public V8Object host;

    public static final V8LormeRexGlobal placeholder =
            null;

    @Keep
    public final class BuiltInObjects {

        /**
         * Part of the ui API.
         */
        public final UI ui;

        /**
         * Part of the accessibility API.
         */
        public final AccessibilityGlobals accessibilityGlobals;

        /**
         * Part of the android context API.
         */
        public final Context androidContext;

        /**
         * Part of the application API.
         */
        public final ApplicationGlobals applicationGlobals;

        /**
         * Copy of the shared properties.
         */
        public final HashMap<String,Object> properties;

        /**
         * API for controlling concurrent script execution.
         */
        public final EngineService engineService;

        public BuiltInObjects(PlutoJS plutoJS) {
            ui = new UI(plutoJS);
            accessibilityGlobals = new AccessibilityGlobals(plutoJS);
            androidContext = AppContext.INSTANCE.get();
            applicationGlobals = new ApplicationGlobals(plutoJS);
            // A snapshot taken at construction, not a live view of sharedProperties.
            properties = new HashMap<>(sharedProperties);
            engineService = new EngineService();
        }

    }

    @Keep
    public final class EngineService {

        @SuppressWarnings("unused")
        public final Set<ScriptEngine<ScriptSource>> getRunningEngines() {
            return ScriptEngineService.instance.engineManager.getEngines();
        }

        @SuppressWarnings("unused")
        public final ScriptEngine<?> myEngine() {
            return engine;
        }

        @SuppressWarnings("unused")
        public final void stopAll(boolean includingSelf) {
            // true stops every engine, including the caller's; false calls stopAll instead.
            if (includingSelf) {
                ScriptEngineService.instance.stopAllIncludingSelf();
            } else {
                ScriptEngineService.instance.stopAll();
            }
        }

        @SuppressWarnings({"unused"})
        public final void execute(ScriptExecutionTask task) {
            ScriptEngineService.instance.execute(task);
        }

        /**
         * Returns a fresh default config on each call, so callers may change it freely.
         */
        public final ExecutionConfig newExecutionConfig() {
            return new ExecutionConfig();
        }

    }

    public V8LormeRexGlobal(PlutoJS plutoJS) {
        this.plutoJS = plutoJS;
        this.runtime = plutoJS.runtime;
    }

    @Keep
    public final static class UI {
        private final PlutoJS plutoJS;

        public UI(PlutoJS plutoJS) {
            this.plutoJS = plutoJS;
        }

        @SuppressWarnings({"unused", "RedundantSuppression"})
        public final V8Promise startWebActivity(V8Object emitter, V8Object syncEmitter, V8Function emit, V8Object options) {
            // Twinned once, and the same handle is shared by both emitters built below.
            V8Function _emit = emit.twin();
            String initialUrl = options.getString("initialUrl");
            String _statusBarColor = options.getString("statusBarColor");
            // A missing color stays null; a string such as "#FF0000" parses to the int 0xFFFF0000,
            // while an unparseable one makes Color.parseColor throw IllegalArgumentException.
            Integer statusBarColor = _statusBarColor != null ? Color.parseColor(_statusBarColor) : null;
            String title = options.getString("title");
            ScriptWebActivity.WebActivityOptions _options = new ScriptWebActivity.WebActivityOptions(initialUrl, statusBarColor, title);
            // Both emitter arguments are twinned, so each V8Emitter holds its own handle separate
            // from the caller's objects.
            return ScriptWebActivity.Companion.start(plutoJS,
                    new V8Emitter(plutoJS.runtime, emitter.twin(), _emit),
                    new V8Emitter(plutoJS.runtime, syncEmitter.twin(), _emit),
                    _options);
        }

    }

}
