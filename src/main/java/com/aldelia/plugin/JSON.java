/*
 * Wraps one value whose Java type decides its JSON kind: a LinkedHashMap for an object, a JSON[]
 * for an array, or a String, Long, Boolean, other object or null. Every reader checks the type
 * with instanceof and falls back instead of throwing. put, by contrast, casts to a map, so it
 * works only on a value made by the no-argument constructor.
 */
package com.aldelia.plugin;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's JSON value: an object, an array, a string, a number, a boolean or nothing. Reading a
 * missing key gives nothing, whose string is "", boolean false and array elements null.
 */
public class JSON {
    private final Object mValue;

    /**
     * An empty object.
     */
    public JSON() {
        // Insertion order is kept, so toString writes the keys in the order put added them.
        mValue = new LinkedHashMap<String, JSON>();
    }

    public JSON(String value) {
        mValue = value;
    }

    public JSON(long value) {
        mValue = value;
    }

    public JSON(boolean value) {
        mValue = value;
    }

    /**
     * An array of the given elements.
     */
    public JSON(JSON[] elements) {
        mValue = elements;
    }

    /**
     * Any other value as it is, such as a fractional number or null for nothing.
     */
    JSON(Object value) {
        mValue = value;
    }

    /**
     * Sets a key of this object.
     */
    @SuppressWarnings("unchecked")
    public void put(String key, JSON value) {
        ((Map<String, JSON>) mValue).put(key, value);
    }

    /**
     * Returns the key's value, or nothing when the key is missing or this is not an object.
     */
    @SuppressWarnings("unchecked")
    public JSON get(String key) {
        JSON value = mValue instanceof Map ? ((Map<String, JSON>) mValue).get(key) : null;
        // A missing key gives a new nothing rather than null, so get("a").get("b") on {} still
        // returns a value, and its getStringValue is "".
        return value != null ? value : new JSON((Object) null);
    }

    public String getStringValue() {
        return mValue instanceof String ? (String) mValue : "";
    }

    public boolean getBooleanValue() {
        return mValue instanceof Boolean && (Boolean) mValue;
    }

    public JSON[] getArrayElements() {
        return mValue instanceof JSON[] ? (JSON[]) mValue : null;
    }

    /**
     * Returns the JSON text of this value.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String toString() {
        if (mValue instanceof String) {
            return JSONObject.quote((String) mValue);
        }
        StringBuilder sb = new StringBuilder();
        if (mValue instanceof JSON[]) {
            sb.append('[');
            for (JSON element : (JSON[]) mValue) {
                // sb.length() is above 1 once anything follows '[', so a comma goes before every
                // element but the first: the strings x and y give ["x","y"].
                sb.append(sb.length() > 1 ? "," : "").append(element);
            }
            return sb.append(']').toString();
        }
        if (mValue instanceof Map) {
            sb.append('{');
            for (Map.Entry<String, JSON> entry : ((Map<String, JSON>) mValue).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append(JSONObject.quote(entry.getKey())).append(':')
                        .append(entry.getValue());
            }
            return sb.append('}').toString();
        }
        // Numbers and booleans are written with String.valueOf, so 5L gives 5 and true gives true;
        // nothing gives null, the JSON literal.
        return String.valueOf(mValue);
    }
}
