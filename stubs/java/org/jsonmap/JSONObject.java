// Stand-in for the org.jsonmap JSON map library: a small replacement written for this project,
// not the real library. A JSON object that is also a HashMap, so it can hold any Java value
// (views, Parcelables) beside plain JSON values. Parsing hands on to the org.json tokenizer that
// android-all ships.
package org.jsonmap;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JSONObject extends HashMap<String, Object> {

    /** Unchecked error for bad JSON text and for get* calls on a missing or mistyped value. */
    public static class JSONException extends RuntimeException {
        public JSONException(String message) { super(message); }
        public JSONException(String message, Throwable cause) { super(message, cause); }
    }

    public JSONObject() {
    }

    public JSONObject(String json) {
        Object value = parse(json);
        if (!(value instanceof JSONObject))
            throw new JSONException("JSON text is not an object");
        putAll((JSONObject) value);
    }

    public JSONObject(byte[] utf8Json) {
        this(new String(utf8Json, StandardCharsets.UTF_8));
    }

    public Object opt(String key) {
        return get(key);
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public int optInt(String key, int defaultValue) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public JSONObject optJSONObject(String key) {
        return asObject(this, key, get(key));
    }

    public JSONArray optJSONArray(String key) {
        return asArray(this, key, get(key));
    }

    public String getString(String key) {
        Object value = get(key);
        if (!(value instanceof String))
            throw mistyped(key, value, "a string");
        return (String) value;
    }

    public int getInt(String key) {
        Object value = get(key);
        if (!(value instanceof Number))
            throw mistyped(key, value, "a number");
        return ((Number) value).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (!(value instanceof Boolean))
            throw mistyped(key, value, "a boolean");
        return (Boolean) value;
    }

    public JSONArray getJSONArray(String key) {
        JSONArray array = optJSONArray(key);
        if (array == null)
            throw mistyped(key, get(key), "an array");
        return array;
    }

    public JSONObject getJSONObject(String key) {
        JSONObject object = optJSONObject(key);
        if (object == null)
            throw mistyped(key, get(key), "an object");
        return object;
    }

    /** The value at a dotted path ("a.b.c", each part but the last naming an object), or null. */
    private Object search(String path) {
        if (path == null)
            return null;
        JSONObject current = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            current = current.optJSONObject(parts[i]);
            if (current == null)
                return null;
        }
        return current.get(parts[parts.length - 1]);
    }

    public String searchString(String path) {
        Object value = search(path);
        return value == null ? null : String.valueOf(value);
    }

    public Integer searchInt(String path, Integer defaultValue) {
        Object value = search(path);
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public JSONObject searchJSONObject(String path, JSONObject defaultValue) {
        Object value = search(path);
        if (value instanceof JSONObject)
            return (JSONObject) value;
        if (value instanceof Map)
            return wrap((Map<?, ?>) value);
        return defaultValue;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        write(out, this);
        return out.toString();
    }

    // ---- helpers shared with JSONArray ----

    private static JSONException mistyped(Object key, Object value, String expected) {
        return new JSONException(value == null
                ? "No value for " + key
                : "Value at " + key + " is not " + expected + ": " + value.getClass().getName());
    }

    static JSONException mistypedAt(int index, Object value, String expected) {
        return mistyped("index " + index, value, expected);
    }

    static JSONObject wrap(Map<?, ?> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<?, ?> e : map.entrySet())
            object.put(String.valueOf(e.getKey()), e.getValue());
        return object;
    }

    /** A JSONObject for the value, or null; a plain Map is wrapped and stored back under key. */
    static JSONObject asObject(Map<String, Object> owner, String key, Object value) {
        if (value instanceof JSONObject)
            return (JSONObject) value;
        if (value instanceof Map) {
            JSONObject wrapped = wrap((Map<?, ?>) value);
            owner.put(key, wrapped);
            return wrapped;
        }
        return null;
    }

    /** A JSONArray for the value, or null; a plain List is wrapped and stored back under key. */
    static JSONArray asArray(Map<String, Object> owner, String key, Object value) {
        if (value instanceof JSONArray)
            return (JSONArray) value;
        if (value instanceof List) {
            JSONArray wrapped = new JSONArray((List<?>) value);
            owner.put(key, wrapped);
            return wrapped;
        }
        return null;
    }

    /** Parses JSON text with android-all's org.json tokenizer into JSONObject/JSONArray values. */
    static Object parse(String json) {
        if (json == null)
            throw new JSONException("No JSON text");
        try {
            return convert(new org.json.JSONTokener(json).nextValue());
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage(), e);
        }
    }

    private static Object convert(Object value) throws org.json.JSONException {
        if (value == null || value == org.json.JSONObject.NULL)
            return null;
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject object = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                object.put(key, convert(source.opt(key)));
            }
            return object;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONArray array = new JSONArray();
            for (int i = 0; i < source.length(); i++)
                array.add(convert(source.opt(i)));
            return array;
        }
        return value;
    }

    static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first)
                    out.append(',');
                first = false;
                quote(out, String.valueOf(e.getKey()));
                out.append(':');
                write(out, e.getValue());
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) value) {
                if (!first)
                    out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                out.append("null");
            else
                out.append(value);
        } else {
            quote(out, String.valueOf(value));
        }
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
            }
        }
        out.append('"');
    }
}
