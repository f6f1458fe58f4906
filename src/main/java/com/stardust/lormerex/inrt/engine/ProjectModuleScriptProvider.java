/*
 * Loads module sources by URL from the single directory given and caches compiled scripts softly,
 * so memory pressure may drop them and force a recompile later.
 */
package com.stardust.lormerex.inrt.engine;

import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;

import java.io.File;
import java.util.Collections;

/**
 * Resolves the modules scripts require against the project's folder.
 */
public class ProjectModuleScriptProvider extends SoftCachingModuleScriptProvider {
    public ProjectModuleScriptProvider(String dir) {
        super(new UrlModuleSourceProvider(Collections.singletonList(new File(dir).toURI()), null));
    }
}
