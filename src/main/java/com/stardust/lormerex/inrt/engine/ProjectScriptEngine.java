package com.stardust.lormerex.inrt.engine;

import android.content.Context;

import com.stardust.lormerex.engine.RhinoJavaScriptEngine;

import java.io.File;
import java.util.Map;

/**
 * The Rhino engine of the packaged project: it runs in the project's folder unless told otherwise.
 */
public class ProjectScriptEngine extends RhinoJavaScriptEngine {
    public ProjectScriptEngine(Context context, File projectDir, Map<String, Object> engineArgs) {
        super(engineArgs);
        // A working directory in the execution config replaces this path when the service runs the
        // engine.
        setTag(TAG_EXECUTE_PATH, projectDir.getPath());
    }
}
