package com.zalviren.combiner.text;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

public final class JsonText {
    private JsonText() {
    }

    /** The JSON indented, one member per line; nulls and characters kept as they are. */
    public static String prettyPrint(final String json) {
        return new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create()
                .toJson(JsonParser.parseString(json));
    }
}
