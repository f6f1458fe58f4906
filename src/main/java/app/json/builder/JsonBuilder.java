package app.json.builder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Builds the app's Gson; enabled writes null values instead of leaving them out.
 */
public final class JsonBuilder {
    public boolean enabled;

    public Gson create() {
        GsonBuilder builder = new GsonBuilder();
        if (enabled) {
            builder.serializeNulls();
        }
        return builder.create();
    }
}
