package app.process;

import com.google.gson.Gson;

import app.json.builder.JsonBuilder;

public class JsonUtils {

    /**
     * One shared Gson, built once when the class loads.
     */
    public static final Gson gson;

    static {
        JsonBuilder gsonBuilder = new JsonBuilder();
        gsonBuilder.enabled = true;
        gson = gsonBuilder.create();
    }

}
