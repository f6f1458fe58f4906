/*
 * Gson maps the main key to mainScriptFile; when project.json omits it, main.js remains.
 */
package com.stardust.lormerex.project;

import com.google.gson.annotations.SerializedName;

/**
 * A project's project.json.
 */
public class ProjectConfig {
    @SerializedName("main")
    private String mainScriptFile = "main.js";

    public String getMainScriptFile() {
        return mainScriptFile;
    }
}
