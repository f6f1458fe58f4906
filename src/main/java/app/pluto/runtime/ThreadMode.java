package app.pluto.runtime;

public enum ThreadMode {
    /**
     * Each label is the lowercase name with underscores written as hyphens.
     */
    CURRENT("current"),
    UI("ui"),
    UI_SYNC("ui-sync");

    public final String label;

    ThreadMode(String label) {
        this.label = label;
    }
}
