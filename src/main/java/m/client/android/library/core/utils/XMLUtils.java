/*
 * Reads values out of parsed JSON trees and dumps them to the log. get reads a single top-level
 * key, find searches nested objects depth first, and show prints the tree indented by depth.
 */
package m.client.android.library.core.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class XMLUtils {
    static final int DEFAULT_INDENT_SPACE = 4;

    /**
     * Looks at the top level only; returns null when json is null or the key is absent, and a
     * missing key prints a stack trace rather than throwing.
     */
    public static Object get(JSONObject json, String key) {
        Object _result = null;

        if (json == null) {
            Logger.print("you have to parse the appmanifest, before getting the value !!");

            return _result;
        }

        try {
            _result = json.get(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return _result;
    }

    /**
     * Depth-first search: each key is compared case-insensitively, and when it does not match but
     * its value is a JSONObject, that object is searched before the next sibling, so the first hit
     * in iteration order wins. Arrays are not searched. A hit that is not a JSONObject is returned
     * in string form, e.g. a number 3 comes back as "3".
     */
    public static Object find(JSONObject json, String key) {
        if (json == null)
            return null;

        Iterator<String> _keys = json.keys();
        Object _obj = null;
        String _key = "";
        Object _result = null;

        while (_keys.hasNext()) {
            _result = null;

            _key = _keys.next();
            try {
                _obj = json.get(_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (_key.equalsIgnoreCase(key)) {
                _result = _obj;
            } else if (_obj instanceof JSONObject) {
                _result = XMLUtils.find((JSONObject) _obj, key);
            }

            if (_result != null)
                break;
        }

        if (!(_result instanceof JSONObject) && _result != null) {
            _result = String.valueOf(_result);
        }

        return _result;
    }

    public static void show(JSONObject json, int depth) {
        if (json == null) {
            return;
        }

        Iterator<String> _keys = json.keys();
        String _key = null;
        Object _obj = null;
        // Padding is fixed for this level at depth times DEFAULT_INDENT_SPACE, e.g. depth 2 gives
        // a width of 8; nested objects get deeper padding through the recursive call.
        String _padding = Utils.getPadding((depth * DEFAULT_INDENT_SPACE));

        while (_keys.hasNext()) {
            _obj = null;

            _key = _keys.next();
            try {
                _obj = json.get(_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (_obj instanceof JSONObject) {
                Logger.print(_padding + "[Start] : " + _key);

                // depth is raised only for the child call and restored afterwards, so later
                // siblings print at this level.
                ++depth;
                XMLUtils.show((JSONObject) _obj, depth);
                --depth;

                Logger.print(_padding + "[End] : " + _key);
            } else {
                Logger.print(_padding + _key + " : " + _obj.toString());
            }
        }
    }
}
