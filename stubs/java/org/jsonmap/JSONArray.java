// Stand-in for the org.jsonmap JSON list of the same JSON map library: a small replacement
// written for this project, not the real library. A JSON array that is also an ArrayList and may
// hold any Java value.
package org.jsonmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
    }

    public JSONArray(String json) {
        Object value = JSONObject.parse(json);
        if (!(value instanceof JSONArray))
            throw new JSONObject.JSONException("JSON text is not an array");
        addAll((JSONArray) value);
    }

    public JSONArray(Collection<?> items) {
        super(items);
    }

    public int length() {
        return size();
    }

    public String getString(int index) {
        Object value = index >= 0 && index < size() ? get(index) : null;
        if (!(value instanceof String))
            throw JSONObject.mistypedAt(index, value, "a string");
        return (String) value;
    }

    public JSONObject getJSONObject(int index) {
        JSONObject object = optJSONObject(index);
        if (object == null)
            throw JSONObject.mistypedAt(index, index >= 0 && index < size() ? get(index) : null, "an object");
        return object;
    }

    /** The JSONObject at index, or null; a plain Map there is wrapped and stored back. */
    public JSONObject optJSONObject(int index) {
        if (index < 0 || index >= size())
            return null;
        Object value = get(index);
        if (value instanceof JSONObject)
            return (JSONObject) value;
        if (value instanceof Map) {
            JSONObject wrapped = JSONObject.wrap((Map<?, ?>) value);
            set(index, wrapped);
            return wrapped;
        }
        return null;
    }

    /** The objects of this array, in order; other elements are left out. */
    public List<JSONObject> toJSONList() {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            JSONObject object = optJSONObject(i);
            if (object != null)
                list.add(object);
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        JSONObject.write(out, this);
        return out.toString();
    }
}
