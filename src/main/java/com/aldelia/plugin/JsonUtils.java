/*
 * Walks an org.json tree depth first. jsonToAldeLiaJson copies each key of an object into a new
 * engine JSON object, and toJSON converts each value, recursing into nested objects and arrays and
 * keeping array positions.
 */
package com.aldelia.plugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Conversions from org.json values to the engine's JSON.
 */
public class JsonUtils {
    /**
     * Converts an org.json object, nested objects and arrays included.
     */
    public static JSON jsonToAldeLiaJson(JSONObject object) throws JSONException {
        JSON json = new JSON();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            json.put(key, toJSON(object.get(key)));
        }
        return json;
    }

    private static JSON toJSON(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToAldeLiaJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            JSON[] elements = new JSON[array.length()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = toJSON(array.get(i));
            }
            return new JSON(elements);
        }
        // Integer and Long both become a long. Any other number, such as a Double read from 1.5,
        // is kept as it is through the package-private Object constructor.
        if (value instanceof Integer || value instanceof Long) {
            return new JSON(((Number) value).longValue());
        }
        // Strings and booleans keep their type; JSONObject.NULL becomes nothing.
        return new JSON(value == JSONObject.NULL ? null : value);
    }
}
