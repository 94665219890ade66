/*
 * Serializes a JSONObject into one deterministic string. writeObject copies each object's keys
 * into a TreeMap so members come out in ascending key order. writeValue dispatches each value by
 * its type and recurses into nested objects and arrays, while writeArray keeps element order. No
 * whitespace is emitted, so the same content with a different key order gives identical text:
 * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
 */
package game.taptap.com.barboom.nextg.hotupdate;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 键名字典序的规范化 JSON 字符串 */
public final class HotUpdateCanonicalJson {

    private HotUpdateCanonicalJson() {
    }

    public static String canonicalString(JSONObject root) throws JSONException {
        StringBuilder sb = new StringBuilder();
        writeObject(root, sb);
        return sb.toString();
    }

    private static void writeObject(JSONObject obj, StringBuilder sb) throws JSONException {
        // TreeMap orders keys by String.compareTo, that is by UTF-16 code units, so "A" sorts
        // before "a".
        TreeMap<String, Object> sorted = new TreeMap<>();
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            sorted.put(k, obj.get(k));
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(JSONObject.quote(e.getKey())).append(':');
            writeValue(e.getValue(), sb);
        }
        sb.append('}');
    }

    private static void writeArray(JSONArray arr, StringBuilder sb) throws JSONException {
        sb.append('[');
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            writeValue(arr.get(i), sb);
        }
        sb.append(']');
    }

    private static void writeValue(Object v, StringBuilder sb) throws JSONException {
        // Java null and JSONObject.NULL both print as the literal null.
        if (v == null || v == JSONObject.NULL) {
            sb.append("null");
        } else if (v instanceof JSONObject) {
            writeObject((JSONObject) v, sb);
        } else if (v instanceof JSONArray) {
            writeArray((JSONArray) v, sb);
        } else if (v instanceof String) {
            sb.append(JSONObject.quote((String) v));
        } else if (v instanceof Number) {
            // numberToString gives one fixed text per number value, so the same value always
            // renders the same way.
            sb.append(JSONObject.numberToString((Number) v));
        } else if (v instanceof Boolean) {
            sb.append(((Boolean) v) ? "true" : "false");
        } else {
            // Any other value type is written as its toString text inside quotes.
            sb.append(JSONObject.quote(v.toString()));
        }
    }
}
