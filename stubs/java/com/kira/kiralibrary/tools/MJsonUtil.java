// Stand-in for the maker's kiralibrary, not served by any registry: only the members this app calls.
package com.kira.kiralibrary.tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads values from an org.json object; a missing or mistyped key gives 0 or an empty array.
 */
public class MJsonUtil {

    public static JSONArray getJSONArray(JSONObject jo, String key) {
        JSONArray array = jo.optJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    public static int getInt(JSONObject jo, String key) {
        return jo.optInt(key);
    }
}
