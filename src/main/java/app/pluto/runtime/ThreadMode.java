/*
 * Names the threads a script can ask to run on, each keyed by the label string that scripts use.
 */
package app.pluto.runtime;

public enum ThreadMode {
    CURRENT("current"),
    UI("ui"),
    UI_SYNC("ui-sync");

    public final String label;

    ThreadMode(String label) {
        this.label = label;
    }

    /**
     * The mode a script names by its label.
     */
    public static ThreadMode fromLabel(String label) {
        for (ThreadMode mode : values()) {
            if (mode.label.equals(label)) {
                return mode;
            }
        }
        // Matching is exact and case-sensitive, so "UI" and null both end here.
        throw new IllegalArgumentException("thread mode: " + label);
    }
}
