package com.stardust.lormerex.script;

public abstract class ScriptSource {
    private final String name;

    protected ScriptSource(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The name of the engine factory that runs this source. */
    public abstract String getEngineName();

    /** Bit 0: the script runs in UI mode. */
    public int getExecutionMode() {
        // By default no mode bits are set; subclasses override this to set bit 0.
        return 0;
    }
}
