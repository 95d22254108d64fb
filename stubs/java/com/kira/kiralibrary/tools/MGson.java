// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import com.google.gson.Gson;

/**
 * JSON text to an object, through gson.
 */
public class MGson {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> cls) {
        return GSON.fromJson(json, cls);
    }
}
